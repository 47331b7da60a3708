/*
 * Rebuilds faItems rows from an XML export with a SAX parser, writing each row as an INSERT
 * statement. startElement appends each field's column name to columnsSql and endElement appends
 * the matching value to valuesSql, so column and value order follow the element order in the file.
 * At the end of a row the statement runs unless the path lookup already found an item, and the row
 * is recorded under its old _id. endDocument passes that map to the TagsImporter and to
 * FaAppShadow. setDatabase must be called before parsing.
 */
package in.co.lanrano.fileaway;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaItem;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class FaItemsImporter extends DefaultHandler {

    /**
     * The handlers compare the parser's local names with these tag names by value.
     */
    public FaItemsImporter() {
        idPending = 0;
        namePending = 0;
        pathPending = 0;
        cameraPending = 0;
        bgCancelPending = 0;
        docTypePending = 0;
        elderPending = 0;
        collecting = false;
        itemsTag = "faItems";
        rowTag = "row";
        idTag = "_id";
        elderIdTag = "elderid";
        contactIdTag = "contactid";
        firstNameTag = "fname";
        numberTag = "number";
        pathTag = "path";
        cameraTag = "camera";
        bgCancelTag = "bgcancellationstatus";
        docTypeTag = "doc_Type";
        sourceOs = "";
        item = new FaItem();
        text = "";
        pathQName = null;
        pathText = "";
        updater = new TagsImporter();
        rowsByOldId = new Hashtable();
    }

    /**
     * This database serves the path lookup and the insert; elderid lookups go through
     * FaAppShadow's database instead.
     */
    public final void setDatabase(SQLiteDatabase db) {
        database = db;
    }

    @Override
    public final void characters(char ch[], int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // pathText is reset only when a path element starts, so it grows across other elements and
        // is read only at the path's end tag; text is reset at every element start.
        pathText = (new StringBuilder())
                .append(pathText).append(
                        (new String(ch, start, length)).trim()).toString();
        text = (new StringBuilder()).append(text).append(
                (new String(ch, start, length)).trim()).toString();
    }

    @Override
    public final void endDocument()
            throws SAXException {
        super.endDocument();
        Log.v("FILEAWAY", (new StringBuilder())
                .append("FaItemsImporter mDictionaryfaItems ").append(
                        rowsByOldId.size()).toString());
        updater.setDictionary(rowsByOldId);
        FaAppShadow.setContactMap(rowsByOldId);
    }

    @Override
    public final void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);
        // contactid is written with the fixed value -99 whatever its content, so the old contact
        // reference survives only in currentRow.contacts. Its column is added here, at the end
        // tag, after any elements nested inside it.
        if (contactIdTag.equals(localName)) {
            valuesSql = (new StringBuilder()).append(valuesSql).append("-99,")
                    .toString();
            columnsSql.append((new StringBuilder()).append(localName).append(",")
                    .toString());
        } else if (rowTag.equals(localName)) {
            // Closes the values list. The column list was already closed by elderid, so elderid
            // must be the last field of each row for the statement to be valid SQL.
            valuesSql = (new StringBuilder()).append(valuesSql).append(");")
                    .toString();
            // newId is still 0 only when findIdByPath returned 0 for this row's file name, or when
            // the row had no path element; otherwise the row is not inserted but is still mapped.
            if (currentRow.newId == 0) {
                String insertSql = (new StringBuilder())
                        .append("insert into faItems ").append(
                                columnsSql.toString()).append(valuesSql)
                        .toString();
                Log.v("FILEAWAYQ", (new StringBuilder())
                        .append("FaItemsImporter insert query==").append(insertSql)
                        .toString());
                // The id from executeInsert is the one stored in rowsByOldId for later tag
                // mapping.
                currentRow.newId = FaItem.executeInsert(insertSql, database);
            }
            System.out.println((new StringBuilder())
                    .append("Contact String----").append(currentRow.contacts)
                    .append(" oldid ").append(oldId).append(" newid ").append(
                            currentRow.newId).toString());
            // Keyed by the old _id as a string; a repeated old id replaces the earlier entry.
            rowsByOldId.put(String.valueOf(oldId), currentRow);
        } else if (pathTag.equals(localName)) {
            if (pathPending == 1) {
                // The file name is the text after the last slash, for example /sdcard/x/scan1.jpg
                // gives scan1.jpg; a path with no slash is its own file name.
                String parts[] = pathText.split("/");
                String fileName = parts[parts.length - 1];
                // Sets newId before the row's end tag, where it decides whether the insert runs.
                currentRow.newId = FaItem.findIdByPath(fileName, database);
                pathPending = 0;
                collecting = false;
                // An Android export keeps its full path. Any other source, including a missing
                // SourceOS attribute, stores storageDir followed by the file name.
                if ("Android".equals(sourceOs)) {
                    valuesSql = (new StringBuilder()).append(valuesSql)
                            .append("'").append(pathText.replace("'", "''")).append("',")
                            .toString();
                } else {
                    valuesSql = (new StringBuilder())
                            .append(valuesSql).append("'")
                            .append(FaAppShadow.storageDir).append(fileName.replace("'", "''"))
                            .append("',").toString();
                }
            }
        } else if (idTag.equals(localName)) {
            if (idPending == 1) {
                idPending = 0;
                // The old _id is kept for the map and written as SQL null so SQLite assigns a new
                // one; non-numeric text makes parseInt throw, which stops the whole parse.
                oldId = Integer.parseInt(text);
                collecting = false;
                valuesSql = (new StringBuilder()).append(valuesSql).append(
                        "null,").toString();
            }
        } else if (elderIdTag.equals(localName)) {
            if (elderPending == 1) {
                String elderId = text;
                String newElderId;
                // In single-pane mode every row gets -11; otherwise -21 and -11 are kept as they
                // are.
                if (FaAppShadow.getInstance().isSinglePaneMode() == false) {
                    if (elderId.equals("-21") || elderId.equals("-11")) {
                        newElderId = elderId;
                    } else {
                        // other values point to the last row currently in faItems
                        Cursor cursor = FaAppShadow.getInstance()
                                .getDatabase()
                                .query("faItems",
                                        new String[] {
                                                "_id"
                                        }, null,
                                        null, null, null, null);
                        cursor.moveToLast();
                        newElderId = null;
                        // An empty faItems table yields no id, and the value becomes SQL null.
                        if (cursor.getCount() > 0)
                            newElderId = String.valueOf(cursor.getInt(0));
                        cursor.close();
                    }
                } else {
                    newElderId = "-11";
                }
                // No trailing comma follows, because this value ends the list that the row's end
                // tag closes with ");".
                valuesSql = (new StringBuilder()).append(valuesSql)
                        .append(newElderId == null ? "null" : "'" + newElderId + "'").toString();
                elderPending = 0;
                collecting = false;
            }
        } else if (cameraTag.equals(localName)) {
            if (cameraPending == 1) {
                // camera, bgcancellationstatus and doc_Type values are always quoted text with
                // single quotes doubled, even when the text is "null".
                valuesSql = (new StringBuilder()).append(valuesSql).append("'")
                        .append(text.replace("'", "''")).append("',").toString();
                cameraPending = 0;
                collecting = false;
            }
        } else if (bgCancelTag.equals(localName)) {
            if (bgCancelPending == 1) {
                valuesSql = (new StringBuilder()).append(valuesSql).append("'")
                        .append(text.replace("'", "''")).append("',").toString();
                bgCancelPending = 0;
                collecting = false;
            }
        } else if (docTypeTag.equals(localName)) {
            if (docTypePending == 1) {
                valuesSql = (new StringBuilder()).append(valuesSql).append("'")
                        .append(text.replace("'", "''")).append("',").toString();
                docTypePending = 0;
                collecting = false;
            }
        } else if (firstNameTag.equals(localName) || numberTag.equals(localName)) {
            if (namePending == 1) {
                // Each fname or number text is appended after a comma to the string that began as
                // contactid's oldid attribute; no column is written for these elements. If
                // contacts was still null, the result begins with "null".
                currentRow.contacts = (new StringBuilder())
                        .append(currentRow.contacts).append(",")
                        .append(text).toString();
                namePending = 0;
                collecting = false;
            }
        } else if (collecting) {
            if ("null".equalsIgnoreCase(text)) {
                valuesSql = (new StringBuilder()).append(valuesSql).append("null")
                        .append(",").toString();
            } else {
                valuesSql = (new StringBuilder()).append(valuesSql).append("'")
                        .append(text.replace("'", "''")).append("',").toString();
            }
            collecting = false;
        }
        pendingText = Boolean.valueOf(false);
    }

    @Override
    public final void ignorableWhitespace(char ch[], int start,
            int length) throws SAXException {
        super.ignorableWhitespace(ch, start, length);
    }

    @Override
    public final void startDocument()
            throws SAXException {
        super.startDocument();
    }

    @Override
    public final void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (itemsTag.equals(localName)) {
            collecting = false;
            // SourceOS decides how paths are rebuilt in endElement; getValue returns null when the
            // attribute is missing.
            sourceOs = attributes.getValue("SourceOS");
        } else if (rowTag.equals(localName)) {
            collecting = false;
            currentRow = new FaItemsImportRow(this);
            // Each row starts with new column and value lists and a new holder whose newId is 0.
            valuesSql = " values(";
            columnsSql = new StringBuffer(32);
            columnsSql.append("(");
        } else if (idTag.equals(localName)) {
            idPending = 1;
            collecting = true;
            columnsSql.append((new StringBuilder()).append(localName).append(",")
                    .toString());
        } else if (elderIdTag.equals(localName)) {
            elderPending = 1;
            collecting = true;
            // elderid closes the column list with ")" instead of a comma.
            columnsSql.append((new StringBuilder()).append(localName).append(")")
                    .toString());
        } else if (contactIdTag.equals(localName)) {
            collecting = false;
            // contactid adds no column here; its column and value are added at its end tag.
            currentRow.contacts = attributes.getValue("oldid");
        } else if (firstNameTag.equals(localName)) {
            collecting = true;
            namePending = 1;
        } else if (numberTag.equals(localName)) {
            collecting = true;
            namePending = 1;
        } else if (pathTag.equals(localName)) {
            pathQName = qName;
            pathText = new String();
            collecting = false;
            pathPending = 1;
            columnsSql.append((new StringBuilder()).append(localName).append(",")
                    .toString());
        } else if (cameraTag.equals(localName)) {
            collecting = true;
            cameraPending = 1;
            columnsSql.append((new StringBuilder()).append(localName).append(",")
                    .toString());
        } else if (bgCancelTag.equals(localName)) {
            collecting = true;
            bgCancelPending = 1;
            columnsSql.append((new StringBuilder()).append(localName).append(",")
                    .toString());
        } else if (docTypeTag.equals(localName)) {
            collecting = true;
            docTypePending = 1;
            columnsSql.append((new StringBuilder()).append(localName).append(",")
                    .toString());
        } else {
            collecting = true;
            // Unknown element names become double-quoted column identifiers, so a name that is
            // also an SQL keyword can still be used as a column.
            columnsSql.append((new StringBuilder()).append(quoteIdentifier(localName)).append(",")
                    .toString());
        }
        text = new String();
        pendingText = Boolean.valueOf(true);
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private final String itemsTag;
    private final String rowTag;
    private final String idTag;
    private final String elderIdTag;
    private final String contactIdTag;
    private final String firstNameTag;
    private final String numberTag;
    private final String pathTag;
    private final String cameraTag;
    private final String bgCancelTag;
    private final String docTypeTag;
    SQLiteDatabase database;
    /**
     * Each pending flag is 1 from a field's start tag until its end tag is handled, so an end tag
     * is acted on only after its own start.
     */
    int idPending;
    int namePending;
    int pathPending;
    int cameraPending;
    int bgCancelPending;
    int docTypePending;
    int elderPending;
    Boolean pendingText;
    boolean collecting;
    private int oldId;
    private StringBuffer columnsSql;
    private String valuesSql;
    private String sourceOs;
    FaItemsImportRow currentRow;
    FaItem item;
    private String text;
    String pathQName;
    String pathText;
    TagsImporter updater;
    /**
     * Maps old _id text to FaItemsImportRow. The same object is handed to updater and to
     * FaAppShadow at endDocument, so later changes show in both.
     */
    public Hashtable rowsByOldId;
}
