/*
 * SAX handler that rebuilds faattributevalues rows from XML. Each row element starts a positional
 * insert statement: _id contributes null, itemid is swapped for the new item id from the
 * dictionary, and each other element adds its escaped text as a quoted literal. At the row's end
 * the statement runs only if the item id was mapped and no row with the same value and item
 * already exists. setDatabase and setDictionary must be called before parsing.
 */
package in.co.lanrano.fileaway;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaItem;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class TagsImporter extends DefaultHandler
{
	SQLiteDatabase database;
	int inIdElement = 0;
	boolean collecting = false;
	int inItemIdElement = 0;
	int rowId;
	FaItemsImportRow itemRow;
	ImportRow rowState;
	private static String attributeTableTag = "faattributevalues";
	private static String rowTag = "row";
	private static String idTag = "_id";
	private static String valueTag = "value";
	private static String itemIdTag = "itemid";
	String text = " ";
	/**
	 * Static, so the id map is shared by all importers; it maps old item ids as text to
	 * FaItemsImportRow entries.
	 */
	private static Hashtable dictionary = new Hashtable();
	private String insertQuery;
	FaItem faItem = new FaItem();
	FaItemTagsImporter valueHelper = new FaItemTagsImporter();
	public Hashtable pending = new Hashtable();
	public Object[] keys;

	public final void setDatabase(SQLiteDatabase db)
	{
		database = db;
	}

	public final void setDictionary(Hashtable dictionary)
	{
		TagsImporter.dictionary = dictionary;
		Log.v("FILEAWAY","FaTagsImporter mDictionaryfaItems = "+dictionary.size());
		keys = TagsImporter.dictionary.keySet().toArray();
	}

	@Override
	public final void characters(char ch[], int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		Log.v("ROBIN", "characters() ch "+ch+" start "+start+" length "+length);
		// Text may arrive in several chunks, so trimmed pieces are appended; startElement resets
		// it for each element.
		text += new String(ch, start, length).trim();
	}

	@Override
	public final void endDocument() throws SAXException
	{
		super.endDocument();
		Log.v("ROBIN", "endDocument()");
	}

	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
		Log.v("ROBIN", "endElement() uri "+uri+" localName "+localName+" qName "+qName);
		if (rowTag.equals(localName))
		{
			// A row is skipped when its item id had no dictionary entry or the value already
			// exists for that item.
			insertQuery += ");";
			if(rowState.insertedId == 0 && itemRow != null){
				Log.v("FILEAWAY","FaTagsImporter insert query=="+insertQuery);
				rowState.insertedId = faItem.executeInsert(insertQuery,database);
			}
		}
		if(idTag.equals(localName) && inIdElement == 1)
		{
			// Non-numeric id text throws NumberFormatException; the old id is read, but null is
			// written in its place.
			rowId = Integer.parseInt(text);
			inIdElement = 0;
			collecting = false;
			insertQuery +="null";
		}
		if(itemIdTag.equals(localName) && inItemIdElement == 1){
			inItemIdElement = 0;
			collecting = false;
			// get "newId" from dictionary
			if(dictionary.containsKey(text.toString())){

				// An unmapped item id appends nothing and leaves itemRow null, which blocks both
				// the value and the insert.
				itemRow = (FaItemsImportRow)dictionary.get(text.toString());
				insertQuery +=","+itemRow.newId;

			}
		}
		if(valueTag.equals(localName)){
			if(collecting && itemRow != null)
			{
				// Doubling quotes keeps the SQL literal valid, e.g. it's becomes 'it''s'.
				text = text.replace("'", "''");
				insertQuery +=",'"+text+"'";
				// The row exists only where the card being restored already has this value.
				Cursor existing = database.query("faattributevalues", new String[] { "_id" }, "value = ? AND itemid = ?",
						new String[] { text, String.valueOf(itemRow.newId) }, null, null, null);
				// 0 marks the value as new for this item; any other id stops the insert at the
				// row's end.
				rowState.insertedId = existing.moveToFirst() ? existing.getInt(0) : 0;
				existing.close();
				collecting = false;
			}
		}else{
			if(collecting)
			{
				insertQuery +=",'"+text.replace("'", "''")+"'";
				collecting = false;
			}
		}
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		Log.v("ROBIN", "startElement() uri "+uri+" localName "+localName+" qName "+qName+" attributes "+attributes);
		if (attributeTableTag.equals(localName))
		{
			collecting = false;
		}
		else if (rowTag.equals(localName))
		{
			collecting = false;
			rowState = new ImportRow(this);
			itemRow = null;
			// Columns are appended in document order, so child elements must follow the table's
			// column order with _id first, since every later value starts with a comma.
			insertQuery = "insert into faattributevalues values(";
		}
		else if (idTag.equals(localName))
		{
			collecting = true;
			inIdElement = 1;
		}
		else if(itemIdTag.equals(localName))
		{
			collecting = true;
			inItemIdElement = 1;
		}
		else if(valueTag.equals(localName))
		{
			collecting = true;
		}
		else
		{
			collecting = true;
		}
		text = new String();
	}
}
