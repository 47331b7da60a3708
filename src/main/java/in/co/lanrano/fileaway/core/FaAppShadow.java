package in.co.lanrano.fileaway.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import in.co.lanrano.fileaway.FaBroadcastReceiver;
import in.co.lanrano.fileaway.FaBroadcastReceiverForDropbox;
import in.co.lanrano.fileaway.FaDatabaseHelper;
import in.co.lanrano.fileaway.FaHomeNewDesign;
import in.co.lanrano.fileaway.FaItemsImportRow;
import in.co.lanrano.fileaway.FaItemsImporter;
import in.co.lanrano.fileaway.R;
import in.co.lanrano.fileaway.TagsImporter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Application-wide singleton holding shared state and helper logic.
 */
public class FaAppShadow {
    static {
        // Loaded when the class is first used. If either library cannot be loaded, class
        // initialization fails and no instance can be made.
        System.loadLibrary("fabc");
        System.loadLibrary("FileAwayNativeCall");
    }

    private static int instanceCount;
    public static Object[] contactKeys;
    public static int itemCount;
    public static final UUID sppUuid = UUID.fromString("00001106-0000-1000-8000-00805F9B34FB");
    private static FaAppShadow instance = null;
    public static Hashtable contactMap = new Hashtable();
    public static String storageDir = null;
    public static String externalDir = null;
    public static String zipDir = null;
    /**
     * 1048576 bytes is 1024 x 1024.
     */
    public static long oneMegabyte = 1048576;
    public FaDatabaseHelper dbHelper;
    public Hashtable contactIdByName;
    public DisplayMetrics displayMetrics;
    public int screenWidth;
    public int screenHeight;
    public float density;
    public int albumImportCount;
    public int savedListPosition;
    public FaItem currentItem;
    SQLiteDatabase database;
    String exportPath;
    boolean contactInfoEnabled;
    private boolean tagEnabled;
    private String backupZipPath;
    Context context;
    private ContentValues rawContactValues;
    private ContentValues dataValues;
    private ContentValues phoneValues;
    public Thread backgroundThread;
    public String storageName;
    public String accountName;
    public String accountType;
    public String[] contactParts;
    public int contactId;
    public int updateCount = 0;
    public boolean syncEnabled = false;
    public boolean autoBackup = true;
    public Boolean hasIdentity = false;
    private ArrayList pendingTasks = new ArrayList();
    private FileRecord backupTracker = new FileRecord();
    private File[] backupFiles = null;
    public boolean backupRunning = false;
    private boolean backupMode = false;
    public boolean btMode = false;
    public boolean btImporting = false;
    public boolean btExporting = false;
    public boolean wifiImporting = false;
    public boolean wifiExporting = false;
    public int pendingItemId = -99;
    public String storageMessage = null;
    public final String clientKey = "YOUR_API_KEY";
    public boolean working;
    // Set by FaHomeNewDesign.launchCamera so the pause and resume around the camera skip cleanUp.
    public boolean cameraLaunched;
    public boolean cleanupPending;
    public ArrayList currentItems;
    // Raised by the pollers when they start an import, and by the import's end; read from other threads.
    public volatile boolean importStarted;
    public volatile boolean importFinished;
    // Tags of the tabs left through FaHomeNewDesign.switchTab, most recent last.
    public ArrayList tabHistory = new ArrayList();
    public boolean notifyEnabled;
    public boolean autoCompress;
    public boolean dropboxBackupDone;
    public ArrayList contactIds;
    public ArrayList contactNames;
    private boolean useBackgroundCancellation;
    private long lastImportTime; // the newest time an imported file is named by
    public boolean restoring;
    private Bundle extras;
    public boolean singlePane;
    public String dropboxBackupName;
    public String localBackupName;
    public final String documentType = "document";
    public final String cardType = "card";
    private String lastContactKey;
    private final String ocrDir;
    // Language used for OCR
    private final String ocrLanguage;
    private boolean initialized;
    private Animation feedbackAnimation;
    private ArrayList asyncTasks;
    private Bitmap loadingBitmap;
    private Bitmap placeholderBitmap;
    private boolean photoLoading;
    private Bitmap thumbnailBitmap;
    private Bitmap cachedBitmap;
    private ThreadExceptionLogger uncaughtHandler;
    String osRelease;
    String osName;

	/**
     * Constructor for the class.
     */
    public FaAppShadow() {
        working = false;
        notifyEnabled = true;
        autoCompress = true;
        dropboxBackupDone = false;
        contactIds = new ArrayList();
        contactNames = new ArrayList();
        useBackgroundCancellation = false;
		restoring = false;
    	extras = new Bundle();

        // To start with, assume only one pane is supported.
        // This value can change when initialize() is called.
        singlePane = true;
        dropboxBackupName = "DB-FileAwayIEZip1.zip";
        localBackupName = "FileAwayIEZip1.zip";

        lastContactKey = null;
        // The OCR folder path is fixed when the singleton is built, from the external storage root
        // at that moment.
        ocrDir = Environment.getExternalStorageDirectory().toString() + "/FileAwayOCR/";
        ocrLanguage = "eng";
        initialized = false;
        feedbackAnimation = null;
        asyncTasks = null;
        loadingBitmap = null;
        placeholderBitmap = null;
        photoLoading = false;
        thumbnailBitmap = null;
        cachedBitmap = null;

        // Installed on the native-call thread in cancelBackgroundWithTimeout, so an uncaught error there
        // reaches this handler.
        uncaughtHandler = new ThreadExceptionLogger(this);
        
        try {
			osRelease = android.os.Build.VERSION.RELEASE;
			osName = "Android";
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * This method returns a list of attribute values like email, facebook , twitter etc , to be used in auto-correct keyboard,
     * excluding stamp value ("Visited","Contacted")
     * @return List of values, or null if there are no records.
     */
    public static ArrayList getAttributeValues() {
    	 // Returns null, not an empty list, when the table has no rows. Each row adds its value,
    	 // so duplicates repeat.
    	 SQLiteDatabase db = getInstance().getDatabase();
         ArrayList list = new ArrayList();
         Cursor cursor = db.query("faattributevalues", null, null, null, null, null,null);         
         if(cursor.getCount()==0) { // There are no records
             cursor.close();
             return null;
         } else {
             cursor.moveToFirst();
             while(!cursor.isAfterLast()) {

                 /* If attribute id is stamp leave it*/
                 int tempAttrType = cursor.getInt(cursor.getColumnIndex("attributeid"));

                 if(tempAttrType!=6){
                     list.add(cursor.getString(cursor.getColumnIndex("value")));
                 }
                 cursor.moveToNext();
             }
             cursor.close();
         }

            return list;
	}

    /**
     * Create the application's storage directory (FileAway)
     * It's assumed that the user has provided permissions for
     * creating folders on the storage by now.
     */    
    private static void createStorageDirectory() {
		// mkdirs also creates any missing parent folders; an existing folder is left as is.
		File myNewFolder = new File(storageDir);
		myNewFolder.mkdirs();
	}
    
    /**
     * Syncs assigned contacts with the original contacts database.
     * Called when restoring a backup.
     */
    private void syncContacts() {

		 // Each imported contact string is split on commas. Part 0 equal to "-99" means no
		 // contact. Part 1 is the display name, and parts 2 onward are phone numbers. With phone
		 // numbers, only a phone match is tried before a new contact is created. Without them, a
		 // display-name match is tried first. contactParts is a shared field read by
		 // findContactByPhone and createRawContact, so it must be set before either runs.
		 // contactKeys must have been filled by setContactMap.
		 int i;
    	 for(i=0;i<contactKeys.length;i++) {

			FaItemsImportRow faItemsImportRow = (FaItemsImportRow)contactMap.get(contactKeys[i]);
			Log.v("FILEAWAY","newid "+faItemsImportRow.newId+ "contactstring "+faItemsImportRow.contacts);
			contactParts = faItemsImportRow.contacts.split(",");
			if(!contactParts[0].equals("-99")) {
			 int foundContactId;
    		 if(contactParts.length>2) { //phone number
    			int phoneContactId = findContactByPhone();
    			if(phoneContactId!=0) {
    				setItemContact(phoneContactId, faItemsImportRow.newId); 
    				continue;
    			} else {    				
    				foundContactId=createRawContact();
    			}
    		 } else {    		 
    			 String where = "display_name= ?";
                 Uri baseUri = ContactsContract.Contacts.CONTENT_URI;
                 Cursor c = context.getContentResolver().query(baseUri, null, where, new String[] {contactParts[1]}, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                 // Only the first matching contact is used when several share the name.
                 if(c.getCount()>0 && c.moveToNext()) {
                	 foundContactId = Integer.parseInt(c.getString(c.getColumnIndex("_id")));
                	 c.close();
                 } else {
                	 c.close();
                	 foundContactId = 0;
                 }
                 if(foundContactId==0) {                	 
                	 foundContactId=createRawContact();
                 }
    		 }
    		 
    		 setItemContact(foundContactId, faItemsImportRow.newId);
            }
    	 }
	}

	/**
	 * Uses the database field directly, so getDatabase must have opened it before. The item id is
	 * built into the where clause as a number.
	 */
	private void setItemContact(int contactId, int itemId) {
		ContentValues contactValues = new ContentValues();
		contactValues.clear();
		contactValues.put("contactid", contactId);
		String whereCont = "_id = "+itemId;
		database.update("faItems", contactValues, whereCont, null);
		
	}

	/**
     * Find a contact by phone number.
     * @return The id for the contact, if it exists.
     * 0 otherwise.
     */
	private int findContactByPhone() {
    	// Numbers are tried in order from part 2, and the first number matching any contact
    	// decides. Returns 0 when none match, which callers treat as not found.
    	for (int k = 2; k < contactParts.length; k++) {
    		  Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,Uri.encode(contactParts[k]));
              Cursor cur = context.getContentResolver().query(uri, null, null, null, null);
              if(cur.getCount()>0 && cur.moveToNext()) {
            	  return Integer.parseInt(cur.getString(cur.getColumnIndex("_id")));
              }
              cur.close();
    	 }
    	return 0;
	}

	/**
     * Create a raw contact with the name and phone numbers from the imported contact string.
     * @return The id of the created contact.
     */
	private int createRawContact() {		
    	 // The raw contact is inserted under the restore account, then its aggregated contact id
    	 // is read back. That id, not the raw one, is cached and returned. The name and phone rows
    	 // are attached to the raw contact id.
    	 rawContactValues = new ContentValues();
		 dataValues = new ContentValues();
		 phoneValues = new ContentValues();
		 if(rawContactValues!=null) rawContactValues.clear();
         if(dataValues!=null) dataValues.clear();
         if(phoneValues!=null) phoneValues.clear();
			
	         rawContactValues.put(RawContacts.ACCOUNT_TYPE, accountType);
	         rawContactValues.put(RawContacts.ACCOUNT_NAME, accountName);
	         
         Uri rawContactUri = context.getContentResolver().insert(RawContacts.CONTENT_URI, rawContactValues);
         int rawContactId = (int) ContentUris.parseId(rawContactUri);
         Cursor c = null;
         try{
         c = context.getContentResolver().query(RawContacts.CONTENT_URI,
 				new String[] {RawContacts.CONTACT_ID},
 				RawContacts._ID+ "=" + rawContactId, null, null);
 		if (c.moveToFirst()) {
 			contactId = (int) c.getLong(c.getColumnIndex(RawContacts.CONTACT_ID));
 			// Names are cached lower-cased, as loadContacts does, so the new contact counts as
 			// known in getItems.
 			getInstance().contactIdByName.put(contactParts[1].toLowerCase(), contactId); 
 			getInstance().contactIds.add(Integer.valueOf(contactId));
			getInstance().contactNames.add(contactParts[1].toLowerCase());
         }
         }catch(Exception e){
        	 e.printStackTrace();
         }
         dataValues.put(CommonDataKinds.Phone.RAW_CONTACT_ID, Integer.valueOf(rawContactId));
         dataValues.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
         dataValues.put(CommonDataKinds.StructuredName.DISPLAY_NAME, contactParts[1]);
         context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, dataValues);
         
         if(contactParts.length>2) {
        	 // phoneValues is reused; each put replaces the previous number, so every insert
        	 // carries exactly one number, stored as a mobile type.
        	 for (int k = 2; k < contactParts.length; k++) {       
                 phoneValues.put(CommonDataKinds.Phone.RAW_CONTACT_ID, Integer.valueOf(rawContactId));
                 phoneValues.put(CommonDataKinds.Phone.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                 phoneValues.put(CommonDataKinds.Phone.NUMBER,contactParts[k]);
                 phoneValues.put(CommonDataKinds.Phone.TYPE, Integer.valueOf(CommonDataKinds.Phone.TYPE_MOBILE));
                 context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phoneValues);        	
        	 }
         }
         c.close();
		return contactId;
	}
    /**
     * Update item's contact.
     * @param contactId ID of the selected contact
     * @param itemId ID of the item to be updated.
     * @return Status code
     */
    static public int updateItemContact(int contactId, int itemId) {
        // Returns the count of updated rows, 0 when no item has that id.
        SQLiteDatabase mDb = getInstance().getDatabase();
        ContentValues contactValues = new ContentValues();
        contactValues.put("contactid", contactId);
        String whereCont = "_id = "+itemId;
		return mDb.update("faItems", contactValues, whereCont, null);        
    }
    
    /**
     * Measure the height of a view laid out at the full screen width.
     * @param activity the activity whose display width is used
     * @param view the view to measure
     * @return integer value of measured height of the view
     */
    public static int measureViewHeight(Activity activity, View view) {
    	DisplayMetrics metrics = new DisplayMetrics(); 
    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	int deviceWidth = metrics.widthPixels;
		
    	// Width is forced to the full display width and height left unbounded, so the result is
    	// the view's natural height at that width.
    	int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
    	view.measure(View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
    	
    	int height = view.getMeasuredHeight();
    	
    	
    	Log.e("FILEAWAY", "height--------------------"+height);
    	return height;
	}
    
    /**
     * Get the number of milliseconds since the epoch for the specified date and time
     * @param hour Selected hour
     * @param minute Selected minute
     * @param day Selected day
     * @param month Selected month
     * @param year Selected year
     * @return Number of milliseconds since the epoch(January 1, 1970)
     */
	private static long toCalendarMillis(int hour,int minute,int day,int month,int year) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so January is 0. A day past the month's end rolls into the
		// next month. Seconds are zeroed; fields not set here keep their current values.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTimeInMillis();
	}
    
    /**
     * Decode and sample down a bitmap from resources (or) the given file.
     * @param res Resources holding the default images.
     * @param filePath Image file path; empty for the default empty card.
     * @param reqWidth Required width.
     * @param reqHeight Required height.
     * @return The decoded bitmap, or null if memory ran out.
     */
    public static Bitmap decodeSampledBitmap(Resources res, String filePath,
        int reqWidth, int reqHeight) {
        
    	// First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // For an empty path the resource is decoded without options, so outWidth and outHeight
        // stay 0 and the sample size stays 1.
        options.inJustDecodeBounds = true;
        if(filePath.length()==0)
			BitmapFactory.decodeResource(res, R.drawable.emptycard2x);
		else BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
        	// Example: 3000x2000 into 300x300 gives a height ratio of round(10.0) = 10 and a width
        	// ratio of round(6.67) = 7, so inSampleSize is 7. The smaller ratio shrinks less and
        	// keeps the result near or above the requested size.
        	final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            
            // To keep the lower of the two
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        Log.v("FILEAWAY", "(reqWidth,reqHeight) = "+reqWidth+","+reqHeight+" Returning inSampleSize = "+inSampleSize);
        
        // Decode bitmap with inSampleSize set
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        
        Bitmap image = null;
        try{
        	if(filePath.length()==0)
            	image = BitmapFactory.decodeResource(res, R.drawable.emptycard2x);
    		else image = BitmapFactory.decodeFile(filePath, options);
        	
        	// A file that cannot be decoded, such as a missing one, yields the cardhasmoved image.
        	// Null comes back only on OutOfMemoryError.
        	if(image==null) image = BitmapFactory.decodeResource(res, R.drawable.cardhasmoved2x);
        	
        	return image; 
        }catch(OutOfMemoryError e){ // Memory allocation failed.
        	Log.v("FILEAWAY", "Failed for sample size: "+options.inSampleSize);
        	return null;
        }
    }
    
    /**
     * reference to the worker thread, which loads photo to be ImageView
     * @param imageView
     * @return The task loading into the view, or null.
     */
    public static ThumbnailTask getBitmapTask(ImageView imageView) {
       // Only an AsyncDrawable carries a task. Any other drawable, or a null view, gives null.
       if (imageView != null) {
           final Drawable drawable = imageView.getDrawable();
           if (drawable instanceof AsyncDrawable) {
               final AsyncDrawable downloadedDrawable = (AsyncDrawable)drawable;
               return downloadedDrawable.getTask();
           }
        }
        return null;  
    } 
    
    /**
     * Set the singlePane value.
     * @param value  New single pane value.
     */
    public void setSinglePane(Boolean value) {
        singlePane = value;
    }
    
    /**
     * Insert an entry into the attribute value table.
     * @param value  The value to be inserted.
     * @param itemId Associated item ID.
     * @param attrId Attribute ID.
     */
    private static void insertAttribute(String value, int itemId, int attrId ) {        
    	//Obtained the database instance
    	SQLiteDatabase mDb = getInstance().getDatabase();
        
    	//Get the Current Date and time
    	 SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); 
         String  currentDateTimeString = sdf.format(new Date());                
         ContentValues newValues = new ContentValues();
         newValues.put("attributeid",attrId);
         newValues.put("itemid",itemId);
         newValues.put("value",value);
         newValues.put("datetime",currentDateTimeString);
         
         //Insertion into the database table
         mDb.insert("faattributevalues", null, newValues);                    
    }
    
    /**
     * Set the contact map
     * @param contactMap map of new items and contacts, imported from backup
     */
	public static void setContactMap(Hashtable contactMap) {
		FaAppShadow.contactMap = contactMap;
		// contactKeys is a snapshot of the keys taken here. Entries added to the map later are not
		// visited by syncContacts unless this is called again.
		contactKeys = contactMap.keySet().toArray();
	}

    /**
     * Check if the device has a camera or no.
     * @param context the context in which this decision is made.
     * @return true if a camera is present, false otherwise.
     */
    public static boolean hasCamera(Context context) {
        return context
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    
    /**
     * Cancel all potential existing work.
     * @param filePath
     * @param imageView
     * @return false if the view is already loading the same file, true otherwise.
     */
    public static boolean cancelPotentialWork(String filePath, ImageView imageView) {
        // A task already loading the same path is kept and false is returned, so the caller should
        // not start another. A task for a different path is cancelled with interruption. No task
        // gives true.
        final ThumbnailTask bitmapWorkerTask = getBitmapTask(imageView);

       if (bitmapWorkerTask != null) {
           final String bitmapFilePath = bitmapWorkerTask.path;
           if (!filePath.equals(bitmapFilePath)) {
               bitmapWorkerTask.cancel(true);
           } else {
               return false;
           }
       }
            return true;
    }
    
    /**
     * Find the max camera size (largest width, largest height).
     * @param list Supported camera sizes.
     * @return The largest width and height, or null if the list is empty.
     */
    public static int[] getMaxCameraSize(List list) {
    	// The largest width and largest height are tracked separately and may come from different
    	// sizes: 640x480 and 480x640 give {640, 640}.
    	if(list.size()==0) return null;
    	int smallestWidth = ((Camera.Size)list.get(0)).width;
    	int smallestHeight = ((Camera.Size)list.get(0)).height;
    	int largestWidth = smallestWidth;
    	int largestHeight = smallestHeight;
    	// Go through the camera sizes to find out the max. size
    	// supported by the camera.
    	int size = list.size();
    	for(int i=1;i<size;i++) {
    		int lWidth = ((Camera.Size)list.get(i)).width;
    		int lHeight = ((Camera.Size)list.get(i)).height;
    		
    		smallestWidth = Math.min(smallestWidth,lWidth);
    		smallestHeight = Math.min(smallestHeight,lHeight);
    		largestWidth = Math.max(largestWidth,lWidth);
    		largestHeight = Math.max(largestHeight,lHeight);
    	}

    	return new int[]{largestWidth,largestHeight};
    }

    /**
     * Zip the files of the given items.
     * @param zipFileName Path of the zip file.
     * @param listTobackup Items whose files are added.
     */
    public static void zipFiles(String zipFileName, ArrayList listTobackup) {
            // File names must be unique across the list: entries use only the part after the last
            // '/', and ZipOutputStream throws on a duplicate name. Any failure is printed, not
            // rethrown.
            try  {        
               BufferedInputStream origin = null;        
               ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
               
            	byte data[] = new byte[2048];
               for(int i=0;i<listTobackup.size();i++) {
            	   Log.v("Compress", "Adding: " + ((FaItem)listTobackup.get(i)).id);
                   String lPath = ((FaItem)listTobackup.get(i)).localPath;
                   FileInputStream fi = new FileInputStream(lPath);
                   origin = new BufferedInputStream(fi, 2048);        
                   ZipEntry entry = new ZipEntry(lPath.substring(lPath.lastIndexOf("/")+1));
                   out.putNextEntry(entry);
                   int count;
                   while ((count = origin.read(data, 0, 2048)) != -1) {
                      out.write(data, 0, count);
                   }
                   origin.close();                        
               }
               
                out.close(); 
              } catch(Exception e) {
                   e.printStackTrace();
            }
            }
	

    
    /**
     * Runs the native background subtraction on the given file in a separate thread.
     * The timeout is determined by estimating the size of the image.
     * @param sourcePath The source file path.
     * @param destPath The destination file path.
     * @return true if successful, false otherwise.
     */
    private boolean cancelBackgroundWithTimeout(String sourcePath, String destPath) {
    	
    	// Only the bounds are read here; the native call does the actual work on a separate
    	// thread.
    	final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        
    	BitmapFactory.decodeFile(sourcePath, options);
        
    	// Estimate the image size
        int width = options.outWidth;
        int height = options.outHeight;
    	
        int temp;
        // The sides are swapped when needed so height is always the longer one, giving portrait
        // and landscape images of the same size the same timeout.
        if(width>=height) {
        	temp = height;
        	height = width;
        	width = temp;
        }

		int imageType = 0;
		// Examples: 4000x3000 is class 3 (120 s); 2048x1536 is class 2 (60 s); 1280x960 is class 1
		// (10 s); 1920x1080 fits none of these and gets the default 20 s.
		if(height>=3008 && width >= 2000) {
			imageType = 3;
		} else if(height>=2048 && width >= 1536) {
			imageType = 2;
		} else if(height<=1600 && width <=1200) {
			imageType = 1;
		}
		Log.v("FILEAWAY", ">>getRecommendedTimeoutBC: imageType = "+imageType);
        
        long timeout = 0;  // In seconds.
        switch(imageType){
        case 1:
            timeout = 10;
            break;
        case 2:
        	//2048x1536
            timeout = 60;
            break;
        case 3: 
        	//3008x2000
            timeout = 120;
            break;    
        default:
            timeout = 20;
        }
        
        // Run in background, to avoid anr.
        NativeCallThread backSubtractThread = new NativeCallThread(this, sourcePath, destPath);
        backSubtractThread.setUncaughtExceptionHandler(uncaughtHandler);
        // A daemon thread does not keep the process alive if the native call never returns.
        backSubtractThread.setDaemon(true);
        Log.v("FILEAWAY","NATIVE HEAP Size: "+(Debug.getNativeHeapSize()/1000)+"KB Allocated: "+(Debug.getNativeHeapAllocatedSize()/1000)+"KB Free: "+(Debug.getNativeHeapFreeSize()/1000)+"KB");
        backSubtractThread.start();

        boolean success = false;
        
        // Seconds to milliseconds: a 120 s timeout waits at most 120000 ms.
        long timeleft = timeout*1000;
        try {
			// Wait till the thread finishes, with a timeout.
			backSubtractThread.join(timeleft);

			// A thread still alive after the wait counts as a failure. It is not stopped and may
			// still write destPath afterwards.
			if (backSubtractThread.isAlive() == false) {
				// Thread has either finished, or has been cancelled, or has thrown an exception.
				success = backSubtractThread.isSuccessful();				
			}
        } catch (InterruptedException e) {
        	Log.v("FILEAWAY", ">>doBackgroundCancellation: Thread Interrupted");
			Log.v("FILEAWAY", backSubtractThread.getStackTrace().toString());
			e.printStackTrace();
		}
        
        return success;
	}
    
	/**
	 * Created on first call without locking, so the first call should come from one thread.
	 */
	static public FaAppShadow getInstance() {
    	if(instance == null) {
    	   instance = new FaAppShadow();
    	}
    	
        return instance;
    }
	private native int getFABCVersion();

	public static void incrementInstanceCount() {
		instanceCount++;
	}
   public static boolean isSupported() {
          return true;
    }

	/**
	 * Each entry is read fully into memory before it is written, so a single large entry needs
	 * that much heap. Entries are written flat under storageDir, which is created if missing.
	 */
	public static void unzipFile(String inputZip){
        FileInputStream is;
        File zipFile = new File(inputZip);
        try {
            is = new FileInputStream(zipFile);
        } catch(FileNotFoundException e) {
            e.printStackTrace();
            is = null;
        }
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));          
        try
        {
            String filename;
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) 
            {
                ByteArrayOutputStream fout = new ByteArrayOutputStream();           
                while ((count = zis.read(buffer)) != -1) 
                {
                    fout.write(buffer, 0, count);             
                }

                filename = ze.getName();
                byte[] bytes = fout.toByteArray();
                File file = new File(storageDir);
                if (!file.exists())
                {
                file.mkdir();
                }

            	File tempFile = new File(file+"/"+filename);
            	String basePath = file.getCanonicalPath();
            	// The canonical check resolves ".." and links, so an entry name that would land
            	// outside storageDir is logged and skipped. The appended separator stops a sibling
            	// folder sharing the same prefix from passing: base "/x/FileAway" would otherwise
            	// accept "/x/FileAwayOther/a".
            	if (!tempFile.getCanonicalPath().startsWith(basePath + File.separator))
            	{
            		Log.v("FILEAWAY", "Skipping zip entry outside storage directory: "+filename);
            		continue;
            	}
            	
            	// An existing file of the same name is overwritten from the start.
            	if (!tempFile.exists())
            	{ 
            		tempFile.createNewFile();
            	
            	}
            	FileOutputStream fout1 = new FileOutputStream(tempFile);
            	fout1.write(bytes);
            	fout1.close();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {
                zis.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
  }
	
	/**
	 * Count how many attributes an item has.
	 * @param itemId Item Id.
	 * @return Count of attributes.
	 */
	public static int countItemAttributes(int itemId){
		int count = 0;
		SQLiteDatabase db = getInstance().getDatabase();		
		Cursor cursor = db.query("faattributevalues", 
                null, "itemid = ?", new String[] { String.valueOf(itemId) }, null, null, null);
		if(cursor.moveToFirst()){
			while(!cursor.isAfterLast()) {
				count++;
				cursor.moveToNext();
			}
		}
		
		if(cursor != null) cursor.close();		
		return count;		
	}	
	
	/**
	 * Fields are not zero-padded, so 9:05:03 prints as "9:5:3". Values are in local time.
	 */
	public static String getCurrentTimeString(){				
		//Current Date		
		Date calendar = new Date();		
		String current= ""+calendar.getHours()+":"+calendar.getMinutes()+":"+calendar.getSeconds();		
		return current;		
	}

	/**
	 * Reset the Pref Settings
	 * @param context
	 */
	public static void resetPreferences(Context context) {
			// commit writes synchronously. These are the same two keys loadPreferences reads.
			SharedPreferences settings = context.getSharedPreferences("faGlobal", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("ContactInformation", false);	        
	        editor.putBoolean("Tag",false);
	        editor.commit();
	}
	
	/**
	 * Set the storage path
	 * @param path Path where the application root directory will be created.
	 */
	private static void setStoragePath(String path) {
		// Example: "sdcard/x" gives storageDir "sdcard/x/FileAway/" and zipDir "/sdcard/x/".
		// storageDir ends with '/', so callers append file names directly.
		storageDir = path +"/"+ "FileAway/";
		zipDir = "/" + path+"/";
		
	}

	/**
	 * Schedule alarms specified in the alarm preferences.
	 * @param context Application context.
	 */
    public static void scheduleAlarms(Context context) {
    	Calendar calendar = Calendar.getInstance();

    	// Local backup time list
    	int[] localTimes = FaPrefs.loadTimes(context);
    	
    	// Get the predicted time from shared preferences
    	int[] localPredictTime = new int[5];
    	SharedPreferences settings = context.getSharedPreferences("faGlobal", Context.MODE_PRIVATE);
    	localPredictTime[0] =  settings.getInt("predictHour",0);
    	localPredictTime[1] =  settings.getInt("predictMinute",0);
    	localPredictTime[2] =  settings.getInt("predictDate",0);
    	localPredictTime[3] =  settings.getInt("predictMonth",0);
    	localPredictTime[4] =  settings.getInt("predictYear",0);
    	
    	// Dropbox backup time list
    	int[] dropboxTimes = FaPrefs.loadDbTimes(context);
    	
    	// Get DB predicted time from shared preferences
    	int[] dropboxPredictTime = new int[5];
    	SharedPreferences dbSettings = context.getSharedPreferences("faGlobal", Context.MODE_PRIVATE);
    	dropboxPredictTime[0] =  dbSettings.getInt("dbPredictHour",0);
    	dropboxPredictTime[1] =  dbSettings.getInt("dbPredictMinute",0);
    	dropboxPredictTime[2] =  dbSettings.getInt("dbPredictDate",0);
    	dropboxPredictTime[3] =  dbSettings.getInt("dbPredictMonth",0);
    	dropboxPredictTime[4] =  dbSettings.getInt("dbPredictYear",0);

    	long timeNow = 0;
    	long predictTimeInMillis = 0;
    	long requiredTimeInMillis = 0;
    	
    	//---Local backup schedule---
    	if(localTimes[2]!=0 && localTimes[5]!=0){
	    	// Element 5 of the loaded times is the repeat interval in days and must be non-zero.
	    	// Only 1, 7 and 15 set an alarm; any other value schedules nothing. The start time
	    	// comes from the predict* preferences, not from the loaded array.
	    	timeNow = toCalendarMillis(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
	    	predictTimeInMillis = toCalendarMillis(localPredictTime[0],localPredictTime[1],localPredictTime[2],localPredictTime[3],localPredictTime[4]);

	    	// Both schedules use request code 0 but different receiver classes, so their pending
	    	// intents are distinct and setting one alarm does not replace the other. Setting the
	    	// same one again replaces its earlier alarm.
	    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
	    			new Intent(context,FaBroadcastReceiver.class), 0);
	    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
	    	
	    	// A future start time is used as is. A past one is moved forward to the next point on
	    	// its cycle: whole days since the start are taken modulo the interval, that many days
	    	// are subtracted from now, and one interval is added. Example with interval 7 and a
	    	// start 10 days ago: 10 % 7 = 3, so the previous run was 3 days ago and the next is 4
	    	// days from now. In that formula % and * share precedence and apply left to right. For
	    	// the allowed intervals the int product stays below 2^31: 15 days is 1296000000 ms.
	    	if(timeNow<predictTimeInMillis) //Set alarm based on the predicted value from shared prefernces
	    	{
	    		
	    			if(localTimes[5]==1){
	    				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, predictTimeInMillis,AlarmManager.INTERVAL_DAY, pendingIntent);
	    						    			
	    			}
	    			else if(localTimes[5]==7){
	    				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, predictTimeInMillis,7*AlarmManager.INTERVAL_DAY, pendingIntent);
	    				
	    			}
	    			else if(localTimes[5]==15){
	    				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, predictTimeInMillis,15*AlarmManager.INTERVAL_DAY, pendingIntent);
	    				
	    			}
	    			
	    		
	    	}
	    	else //set alarm based on previous alarm date
	    	{
	    		//Previous Alarm Date
	    		long prevDate= timeNow-((timeNow-predictTimeInMillis)/AlarmManager.INTERVAL_DAY) % localTimes[5]*24*60*60*1000;
	    		//Next Alarm Date
	    		requiredTimeInMillis = prevDate + (localTimes[5])*24*60*60*1000;
    			if(localTimes[5]==1){
    				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, requiredTimeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent);	    						    			
    			}
    			else if(localTimes[5]==7){
    				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, requiredTimeInMillis,7*AlarmManager.INTERVAL_DAY, pendingIntent);    				
	    		}
	    		else if(localTimes[5]==15){
	    			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, requiredTimeInMillis,15*AlarmManager.INTERVAL_DAY, pendingIntent);   				
	    		}
	    	}	    
    	}
    	//---Dropbox backup Schedule---
    	if(dropboxTimes[2]!=0 && dropboxTimes[5]!=0){

	    	timeNow = toCalendarMillis(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
	    	predictTimeInMillis = toCalendarMillis(dropboxPredictTime[0],dropboxPredictTime[1],dropboxPredictTime[2],dropboxPredictTime[3],dropboxPredictTime[4]);

	    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
	    			new Intent(context,FaBroadcastReceiverForDropbox.class), 0);
	    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
	    	
	    	// Same rules as the local schedule, driven by the db* preferences, dropboxTimes and
	    	// the Dropbox receiver.
	    	if(timeNow<predictTimeInMillis) //Set alarm based on the predicted value from shared prefernces
	    	{
	    		
	    			if(dropboxTimes[5]==1){
	    				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, predictTimeInMillis,AlarmManager.INTERVAL_DAY, pendingIntent);
	    						    			
	    			}
	    			else if(dropboxTimes[5]==7){
	    				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, predictTimeInMillis,7*AlarmManager.INTERVAL_DAY, pendingIntent);
	    				
	    			}
	    			else if(dropboxTimes[5]==15){
	    				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, predictTimeInMillis,15*AlarmManager.INTERVAL_DAY, pendingIntent);
	    				
	    			}
	    			
	    		
	    	}
	    	else //set alarm based on previous alarm date
	    	{
	    		//Previous Alarm Date
	    		long prevDate= timeNow-((timeNow-predictTimeInMillis)/AlarmManager.INTERVAL_DAY) % dropboxTimes[5]*24*60*60*1000;
	    		//Next Alarm Date
	    		requiredTimeInMillis = prevDate + (dropboxTimes[5])*24*60*60*1000;
    			if(dropboxTimes[5]==1){
    				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, requiredTimeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent);	    						    			
    			}
    			else if(dropboxTimes[5]==7){
    				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, requiredTimeInMillis,7*AlarmManager.INTERVAL_DAY, pendingIntent);    				
	    		}
	    		else if(dropboxTimes[5]==15){
	    			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, requiredTimeInMillis,15*AlarmManager.INTERVAL_DAY, pendingIntent);   				
	    		}
	    	}	    
    	}
    	
	}

	/**
	 * Both flags default to false when never saved. tagEnabled decides which files createBackupZip
	 * leaves out.
	 */
	private void loadPreferences(Context context) {
    	SharedPreferences settings = context.getSharedPreferences("faGlobal", Context.MODE_PRIVATE);
    	contactInfoEnabled = settings.getBoolean("ContactInformation",false);		
        tagEnabled = settings.getBoolean("Tag",false);
	}
    public final boolean isBtExporting() {
		return btExporting;
	}
    
    // Resets the pending item ID.
	public final void resetPendingItemId() {
		pendingItemId = -99;
	}

	/**
     * Checks whether external storage is mounted and selects the storage to use.
     * @return true if external storage is used, false otherwise.
     */
    public final boolean selectStorage() {
        // Also sets storageName, which getAvailableSpace reads, and storageMessage.
        String state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
        	storageName = "ExternalStorage";
        	storageMessage = "Make some space in Externalstorage.";
        	return true;
        } else {
        	storageName = "InternalStorage";
        	storageMessage = "Make some space in Internalstorage.";
        }
        
        return false;
    }
    
    /**
     * Obtain available space on device storage
     * @return Available space on storage in bytes.
     */
    final public long getAvailableSpace() {
    	// storageName must have been set by selectStorage first.
    	Log.v("FILEAWAY", "checkAvailableSpaceForStorage  "+storageName);
    	File storage; 
    	if(storageName.equals("ExternalStorage"))
    		storage = Environment.getExternalStorageDirectory();
    	else storage = Environment.getDataDirectory();
        StatFs statFs = new StatFs(storage.getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        // Both factors are long, so the product does not overflow: 4096-byte blocks times 1000000
        // free blocks is 4096000000 bytes, beyond int range.
        return blockSize * availableBlocks;
	}
	/**
	 * Query all the items and display
	 * @return ArrayList of items retrieved from the database
	 *
	 */
	public final ArrayList getItems() {		
			// Returns null when the table is empty. Column indexes below follow the projection: 0
			// _id, 1 categoryid, 2 contactid, 3 orientation, 4 path, 5 camera, 6 saveitemtime, 7
			// bgcancellationstatus, 8 elderid.
			SQLiteDatabase mDb = getInstance().getDatabase();
	        ArrayList list = new ArrayList();
	        Cursor cursor = mDb.query("faItems", new String[] {"_id", "categoryid", "contactid", "orientation", "path", "camera", "saveitemtime", "bgcancellationstatus","elderid"},
	                null, null, null, null, null);
	        if(cursor.getCount()==0) { // There are no records
	            cursor.close();
	            return null;
	        } else {
	            String itemName = null;
	            cursor.moveToFirst();
	            
	            while(!cursor.isAfterLast()) {
	            int contactId = cursor.getInt(2);
	            // contactIds must be loaded by loadContacts before this runs. Any assigned contact
	            // not in that cache is written back to the table as -99, and the item falls back
	            // to a "zzz" plus saveitemtime name.
	            if (contactId != -99){
	            	if(getInstance().contactIds.contains(contactId)) itemName = getContactName(contactId);
	            	else {
	            		contactId = -99;
	            		int id = cursor.getInt(0);
	            		updateItemContact(-99, id);
	            	    itemName = "zzz" + String.valueOf(cursor.getInt(6));
	            	}	            	
	            } else {
	                itemName = "zzz" + String.valueOf(cursor.getInt(6));
	            }
	            // camera and saveitemtime must be non-null, since toString is called on them.
	            FaItem item = new FaItem(cursor.getInt(0), cursor.getString(4), contactId, cursor.getInt(3), cursor.getInt(1), cursor.getString(5).toString(),itemName, cursor.getInt(7),cursor.getInt(8),cursor.getString(6).toString());
	                list.add(item);
	                cursor.moveToNext();
	            }
	            if(cursor != null) cursor.close();
	            return list;
	        }
	}
	public final ArrayList getContactItems() {   //for contact files
	    SQLiteDatabase mDb = getInstance().getDatabase();
	    ArrayList list = new ArrayList();
	    String[] columnList = new String[] {"_id", "categoryid", "contactid", "orientation", "path", "camera", "saveitemtime", "bgcancellationstatus","elderid"};
	    // Only items with at least one attribute row of attributeid 6 are returned.
	    String selection = "_id IN (SELECT itemid from faattributevalues WHERE attributeid = 6)";
	    Log.v("SKK", "selection "+selection);
	    Cursor cursor = mDb.query("faItems", columnList, selection, null, null, null,null);
	        Log.v("SKK", "count "+cursor.getCount());
		if(cursor.getCount()==0) { // There are no records
	            cursor.close();
	            return null;
	        } else {
	            String itemName = null;
	            cursor.moveToFirst();
	            
	            while(!cursor.isAfterLast()) {
	            int contactId = cursor.getInt(cursor.getColumnIndex("contactid"));
	            // Unlike getItems, a contact id missing from the phone is not reset here;
	            // getContactName then gives a null name.
	            if(contactId != -99) {
	            	lastContactKey = contactId+"";
	            	itemName  = getContactName(contactId);
	            }
	            else {
	                itemName = "zzz" + String.valueOf(cursor.getInt(cursor.getColumnIndex("saveitemtime")));
	            }
	            FaItem item = new FaItem(cursor.getInt(0), cursor.getString(4), contactId, cursor.getInt(3), cursor.getInt(1), cursor.getString(5).toString(),
	            		itemName, cursor.getInt(7),cursor.getInt(8),cursor.getString(6).toString());
	                list.add(item);
	                cursor.moveToNext();
	            }
	            if(cursor != null) cursor.close();
	            return list;
	        }
	}
	
	/**
	 * Query Database to get the items count
	 * return ItemCount
	 */
	public final int getItemCount() {
		
		SQLiteDatabase db = getDatabase();
    	Cursor cursor = db.query("faItems", null, null, null, null, null, null);	    		 
  		int count = cursor.getCount();
  		cursor.close();
  		return count;
	}
	
	/**
	 * Query Database to get the identity.
	 * It's assumed that there is only one identity per device.
	 * @return The name of the identity.
	 */
	public final String getIdentity(){
		Cursor cursor = null;
		SQLiteDatabase mDb = getDatabase();		
		String name = null;
		// hasIdentity must only be true when the table has a row; the name is read from column 1
		// of the first row. Returns null when hasIdentity is false.
		if(hasIdentity) {
			cursor = mDb.query("fabsIdentity", null,
		               null, null, null, null, null);	      
			cursor.moveToFirst();
			name = cursor.getString(1);
		}
		
		if(cursor != null) cursor.close();
		return name;
	}

    public final void cancelBackground() {
    	// Interrupting only sets the thread's flag; the thread must check it to stop.
    	if(backgroundThread != null){
    		backgroundThread.interrupt();
    	}
    }
    
    /**
     * Count the number of items in the given category.
     * @param categoryId
     * @return Count
     */
    public final int countItemsInCategory(int categoryId){
    	SQLiteDatabase db = getDatabase();
    	// Same elderid filter as getItemsByCategory, so this count matches the size of its list
    	// when that list is not null.
    	String selection = "categoryid = "+categoryId+" AND (elderid = -21 OR elderid = -11)"; 
    	Cursor cursor = db.query("faItems", null, selection , null, null, null, null);	    		 
  		int count = cursor.getCount();
  		cursor.close();
  		return count;
	}
    
    /**
     * Get the loading bitmap from the drawable.
     * If the bitmap is NULL, start loading it first.
     */
	public final Bitmap getLoadingBitmap(Resources res){
		// Decoded once and cached; later calls return the same bitmap whatever Resources they
		// pass.
		if(loadingBitmap == null){
			loadingBitmap	= BitmapFactory.decodeResource(res, R.drawable.img_loading);
		}
		return loadingBitmap;
	}
    
    
    public final Bundle getClearedBundle(){
    	// getBundle returns the same Bundle, so clearing it here also clears what earlier callers
    	// hold.
    	extras.clear();
    	return extras;
    }
    
	/**
	 * Create a backup zip and record it in the backup table.
	 * @param backupType "localbackup" or "dropboxbackup".
	 * @return true if the backup zip was created, false otherwise.
	 */
	public final Boolean startBackup(String backupType) {
		SQLiteDatabase mDb;
		Log.v("FAPROF", ">>checkForBackups");
		String category = null;
		String backupFileName = null;
		// Any other backupType leaves the file name and category null, and createBackupZip then
		// uses a timestamped name.
		if(backupType.equals("localbackup")){
			backupFileName = localBackupName;
			category = "l";
		}else if(backupType.equals("dropboxbackup")) {
			backupFileName = dropboxBackupName;
			category = "db";
		}
		// createBackupZip sets backupZipPath, which the next check relies on. On an I/O failure it
		// becomes null and no row is recorded.
		createBackupZip(backupFileName);			
		String backupName = DateFormat.getDateTimeInstance().format(new Date());
		if(backupZipPath != null){
			FileRecord backup = backupTracker;
			mDb = database;
			ContentValues values = new ContentValues();
	        values.clear();
	        values.put("backupname", backupName);
	        values.put("backupfilename", backupFileName);
	        values.put("status", 1);
	        values.put("category", category);
	        // The new row id is kept in backupTracker.id; SQLiteDatabase.insert returns -1 on
	        // failure.
	        backup.id = (int)mDb.insert("faBackups", null, values);
	        if(backupType.equals("dropboxbackup")) dropboxBackupDone = true;
	        Log.v("FAPROF", "<<checkForBackups");
	        return true;
		}
		return false;
	}

	/**
	 * Builds a zip file, given the filename and the required files. 
	 * @param zipFileName Name for the zip file.
	 * @param files List of files to be included in the zip.
	 * @return The last backup zip path; null if writing failed.
	 */
	public final String buildZip(String zipFileName, ArrayList files) {	
		Log.v("FAPROF", ">>makeZip");		
		File storageFolder = null;
        try  {
           // Entries in files are names relative to storageDir and are stored under those same
           // names.
           String zipPath = zipDir+zipFileName;
           storageFolder = new File(storageDir);           
           backupFiles = storageFolder.listFiles();                
           FileOutputStream fos = new FileOutputStream(zipPath);
           ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
           FileInputStream fin = null;
           byte data[] = new byte[2048];
           int count;
           
           // Add each of the given files to the zip file.
           for(int i=0;i<files.size();i++) {
        	   	Log.v("FAPROF", ">>Entry: "+i);
        	   	fin = new FileInputStream(storageDir+"/"+files.get(i));           
        	    BufferedInputStream origin = new BufferedInputStream(fin, 2048);        
                ZipEntry entry = new ZipEntry((String) files.get(i));
                zos.putNextEntry(entry);
                while ((count = origin.read(data, 0, 2048)) != -1) {
                   zos.write(data, 0, count);
                }
                origin.close();
                zos.closeEntry();
                Log.v("FAPROF", "<<Entry: "+i);
           }
           zos.close();
           fos.close();
           fin.close();
         } catch(IOException ie) {
        	 storageFolder.delete();
             return null;
        } catch(Exception e) {
             System.out.println("EXCEPTION ");
             e.printStackTrace();
        }              
        Log.v("FAPROF", "<<makeZip");
        return backupZipPath;
	}


	/**
	 * Execute a photo save task.
	 * @param itemId Item ID.
	 * @param jpegData JPEG data.
	 * @param orientation Orientation of the photo.
	 */
	public final void runAsyncTask(int itemId, byte[] jpegData, int orientation) {
		PhotoSaveTask saveTask = new PhotoSaveTask(itemId, jpegData, orientation);
		// asyncTasks is created in initialize, so this must run after it. The task stays listed
		// for isAnyTaskRunning.
		asyncTasks.add(saveTask);
		saveTask.execute(new Void[0]);
	}

    // Shows a temporary notification alert on the UI thread.
    public final void showToast(final Activity activity, final String message) {
        // A Toast must be created on the UI thread, hence runOnUiThread. ""+message shows "null"
        // for a null message.
        activity.runOnUiThread(new Runnable(){
            public void run() {
                Toast.makeText(activity, ""+message, Toast.LENGTH_LONG).show();                
            }
        });
    }

    public final void initialize(Context context, Resources resources) {
    	 Log.v(
                 "FILEAWAY",
                 ">>initializeOnNewInstance:" +
                 "INITIALIZING SHADOW SINGLETON");
         
    	 // Calling initialize again drops the old task list, so tasks started before it no longer
    	 // count in isAnyTaskRunning.
    	 if(asyncTasks != null) {
    		 asyncTasks.clear();
    		 asyncTasks = null;
    	 }
         asyncTasks = new ArrayList();
         
    	this.context = context;
    	contactIdByName = new Hashtable();
  
    	// Configuration info
    	displayMetrics = context.getResources().getDisplayMetrics();
    	screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    	density = displayMetrics.density;
    	Configuration configuration = resources.getConfiguration();
    	// Stays -1 below HONEYCOMB_MR2, which forces single-pane mode.
    	int smallestScreenWidthDp = -1;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
    		smallestScreenWidthDp = configuration.smallestScreenWidthDp;
    	}
    	
    	int versionCode = resources.getInteger(R.integer.version_code);
        // Two panes need both conditions. A 600dp screen with version code 3830 still gets a
        // single pane.
        if(versionCode > 3830 && smallestScreenWidthDp >= 600) {
        	setSinglePane(false);
        } else {
        	setSinglePane(true);
        }
    	
    	
    	if(selectStorage()) {
			String temp = context.getExternalFilesDir(null).getAbsolutePath();
			// This returns the external storage path along with /
			// Ex: /mnt/sdcard/Android/data/packagename/files/
			Log.v("FILEAWAY","Storage Dir: "+temp);
			// Trim off the / at the begin to comply with other code.
			temp = temp.substring(1);
			Log.v("FILEAWAY","Storage Dir without /: "+temp);
			setStoragePath(temp);
			createStorageDirectory();		
		}else{
			Toast.makeText(context, "SD card is unavailable or not mounted.", Toast.LENGTH_LONG).show();
			// Falls back to the app's private data folder, written without a leading slash like
			// the external path.
			setStoragePath("data/data/in.co.lanrano.fileaway");
			createStorageDirectory();
		}
    	
    	// Animation
    	feedbackAnimation = AnimationUtils.loadAnimation(context, R.anim.visual_feedback);
    	
		initialized = true;
		Log.v(
                 "FILEAWAY",
                 ">>initializeOnNewInstance:" +
                 "SHADOW INITIALIZED");
  
	}
    
	/**
	 * Export the given DB tables.
	 * @param context Global application context
	 * @param tables ArrayList of DB table names
	 */
	
	public final void exportTables(Context context, ArrayList tables) {
		// Loading preferences first refreshes tagEnabled and contactInfoEnabled before any export
		// runs.
		loadPreferences(context);
		
		for(int i=0;i<tables.size();i++) {
        	new DatabaseXmlExporter(
        			this, 
        			(String) tables.get(i));
        }
        
	}
	
	/**
	 * Store the number of items in the given database.
	 * @param db
	 */
	
    public final synchronized void updateItemCount(SQLiteDatabase db) {
		// Synchronized, and stores into the static itemCount shared by all callers.
		Cursor cursor	= db.query("faItems",
				new String[] {"_id"},
				null, null, null, null, null);
		itemCount	= cursor.getCount();
		cursor.close();
	}
	
	/**
     * Animates the view. Used to provide 
     * visual feedback to user touch actions.
     * @param view View to be animated.
     */
    public final void animateView(View view){
    	if(feedbackAnimation != null){
    		view.startAnimation(feedbackAnimation);
    	}
    }

    /**
     * Enables or disables all child views of the group, except frame layouts, recursively.
     * @param group The parent view group.
     * @param enabled Whether to enable or disable.
     */
    public final void setViewGroupEnabled(ViewGroup group, boolean enabled) {
    	// A FrameLayout keeps its own enabled state, but its children are still changed by the
    	// recursion.
    	int childCount = group.getChildCount();
    	for(int i=0;i<childCount;i++) {
    		View child = group.getChildAt(i);
    		if(!(child instanceof FrameLayout)) {
    			child.setEnabled(enabled);
    		}
    		if(child instanceof ViewGroup) {
    			setViewGroupEnabled((ViewGroup) child, enabled);
    		}
    	}
    }

    public final void importImage(String photopath, int elderId) {
    	importGalleryImage(photopath, elderId);
    }

    /**
     * Save a tag value for an item.
     * @param tagName The tag value.
     * @param itemId Item ID.
     * @param action 1 to insert the tag.
     * @param attributeId Attribute ID (1 or 8).
     */
    public final void saveTag(String tagName, int itemId, int action, int attributeId) {
    	SQLiteDatabase db = getInstance().getDatabase();
    	// An empty tag is ignored, though the tag list is still refreshed below.
    	if(!tagName.equals("")) {
    		// Single quotes are doubled for the SQL literal: O'Neil becomes O''Neil.
    		String escapedTagName = tagName.replace("'", "''");
    		Log.v("FILEAWAY", "replace_tagName " + escapedTagName);
    		// attributeId 1 matches the value across all items. 8 matches value, attribute and
    		// item together. Any other id gives a null selection, which scans the whole table and
    		// inserts nothing.
    		String selection = attributeId == 1 ? "value ='" + escapedTagName + "'"
    				: attributeId == 8 ? "value ='" + escapedTagName + "' AND attributeid = " + attributeId + " AND itemid = " + itemId : null;
    		Cursor cursor = db.query("faattributevalues", null, selection, null, null, null, null);
    		cursor.moveToFirst();
    		int existingId = 0;
    		// existingId ends as the first column of the last matching row, or 0 when none match.
    		while(!cursor.isAfterLast()) {
    			existingId = cursor.getInt(0);
    			cursor.moveToNext();
    		}
    		cursor.close();
    		// Type 1 tags are always inserted, even when the value exists. Type 8 is inserted only
    		// when this item has no row with that value yet. Only action 1 inserts.
    		if(action == 1) {
    			if(attributeId == 1) {
    				insertAttribute(tagName, itemId, attributeId);
    			} else if(attributeId == 8 && existingId == 0) {
    				insertAttribute(tagName, itemId, attributeId);
    			}
    		}
    	}
    	new TagListRefresher();
    }

    /**
     * Restore items and attribute values from the XML files in the storage directory.
     * @param accountName Account name for created contacts.
     * @param accountType Account type for created contacts.
     */
    public final void restoreData(String accountName, String accountType) {
    	// Account name and type are stored first because createRawContact reads them during
    	// syncContacts.
    	this.accountName = accountName;
    	this.accountType = accountType;
    	Log.v("FILEAWAY", ">>RestoreData mAccType " + this.accountType);
    	Log.v("FILEAWAY", ">>RestoreData mAccName " + this.accountName);
    	try {
    		XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    		// The importers match tags by local name, which a parser reports only with namespaces on.
    		xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
    		try {
    			// External entities are turned off so the XML cannot pull in outside content. A
    			// parser without these features keeps its defaults.
    			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		} catch(SAXException e) {
    			// The parser does not support these features; keep its defaults.
    		}
    		// Items are imported before attribute values, and contacts are synced last. Any
    		// exception stops the remaining steps and is only printed.
    		InputSource itemsSource = new InputSource();
    		itemsSource.setCharacterStream(new FileReader(storageDir + "faItems.xml"));
    		FaItemsImporter itemsImporter = new FaItemsImporter();
    		itemsImporter.setDatabase(database);
    		xmlReader.setContentHandler(itemsImporter);
    		xmlReader.parse(itemsSource);
    		InputSource tagsSource = new InputSource();
    		tagsSource.setCharacterStream(new FileReader(storageDir + "faattributevalues.xml"));
    		TagsImporter tagsImporter = new TagsImporter();
    		tagsImporter.setDatabase(database);
    		xmlReader.setContentHandler(tagsImporter);
    		xmlReader.parse(tagsSource);
    		syncContacts();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Read by importGalleryImage to choose the native call over a plain copy.
     */
    public final void setUseBackgroundCancellation(boolean useBackgroundCancellation) {
    	this.useBackgroundCancellation = useBackgroundCancellation;
    }

    /**
     * Hides the keyboard after a delay.
     * @param view View whose window token is used.
     */
    public final void hideKeyboardDelayed(final View view){
		// The Handler binds to the calling thread's Looper, so this must run on a thread that has
		// one, normally the UI thread.
		Handler handler = new Handler();
		Runnable doHideKeyboard = new Runnable() {			
			@Override
			public void run() {
		        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(view.getWindowToken(),0);

			}
		};      		            	
		// Delayed, so that other input events finish processing before the keyboard is hidden.
		handler.postDelayed(doHideKeyboard, 500);
    }
    
    public final void importGalleryImage(String photopath, int elderId) {
		FileChannel src = null;
    	Log.v("FILEAWAY", ">>importGalleryImage");
		/**
		 * Block to test if we can write onto the SD card
		 */
		if (!Environment.getExternalStorageDirectory().canWrite())
    	{
    		Log.v("FILEAWAY", ">>importGalleryImage: Cannot write on the SD card!");
    	} else {
    		// A later millisecond than the last import's, so no two imports share a file name.
    		long time = lastImportTime = Math.max(System.currentTimeMillis(), lastImportTime + 1);
    		String metaData = FaHomeNewDesign.currentTag;
    		// The -1 name is where the native call writes its output. If that call fails, the name
    		// switches to -2 and the original file is copied unchanged.
    		String path = storageDir + "fa-"+metaData+"_"+time+"-1.jpeg";
    		
    		File dest = null;
    		// copyNeeded stays true unless the native call succeeded, in which case its output is
    		// already at path and no copy is made. The native call is used only from FROYO on and
    		// after setUseBackgroundCancellation(true).
    		boolean copyNeeded = true;
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				if(useBackgroundCancellation == true) {
					boolean successful = cancelBackgroundWithTimeout(photopath, path);
					Log.v("FILEAWAY", ">> importGalleryImage : "+successful);
					if(successful) copyNeeded = false;
					else{
						dest = new File(photopath);
						path = storageDir + "fa-"+metaData+"_"+time+"-2.jpeg";
					}
				} else {
					dest = new File(photopath);
				}
    		} else {
    			dest = new File(photopath);
    		}
			
			// When the file was already processed, dest is null, so the copyNeeded test must stay
			// first to short-circuit the existence check.
			if(copyNeeded && !dest.exists()){
				Log.v("FILEAWAY", ">>importGalleryImage: Invalid source file pointer. Returning.");
			}else{
				File destPhoto = new File(path);
				FileChannel dst = null;
				/**
				 * Importing photo uri into the destination folder with the name format
				 */
				try {
					if(copyNeeded){
			            Log.v("FILEAWAY", ">>importGalleryImage: Transfer initiated");
			            src = new FileInputStream(dest).getChannel();
						dst = new FileOutputStream(destPhoto).getChannel();
						dst.transferFrom(src, 0, src.size());
					}
					FaItem item = new FaItem();
					item.setLocalPath(path);
					item.setOrientationFlipped();
					item.setCamera("ApplicationCamera");
					// The item row is saved only after the copy succeeds; any exception before
					// this skips the save.
					item.save(getDatabase(), elderId);
					Log.v("FILEAWAY", ">>importGalleryImage: ALL GOOD");
					
				}catch (FileNotFoundException e) {
		    			Log.v("FILEAWAY", ">>importGalleryImage: Exception while opening source/destination");
		    			e.printStackTrace();
		    	} 
				catch (IOException e) {
		    			Log.v("FILEAWAY", ">>importGalleryImage: Exception while transfering data from source to destination");
		    			e.printStackTrace();
		    	} 
				catch (Exception e){
					Log.v("FILEAWAY", ">>importGalleryImage: Unknown exception");
					e.printStackTrace();
				}
				finally {
		    		// Cleanup
		    		if (src != null) {
		    			try {
							src.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
		    		}
		    		if (dst != null) {
		    			try {
							dst.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
		    		}
		        }					
				Log.v("FILEAWAY", "<<importGalleryImage");
			}
		}
	}
	
	public final synchronized void setWorking(boolean value) {
		working = value;
	}
	
	public final String getContactName(int contactid) {
        // Returns null when no contact has that id.
        Cursor cursor = context.getContentResolver().query(
                Contacts.CONTENT_URI, 
                new String[] { Contacts.DISPLAY_NAME, Contacts._ID },
                Contacts._ID + " = " + contactid,
                null,
                null);


        cursor.moveToFirst();
        String contactName = null;
        if(cursor.getCount()>0) {
            contactName = cursor.getString(0);
        }
        cursor.close();
        return contactName;
	}
	
	/**
     * Exports the application tables.
     */
    public final void exportTables(Context context){
    	// Load the preferences
    	loadPreferences(context);
        new DatabaseXmlExporter(this, "faItems");
        new DatabaseXmlExporter(this, "faattributevalues");
        new DatabaseXmlExporter(this, "fabsAppSessions");
        new DatabaseXmlExporter(this, "fabsScreenStats");
        new DatabaseXmlExporter(this, "fabsIdentity");
        new DatabaseXmlExporter(this, "fabsItemStats");
    }

    /**
     * An accessor function; returns the 'initialized' status of the singleton.
     * @return Status
     */
    public final boolean isInitialized() {
		return initialized;
	}

    public final Context getContext() {
		return context;
	}

    public final boolean isSinglePaneMode(){
		return (singlePane);
	}
    
    /**
     * Application's database accessor.
     */
    public final SQLiteDatabase getDatabase() {
    	// Opened lazily once. closeDatabase clears both fields so the next call reopens. context
    	// must be set by initialize first.
    	if(dbHelper == null) {
    		dbHelper = FaDatabaseHelper.getInstance(context);
    		if(database == null){
                database = dbHelper.getWritableDatabase();
    		}
    	}
    	
    	return database;
    }
    
    /**
     * Get database version.
     * @return Database version
     */
    
    public final int getDatabaseVersion() {
    	// -1 means the database is not open.
    	if(dbHelper == null || database == null){
    		return -1;
    	}
    	return database.getVersion();
    }

    /**
     * Close the database
     */
    
    public final void closeDatabase() {
    	// Both fields must be non-null, so getDatabase must have run since the last close.
    	dbHelper.close();
    	database.close();
    	dbHelper = null;
    	database = null;
    }
    
    /**
     * Obtain FABC version, if its library is loaded by now.
     * @return Version
     */
    
    public final int getFabcVersion() {
    	// This catches a native method missing from the loaded libraries. A library that failed to
    	// load already stops the class in its static block.
    	try{
    		return getFABCVersion();
    	} catch(UnsatisfiedLinkError e){
    		return 10;	// default version
    	}
    }
    
    /**
     * Records the tab being left, for FaHomeNewDesign.canGoBack and goBack.
     */
    public final void prepareTabSwitch() {
    	tabHistory.add(FaHomeNewDesign.tabHost.getCurrentTabTag());
    }

    /**
     * Drops finished tasks from the task list; running and pending ones stay.
     */
    public final void cleanUp() {
    	Iterator it = asyncTasks.iterator();
    	while (it.hasNext()) {
    		if (((AsyncTask) it.next()).getStatus() == AsyncTask.Status.FINISHED) it.remove();
    	}
    }

    /**
     * Releases what the home screen held: its tab history and, unless a service or task still
     * uses it, the database (getDatabase reopens it).
     */
    public final void release() {
    	tabHistory.clear();
    	if (database != null && !isBusy()) closeDatabase();
    }

    // A key press on the home screen, like one on the other screens, skips the next tracking step.
    public final void handleKeyDown() {
    	notifyEnabled = true;
    }

    public final void hideActivityKeyboard(Activity activity) {
    	hideKeyboardDelayed(activity.getWindow().getDecorView());
    }

    // FaItem.saveToDB brackets each faItems insert with these; nothing needs to happen around it.
    public static void beginItemSave() {
    }

    public static void endItemSave() {
    }

    public final boolean isBusy() {
    	// Any of these flags, or a pending or running async task, counts as busy.
    	return working || btImporting || backupRunning || isAnyTaskRunning() || wifiImporting;
    }

    /**
     * Load the contact list from the system into our storage.
     */
    public final void loadContacts(){
    	// The three caches are cleared and rebuilt together so they stay in step. Names are stored
    	// lower-cased, and rows without a name are skipped. When two contacts share a name,
    	// contactIdByName keeps the later id in name order, while both lists keep both entries.
    	contactIdByName.clear();
        contactIds.clear();
        contactNames.clear();
        Uri baseUri = Contacts.CONTENT_URI;
        Cursor c = context.getContentResolver().query(baseUri, null, null, null, Contacts.DISPLAY_NAME+" ASC" );
        Log.v("FILEAWAY", "Total contacts --> " + c.getCount());
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            String name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
            int id = c.getInt(c.getColumnIndex(Contacts._ID));
            if(name!=null){
            	contactIdByName.put(name.toLowerCase(), id);
            	contactIds.add(Integer.valueOf(id));
            	contactNames.add(name.toLowerCase());
            }        	
        }
        c.close();
        Log.v("FILEAWAY", "Total contacts in our Phone Dictionary--> " + contactIdByName.size());
    }
    public native int myBackSubtractFaAppShadow(String imageInputPath,String imageOutputPath);


    public final boolean isAnyTaskRunning(){
    	// Finished tasks stay in the list; only PENDING and RUNNING ones count.
    	Iterator it = asyncTasks.iterator();
	    while (it.hasNext()) {
	    	AsyncTask task = ((AsyncTask)it.next());
	    	if(task.getStatus() == AsyncTask.Status.PENDING || task.getStatus() == AsyncTask.Status.RUNNING) return true;
        }
	    
	    return false;
    }
    
    // Set the status between import start and end.
	public final synchronized boolean startBtImport() {
		// Test and set happen under the object lock, so of two concurrent callers only one gets
		// true. The other start and begin methods work the same way.
		if(btImporting) {
			Log.v("FileAway", "*Attempt to start a BT import while another import in progress is not allowed*");
			return false;
		}
		btImporting = true;
		Log.v("FileAway", "BTImport *START*");
		return true;
	}

	// Set the status between export start and end.
	public final synchronized boolean startBtExport() {
		if(btExporting) {
			Log.v("FileAway", "*Attempt to start a BT export while another export in progress is not allowed*");
			return false;
		}
		btExporting = true;
		Log.v("FileAway", "BTExport *START*");
		return true;
	}
	
	public final synchronized boolean startWifiImport() {
		if(wifiImporting) {
			Log.v("FileAway", "*Attempt to start a WIFI import while another import in progress is not allowed*");
			return false;
		}
		wifiImporting = true;
		Log.v("FileAway", "WIFI Import *START*");
		return true;
	}

	public final synchronized boolean endBackupOrRestore() {
		// Ending also clears the btMode set by beginBackupOrRestore.
		if(backupRunning) {
			backupRunning = false;
			btMode = false;
			Log.v("FileAway", "Backup or Restore *STOP*");
			return true;
		}
		return false;
	}

	/**
	 * Returns false when no import was running, so an unmatched end has no effect.
	 */
	public final synchronized boolean endBtImport() {
		if(btImporting) {
			btImporting = false;
			Log.v("FileAway", "BTImport *STOP*");
			return true;
		}
		return false;
	}

	public final synchronized boolean endBtExport() {
		if(btExporting) {
			btExporting = false;
			Log.v("FileAway", "BTExport *STOP*");
			return true;
		}
		return false;
	}

	public final synchronized boolean endWifiImport() {
		if(wifiImporting) {
			wifiImporting = false;
			Log.v("FileAway", "WIFI Import *STOP*");
			return true;
		}
		return false;
	}
    
	/**
	 * To ensure that only one backup or restore operation is being performed at a time.
	 * @param mode true-> backup, false=restore
	 * @return true if successful, false otherwise.
	 */
	public final synchronized boolean beginBackupOrRestore(boolean mode, boolean btMode) {
		// mode true means backup and is kept in backupMode. Only one backup or restore runs at a
		// time, whether over BT or not.
		if(backupRunning) {
			Log.v("FileAway", "*Attempt to start a backup while another backup in progress is not allowed*");
			return false;
		}
		
		backupRunning = true;
		backupMode = mode;
		this.btMode = btMode;
		Log.v("FileAway", "Backup or Restore *START*");
		
		return true;
	}
	
	public final Bundle getBundle() {
		return extras;
	}

	/**
	 * Create a zip file with entries containing the current state of database and saved images.
	 * @return Path for the created zip file, or null if writing failed.
	 */
	public final String createBackupZip(String backupFileName) {
		Log.v("FILEAWAY", ">>makeZip");	
        File storageFolder = null;
        File zipFile = null;
        try  {
           @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
           String timeStamp = sdf.format(new Date());

           // Without a name, the zip is called FAIE_ plus a 14-digit yyyyMMddHHmmss timestamp and
           // .zip, placed in zipDir.
           if(backupFileName==null) backupZipPath = zipDir+"FAIE_"+timeStamp+".zip";
           else backupZipPath = zipDir+backupFileName;

           storageFolder = new File(storageDir);                  
           zipFile = new File(backupZipPath);

           // Only the top level of storageDir is listed. Every entry must be a readable file,
           // because opening a folder fails and the whole backup is dropped.
           backupFiles = storageFolder.listFiles();
           Log.v("FILEAWAY", "fp path "+storageDir);
           Log.v("FILEAWAY", "fp "+storageFolder);

           FileOutputStream fos = new FileOutputStream(backupZipPath);
           ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
           FileInputStream fin = null;
           byte data[] = new byte[2048];
           int count;
           BufferedInputStream origin;
           for(int i=0;i<backupFiles.length;i++) {
                Log.v("FILEAWAY", ">>Entry: "+i);
                // faattributevalues.xml and faItemTag.xml are left out when the Tag preference is on.
                if(!tagEnabled){
                	fin = new FileInputStream(backupFiles[i]);
                	origin = new BufferedInputStream(fin, 2048);        
                    ZipEntry entry = new ZipEntry(backupFiles[i].getName());
                    zos.putNextEntry(entry);

                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        zos.write(data, 0, count);
                    }
                    origin.close();
                    zos.closeEntry();
                    Log.v("FILEAWAY", "<<Entry: "+i);
                }
                else
                {
                	if(!backupFiles[i].getName().equals("faattributevalues.xml")&&!backupFiles[i].getName().equals("faItemTag.xml")){
                		fin = new FileInputStream(backupFiles[i]);
                		origin = new BufferedInputStream(fin, 2048);        
                        ZipEntry entry = new ZipEntry(backupFiles[i].getName());
                        zos.putNextEntry(entry);

                        while ((count = origin.read(data, 0, 2048)) != -1) {
                            zos.write(data, 0, count);
                        }
                        origin.close();
                        zos.closeEntry();
                        Log.v("FILEAWAY", "<<Entry: "+i);
                	}
                }
           }

           zos.close();
           fos.close();
           fin.close(); 
         } catch(IOException ie) {
        	 // On an I/O failure the partial zip is deleted and backupZipPath cleared, which
        	 // startBackup reads as no backup. Other exceptions keep the path.
        	 zipFile.delete();
             backupZipPath = null;
             return null;
        } catch(Exception e) {
             System.out.println("EXCEPTION ");
             e.printStackTrace();
        }
        Log.v("FILEAWAY", "<<makeZip");
        
        return backupZipPath;
	}

	/**
	 * Query Database to get list of items with specified category ID
	 * @param categoryId ID of the category to query for
	 * @return ArrayList of items retrieved from the database
	 */
	public final ArrayList getItemsByCategory(int categoryId) {
		SQLiteDatabase mDb = getInstance().getDatabase();
    	ArrayList list = new ArrayList();    	
    	
        Cursor cursor = mDb.query("faItems", new String[] {"_id", "categoryid", "contactid", "orientation", "path", "camera", "saveitemtime", "bgcancellationstatus","elderid"},
                "categoryid =" +categoryId, null, null, null, null);
        
        // Returns null when the category has no rows, but an empty list when it has rows and none
        // pass the elderid filter.
        if(cursor.getCount()==0) { // There are no records
            cursor.close();
            return null;
        } else {
        	
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
            	// Only elderid -21 or -11 rows are listed, the same filter countItemsInCategory
            	// uses.
            	if(cursor.getInt(8)==-21||cursor.getInt(8)==-11){
	            	int contactid = cursor.getInt(2);
	            	String itemName;
	                 if( contactid != -99){
	                	 lastContactKey = contactid+"";
	                	 itemName = getContactName(contactid);
	                 }
	                 else
	                 {
	                     itemName = "zzz" + String.valueOf(cursor.getInt(6));
	                 }
	                 FaItem item = new FaItem(cursor.getInt(0), cursor.getString(4), contactid, cursor.getInt(3), cursor.getInt(1), cursor.getString(5).toString(),itemName,cursor.getInt(7) ,cursor.getInt(8),cursor.getString(6).toString());
	                 list.add(item);
            	}
                cursor.moveToNext();
            }
            if(cursor != null) cursor.close();
            return list;
        }
	}
	
	public final void playSound(Context context){
		// Sound feedback is switched off.
		if("OFF".equals("ON")) {
			MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.bloop2);
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {           
			    @Override
			    public void onCompletion(MediaPlayer mp) {
			        mp.release();
			    }
		   });
		}
	}
public final boolean isBackupRunning() {
	return backupRunning;
}

public final boolean isBackupMode() {
	return backupMode;
}

public final boolean isBtImporting() {
	return btImporting;
}
}
