/*
 * Holds one saved item and inserts it as a faItems row: its path, contact, orientation, category,
 * camera, sort key, elder id and capture time. save chooses the category, document type and
 * background-cancellation status from app-wide flags and passes them to saveToDB. saveToDB
 * brackets the insert with FaAppShadow.beginItemSave and endItemSave and keeps the new row id in
 * id. Static helpers look up ids in faItemTags, faattributevalues and faItems, or run a compiled
 * insert. Items travel between components as Parcels and sort by sortKey.
 */
package in.co.lanrano.fileaway.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import in.co.lanrano.fileaway.CameraMain;
import in.co.lanrano.fileaway.FaHomeNewDesign;
import in.co.lanrano.fileaway.ImportAlbums;
import in.co.lanrano.fileaway.ImportBusinessCards;
import in.co.lanrano.fileaway.Topic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class FaItem implements Parcelable, Comparable
{

    /**
     * A new item starts in category 2, with no contact (-99) and id -1 until saveToDB runs.
     */
    public FaItem()
    {
    categoryId = 2;
    }
    public FaItem(int _id, String local_path, int contact_id, int _orientation, int _categoryId, String _camera, String sort_key, int _bgCancellationStatus, int _elderid, String savetime )
    {
    id = _id;
    localPath = local_path;
    contactId = contact_id;
    orientation = _orientation;
    categoryId = _categoryId;
    camera = _camera;
    sortKey = sort_key;
    bgCancellationStatus = _bgCancellationStatus;
    elderId = _elderid;
    captureTime = savetime;
    }
    /**
     * Returns the first column of the faItemTags row for itemId and tagId, parsed as an int, or 0
     * if no row exists. That column must hold a number.
     */
    public static int findTagLinkId(int itemId, int tagId, SQLiteDatabase sqlitedatabase)
    {
        String s;
        Cursor cursor = null;
        int linkId = 0;
        s = " itemid='"+itemId+"'" + "AND tagid='"+tagId+"'";
        cursor = sqlitedatabase.query("faItemTags", null, s, null, null, null, null);
        // Only the first row is read, so duplicate links return the first one the query yields.
        cursor.moveToFirst();
        
        if(cursor.getCount()>0)
        {
            String s2 = cursor.getString(0);
            linkId = Integer.parseInt(s2);
        } else {
            linkId=0;
        }
        cursor.close();
        return linkId;
    }

    public final void setCamera(String s)
    {
       
 	   System.out.println("M CAMERA IN ITEM CLASS"+s);
 	   camera = s;
    }

    public final void setLocalPath(String s)
    {
        localPath = s;
    }

    public final int setOrientationFlipped()
    {
        orientation = 2;
        return orientation;
    }
    /**
     * Returns the _id of the first faattributevalues row whose value equals value, or 0. Binding
     * value as an argument keeps quotes in it from breaking the query.
     */
    public static int findTagId(String value, SQLiteDatabase sqlitedatabase)
    {
        int tagId = 0;

        String s1 = " value=?";
        // String.valueOf turns a null value into the text "null", which is then searched for as a
        // literal value.
        Cursor cursor = sqlitedatabase.query("faattributevalues", null, s1, new String[] { String.valueOf(value) }, null, null, null);
        cursor.moveToFirst();
        
        if(cursor.getCount()>0)
        {
                // The value is read by column name, so it does not depend on the table's column
                // order.
                String s2 = cursor.getString(cursor.getColumnIndex("_id"));
                cursor.close();
                Log.v("FILEAWAY", "FaTag exist");
                 tagId = Integer.parseInt(s2);
        } else {
                cursor.close();
                Log.v("FILEAWAY", "FaTag not exist");
                tagId = 0;
        }
        return tagId;
    }

/**
 * Each argument maps to one faItems column; docType goes to doc_Type.
 */
private int saveToDB(long categoryId, String path, SQLiteDatabase sqlitedatabase, String saveTime, int contactId, int orientation, String camera, int bgCancellationStatus, String docType, int elderId) 
        {
        
        Log.v("TOMAS", ">> saveToDB");
        FaAppShadow.getInstance();
		FaAppShadow.beginItemSave();
        ContentValues contentvalues = new ContentValues();
        contentvalues.clear();
        contentvalues.put("categoryid", Long.valueOf(categoryId));
        contentvalues.put("path", path);
        contentvalues.put("contactid", Integer.valueOf(contactId));
        contentvalues.put("saveitemtime",saveTime);
        contentvalues.put("orientation", Integer.valueOf(orientation));
        contentvalues.put("camera", camera);
        contentvalues.put("bgcancellationstatus", Integer.valueOf(bgCancellationStatus));
        contentvalues.put("doc_Type", docType);
        contentvalues.put("elderid",elderId);
        // insert returns -1 when the row can't be added, so id then becomes -1, the same as an
        // unsaved item. The long row id is narrowed to int.
        long rowId = sqlitedatabase.insert("faItems", null, contentvalues);
        id = (int)rowId;
        FaAppShadow.getInstance();
		FaAppShadow.endItemSave();
        Log.v("TOMAS", "<< saveToDB00");
        return id;
    }

    /**
     * Saves the item with a capture time of yyyy-MM-dd HH:mm:ss in the default time zone. In card
     * mode it is saved as "card". Otherwise it is saved as "document", with the category taken
     * from the first flag that is set: CameraMain.savingSnap, then
     * ImportBusinessCards.galleryImportPending, then ImportAlbums.categoryDialogOpen, else a
     * random category.
     */
    public final int save(SQLiteDatabase sqlitedatabase, int elderid)
    {
        
        String saveTime = "";
        Date date = new Date();
       
        int noContactId = -999;
        SimpleDateFormat dt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        saveTime=dt.format(date);
         
        int rowId;
        // Document saves set bgCancellationStatus to 0 on this object before the insert, and card
        // saves set it to 1.
        if(!FaAppShadow.getInstance().isSinglePaneMode())
        {
            Topic topic = Topic.getInstance();
            bgCancellationStatus = 0;
            if(CameraMain.savingSnap)
            {
                  rowId = saveToDB(CameraMain.currentCategoryId, localPath, sqlitedatabase, saveTime, contactId, orientation, camera, bgCancellationStatus, "document", elderid);
            } else  {
                if(ImportBusinessCards.galleryImportPending)
                {
                    rowId = saveToDB(ImportBusinessCards.selectedCategoryId, localPath, sqlitedatabase, saveTime, contactId, orientation, camera, bgCancellationStatus, "document", elderid);
                } else  {
                        if(ImportAlbums.categoryDialogOpen)
                        			{
                                		 rowId = saveToDB(ImportAlbums.importCategoryId, localPath, sqlitedatabase, saveTime, contactId, orientation, camera, bgCancellationStatus, "document", elderid);
                            		} else  {
                                			// no category chosen: pick a random category id from 1 to count - 1
                                			int j = topic.getCategoryCount() - 1;
                                			Random random = new Random();
                                			// nextInt needs a positive bound, so this path
                                			// requires at least 2 categories. With 5 categories, j
                                			// is 4 and the id falls in 1..4.
                                			int randomCategoryId = 1 + random.nextInt((j - 1) + 1);

                                			rowId = saveToDB(randomCategoryId, localPath, sqlitedatabase, saveTime, contactId, orientation, camera, bgCancellationStatus, "document", elderid);
                            		}
                    }
            }
            
        } else {
            bgCancellationStatus = 1;
            // -999 marks that no new contact was picked. Any other value replaces this item's
            // contactId in the saved row, though the field itself keeps its old value.
            if(FaHomeNewDesign.newContactId != noContactId)
            {
                // Card saves use the item's own categoryId, which is 2 from the no-arg constructor
                // unless it was changed.
                rowId = saveToDB(categoryId, localPath, sqlitedatabase, saveTime, FaHomeNewDesign.newContactId, orientation, camera, bgCancellationStatus, "card", elderid);
            } else {
                rowId = saveToDB(categoryId, localPath, sqlitedatabase, saveTime, contactId, orientation, camera, bgCancellationStatus, "card", elderid);
            }
        }
        
        return rowId;
    }

    /**
     * Matches paths that end in pathEnd. A % or _ in pathEnd acts as a wildcard, and LIKE ignores
     * ASCII case. Returns the first column of the first match parsed as an int, or 0.
     */
    public static int findIdByPath(String pathEnd, SQLiteDatabase sqlitedatabase)
    {
        int pid = 0;

        String s1 = " path like ?";
        // The leading % makes this a suffix match: "b.jpg" matches "/x/ab.jpg" as well as
        // "/x/b.jpg".
        Cursor cursor = sqlitedatabase.query("faItems", null, s1, new String[] { "%" + pathEnd }, null, null, null);
        cursor.moveToFirst();
        
        if(cursor.getCount()>0)
        {
                // The first column is parsed as the id, so it must hold an integer.
                String itemId = cursor.getString(0);
                System.out.println("iiid="+itemId);
                cursor.close();
                
                pid = Integer.parseInt(itemId);
        } else {
                cursor.close();
                pid =0;
        }
        
        return pid;
    }

   
    /**
     * Runs sql as a compiled insert and returns the new row id narrowed to int.
     */
    public static int executeInsert(String sql, SQLiteDatabase sqlitedatabase)
    {
           SQLiteStatement statement = sqlitedatabase.compileStatement(sql);
           // executeInsert returns -1 if no row was inserted; the long is narrowed to int.
           int rowId = (int)statement.executeInsert();
           statement.close();
           System.out.println("row inserted=="+rowId);
            return rowId; 
    }    
    public int compareTo(Object obj)
    {
        FaItem faitem = (FaItem)obj;
        // Throws ClassCastException for a non-FaItem, and NullPointerException when either item's
        // sortKey is null.
        return sortKey.compareTo(faitem.sortKey);
    }

    public int describeContents()
    {
        return 0;
    }

    public String toString()
    {
        // The fields are appended straight after Object's class@hash text, with no separators
        // between them.
        String s = super.toString();
        String s1 = (new StringBuilder(String.valueOf(s))).append("Id: ").append(id).toString();
        String s2 = (new StringBuilder(String.valueOf(s1))).append("LocalPath: ").append(localPath).toString();
        String s3= (new StringBuilder(String.valueOf(s2))).append("CaptureTime:").append(captureTime).toString();
        String s4 = (new StringBuilder(String.valueOf(s3))).append("CuurentOrientation:").append(orientation).toString();
        String s5 = (new StringBuilder(String.valueOf(s4))).append("Camera:").append(camera).toString();
        return s5;
    }

    public void writeToParcel(Parcel parcel, int flags)
    {

        // The write order must match the read order in CREATOR. categoryId and
        // bgCancellationStatus are not written, so an unparceled item has categoryId 2 and status
        // 0.
        parcel.writeInt(id);
        parcel.writeString(localPath);
        parcel.writeString(captureTime);
        parcel.writeInt(orientation);
        parcel.writeString(camera);
        parcel.writeInt(contactId);
        parcel.writeString(sortKey);
        parcel.writeInt(elderId);
    }

    public static final Parcelable.Creator CREATOR = new android.os.Parcelable.Creator() {

        public final Object createFromParcel(Parcel parcel)
        {
            // Built with the no-arg constructor, which supplies the fields the parcel lacks.
            FaItem faitem = new FaItem();
            faitem.id = parcel.readInt();
            faitem.localPath = parcel.readString();
            faitem.captureTime = parcel.readString();
            faitem.orientation = parcel.readInt();
            faitem.camera = parcel.readString();
            faitem.contactId = parcel.readInt();
            faitem.sortKey = parcel.readString();
            faitem.elderId = parcel.readInt();
            return faitem;
        }

        public final Object[] newArray(int size)
        {
            return new FaItem[size];
        }

    }
    ;
    /**
     * -1 until saveToDB stores the inserted row id.
     */
    public int id = -1;
    public String localPath = "";
    /**
     * -99 means no contact; the XML export treats a contactid of -99 the same way.
     */
    public int contactId = -99;
    public int orientation;
    public String camera;
    public int categoryId;
    public String sortKey;
    public int bgCancellationStatus = 0;
    public int elderId;
    /**
     * save does not fill this field; only the ten-argument constructor and the parcel set it.
     */
    public String captureTime;
}
