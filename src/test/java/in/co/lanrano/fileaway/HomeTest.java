/*
 * Robolectric tests start the app through Host.start and check the home screen's behaviour. They
 * cover the first tab chosen from the database contents, the side menu opened by button and by
 * fling, the footer links, the add dialog, the delayed search, the back key, the return from the
 * camera with orientation changes, missing storage and the tablet layout. State is read from
 * static members such as FaHomeNewDesign.tabHost, searchEditText and FaBrowseCards.cardList. Tests
 * that need a card seed one before the start through the app's own import.
 */
package in.co.lanrano.fileaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import in.co.lanrano.fileaway.core.FaAppShadow;

/** The start (splash → home) and the home screen's own jobs, each run from the start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void boot() {
        // The camera feature is turned on before every test, so snap entries reach the camera
        // unless a test changes storage or other conditions.
        Host.boot();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** Files one card, through the app's own import, before the start. */
    private static void seedCard() throws Exception {
        // The app object is initialised by hand because the home screen has not started yet. A
        // 64x40 solid-colour JPEG at quality 80 is written to a temp file and filed with
        // importImage.
        FaAppShadow shadow = FaAppShadow.getInstance();
        shadow.initialize(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources());
        File jpeg = File.createTempFile("card", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap card = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
            card.eraseColor(0xFFE0C080);
            card.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadow.importImage(jpeg.getPath(), 0);
    }

    private static void idle(int ms) {
        // Advances the main looper's clock by ms, running every task that falls due, which lets
        // the tests step across the search delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String tab() {
        // Read from the static tabHost, so it reflects whichever home screen started last.
        return FaHomeNewDesign.tabHost.getCurrentTabTag();
    }

    private static void fling(Activity home, float fromX, float toX) {
        // Three events 20 ms apart at y = 200: down at fromX, a move to the midpoint, and up at
        // toX. For example, from w-10 to w-150 is a 140-pixel swipe to the left starting at the
        // right edge.
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void startOnEmptyDatabaseShowsBlankTab() throws Exception {
        FaHomeNewDesign home = Host.start();
        assertEquals("FaBlankActivity", tab());
        assertTrue(home.findViewById(R.id.btnmenu).isShown());
    }

    @Test
    public void startWithCardsShowsBrowseCards() throws Exception {
        seedCard();
        FaHomeNewDesign home = Host.start();
        assertEquals("FaBrowseCards", tab());
        assertFalse(FaBrowseCards.isCardListEmpty());
    }

    @Test
    public void sideMenuSlidesAndItsEntriesOpenTheirScreens() throws Exception {
        FaHomeNewDesign home = Host.start();
        View menu = home.findViewById(R.id.btnmenu);
        int w = home.screenWidth;
        menu.performClick();
        // The open menu shifts the content by w - w/3 with integer division. For example, w = 480
        // gives 480 - 160 = 320.
        assertEquals(w - w / 3, home.contentLayout.getTranslationX(), 0);
        assertEquals(View.VISIBLE, home.menuListLayout.getVisibility());
        ListView list = home.findViewById(R.id.lstMenu);
        // Six entries, with index 4 reading "Share All".
        assertEquals(5 + 1, list.getAdapter().getCount());
        assertEquals("Share All", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.txtMenu)).getText());
        menu.performClick();
        assertEquals(0, home.contentLayout.getTranslationX(), 0);
        assertEquals(View.GONE, home.menuListLayout.getVisibility());

        // A leftward swipe near the right edge opens the menu, and a rightward swipe from the left
        // edge closes it.
        fling(home, w - 10, w - 150);
        assertTrue(home.isMenuOpen());
        fling(home, 10, 150);
        assertFalse(home.isMenuOpen());

        // Index 0 is null because entry 0 opens the camera instead of a tab; that entry is checked
        // after the loop.
        String[] tabs = { null, "ImportBusinessCards", "FaBrowseCards", "BackupAndRestore", "ShareBusinessCards" };
        for (int i = 1; i < 5; i++) {
            menu.performClick();
            list.performItemClick(null, i, i);
            assertEquals(tabs[i], tab());
            assertFalse(home.isMenuOpen());
        }
        menu.performClick();
        list.performItemClick(null, 0, 0);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CameraMain.class.getName(), camera.getComponent().getClassName());
    }

    @Test
    public void snapWithoutFreeSpaceShowsNoMemory() throws Exception {
        FaHomeNewDesign home = Host.start();
        // Zero free and zero available blocks on external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
        ((ListView) home.findViewById(R.id.lstMenu)).performItemClick(null, 0, 0);
        // Menu entry 0 is clicked without opening the menu first; it only shows the toast and
        // starts nothing.
        assertEquals("No memory", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void footerRowsOpenFacebookTwitterAndEmail() throws Exception {
        FaHomeNewDesign home = Host.start();
        // The first two footer items open web pages with ACTION_VIEW. The email item wraps an
        // ACTION_SEND in a chooser, and its first recipient is checked.
        home.findViewById(R.id.LLForNetIconFacebook).performClick();
        Intent fb = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        assertTrue(fb.getDataString().startsWith("http://www.facebook.com/"));
        home.findViewById(R.id.imgForNetIconTweeter).performClick();
        assertEquals("http://www.twitter.com/sampleapp", shadowOf(home).getNextStartedActivity().getDataString());
        home.findViewById(R.id.LLForNetIconEmail).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@sampleapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void homeButtonClearsSearchAndShowsBrowseCards() throws Exception {
        FaHomeNewDesign home = Host.start();
        // Starts from the share tab with text in the search field, so the home button must do both
        // things: empty the field and switch to browse.
        FaHomeNewDesign.switchTab("ShareBusinessCards");
        FaHomeNewDesign.searchEditText.setText("acme");
        home.findViewById(R.id.btnHome).performClick();
        assertEquals("", FaHomeNewDesign.searchEditText.getText().toString());
        assertEquals("FaBrowseCards", tab());
    }

    @Test
    public void addDialogSnapsImportsAndHelps() throws Exception {
        FaHomeNewDesign home = Host.start();
        home.findViewById(R.id.btnadd).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.btn_snap_business_card).performClick();
        assertEquals(CameraMain.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(add.isShowing());

        home.findViewById(R.id.LLForAdd).performClick();
        add.findViewById(R.id.btn_import_business_card).performClick();
        assertEquals("ImportBusinessCards", tab());

        home.findViewById(R.id.btnadd).performClick();
        add.findViewById(R.id.btn_help).performClick();
        assertEquals(FaHelp.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchWaitsTwoSecondsThenRunsBrowseSearch() throws Exception {
        seedCard();
        FaHomeNewDesign home = Host.start();
        FaHomeNewDesign.switchTab("ShareBusinessCards");
        long t = SystemClock.uptimeMillis();
        // A touch down on the search field switches to the browse tab before anything is typed.
        FaHomeNewDesign.searchEditText.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("FaBrowseCards", tab());
        FaHomeNewDesign.searchEditText.setText("zz");
        View spinner = home.findViewById(R.id.progressBarForSearch);
        // At 1,900 ms the spinner shows and the seeded card is still listed. At 2,100 ms the
        // search for "zz" has run, the spinner is hidden and no card matches.
        idle(1900);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(1, FaBrowseCards.cardList.getAdapter().getCount());
        idle(200);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(0, FaBrowseCards.cardList.getAdapter().getCount());
    }

    @Test
    public void backClearsSearchThenFinishes() throws Exception {
        FaHomeNewDesign home = Host.start();
        FaHomeNewDesign.searchEditText.setText("acme");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only clears the search, and the second finishes the activity.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("", FaHomeNewDesign.searchEditText.getText().toString());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
        // Ended, it releases the shared database; the next launch in the same process reopens it.
        Instrumentation device = ShadowInstrumentation.getInstrumentation();
        device.callActivityOnPause(home);
        device.callActivityOnStop(home);
        device.callActivityOnDestroy(home);
        Host.start();
        assertEquals("FaBlankActivity", tab());
    }

    @Test
    public void cameraReturnReloadsItemsAndLandscapeOpensBrowseCardsLandscape() throws Exception {
        seedCard();
        FaHomeNewDesign home = Host.start();
        FaHomeNewDesign.switchTab("ImportBusinessCards");
        // Rotating to landscape on the import tab keeps a portrait request and starts nothing.
        RuntimeEnvironment.setQualifiers("+land");
        home.onConfigurationChanged(home.getResources().getConfiguration());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.btnmenu).performClick();
        ((ListView) home.findViewById(R.id.lstMenu)).performItemClick(null, 0, 0);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        // A camera result reporting one snap reloads the items, leaving the one seeded card, and
        // switches to the browse tab.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("kNumberOfSnapsTakenInCurrentSession", 1));
        assertEquals(1, FaAppShadow.getInstance().currentItems.size());
        assertEquals("FaBrowseCards", tab());

        // The same landscape configuration, now on the browse tab, opens the landscape browser
        // with a positive item id.
        home.onConfigurationChanged(home.getResources().getConfiguration());
        Intent landscape = shadowOf(home).getNextStartedActivity();
        assertEquals(FaBrowseCardsLandscape.class.getName(), landscape.getComponent().getClassName());
        assertTrue(landscape.getIntExtra("ItemId", 0) > 0);
    }

    @Test
    public void withoutSdCardEveryClickOnlyToasts() throws Exception {
        FaHomeNewDesign home = Host.start();
        // With external storage removed, the menu button only shows a toast and the menu stays
        // closed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        home.findViewById(R.id.btnmenu).performClick();
        assertEquals("SD card is unavailable or not mounted.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isMenuOpen());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletShowsGridTabPopupMenuAndSearchPopup() throws Exception {
        // Inserts a raw contact with a null account and a structured-name row for it, so the
        // contacts provider holds one named person.
        ContentResolver contacts = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues name = new ContentValues();
        name.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        Uri raw = contacts.insert(ContactsContract.RawContacts.CONTENT_URI, name);
        name.clear();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "Fanny Acme");
        contacts.insert(ContactsContract.Data.CONTENT_URI, name);
        FaHomeNewDesign home = Host.start();
        // The tablet layout opens on the grid tab and has its own search field.
        assertEquals("GridViewPager", tab());
        assertNotNull(home.findViewById(R.id.editSearchForTablet));

        home.findViewById(R.id.btnMenuForTablet).performClick();
        // The popup's snap item shows a toast here, and its backup item switches to the backup
        // tab.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menuSnap, 0);
        assertEquals("Snap", ShadowToast.getTextOfLatestToast());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menuBackup, 0);
        assertEquals("BackupAndRestore", tab());

        home.findViewById(R.id.btnHomeForTablet).performClick();
        assertEquals("GridViewPager", tab());

        // After 2,100 ms the search has run and the popup grid shows exactly one result.
        FaHomeNewDesign.searchEditText.setText("fan");
        idle(2100);
        assertTrue(home.searchPopup.isShowing());
        assertEquals(1, home.searchGrid.getAdapter().getCount());
    }
}
