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

/**
 * Writes a whole table as XML to storageDir plus the table name plus ".xml". Contact ids are
 * expanded to the contact's name and phone numbers.
 */
public final class DatabaseXmlExporter {
    
    File fob = null;
    private Context context = null;
    final FaAppShadow shadow;
    
    public DatabaseXmlExporter(FaAppShadow faAppShadowObj, String s) {
        
        this.shadow = faAppShadowObj;
        fob = null;
        context = null;
        try {
            
            // exportPath on the shadow records the output path before the file is opened.
            shadow.exportPath = FaAppShadow.storageDir + s + ".xml";
            fob = new File(shadow.exportPath);
            // createNewFile returns false if the file exists; the stream below truncates it
            // anyway.
            fob.createNewFile();
            
            FileOutputStream fileOutputstream = new FileOutputStream(fob);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputstream);
            writer = new XmlWriter(this, bufferedOutputStream);
            try {
                exportTable(s);
            } catch (IOException e) {
                // Errors are printed and not rethrown, so the constructor finishes whether or not
                // the export worked.
                e.printStackTrace();
            } finally {
                writer.close();
            }
        
            if (fob != null) {
              
                fob = null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private XmlWriter writer;

    /**
     * Returns one number element for each phone of contact i, or "" if it has none. The last
     * element is followed by two tabs so the closing tag lines up; the others use three tabs for
     * the next number.
     */
    private String getPhoneNumbers(int i) {
        String s = "";
        Cursor contactPhoneCursor = shadow.context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                "contact_id = " + Integer.toString(i), null, null);
        for (; contactPhoneCursor.moveToNext();)
            if (contactPhoneCursor.getPosition() == contactPhoneCursor.getCount() - 1) {
                s += (new StringBuilder("<number>")).append(contactPhoneCursor.getString(contactPhoneCursor.getColumnIndex("data1")))
                        .append("</number>\n\t\t").toString();
            } else {
                s += (new StringBuilder("<number>")).append(contactPhoneCursor.getString(contactPhoneCursor.getColumnIndex("data1")))
                        .append("</number>\n\t\t\t").toString();
            }

        contactPhoneCursor.close();
        return s;
    }

    private void exportTable(String s) throws IOException {
        writer.writeTableStart(s);
        String s1 = (new StringBuilder("select * from ")).append(s).toString();
        Cursor cursor = shadow.database.rawQuery(s1, new String[0]);
        int i = cursor.getColumnCount();
        cursor.moveToFirst();
        // The loop stops when the position reaches the count. For an empty table, only the start
        // and end tags are written.
        try {
        do {
            if (cursor.getPosition() >= cursor.getCount())
                break;
            writer.writeRowStart();
            for (int j = 0; j < i; j++) {
                String column = cursor.getColumnName(j);
                String s3 = cursor.getString(j);
                if (s3 == null) {
                    s3 = null;
                } else
                if (s3 != null) {
                    String s4 = s3;
                    // & is escaped first so the & in entities added afterwards is not escaped
                    // again.
                    if (s4.contains("&"))
                        s4 = s4.replace("&", "&amp;");
                    if (s4.contains("<"))
                        s4 = s4.replace("<", "&lt;");
                    s3 = s4;
                    if (s3.contains(">"))
                        s3 = s3.replace(">", "&gt;");
                    if (s3.contains("\""))
                        s3 = s3.replace("\"", "&quot;");
                    String s2 = s3;
                    if (s2.contains("'"))
                        s3 = s2.replace("'", "&apos;");
                }
                // Any column whose name contains contactid is handled here. With
                // contactInfoEnabled, every contact is written as -99. Otherwise a -99 value is
                // kept, a null is written as -99, and a real id is looked up.
                if (column.contains("contactid")) {
                	String s5 = "";
                    String s6 = "";
                	if(shadow.contactInfoEnabled)
                	{
                		s6 = "-99";
                		writer.writeEmptyElement(column, s6);
                	}
                	else if(s3 == null || s3.contains("-99"))
                	{
                		// No contact id is written as -99, the same as no contact.
                		s6 = s3 == null ? "-99" : s3;
                		writer.writeEmptyElement(column, s6);
                	}
                	else
                	{
	                    // The value must be numeric to get this far.
	                    int k = Integer.parseInt(s3);
	                    String as[] = {
	                        "display_name", "_id"
	                    };
	                
	                
	                    Cursor contactNameCursor = shadow.context.getContentResolver().query(
	                            android.provider.ContactsContract.Contacts.CONTENT_URI, null, "_id =" + k, null, null);
	                    contactNameCursor.moveToFirst();
	                    int l = contactNameCursor.getColumnIndex("display_name");
	                    
	                    if (contactNameCursor.getCount() > 0)
	                        s5 = contactNameCursor.getString(l);
	                    else
	                        s5 = null;
	                    contactNameCursor.close();
	                    if (s5 != null) {
	                        String s7 = getPhoneNumbers(Integer.parseInt(s3));
	                        writer.writeContact(column, s3, s5, s7);
	                    } else {
	                        // An id with no matching contact is written as -99.
	                        writer.writeEmptyElement(column, "-99");
                	    }
	                }
                } else {
                    writer.writeElement(column, s3);
                }
                
            }

            writer.writeRowEnd();
            cursor.moveToNext();
        } while (true);
        } finally {
            cursor.close();
        }
        writer.writeTableEnd(s);
    }
}
