/*
 * Exports every row of one SQLite table to an XML file named after the table in
 * FaAppShadow.storageDir, all during construction. The constructor records the path in
 * shadow.exportPath, opens a buffered file stream, wraps it in an XmlWriter and runs exportTable,
 * closing the writer in a finally block. I/O errors are printed and the constructor returns
 * normally. exportTable escapes each value and writes plain columns as elements. It turns
 * contactid columns into contact references, drawing names and numbers from the contacts provider
 * through getPhoneNumbers.
 */
package in.co.lanrano.fileaway.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DatabaseXmlExporter {
    
    File exportFile = null;
    private Context context = null;
    final FaAppShadow shadow;
    
    public DatabaseXmlExporter(FaAppShadow shadow, String tableName) {
        
        this.shadow = shadow;
        exportFile = null;
        context = null;
        try {
            
            // exportPath on the shadow records the output path before the file is opened.
            shadow.exportPath = FaAppShadow.storageDir + tableName + ".xml";
            exportFile = new File(shadow.exportPath);
            // createNewFile leaves an existing file in place; the FileOutputStream then truncates
            // it, so each export replaces the previous one.
            exportFile.createNewFile();
            
            FileOutputStream fileOutputstream = new FileOutputStream(exportFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputstream);
            writer = new XmlWriter(this, bufferedOutputStream);
            try {
                exportTable(tableName);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the writer flushes the buffer and closes the file stream, even when
                // exportTable fails partway.
                writer.close();
            }
        
            if (exportFile != null) {
              
                exportFile = null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private XmlWriter writer;

    /**
     * Returns one number element for each phone of contact contactId, or "" if it has none. The last
     * element is followed by two tabs so the closing tag lines up; the others use three tabs for
     * the next number.
     */
    private String getPhoneNumbers(int contactId) {
        String numbers = "";
        Cursor contactPhoneCursor = shadow.context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                "contact_id = " + Integer.toString(contactId), null, null);
        // Position is compared with count to find the last row: numbers A and B give
        // "<number>A</number>\n\t\t\t<number>B</number>\n\t\t".
        for (; contactPhoneCursor.moveToNext();)
            if (contactPhoneCursor.getPosition() == contactPhoneCursor.getCount() - 1) {
                // data1 is the column that holds the number in phone rows.
                numbers += (new StringBuilder("<number>")).append(contactPhoneCursor.getString(contactPhoneCursor.getColumnIndex("data1")))
                        .append("</number>\n\t\t").toString();
            } else {
                numbers += (new StringBuilder("<number>")).append(contactPhoneCursor.getString(contactPhoneCursor.getColumnIndex("data1")))
                        .append("</number>\n\t\t\t").toString();
            }

        contactPhoneCursor.close();
        return numbers;
    }

    private void exportTable(String tableName) throws IOException {
        writer.writeTableStart(tableName);
        String query = (new StringBuilder("select * from ")).append(tableName).toString();
        Cursor cursor = shadow.database.rawQuery(query, new String[0]);
        int columnCount = cursor.getColumnCount();
        // If the table is empty, moveToFirst leaves the cursor where position equals count. The
        // loop then ends at once and only the table tags are written.
        cursor.moveToFirst();
        try {
        do {
            if (cursor.getPosition() >= cursor.getCount())
                break;
            writer.writeRowStart();
            for (int j = 0; j < columnCount; j++) {
                String column = cursor.getColumnName(j);
                String value = cursor.getString(j);
                if (value != null) {
                    // & is replaced first; otherwise the & in &lt; and the other entities would be
                    // escaped again. For example, a<b becomes a&lt;b.
                    if (value.contains("&"))
                        value = value.replace("&", "&amp;");
                    if (value.contains("<"))
                        value = value.replace("<", "&lt;");
                    if (value.contains(">"))
                        value = value.replace(">", "&gt;");
                    if (value.contains("\""))
                        value = value.replace("\"", "&quot;");
                    if (value.contains("'"))
                        value = value.replace("'", "&apos;");
                }
                // Any column whose name contains contactid is handled here. With
                // contactInfoEnabled, every contact is written as -99. Otherwise a -99 value is
                // kept, a null is written as -99, and a real id is looked up.
                if (column.contains("contactid")) {
                	String contactName = "";
                	if(shadow.contactInfoEnabled)
                	{
                		writer.writeEmptyElement(column, "-99");
                	}
                	else if(value == null || value.contains("-99"))
                	{
                		// No contact id is written as -99, the same as no contact.
                		writer.writeEmptyElement(column, value == null ? "-99" : value);
                	}
                	else
                	{
	                    // The value must be a plain integer. Other text makes parseInt throw
	                    // NumberFormatException, which neither catch handles, so it leaves the
	                    // constructor after the writer is closed.
	                    int contactId = Integer.parseInt(value);
	                    Cursor contactNameCursor = shadow.context.getContentResolver().query(
	                            android.provider.ContactsContract.Contacts.CONTENT_URI, null, "_id =" + contactId, null, null);
	                    contactNameCursor.moveToFirst();
	                    int nameColumn = contactNameCursor.getColumnIndex("display_name");
	                    
	                    // A missing contact yields a null name and falls through to the -99
	                    // element.
	                    if (contactNameCursor.getCount() > 0)
	                        contactName = contactNameCursor.getString(nameColumn);
	                    else
	                        contactName = null;
	                    contactNameCursor.close();
	                    if (contactName != null) {
	                        String phoneNumbers = getPhoneNumbers(Integer.parseInt(value));
	                        writer.writeContact(column, value, contactName, phoneNumbers);
	                    } else {
	                        writer.writeEmptyElement(column, "-99");
                	    }
	                }
                } else {
                    writer.writeElement(column, value);
                }
                
            }

            writer.writeRowEnd();
            // Advancing past the last row leaves position equal to count, which the check at the
            // top of the loop turns into the exit.
            cursor.moveToNext();
        } while (true);
        } finally {
            cursor.close();
        }
        // Written after the cursor closes, so an exception in the loop skips the closing table
        // tag.
        writer.writeTableEnd(tableName);
    }
}
