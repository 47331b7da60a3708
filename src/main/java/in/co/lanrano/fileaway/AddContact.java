/*
 * Runs a two-step form that links a faItems record to a device contact. onResume takes the item id
 * and purpose from the shared FaAppShadow bundle, loads the item's image and linked contact id
 * from faItems, and shows the name field when no contact is linked (-99) or the phone field
 * otherwise. Finishing the phone step either creates a contact from the entered name and number
 * and writes its id back to faItems, or adds the number to the linked contact. It then puts the
 * contact id and purpose in a cleared shared bundle and has the parent FaHomeNewDesign select the
 * browse tab.
 */
package in.co.lanrano.fileaway;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.FaAppShadow;

import java.util.ArrayList;

public class AddContact extends Activity {
    public static Boolean pending;
    static {
        pending = false;
    }

    /**
     * Pixel size of the item image, fixed once in the constructor.
     */
    int imageWidth;
    int imageHeight;
    /**
     * Tab tag handed to the parent when the phone step completes.
     */
    private final String browseTag;
    /**
     * Aggregate contact id produced by createContactEntry, or -99 when none was found.
     */
    int newContactId;
    String phoneNumber;
    /**
     * Name accepted by the name step and read later by the phone step when it creates a contact.
     */
    String peopleName;
    /**
     * _id of the faItems row being edited, taken from the shared bundle in onResume.
     */
    int itemId;
    public Bundle bundle;
    EditText phoneInput;
    /**
     * Carried unchanged from the incoming bundle to the outgoing one.
     */
    String purpose;
    private String displayName;
    // -99 means the item has no linked contact yet
    int mCurConId;
    EditText nameInput;

    public AddContact() {
        browseTag = "FaBrowseCards";
        // Reads the shared screen width when the object is built, before onCreate, leaving a
        // 20-pixel margin.
        imageWidth = FaAppShadow.getInstance().screenWidth - 20;
        // Height is the width divided by 1.66 and truncated: a 720-pixel screen gives 700 by 421.
        imageHeight = (int) (imageWidth / 1.66);

    }

    /**
     * Adds a mobile number to an existing contact through one of its raw contacts. The Data query
     * returns the aggregate contact's data rows, and the first row's raw_contact_id receives the
     * number, so the contact must have at least one data row. The inserted row uses the phone_v2
     * MIME type, with data1 holding the number and data2 set to 2, which is Phone.TYPE_MOBILE.
     * Batch failures are only printed, so the caller cannot tell whether the number was stored.
     */
    public final void addPhoneNumber(int peopleId, String mobileNumber) {

        final ContentResolver cr = getContentResolver();
        Cursor rawContactsCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[] { "raw_contact_id", "_id" }, "contact_id=?",
                new String[] { String.valueOf(peopleId) }, null);

        rawContactsCursor.moveToFirst();
        ArrayList<ContentProviderOperation> datas = new ArrayList<ContentProviderOperation>();

        datas.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue("raw_contact_id", rawContactsCursor.getInt(0))
                .withValue("mimetype", "vnd.android.cursor.item/phone_v2")
                .withValue("data1", mobileNumber).withValue("data2", 2)
                .build());
        rawContactsCursor.close();

        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, datas);

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a device contact from a name and number and records its aggregate id in
     * newContactId. The batch first inserts a raw contact with null account type and name, then
     * two data rows whose RAW_CONTACT_ID comes from result 0 by back-reference, so the three
     * operations must stay in this order. The new raw contact id is then mapped to its aggregate
     * contact id by a second query, because the provider assigns the two separately. On success
     * the lower-cased name and the id are added to the FaAppShadow lookups.
     */
    protected final void createContactEntry(String name, String number) {
        Log.v("FILEAWAY", "createContactEntry  name " + name);
        Log.v("FILEAWAY", "createContactEntry  phone " + number);

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Reset on every call so an id from an earlier contact is never reported for this one.
        newContactId = -99;

        operations
                .add(ContentProviderOperation
                        .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
                                null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
                                null).build());
        operations
                .add(ContentProviderOperation
                        .newInsert(
                                android.provider.ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                android.provider.ContactsContract.Data.RAW_CONTACT_ID,
                                0)
                        .withValue(
                                android.provider.ContactsContract.Data.MIMETYPE,
                                android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(
                                android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                name).build());
        operations
                .add(ContentProviderOperation
                        .newInsert(
                                android.provider.ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                android.provider.ContactsContract.Data.RAW_CONTACT_ID,
                                0)
                        .withValue(
                                android.provider.ContactsContract.Data.MIMETYPE,
                                android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(
                                android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                                number)
                        .withValue(
                                android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,
                                android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());
        try {
            ContentProviderResult[] cpr = getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, operations);
            // Result 0 belongs to the raw-contact insert, the only operation whose URI carries the
            // new raw id.
            if (cpr != null && cpr[0] != null) {
                String str = cpr[0].uri.getPath();

                // strip the "/raw_contacts/" prefix to get the raw contact id
                int rawContactId = Integer.valueOf(str.substring(14));

                try {
                    ContentResolver cr = getContentResolver();
                    String rawContactsWhere = ContactsContract.RawContacts._ID
                            + "=" + rawContactId;
                    Cursor rawContactCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                            new String[] { ContactsContract.RawContacts.CONTACT_ID },
                            rawContactsWhere, null, null);

                    // No matching raw contact leaves newContactId at -99.
                    if (rawContactCursor.moveToFirst()) {
                        String tag = "current Contact id ";
                        int columnIndex = rawContactCursor
                                .getColumnIndex("contact_id");
                        // newContactId is assigned only here. If the batch or lookup fails, it
                        // stays -99 and the caller leaves the item without a contact.
                        newContactId = (int) rawContactCursor.getLong(columnIndex);
                        Log.v(tag, "" + newContactId);

                        // A null name still produces a contact but is kept out of the shared name
                        // lookups.
                        if (name != null) {
                            FaAppShadow.getInstance().contactIdByName.put(name.toLowerCase(),
                                    newContactId);
                            FaAppShadow.getInstance().contactIds.add(Integer.valueOf(newContactId));
                            FaAppShadow.getInstance().contactNames.add(name.toLowerCase());
                        }
                    }
                    rawContactCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    "Contact creation failed", Toast.LENGTH_SHORT).show();
            Log.e("FILEAWAY", "Exceptoin encoutered while inserting contact: "
                    + e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("FILEAWAY", ">>AddContact::onCreate");

        setContentView(R.layout.addcontact);

        // Only one of these two fields is visible at a time; onResume and the name step switch
        // between them.
        nameInput = (EditText) findViewById(R.id.edtContactName);
        phoneInput = (EditText) findViewById(R.id.edtContactNumber);

        // Name step: on Done, an empty trimmed name is rejected with a toast, otherwise the form
        // moves on to the phone field.
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String newName = nameInput.getText().toString().trim();

                    if (newName.isEmpty()) {
                        Toast.makeText(getApplicationContext(),
                                "please enter name", Toast.LENGTH_SHORT).show();
                        // Returning true consumes the Done action, so the default editor handling
                        // does not run.
                        handled = true;
                    } else {
                        nameInput.setVisibility(View.GONE);
                        phoneInput.setVisibility(View.VISIBLE);
                        phoneInput.requestFocus();

                        peopleName = newName;
                    }
                }
                return handled;
            }
        });

        // Phone step: on Done with a non-empty number, either creates a contact or extends the
        // linked one, then hands control back to the parent.
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String newNumber = phoneInput.getText().toString().trim();
                    if (newNumber.isEmpty()) {
                        Toast.makeText(getApplicationContext(),
                                "please enter number", Toast.LENGTH_SHORT)
                                .show();
                        handled = true;
                    } else {
                        phoneNumber = newNumber;
                        // Sets the shared restoring flag and takes a cleared shared bundle that
                        // carries the result onward.
                        FaAppShadow.getInstance().restoring = true;
                        Bundle b = FaAppShadow.getInstance().getClearedBundle();

                        // -99 means no linked contact, so one is made from peopleName, which the
                        // name step must have set; the resulting id, or -99 if creation failed, is
                        // both put in the bundle and written to the faItems row.
                        if (mCurConId == -99) {
                            createContactEntry(peopleName, phoneNumber);
                            b.putInt("contactId", newContactId);
                            Log.v("FILEAWAY", "mCurConId " + newContactId);
                            updateContactId(newContactId, itemId);
                            System.out.println("inserted" + peopleName + " "
                                    + phoneNumber);
                        } else {
                            // An item already linked keeps its faItems contactid; only the number
                            // is added to that contact.
                            if (!phoneNumber.isEmpty()) {
                                addPhoneNumber(mCurConId, phoneNumber);
                                b.putInt("contactId", mCurConId);

                                System.out.println("updated");
                            }
                        }
                        // Returning false lets the default Done handling run as well.
                        handled = false;
                        nameInput.setText("");
                        phoneInput.setText("");
                        // The keyboard forced open in onResume is closed explicitly here.
                        InputMethodManager mgr = (InputMethodManager) getApplicationContext()
                                .getSystemService(INPUT_METHOD_SERVICE);

                        mgr.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                        b.putString("purpose", purpose);
                        Log.v("FILEAWAY", "AddContact purpose " + purpose);

                        // Requires this activity to be hosted by a FaHomeNewDesign, which
                        // getParent returns.
                        FaHomeNewDesign parent = (FaHomeNewDesign) getParent();
                        // browseTag holds "FaBrowseCards", so saving always returns to that tab.
                        parent.selectTab(browseTag);
                    }
                }
                return handled;
            }

        });

    }

    /**
     * Consumes Back; every other key goes on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In multi-pane mode Back jumps to the GridViewPager tab; in single-pane mode it uses
            // the parent's own history first and falls back to the browse tab.
            if (!FaAppShadow.getInstance().isSinglePaneMode()) {
                FaHomeNewDesign.switchTab("GridViewPager");
            } else if (FaAppShadow.getInstance().isSinglePaneMode()) {

                FaHomeNewDesign parent = (FaHomeNewDesign) getParent();

                if (parent.canGoBack()) {
                    parent.goBack();
                } else {
                    FaHomeNewDesign.switchTab("FaBrowseCards");
                }
            }
        }
        // For Back, true is returned before super is consulted, so the default Back handling is
        // skipped.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Reloads the item named by the shared bundle each time the activity comes forward, then picks
     * which input step to show. With no bundle, itemId, purpose and mCurConId keep whatever they
     * last held.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v("FILEAWAY", ">>AddContact::onResume");
        bundle = FaAppShadow.getInstance().getBundle();
        if (bundle != null) {
            // getInt yields 0 when the key is absent.
            itemId = bundle.getInt("ItemId");
            purpose = bundle.getString("purpose");
            String aPath = null;

            SQLiteDatabase database = FaAppShadow.getInstance().getDatabase();
            // The where clause is built by concatenating the integer id; each matching row
            // overwrites aPath and mCurConId, so the last row wins.
            Cursor query = database.query(
                    "faItems", null, "_id =" + itemId, null,
                    null, null, null);
            query.moveToFirst();

            while (query.isAfterLast() == false) {

                // Columns are read by position, index 6 as the image path and index 2 as the
                // linked contact id, so the faItems column order must match.
                aPath = query.getString(6);
                int contactid = query.getInt(2);
                mCurConId = contactid;

                // Contacts._ID is the aggregate id, the same kind of id that createContactEntry
                // stores in faItems.
                if (contactid != -99) {
                    ContentResolver cr = getContentResolver();
                    String contactsWhere = ContactsContract.Contacts._ID
                            + " = " + contactid;
                    String[] contactsWhereArgs = null;
                    Cursor contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                            new String[] {
                                    ContactsContract.Contacts.DISPLAY_NAME,
                                    ContactsContract.Contacts._ID },
                            contactsWhere, contactsWhereArgs, null);
                    // A linked contact that no longer exists counts as none, so a name is asked for.
                    if (contactCursor.moveToFirst()) {
                        displayName = contactCursor.getString(0);
                    } else {
                        mCurConId = -99;
                    }
                    contactCursor.close();
                }

                query.moveToNext();
            }

            query.close();

            // The view is resized to the constructor's dimensions and filled with a bitmap decoded
            // at that size, or with the shared loading bitmap when decoding returns null.
            ImageView aCurImageView = (ImageView) findViewById(R.id.imgContact);

            aCurImageView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth,
                    imageHeight));
            Bitmap cachedBitmap = FaAppShadow.decodeSampledBitmap(
                    getResources(),
                    aPath, imageWidth, imageHeight);
            if (cachedBitmap != null) {
                aCurImageView.setImageBitmap(cachedBitmap);
            } else {
                aCurImageView.setImageBitmap(FaAppShadow.getInstance().getLoadingBitmap(
                        getResources()));
            }
        }

        // Runs even without a bundle: -99 shows the name step, any other value goes straight to
        // the phone step.
        if (mCurConId == -99) {
            phoneInput.setVisibility(View.GONE);
            nameInput.setVisibility(View.VISIBLE);
        } else {
            nameInput.setVisibility(View.GONE);
            phoneInput.setVisibility(View.VISIBLE);

            phoneInput.requestFocus();
        }
        ((InputMethodManager) getApplicationContext().getSystemService(
                INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Writes contactId into the contactid column of the faItems row whose _id is faItemId,
     * returning SQLiteDatabase.update's count of changed rows. It can be static because it uses
     * only the shared FaAppShadow database. It is also called with -99 when contact creation
     * failed, which marks the row as unlinked.
     */
    private static int updateContactId(int contactId, int faItemId) {

        SQLiteDatabase database = FaAppShadow.getInstance().getDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("contactid", Integer.valueOf(contactId));
        return database.update("faItems", contentValues, "_id" + " = "
                + faItemId, null);
    }

}
