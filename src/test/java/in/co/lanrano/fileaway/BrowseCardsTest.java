/*
 * Robolectric tests for the card browser tab of the home screen and the screens it opens: the
 * full-screen card, the landscape viewer, and the contact, camera, gallery and share intents. Each
 * test starts from the same seed of three contacts and three imported cards, with one tag on
 * Alice's card. The tests drive real views through clicks, long presses, key events and touch
 * events, then check three things: list rows, which tab is current, the bundle the shared app
 * state holds, and database rows. The looper is idled after each step. Static fields on
 * FaBrowseCards and FaHomeNewDesign carry the list, search field and tab host between helpers.
 */
package in.co.lanrano.fileaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import in.co.lanrano.fileaway.core.AsyncDrawable;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaItem;

/** The FaBrowseCards tab on a phone, with the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BrowseCardsTest.ManagedDialogs.class)
public class BrowseCardsTest {
    /**
     * A device prepares a managed dialog (onPrepareDialog) each time showDialog shows it;
     * Robolectric's ShadowActivity prepares it only when it is created. This runs Activity's own.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow stands in for, needed so the reflector can call the platform
         * method on it.
         */
        @RealObject private Activity real;

        /**
         * Replaces the shadow's showDialog, so each showDialog call goes through Activity's own
         * path, which prepares the dialog again on every show.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector proxy with @Direct invokes the unshadowed Activity.showDialog on the
            // real object.
            return reflector(ActivityDialogs.class, real).showDialog(id, args);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    /**
     * Shared app state that owns the database, the loaded contacts and the bundle handed between
     * tabs.
     */
    private FaAppShadow shadow;
    /**
     * Raw contact ids returned by contact(); the tests compare them with contact ids in intents
     * and faItems rows.
     */
    private int alice, bob, carol;
    /**
     * faItems ids of the seeded cards; looseCard is imported with no real contact.
     */
    private int aliceCard, bobCard, looseCard;

    @Before
    public void seed() throws Exception {
        // Host must boot before the app state is initialised, since the shadow is set up against
        // the running application.
        Host.boot();
        // Points OCR at a loopback address, so the OCR action in these tests contacts no outside
        // host.
        System.setProperty("fileaway.ocr.endpoint", "http://127.0.0.1:1/ocr");
        shadow = FaAppShadow.getInstance();
        shadow.initialize(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources());
        alice = contact("Alice", "5550101");
        bob = contact("Bob", "5550201", "5550202");
        carol = contact("Carol");
        // Contacts are loaded after all three are inserted, so the app's contact list holds Alice,
        // Bob and Carol.
        shadow.loadContacts();
        // Cards are imported in the order Bob, Alice, loose. The list later shows Alice first, so
        // its order comes from the names and not from the import order.
        bobCard = card(bob);
        aliceCard = card(alice);
        looseCard = card(-999);
        // Gives only Alice's card a tag ("invoice"), so exactly one row shows a tag and the tag
        // search has a single hit.
        shadow.saveTag("invoice", aliceCard, 1, 1);
        // Leaves the static link at the loose card's value, so any import a test triggers later is
        // not linked to Alice or Bob.
        FaHomeNewDesign.newContactId = -999;
    }

    /** A contact made through the contacts provider: a raw contact, its name and phone rows. */
    private static int contact(String name, String... phones) {
        // Writes through the provider's content URIs, so the app reads these contacts the same way
        // it reads real ones.
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        // A null account name makes a local raw contact; the insert returns its URI, and parseId
        // takes the id from it.
        v.putNull("account_name");
        long id = ContentUris.parseId(r.insert(ContactsContract.RawContacts.CONTENT_URI, v));
        // Starts at -1 so the first pass writes the name row and each later pass writes one phone
        // row. Carol, with no phones, gets only the name row.
        for (int i = -1; i < phones.length; i++) {
            v.clear();
            v.put("raw_contact_id", id);
            v.put("mimetype", i < 0 ? StructuredName.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
            v.put("data1", i < 0 ? name : phones[i]);
            r.insert(ContactsContract.Data.CONTENT_URI, v);
        }
        // The raw contact id is used as the contact id throughout the tests; the camera and
        // contact intents compare against it.
        return (int) id;
    }

    /** A small JPEG, imported as the app imports a gallery photo; newContactId links it. */
    private int card(int contactId) throws Exception {
        // The import reads this static to pick the card's contact, so it must be set before
        // importImage.
        FaHomeNewDesign.newContactId = contactId;
        shadow.importImage(jpeg(), 0);
        // The import has finished by the time this line runs, so the highest faItems id is the
        // card just added.
        return count("SELECT MAX(_id) FROM faItems");
    }

    private static String jpeg() throws Exception {
        // A 40×24 solid blue bitmap, compressed at quality 90 into a temp file, gives the importer
        // and image loader a small real JPEG to decode.
        Bitmap b = Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File f = File.createTempFile("card", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    /**
     * Returns column 0 of the first row. Callers pass COUNT or MAX queries, which return one row;
     * MAX on an empty table reads back as 0.
     */
    private int count(String sql) {
        Cursor c = shadow.getDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Polls for background work, such as thumbnail decoding or a gallery import: up to 200 rounds
     * of idling the main looper, then 20 ms of sleep. That comes to at least 4 seconds before the
     * final assert fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private FaBrowseCards open() {
        // setup() drives the home activity through create, start and resume, and the tab helper
        // then returns the activity of the tab shown first.
        FaHomeNewDesign home = Robolectric.buildActivity(FaHomeNewDesign.class).setup().get();
        return (FaBrowseCards) Host.showCurrentTab(home);
    }

    /**
     * ListView only keeps children for visible positions. The helper first scrolls the row into
     * view with setSelection and idles so layout runs, then maps the position to a child index by
     * subtracting the first visible position; for position 2 with first visible 1, that gives
     * child 1.
     */
    private static View row(int position) {
        ListView list = FaBrowseCards.cardList;
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.txtAddToContact)).getText().toString();
    }

    /**
     * Each call takes the next recorded started activity from the application shadow's queue, so
     * consecutive calls see consecutive launches.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String tab() {
        return FaHomeNewDesign.tabHost.getCurrentTabTag();
    }

    /**
     * Presses the positive button of the newest alert dialog, the confirmation step of delete,
     * discard and delink.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row's card image and presses one button of the card actions dialog. */
    private static void action(int position, int button) {
        // The long press opens the card actions dialog, and the button is looked up inside that
        // newest dialog by id.
        row(position).findViewById(R.id.imgCard).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w320dp-h1150dp")
    public void startShowsCardsSortedByNameWithTagsAndThumbnails() throws Exception {
        // A 1150dp tall screen lets all three rows lay out at once, for the thumbnails and the
        // screenshot.
        FaHomeNewDesign home = Host.start();
        assertEquals("FaBrowseCards", tab());
        assertEquals(3, FaBrowseCards.cardList.getCount());
        View first = row(0);
        assertEquals("Alice", label(first));
        assertEquals("invoice", ((TextView) first.findViewById(R.id.txtForRecentTagName)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.LLForNoTags).getVisibility());
        assertEquals("Bob", label(row(1)));
        View loose = row(2);
        // The loose card has no contact, so its label offers adding one, drawn in red, and its row
        // shows the no-tags layout.
        assertEquals("+ Add Contact", label(loose));
        assertEquals(Color.RED, ((TextView) loose.findViewById(R.id.txtAddToContact)).getCurrentTextColor());
        assertEquals(View.VISIBLE, loose.findViewById(R.id.LLForNoTags).getVisibility());
        // Goes from the last row to the first, so row(0) scrolls the list back to the top before
        // the screenshot. Each row waits until its image is no longer the AsyncDrawable
        // placeholder.
        for (int i = 2; i >= 0; i--) {
            ImageView image = row(i).findViewById(R.id.imgCard);
            waitFor(() -> image.getDrawable() instanceof AsyncDrawable == false);
        }
        // Writes the screenshot next to the file named by the start.png system property.
        Host.writePng(home, new File(System.getProperty("start.png")).getParent() + "/browse-cards.png");
    }

    @Test
    public void unassignedBannerCountsAndJumpsToTheFirstUnassignedCard() {
        FaBrowseCards browse = open();
        View banner = browse.findViewById(R.id.LLForUnassignCounter);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // One card (the loose one) has no contact, hence the count 1 and the singular "card" in
        // the message.
        assertEquals("1", browse.unassignedCountView.getText().toString());
        assertEquals("card, click here to associate", browse.unassignedMessageView.getText().toString());
        // At the default screen size the third row is off screen at first. Tapping the banner
        // scrolls so that position 2, the unassigned card, becomes the last visible row.
        assertTrue(FaBrowseCards.cardList.getLastVisiblePosition() < 2);
        banner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, FaBrowseCards.cardList.getLastVisiblePosition());
    }

    @Test
    public void homeSearchFieldFindsByNameTagAndPhoneBookEvenWithAStarredCard() throws Exception {
        // Adds an attribute row with id 6 to Bob's card. Search must still return each card once,
        // with Bob's extra row present.
        ContentValues star = new ContentValues();
        star.put("attributeid", 6);
        star.put("itemid", bobCard);
        shadow.getDatabase().insert("faattributevalues", null, star);
        FaBrowseCards browse = open();
        FaHomeNewDesign.searchEditText.setText("INVO");
        // Text typed in the home field is handled after a delay, so two seconds of looper time are
        // run before the list is read. The uppercase "INVO" also shows that the match ignores
        // case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, FaBrowseCards.cardList.getCount());
        assertEquals("Alice", label(row(0)));
        // The unassigned banner is hidden while search results are shown.
        assertEquals(View.GONE, browse.findViewById(R.id.LLForUnassignCounter).getVisibility());
        // search() is called directly and takes effect at once. "o" matches Bob by name, Alice
        // through her "invoice" tag, and Carol from the phone book. Carol has no card, so her row
        // has no tag bar.
        FaBrowseCards.search("o");
        assertEquals(3, FaBrowseCards.cardList.getCount());
        assertEquals("Bob", label(row(0)));
        assertEquals("Alice", label(row(1)));
        assertEquals("carol", label(row(2)));
        assertEquals(View.GONE, row(2).findViewById(R.id.LLForCardTagBar).getVisibility());
        // An empty search brings back the full list of three cards.
        FaBrowseCards.search("");
        assertEquals(3, FaBrowseCards.cardList.getCount());
    }

    @Test
    public void placeholderRowTakesACameraOrGalleryPhotoForItsContact() throws Exception {
        // Declares a camera feature, so the placeholder's chooser offers the camera button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        FaBrowseCards browse = open();
        FaBrowseCards.search("carol");
        // Carol's search row has no card. Tapping its image opens a chooser, and the camera button
        // starts CameraMain with her id as faContactId.
        row(0).findViewById(R.id.imgCard).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        Intent camera = started();
        assertEquals(CameraMain.class.getName(), camera.getComponent().getClassName());
        assertEquals(carol, camera.getIntExtra("faContactId", 0));

        row(0).findViewById(R.id.imgCard).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gallery).performClick();
        assertEquals(Intent.ACTION_PICK, started().getAction());
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, jpeg());
        // Puts a JPEG into the media store so the gallery result carries a URI the activity can
        // resolve to a file path.
        Uri picked = browse.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        browse.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
        // The import from the gallery result is waited on until Carol has exactly one card.
        waitFor(() -> count("SELECT COUNT(*) FROM faItems WHERE contactid = " + carol) == 1);
    }

    @Test
    public void contactLabelOpensTheMenuOrTheContact() {
        FaBrowseCards browse = open();
        // A linked card's label opens the contact at its content URI. The loose card's label opens
        // the options menu, where creating a contact switches to AddContact with purpose and item
        // id in the shared bundle.
        row(0).findViewById(R.id.txtAddToContact).performClick();
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + alice, started().getDataString());

        row(2).findViewById(R.id.txtAddToContact).performClick();
        assertNotNull(shadowOf(browse).getOptionsMenu().findItem(R.id.itmCreateNewContact));
        browse.onOptionsItemSelected(new RoboMenuItem(R.id.itmCreateNewContact));
        assertEquals("AddContact", tab());
        assertEquals("purposeAttach", shadow.getBundle().getString("purpose"));
        assertEquals(looseCard, shadow.getBundle().getInt("ItemId"));
    }

    @Test
    public void tagBarAndCardImageOpenLookUpTagsForTheCard() {
        FaBrowseCards browse = open();
        // Tapping the tag bar opens LookUpTags for that card; the bundle also carries Alice's tag
        // count of 1.
        row(0).findViewById(R.id.LLForCardTagBar).performClick();
        assertEquals("LookUpTags", tab());
        assertEquals(aliceCard, shadow.getBundle().getInt("ItemId"));
        assertEquals(1, shadow.getBundle().getInt("tag_count"));
        FaHomeNewDesign.tabHost.setCurrentTabByTag("FaBrowseCards");
        // The loose card has no tag bar, so here the card image is the tap that opens LookUpTags.
        row(2).findViewById(R.id.imgCard).performClick();
        assertEquals("LookUpTags", tab());
        assertEquals(looseCard, shadow.getBundle().getInt("ItemId"));
        // back on the tab, the list reopens at the row last tapped
        FaHomeNewDesign.tabHost.setCurrentTabByTag("FaBrowseCards");
        // onResume is called by hand because switching tabs alone does not resume the activity in
        // this test.
        browse.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, FaBrowseCards.cardList.getLastVisiblePosition());
    }

    @Test
    public void cardActionsCallSmsShareAndOcr() {
        FaBrowseCards browse = open();
        // Alice has one number, so Call dials it directly with ACTION_CALL. Bob has two numbers,
        // so Call opens his contact instead of choosing one.
        action(0, R.id.btn_call);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550101", call.getDataString());
        action(1, R.id.btn_call);
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + bob, started().getDataString());
        action(0, R.id.btn_sms);
        assertEquals("sms:5550101", started().getDataString());

        // Share wraps an ACTION_SEND for image/jpeg in a chooser. The stream URI must name a file
        // that exists on disk.
        action(1, R.id.btn_share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(stream.getPath()).isFile());

        // OCR first shows a progress dialog; the request goes to the loopback endpoint set in
        // seed().
        action(0, R.id.btn_ocr);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void callOrSmsWithoutAContactAsksForOneFirstThenGoesOn() {
        FaBrowseCards browse = open();
        // Call on the loose card first opens the options menu to get a contact. Picking one from
        // the phone book links the card and then goes on with the call.
        action(2, R.id.btn_call);
        assertNotNull(shadowOf(browse).getOptionsMenu());
        browse.onOptionsItemSelected(new RoboMenuItem(R.id.itmFromPhone));
        assertEquals(Intent.ACTION_PICK, started().getAction());
        pickContact(browse, carol);
        assertEquals(1, count("SELECT COUNT(*) FROM faItems WHERE _id = " + looseCard + " AND contactid = " + carol));
        // the call goes on: Carol has no number, so she is to be completed in AddContact
        assertEquals("AddContact", tab());
        assertEquals("purposeCall", shadow.getBundle().getString("purpose"));

        // The same flow for SMS, this time through "create new contact", ends in AddContact with
        // purpose purposeMessage.
        FaHomeNewDesign.tabHost.setCurrentTabByTag("FaBrowseCards");
        action(2, R.id.btn_sms);
        browse.onOptionsItemSelected(new RoboMenuItem(R.id.itmCreateNewContact));
        assertEquals("purposeMessage", shadow.getBundle().getString("purpose"));
    }

    /** The phone book's picker answers with the chosen contact. */
    private static void pickContact(FaBrowseCards browse, int contactId) {
        // Delivers the phone book picker's answer as a contact content URI under request code 1,
        // the code these tests use for that picker.
        browse.onActivityResult(1, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
    }

    @Test
    public void deleteAsksToConfirmThenRemovesRowTagsAndImage() {
        FaBrowseCards browse = open();
        // The image path is read before deleting, since the row and its item are gone afterwards.
        String path = ((FaItem) FaBrowseCards.cards.get(0)).localPath;
        action(0, R.id.btn_delete);
        // All three rows remain after the press, so delete waits for the confirmation dialog.
        assertEquals(3, count("SELECT COUNT(*) FROM faItems"));
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM faItems WHERE _id = " + aliceCard));
        assertEquals(0, count("SELECT COUNT(*) FROM faattributevalues WHERE itemid = " + aliceCard));
        assertFalse(new File(path).exists());
        assertEquals(2, FaBrowseCards.cardList.getCount());
    }

    @Test
    public void deleteWhileSearchingDropsTheCardFromTheResultsAndTheList() {
        open();
        FaHomeNewDesign.searchEditText.setText("invo");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The only result, Alice's card, is deleted. The results become empty, and clearing the
        // search shows the two cards left, so the delete reached both the results and the full
        // list.
        action(0, R.id.btn_delete);
        ok();
        assertEquals(0, FaBrowseCards.cardList.getCount());
        FaHomeNewDesign.searchEditText.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, FaBrowseCards.cardList.getCount());
    }

    @Test
    public void reassignPicksAContactAndDelinkUnlinksIt() {
        FaBrowseCards browse = open();
        // Reassign starts the contact picker, and the pick moves Bob's card to Alice.
        action(1, R.id.btn_reassign);
        assertEquals(Intent.ACTION_PICK, started().getAction());
        pickContact(browse, alice);
        assertEquals(1, count("SELECT COUNT(*) FROM faItems WHERE _id = " + bobCard + " AND contactid = " + alice));

        // The loose card's actions dialog hides the delink button, since there is no contact to
        // unlink.
        row(2).findViewById(R.id.imgCard).performLongClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_delinkcontact).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        action(0, R.id.btn_delinkcontact);
        ok();
        // After delink the card's contactid reads -99, and the unassigned counter goes from 1 to
        // 2.
        assertEquals(1, count("SELECT COUNT(*) FROM faItems WHERE _id = " + aliceCard + " AND contactid = -99"));
        assertEquals("2", browse.unassignedCountView.getText().toString());
    }

    @Test
    public void rowQuickActionsCallSmsAndDiscard() {
        // Tags every card, so each row shows the tag bar with its call, SMS and discard controls.
        for (int card : new int[] { aliceCard, bobCard, looseCard }) {
            shadow.saveTag("walnut-ledger", card, 1, 1);
        }
        open();
        row(0).findViewById(R.id.btnCardCall).performClick();
        assertEquals("tel:5550101", started().getDataString());
        row(0).findViewById(R.id.LLForCardSms).performClick();
        assertEquals("sms:5550101", started().getDataString());
        // Discarding Bob's card deletes its faItems row after confirmation. The loose card then
        // moves to row 1, and the second discard targets it.
        row(1).findViewById(R.id.btnCardDiscard).performClick();
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM faItems WHERE _id = " + bobCard));
        assertEquals(2, FaBrowseCards.cardList.getCount());
        row(1).findViewById(R.id.LLForCardDiscard).performClick();
        ok();
        // Both discards remove the cards' attribute rows, so only Alice's card still matches the
        // "walnut" search.
        assertEquals(0, count("SELECT COUNT(*) FROM faattributevalues WHERE itemid IN (" + bobCard + "," + looseCard + ")"));

        FaHomeNewDesign.searchEditText.setText("walnut");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, FaBrowseCards.cardList.getCount());
        assertEquals("Alice", label(row(0)));
    }

    @Test
    public void pendingRefreshBannerShowsWhileBusyAndRefreshesOnTap() throws Exception {
        FaBrowseCards browse = open();
        // While the shared state reports work in progress, resume shows the pending refresh
        // banner. A tap then only toasts, and the card imported meanwhile stays out of the list.
        shadow.setWorking(true);
        browse.onResume();
        View banner = browse.findViewById(R.id.LLForPendingRefresh);
        assertEquals(View.VISIBLE, banner.getVisibility());
        card(carol);
        banner.performClick();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Save or import is still in progress"));
        shadow.setWorking(false);
        // Once work stops, a tap hides the banner and reloads, showing Carol's new card as the
        // fourth row.
        banner.performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(4, FaBrowseCards.cardList.getCount());
    }

    @Test
    public void backClosesTheMenuThenClearsTheSearchThenLeaves() {
        FaBrowseCards browse = open();
        FaHomeNewDesign home = (FaHomeNewDesign) browse.getParent();
        home.showMenu();
        FaHomeNewDesign.searchEditText.setText("bob");
        // Back is handled in stages: first it closes the menu and keeps the text, then it clears
        // the search, and only the third press finishes the activity.
        back(browse);
        assertFalse(home.isMenuOpen());
        assertEquals("bob", FaHomeNewDesign.searchEditText.getText().toString());
        back(browse);
        assertEquals("", FaHomeNewDesign.searchEditText.getText().toString());
        assertFalse(browse.isFinishing());
        back(browse);
        assertTrue(browse.isFinishing());
    }

    private static void back(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void fullScreenShowsTheCardAndTapCloses() throws Exception {
        // A bare FaItem with only a local path is enough for the full-screen view, which receives
        // it as the "faitem" extra.
        FaItem item = new FaItem();
        item.localPath = jpeg();
        FaFullScreen full = Robolectric.buildActivity(FaFullScreen.class,
                new Intent().putExtra("faitem", item)).setup().get();
        // The image is the content view's only child; the test waits until it is decoded, and a
        // tap then finishes the activity.
        ImageView image = (ImageView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> image.getDrawable() instanceof AsyncDrawable == false);
        image.performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void turningToLandscapeOpensTheViewerWhichFlingsAndWraps() throws Exception {
        FaBrowseCards browse = open();
        FaHomeNewDesign home = (FaHomeNewDesign) browse.getParent();
        Configuration landscape = new Configuration(home.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Changing to landscape starts the viewer with the current list. It opens on Alice's card,
        // the first row.
        home.onConfigurationChanged(landscape);
        Intent sent = started();
        FaBrowseCardsLandscape viewer = Robolectric.buildActivity(FaBrowseCardsLandscape.class, sent).setup().get();
        assertEquals(aliceCard, ((FaItem) viewer.itemList.get(viewer.currentIndex)).id);
        // A right-to-left fling moves from index 0 to 1. Two left-to-right flings go back to 0 and
        // then wrap to 2, the last card, with a "Reached the beginning" toast.
        fling(viewer, 200, 50);
        assertEquals(1, viewer.currentIndex);
        fling(viewer, 50, 200);
        fling(viewer, 50, 200);
        assertEquals(2, viewer.currentIndex);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Reached the beginning"));

        // With a search active, landscape passes the filtered list, so the viewer opens on Bob's
        // card.
        FaHomeNewDesign.searchEditText.setText("bob");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        home.onConfigurationChanged(landscape);
        viewer = Robolectric.buildActivity(FaBrowseCardsLandscape.class, started()).setup().get();
        assertEquals(bobCard, ((FaItem) viewer.itemList.get(viewer.currentIndex)).id);

        // An empty item list makes the viewer finish at once.
        Intent none = new Intent().putParcelableArrayListExtra("kCurrentItemList", new ArrayList<FaItem>());
        FaBrowseCardsLandscape empty = Robolectric.buildActivity(FaBrowseCardsLandscape.class, none).setup().get();
        assertTrue(empty.isFinishing());
    }

    /**
     * Builds a horizontal swipe at y=100 in 40 ms (down, a midpoint move, up) and idles, so the
     * switcher's gesture handling and animation run.
     */
    private static void fling(FaBrowseCardsLandscape viewer, float fromX, float toX) {
        View v = viewer.imageSwitcher;
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
