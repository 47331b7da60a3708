/*
 * Imports item-tag links from an XML export with a SAX parser, one row element at a time.
 * startElement resets the per-row state and marks which child element is open, and characters
 * gathers that element's text. endElement resolves the itemid and tagid text through the static
 * itemIds and tagIds tables and stores the datetime. At the end of a row, a link is inserted into
 * faItemTags only when both ids resolved and findTagLinkId returns 0 for the pair. database must
 * be assigned before parsing starts.
 */
package in.co.lanrano.fileaway;

import android.database.sqlite.SQLiteDatabase;

import in.co.lanrano.fileaway.core.FaItem;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class FaItemTagsImporter extends DefaultHandler {

    public FaItemTagsImporter() {
        text = " ";
        collecting = false;
        item = new FaItem();
        itemIdPending = 0;
        tagIdPending = 0;
        datePending = 0;
        rowsByKey = new Hashtable();
    }

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // Chunks are trimmed and joined; text is reset at every element start, so it holds only
        // the latest element's content.
        text = (new StringBuilder()).append(text).append(
                (new String(ch, start, length)).trim()).toString();
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);
        // itemRow and tagRow are set only when this row's lookups hit; a row whose item or tag is
        // not in the maps links nothing.
        if (rowTag.equals(localName)) {
            String insertSql;
            StringBuilder sb;
            // A non-zero findTagLinkId result for the new item and tag pair skips the insert,
            // which keeps an existing link from being added again.
            if (itemRow != null && tagRow != null && FaItem.findTagLinkId(itemRow.newId, tagRow.insertedId, database) == 0) {

                // Builds, for example, INSERT INTO faItemTags Values(null,'12','3','a''b'); for
                // new item 12, tag 3 and time a'b. The null lets SQLite assign _id, the ids go in
                // as quoted text, and single quotes in the time are doubled.
                sb = new StringBuilder();
                sb.append("INSERT INTO ");
                sb.append(itemTagsTable);
                sb.append(" Values(");
                sb.append("null");
                sb.append(",'");
                sb.append(this.itemRow.newId);
                sb.append("','");
                sb.append(this.tagRow.insertedId);
                sb.append("','");
                // A row with no datetime element leaves time null, and String.valueOf then writes
                // the text "null".
                sb.append(String.valueOf(this.tagTime.time).replace("'", "''"));
                sb.append("');");
                insertSql = sb.toString();
                int insertedId = FaItem.executeInsert(insertSql, database);
                // Only a non-zero result from executeInsert is logged as success.
                if (insertedId != 0)
                    System.out.println((new StringBuilder())
                            .append("Success itemid : ").append(
                                    itemRow.newId).append(" tagid : ")
                            .append(tagRow.insertedId).append(
                                    " tagtime ").append(tagTime.time)
                            .toString());
            }
        } else if (itemIdTag.equals(localName)) {
            if (itemIdPending == 1) {
                itemIdPending = 0;
                collecting = false;
                // Keys are compared as exact strings, so the texts 7 and 07 are different ids.
                if (itemIds.containsKey(text.toString())) {
                    itemRow = (FaItemsImportRow) itemIds.get(text.toString());
                }
            }
        } else if (tagIdTag.equals(localName)) {
            if (tagIdPending == 1) {
                tagIdPending = 0;
                collecting = false;
                if (tagIds.containsKey(text.toString())) {
                    tagRow = (ImportRow) tagIds.get(text.toString());
                }
            }
        } else if (dateTimeTag.equals(localName) && datePending == 1) {
            datePending = 0;
            collecting = false;
            tagTime.time = text.toString();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (itemTagsTable.equals(localName)) {
            collecting = false;
        } else if (rowTag.equals(localName)) {
            // A fresh time holder and cleared lookups for each row keep a previous row's matches
            // from carrying into this one.
            tagTime = new FaItemTagTime(this);
            itemRow = null;
            tagRow = null;
            collecting = false;
        } else if (idTag.equals(localName)) {
            collecting = false;
        } else if (itemIdTag.equals(localName)) {
            collecting = true;
            itemIdPending = 1;
        } else if (tagIdTag.equals(localName)) {
            collecting = true;
            tagIdPending = 1;
        } else if (dateTimeTag.equals(localName)) {
            collecting = true;
            datePending = 1;
        }
        // Every start clears the text, including for row and table elements.
        text = new String();
    }

    /**
     * The element names that the handlers compare the parser's local names with.
     */
    private static String itemTagsTable = "faItemTags";
    private static String rowTag = "row";
    FaItemsImportRow itemRow;
    ImportRow tagRow;
    private static String itemIdTag = "itemid";
    private static String idTag = "_id";
    private static String tagIdTag = "tagid";
    private static String dateTimeTag = "datetime";
    /**
     * Used for both the duplicate lookup and the insert.
     */
    SQLiteDatabase database;
    private String text;
    private boolean collecting;
    FaItem item;
    int itemIdPending;
    int tagIdPending;
    int datePending;
    FaItemTagTime tagTime;
    public Hashtable rowsByKey;
    /**
     * These tables are static, so every importer instance shares them and they persist from one
     * import to the next.
     */
    public static Hashtable itemIds = new Hashtable();
    public static Hashtable tagIds = new Hashtable();

}
