/*
 * Creates and seeds the app's SQLite database through one shared SQLiteOpenHelper at schema
 * version 5. getInstance builds the helper on first use. Android then calls onCreate once, when
 * the database file does not yet exist, and onCreate makes every table and inserts the starting
 * rows: default categories (only outside single-pane mode), one identity row with a random UUID
 * and device details, zeroed counters per screen, nine attributes, and one template bound to
 * category 1. onUpgrade only shows a toast and alters no tables.
 */
package in.co.lanrano.fileaway;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.FaAppShadow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public final class FaDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The static block assigns 5 before any constructor can run, so the super call always receives
     * 5.
     */
    private static int databaseVersion;

    /**
     * Filled by onCreate just before the category loop, with index i holding the artwork for
     * categoryNames[i]; outside that branch it stays empty.
     */
    private ArrayList artworkUris;
    /**
     * categoryNames and categoryTypes are parallel: row i of faCategories takes name i, type i and
     * artworkUris entry i, so all three need five entries. The last type is the text "null", not
     * SQL NULL.
     */
    private String[] categoryNames;
    private String[] categoryTypes;
    /**
     * Parallel to attributeTypes: on the fresh table, entry j becomes faattributes row j+1, so
     * Notes gets _id 1 and Date gets _id 5.
     */
    private String[] attributeNames;
    private int[] attributeTypes;

    private FaDatabaseHelper(Context context) {
        super(context, "fileaway.db", null, databaseVersion);
        artworkUris = new ArrayList();
        categoryNames = (new String[]{
                "Invoices", "Business Cards", "Agreements", "Letters & Memos", "Add Category"
        });
        categoryTypes = (new String[]{
                "A4 Size Doc", "Business Card", "Legal Size", "Letter Size", "null"
        });
        attributeNames = (new String[]{
                "Notes", "Customer", "Bill To", "Ship To", "Date",
                "Star", "PDF", "OCR", "DS"
        });
        attributeTypes = (new int[]{
                10, 20, 10, 10, 30, -10, -20, -30, -40
        });
        // Kept for building resource URIs in onCreate and for the version toasts.
        this.context = context;
    }

    /**
     * Returns the one shared helper and builds it on the first call; the context from that first
     * call is the one kept, and later arguments are ignored.
     */
    public static FaDatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new FaDatabaseHelper(context);
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement below throws,
        // none of these tables or rows are kept.
        db.execSQL("CREATE TABLE  faBackups (_id INTEGER PRIMARY KEY AUTOINCREMENT,backupname TEXT,backupfilename TEXT,status INTEGER,category TEXT);");
        db.execSQL("CREATE TABLE  faItems (_id INTEGER PRIMARY KEY AUTOINCREMENT,categoryid INTEGER,contactid INTEGER,orientation INTEGER,capturetime DATETIME,saveitemtime DATETIME,path TEXT,remotepath TEXT,camera TEXT,bgcancellationstatus INTEGER,doc_Type TEXT DEFAULT 'card',elderid INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS fabsAppSessions(_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT,session_start TEXT,session_end TEXT,isNew INTEGER)");
        db.execSQL("CREATE TABLE  faItemTags (_id INTEGER PRIMARY KEY AUTOINCREMENT,itemid INTEGER,tagid INTEGER,datetime DATETIME);");

        // faCategories exists only when the app is not in single-pane mode; the mode is read once,
        // at creation time.
        if (!FaAppShadow.getInstance().isSinglePaneMode()) {
            db.execSQL("CREATE TABLE  faCategories (_id INTEGER PRIMARY KEY AUTOINCREMENT,category_order INTEGER,category_name TEXT,category_artwork TEXT,category_type TEXT,category_other1 TEXT,category_other2 TEXT,categorystandalone_artwork TEXT);");
            artworkUris.add(0, (new StringBuilder()).append("android.resource://").append(context.getPackageName()).append("/").append(R.drawable.invoices).toString());
            artworkUris.add(1, (new StringBuilder()).append("android.resource://").append(context.getPackageName()).append("/").append(R.drawable.contact_card_icon).toString());
            artworkUris.add(2, (new StringBuilder()).append("android.resource://").append(context.getPackageName()).append("/").append(R.drawable.pen).toString());
            artworkUris.add(3, (new StringBuilder()).append("android.resource://").append(context.getPackageName()).append("/").append(R.drawable.letterhead).toString());
            artworkUris.add(4, (new StringBuilder()).append("android.resource://").append(context.getPackageName()).append("/").append(R.drawable.gui_checkbox_unselected_quotes).toString());
            ContentValues categoryValues = new ContentValues();
            int i = 0;
            // Inserts one category per name, five in all, with _id 1 to 5 in array order;
            // category_order and the other columns stay NULL. The lower-case table name matches
            // faCategories because SQLite compares table names case-insensitively.
            do {
                if (i >= categoryNames.length)
                    break;
                categoryValues.clear();
                categoryValues.put("category_name", categoryNames[i]);
                categoryValues.put("category_artwork", (String) artworkUris.get(i));
                categoryValues.put("category_type", categoryTypes[i]);
                Log.v("FILEAWAY", (new StringBuilder())
                        .append(">>FaDbhelper ")
                        .append(i).append(" record is inserted")
                        .toString());
                db
                        .insert("facategories", null, categoryValues);
                i++;
            } while (true);
        }

        db.execSQL("CREATE TABLE fabsIdentity (_id INTEGER PRIMARY KEY AUTOINCREMENT,instanceid TEXT,datetimegen TEXT,udcstatus INTEGER,os TEXT,osver TEXT,make TEXT,model TEXT,isocode TEXT,regioncode TEXT,region TEXT,langcode TEXT);");

        String CREATE_ITEMSTATSTABLE = "CREATE TABLE IF NOT EXISTS fabsItemStats(_id INTEGER PRIMARY KEY AUTOINCREMENT,itemid INTEGER,sizeinbytes LONG,cameratype TEXT,cameramake TEXT,cameramodel TEXT,aspratio INTEGER,mpx INTEGER,lat LONG,long LONG)";
        db.execSQL(CREATE_ITEMSTATSTABLE);

        ContentValues identityValues = new ContentValues();
        // A random UUID identifies this install; it is made only here, so it changes only when the
        // database is created again.
        String instanceId = UUID.randomUUID().toString();
        identityValues.put("instanceid", instanceId);
        // The timestamp is stored as text in the device's default locale and time zone, not as a
        // SQLite date value.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "dd-MM-yyyy HH:mm:ss");
        String currentDateTimeString = simpleDateFormat.format(new Date().getTime());
        identityValues.put("datetimegen", currentDateTimeString);
        // udcstatus starts at 0 and the four region and language fields start empty; onCreate does
        // not fill them later.
        identityValues.put("udcstatus", 0);
        identityValues.put("os", "Android");
        identityValues.put("osver", "Android_" + Build.VERSION.RELEASE);
        identityValues.put("make", Build.MANUFACTURER);
        identityValues.put("model", Build.MODEL);
        identityValues.put("isocode", "");
        identityValues.put("regioncode", "");
        identityValues.put("region", "");
        identityValues.put("langcode", "");

        db.insert("fabsIdentity", null, identityValues);

        /* table for screen stats */
        db.execSQL("CREATE TABLE fabsScreenStats (_id INTEGER PRIMARY KEY AUTOINCREMENT,screen_id TEXT,count_launches INTEGER,count_success INTEGER,count_fail INTEGER,count_crash INTEGER,count_lowmemory INTEGER);");

        // Seeds one all-zero counter row per screen id. screenValues is reused without clear(), which works
        // because every key is overwritten on each pass.
        String[] screenIds={"HOM","LBC","LC","IVG","IVB","AT","SUC","SBCM","SBCF","SET","SHR","BR","BRA","FLT"};
        ContentValues screenValues = new ContentValues();
        for (int i = 0; i < screenIds.length; i++) {
            screenValues.put("screen_id", screenIds[i]);
            screenValues.put("count_launches", 0);
            screenValues.put("count_success", 0);
            screenValues.put("count_fail", 0);
            screenValues.put("count_crash", 0);
            screenValues.put("count_lowmemory", 0);
            db.insert("fabsScreenStats", null, screenValues);
        }

        // Attribute values refer to items and attributes by plain integer ids; the schema declares
        // no foreign keys.
        db.execSQL("CREATE TABLE  faattributevalues (_id INTEGER PRIMARY KEY AUTOINCREMENT,attributeid INTEGER,itemid INTEGER,value TEXT,datetime DATETIME);");
        db.execSQL("CREATE TABLE  faattributes (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,type INTEGER,length INTEGER);");

        ContentValues attributeValues = new ContentValues();
        int j = 0;
        do {
            if (j >= attributeNames.length) {
                // Runs once, after all nine attributes are inserted. fatemplates has no primary
                // key, so template 1 is four rows that share _id 1: attributes 2 to 5 (Customer,
                // Bill To, Ship To, Date), with display order 1 to 4, all editable.
                db.execSQL("CREATE TABLE  fatemplates (_id INTEGER,attributeid INTEGER,displayorder\tINTEGER,editable INTEGER);");
                db.execSQL("insert into fatemplates (_id,attributeid,displayorder,editable) values(1 , 2 , 1 , 1);");
                db.execSQL("insert into fatemplates (_id,attributeid,displayorder,editable) values(1 , 3 , 2 , 1);");
                db.execSQL("insert into fatemplates (_id,attributeid,displayorder,editable) values(1 , 4 , 3 , 1);");
                db.execSQL("insert into fatemplates (_id,attributeid,displayorder,editable) values(1 , 5 , 4 , 1);");
                db.execSQL("CREATE TABLE  facategorytemplates (_id INTEGER PRIMARY KEY AUTOINCREMENT,categoryid INTEGER,templateid\tINTEGER);");
                // Links category 1, the first seeded category (Invoices), to template 1.
                db.execSQL("insert into facategorytemplates (categoryid,templateid) values(1 , 1);");
                break;
            }
            // clear() is needed because only the first attribute puts a length; without it, 140
            // would carry into every later row.
            attributeValues.clear();
            attributeValues.put("name", attributeNames[j]);
            attributeValues.put("type", Integer.valueOf(attributeTypes[j]));
            // Only Notes gets length 140; every other attribute leaves length NULL.
            if (j == 0)
                attributeValues.put("length", Integer.valueOf(140));
            db.insert("faattributes", null, attributeValues);
            j++;
        } while (true);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
        Toast.makeText(context, (new StringBuilder())
                .append("Downgrade newVersion ").append(newVersion)
                .append(" to oldVersion ").append(oldVersion).toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only shows a toast and changes no table, so raising databaseVersion on an existing install
     * keeps the old schema and data.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Toast.makeText(context, (new StringBuilder())
                .append("upgrade oldVersion ").append(oldVersion)
                .append(" to newVersion ").append(newVersion).toString(), Toast.LENGTH_SHORT).show();
    }

    private Context context;
    /**
     * Created lazily in getInstance and then held for the life of the process.
     */
    private static FaDatabaseHelper instance = null;

    static {
        databaseVersion = 5;
    }
}
