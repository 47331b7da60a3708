/*
 * Drives AddContact from the card list's call and SMS buttons under Robolectric. Each test seeds
 * one card, linked to a contact or not, and opens the contact screen. It types a name and a
 * number, each committed with the keyboard's Done action, then checks the card's contactid in
 * faItems, the rows in the contacts provider and the intent started afterwards. The card list and
 * AddContact are tabs of FaHomeNewDesign, so both are reached through Host.showCurrentTab. Two
 * tests replace the contacts provider partway through, either to make inserts fail or to empty the
 * contacts.
 */
package in.co.lanrano.fileaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import device.ContactsProvider;

import in.co.lanrano.fileaway.core.FaAppShadow;

/** AddContact, opened from a card's call and SMS buttons in the card list. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {
    /**
     * Set by start, which every test calls before touching the screens.
     */
    FaHomeNewDesign home;
    FaBrowseCards browse;

    @Before
    public void boot() {
        // Runs before each test, ahead of the seeding in start.
        Host.boot();
    }

    /** Starts the app on the card list with one card, linked to the given contact (-999: none). */
    void start(int contactId) throws Exception {
        // The static is read while seedCard files the card, so only that card takes this id.
        // Putting it back to -999 before the app starts keeps the test's value from reaching any
        // later step.
        FaHomeNewDesign.newContactId = contactId;
        TagsTest.seedCard();
        FaHomeNewDesign.newContactId = -999;
        home = Host.start();
        browse = (FaBrowseCards) home.getCurrentActivity();
    }

    View row() {
        // The list holds just the seeded card, so its first child is that card's row.
        return ((ListView) browse.findViewById(R.id.listforbrowsecards)).getChildAt(0);
    }

    /**
     * The screen moves on by the Done action, not by the text alone. After a name the number field
     * appears, and after a number the contact is saved.
     */
    static void done(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static int cardContact() {
        // Only one card is seeded, so the first row is that card. A card left without a contact
        // reads -99 here.
        Cursor c = FaAppShadow.getInstance().getDatabase().rawQuery("SELECT contactid FROM faItems", null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    static Intent nextStarted() {
        // Each call takes the next started activity off the shadow's queue, so calls in a row see
        // activities in the order they were started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void callOnCardWithoutContactCreatesContactAndPlacesTheCall() throws Exception {
        start(-999);
        row().findViewById(R.id.btnCardCall).performClick();
        shadowOf(browse).clickMenuItem(R.id.itmCreateNewContact);
        AddContact add = (AddContact) Host.showCurrentTab(home);
        EditText name = add.findViewById(R.id.edtContactName);
        EditText number = add.findViewById(R.id.edtContactNumber);
        // Create New Contact asks for the name first; the number field stays hidden until the name
        // is committed.
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.GONE, number.getVisibility());

        done(name, "Ann Lee");
        assertEquals(View.VISIBLE, number.getVisibility());
        done(number, "5550101");

        int contactId = cardContact();
        // -99 is what an unlinked card keeps, so any other value shows that the new contact was
        // linked.
        assertNotEquals(-99, contactId);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Phone.CONTENT_URI,
                new String[] { "display_name", Phone.NUMBER }, "contact_id = " + contactId, null, null);
        c.moveToFirst();
        assertEquals("Ann Lee", c.getString(0));
        assertEquals("5550101", c.getString(1));
        c.close();

        assertEquals("FaBrowseCards", home.getTabHost().getCurrentTabTag());
        // The first started activity is dropped. The call is placed once the card list tab is
        // shown again, so the next one after that is checked.
        nextStarted();
        Host.showCurrentTab(home);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550101", call.getDataString());
    }

    @Test
    public void smsOnContactWithoutNumberAddsTheNumberAndOpensMessaging() throws Exception {
        // The contact has a name but no phone, so AddContact asks only for the number and hides
        // the name field.
        long raw = BackupRestoreTest.contact("Bo Ng", null);
        start((int) raw);

        row().findViewById(R.id.btnCardSms).performClick();
        AddContact add = (AddContact) Host.showCurrentTab(home);
        assertEquals(View.GONE, add.findViewById(R.id.edtContactName).getVisibility());
        done(add.findViewById(R.id.edtContactNumber), "5550102");

        // The card keeps the same id: the number is added to the existing contact instead of
        // creating a new one.
        assertEquals((int) raw, cardContact());
        nextStarted();
        Host.showCurrentTab(home);
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.fromParts("sms", "5550102", null), sms.getData());
    }

    /** Contacts storage that takes no new rows, as on a device whose storage is full. */
    public static class FullContacts extends ContactsProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Throws on every insert, whatever the URI or values, so any attempt to write a
            // contact fails.
            throw new SQLiteFullException();
        }
    }

    @Test
    public void failedContactCreationLeavesTheCardWithoutContact() throws Exception {
        start(-999);
        // The provider is swapped after seeding, so only AddContact's own insert meets the failing
        // provider.
        Robolectric.setupContentProvider(FullContacts.class, ContactsContract.AUTHORITY);
        row().findViewById(R.id.btnCardCall).performClick();
        shadowOf(browse).clickMenuItem(R.id.itmCreateNewContact);
        AddContact add = (AddContact) Host.showCurrentTab(home);
        done(add.findViewById(R.id.edtContactName), "Ed");
        done(add.findViewById(R.id.edtContactNumber), "5550104");
        assertEquals("Contact creation failed", ShadowToast.getTextOfLatestToast());
        // The failure is shown as a toast, and the card stays unlinked.
        assertEquals(-99, cardContact());
    }

    @Test
    public void callOnCardWhoseContactWasDeletedAsksForANewContact() throws Exception {
        start((int) BackupRestoreTest.contact("Di", null));
        // The contacts are deleted on the device while the app runs: a fresh, empty provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Unlike an unlinked card, no menu item is clicked here: a card whose contact is gone
        // opens AddContact directly, asking for a name.
        row().findViewById(R.id.btnCardCall).performClick();
        AddContact add = (AddContact) Host.showCurrentTab(home);
        done(add.findViewById(R.id.edtContactName), "Di Ho");
        done(add.findViewById(R.id.edtContactNumber), "5550103");
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Phone.CONTENT_URI,
                new String[] { "display_name" }, "contact_id = " + cardContact(), null, null);
        c.moveToFirst();
        assertEquals("Di Ho", c.getString(0));
        c.close();
    }

    @Test
    public void backLeavesWithoutSaving() throws Exception {
        start(-999);
        row().findViewById(R.id.btnCardCall).performClick();
        shadowOf(browse).clickMenuItem(R.id.itmCreateNewContact);
        AddContact add = (AddContact) Host.showCurrentTab(home);
        // An empty name is not accepted: the name field stays in view.
        done(add.findViewById(R.id.edtContactName), "");
        assertEquals(View.VISIBLE, add.findViewById(R.id.edtContactName).getVisibility());
        done(add.findViewById(R.id.edtContactName), "Cy");

        // Back is pressed while the number is still being asked for, so the half-entered contact
        // is dropped.
        add.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("FaBrowseCards", home.getTabHost().getCurrentTabTag());
        assertEquals(-99, cardContact());
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // No contact rows at all means nothing was inserted.
        assertEquals(0, c.getCount());
        c.close();
    }
}
