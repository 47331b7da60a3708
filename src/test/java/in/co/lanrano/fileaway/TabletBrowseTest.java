/*
 * Drives the tablet layout end to end under Robolectric with native graphics. Each test boots the
 * host and initialises FaAppShadow, files one-colour JPEG pages through its import with page(),
 * then starts home, opens a category's viewer from the grid and works it with clicks, flings, keys
 * and dialogs. Results are read from the shown bitmap's centre colour, from view text and toasts,
 * and from the faItems and faattributevalues tables. Async work runs by idling the main looper,
 * with await() polling where one idle is not enough. The static ImportBusinessCards fields and the
 * fileaway.ocr.endpoint property are shared state that tests set and then reset.
 */
package in.co.lanrano.fileaway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import in.co.lanrano.fileaway.core.AsyncDrawable;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaItem;

/** The tablet (two-pane) document viewer, its templates, and two-pane capture and import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw600dp-w1024dp-h768dp")
public class TabletBrowseTest {
    /**
     * The app singleton, initialised before each test so helpers and SQL checks can use its
     * database.
     */
    private FaAppShadow app;

    @Before
    public void boot() {
        Host.boot();
        app = FaAppShadow.getInstance();
        Application ctx = RuntimeEnvironment.getApplication();
        // page() and the SQL helpers need the database, and those run before any activity starts,
        // so it is initialised here.
        app.initialize(ctx, ctx.getResources());
    }

    /** Files a one-colour JPEG in a category as a tablet import does; elder -11 single, -21 first page, else the page before. */
    static int page(int categoryId, int elder, int color) throws Exception {
        FaAppShadow app = FaAppShadow.getInstance();
        // The file is named after the colour, so each distinct colour gets its own file in the
        // cache directory.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), color + ".jpg");
        // A 60 x 36 bitmap filled with one colour. The tests later read its centre pixel back to
        // tell pages apart.
        Bitmap bitmap = Bitmap.createBitmap(60, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // These statics make importImage file the page like a tablet gallery import, in the given
        // category. The pending flag is cleared right after, so later code does not see an import
        // in progress.
        ImportBusinessCards.galleryImportPending = true;
        ImportBusinessCards.selectedCategoryId = categoryId;
        app.importImage(f.getPath(), elder);
        ImportBusinessCards.galleryImportPending = false;
        // The new page is taken to be the highest _id, which holds because each call adds rows in
        // order. Example: page(1, -21, RED) returns the id that the next call passes as its elder.
        Cursor c = app.getDatabase().rawQuery("SELECT MAX(_id) FROM faItems", null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /** The first column of the query's first row, or null. */
    private String q(String sql) {
        Cursor c = app.getDatabase().rawQuery(sql, null);
        // An empty result gives null rather than throwing.
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    private int count(String sql) {
        // Parses the first column of the first row. If the query returns no row, q gives null and
        // parseInt throws.
        return Integer.parseInt(q(sql));
    }

    static void idle() {
        // Runs everything posted to the main looper up to now, such as dialog callbacks and image
        // load results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Idles and checks up to 600 times with 20 ms sleeps, about 12 s in all, then fails with
        // "timed out".
        for (int i = 0; i < 600; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Starts the app, taps the category's tile on the tablet grid and returns the viewer it opens. */
    static FaBrowseCards open(FaHomeNewDesign home, int position) {
        // On the tablet, home's current activity holds a ViewPager, and its grid lists one tile
        // per category. Position 0 opens category 1, Invoices.
        ViewPager pager = home.getCurrentActivity().findViewById(R.id.pager);
        GridView grid = pager.findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        idle();
        // A tile tap switches the tab host to the viewer, which is then brought up by
        // Host.showCurrentTab.
        assertEquals("FaBrowseCards", home.getTabHost().getCurrentTabTag());
        return (FaBrowseCards) Host.showCurrentTab(home);
    }

    /** The colour at the middle of the card the switcher shows, once its image has loaded. */
    static int shownColor(FaBrowseCards viewer) throws InterruptedException {
        ImageView shown = (ImageView) viewer.cardSwitcher.getCurrentView();
        // Polls until the image view holds a real BitmapDrawable and not the AsyncDrawable it
        // shows until the image has loaded. Reading earlier would sample the wrong bitmap.
        await(() -> shown.getDrawable() instanceof BitmapDrawable && !(shown.getDrawable() instanceof AsyncDrawable));
        Bitmap b = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static String text(FaBrowseCards viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    static void near(int expected, int actual) {
        // Compares only the red and blue channels, within 15, which tolerates JPEG colour shift.
        // Example: expected RED against a decoded 0xFFFE0101 passes, while BLUE against RED fails
        // on both channels.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    static void confirm() {
        // Takes the most recent alert dialog, presses its positive button, then idles so the work
        // the button posts runs.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Builds a two-page document (red, then blue) and a separate green single page, all in
     * category 1.
     */
    @Test
    public void runFromStartPagesTwoPageDocumentAndDeletesPage() throws Exception {
        int first = page(1, -21, Color.RED);
        int second = page(1, first, Color.BLUE);
        page(1, -11, Color.GREEN);
        FaHomeNewDesign home = Host.start();
        FaBrowseCards viewer = open(home, 0);

        // The viewer opens on page 1 of the document.
        near(Color.RED, shownColor(viewer));
        assertTrue(text(viewer, R.id.txtFiledOn).startsWith("Filed on : 20"));
        assertEquals("This is a multi page document.", text(viewer, R.id.txtDocType));
        assertEquals("Multi-page (Page 1 of  2)", text(viewer, R.id.txtPageNumber));
        assertEquals("Invoices", text(viewer, R.id.txtSelectedCategoryFromScroll));

        // Next steps through the document's pages. Past page 2 it returns to page 1 (red), and
        // Prev from page 1 goes back to page 2.
        viewer.findViewById(R.id.tabBtnNext).performClick();
        near(Color.BLUE, shownColor(viewer));
        assertEquals("Multi-page (Page 2 of  2)", text(viewer, R.id.txtPageNumber));
        viewer.findViewById(R.id.tabBtnNext).performClick();
        near(Color.RED, shownColor(viewer));
        viewer.findViewById(R.id.tabBtnPrev).performClick();
        near(Color.BLUE, shownColor(viewer));

        // Deleting page 2 leaves a one-page document on red and removes its faItems row.
        viewer.findViewById(R.id.tabBtnDelete).performClick();
        confirm();
        near(Color.RED, shownColor(viewer));
        assertEquals("Multi-page (Page 1 of  1)", text(viewer, R.id.txtPageNumber));
        assertEquals(0, count("SELECT COUNT(*) FROM faItems WHERE _id=" + second));
        // The PNG goes next to the file named by the start.png property. The property must be set,
        // because new File(null) throws.
        Host.writePng(home, new File(System.getProperty("start.png")).getParent() + "/tablet-viewer.png");
    }

    /**
     * A down, move and up on the shown card within 20 ms, at y 200. Going from 400 to 100 is a
     * swipe to the left.
     */
    private static void fling(FaBrowseCards viewer, float fromX, float toX) {
        ImageView shown = (ImageView) viewer.cardSwitcher.getCurrentView();
        long t = SystemClock.uptimeMillis();
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
        idle();
    }

    @Test
    public void flingsWrapWithToastAndCategoryTabLoadsItsCards() throws Exception {
        // Three single pages: red and green in category 1, blue in category 2.
        page(1, -11, Color.RED);
        page(1, -11, Color.GREEN);
        page(2, -11, Color.BLUE);
        FaBrowseCards viewer = open(Host.start(), 0);
        assertEquals("This is a single page document.", text(viewer, R.id.txtDocType));

        // A left fling moves to the next card, red to green, and it slides in with a
        // TranslateAnimation.
        fling(viewer, 400, 100);
        near(Color.GREEN, shownColor(viewer));
        assertTrue(viewer.cardSwitcher.getInAnimation() instanceof TranslateAnimation);
        // Another left fling from the last card wraps to the first and shows the end-of-list
        // toast. A right fling from the first wraps to the last.
        fling(viewer, 400, 100);
        near(Color.RED, shownColor(viewer));
        assertEquals("Reached the end of list. Going back to the first card.", ShadowToast.getTextOfLatestToast());
        fling(viewer, 100, 400);
        near(Color.GREEN, shownColor(viewer));
        assertEquals("Reached the beginning of list. Going to the last card.", ShadowToast.getTextOfLatestToast());

        // Here the category strip's views have ids equal to their category ids. Id 3 is
        // Agreements, which holds no cards and gives a toast. Id 2 is Business Cards, holding the
        // blue page.
        viewer.findViewById(3).performClick();
        assertEquals("No items found in Agreements", ShadowToast.getTextOfLatestToast());
        viewer.findViewById(2).performClick();
        near(Color.BLUE, shownColor(viewer));
        assertEquals("Business Cards", text(viewer, R.id.txtSelectedCategoryFromScroll));
    }

    @Test
    public void starToggleStarsCardForStarredGrid() throws Exception {
        // Two single pages in category 2, which is grid tile 1.
        int red = page(2, -11, Color.RED);
        page(2, -11, Color.GREEN);
        FaHomeNewDesign home = Host.start();
        FaBrowseCards viewer = open(home, 1);
        ToggleButton star = viewer.findViewById(R.id.toggleStar);
        // Starring stores a faattributevalues row with attributeid 6 for the shown card.
        star.performClick();
        assertEquals(1, count("SELECT COUNT(*) FROM faattributevalues WHERE attributeid=6 AND itemid=" + red));
        // The toggle follows each card: off on green, and back on when a second fling wraps to
        // red.
        fling(viewer, 400, 100);
        assertFalse(star.isChecked());
        fling(viewer, 400, 100);
        assertTrue(star.isChecked());
        // Unstarring removes the row. Starring again leaves red as the only starred card for the
        // grid check below.
        star.performClick();
        assertEquals(0, count("SELECT COUNT(*) FROM faattributevalues WHERE attributeid=6"));
        star.performClick();

        // Back returns to the grids tab, where the starred view must list only the red card.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Activity grids = Host.showCurrentTab(home);
        grids.findViewById(R.id.LLForBrowseStarred).performClick();
        idle();
        GridView starred = ((ViewPager) grids.findViewById(R.id.pager)).findViewById(R.id.gridView);
        assertEquals(1, starred.getCount());
        assertEquals(red, ((FaItem) starred.getItemAtPosition(0)).id);
    }

    @Test
    public void deletesWholeDocumentSinglePageAndMiddlePage() throws Exception {
        // Sets up three documents in category 1: red/green/blue pages, a white single page, and
        // black/yellow/cyan pages. The green page also gets a tag row.
        int first = page(1, -21, Color.RED);
        int second = page(1, first, Color.GREEN);
        int third = page(1, second, Color.BLUE);
        int single = page(1, -11, Color.WHITE);
        int doc = page(1, -21, Color.BLACK);
        int docPage2 = page(1, doc, Color.YELLOW);
        page(1, docPage2, Color.CYAN);
        app.saveTag("note", second, 1, 1);
        // The green page's stored path is kept so the file's deletion can be checked.
        File secondFile = new File(q("SELECT path FROM faItems WHERE _id=" + second));
        FaHomeNewDesign home = Host.start();
        FaBrowseCards viewer = open(home, 0);

        // Deleting middle page 2 (green) shows blue as page 2 of 2. The blue page's elderid is
        // relinked to the red first page. Green's attribute rows and its file are removed.
        viewer.findViewById(R.id.tabBtnNext).performClick();
        viewer.findViewById(R.id.tabBtnDelete).performClick();
        confirm();
        near(Color.BLUE, shownColor(viewer));
        assertEquals("Multi-page (Page 2 of  2)", text(viewer, R.id.txtPageNumber));
        assertEquals(first, count("SELECT elderid FROM faItems WHERE _id=" + third));
        assertEquals(0, count("SELECT COUNT(*) FROM faattributevalues WHERE itemid=" + second));
        assertFalse(secondFile.exists());

        // Next wraps back to page 1 (red). Deleting page 1 removes both remaining pages of that
        // document.
        viewer.findViewById(R.id.tabBtnNext).performClick();
        near(Color.RED, shownColor(viewer));
        viewer.findViewById(R.id.tabBtnDelete).performClick();
        confirm();
        // Polls until the viewer has moved on to the white single page, rather than idling once.
        await(() -> text(viewer, R.id.txtDocType).startsWith("This is a single"));
        near(Color.WHITE, shownColor(viewer));
        assertEquals(0, count("SELECT COUNT(*) FROM faItems WHERE _id IN (" + first + "," + third + ")"));

        // Deleting the single page moves to the last document, black. Its three pages are all that
        // remain.
        viewer.findViewById(R.id.tabBtnDelete).performClick();
        confirm();
        near(Color.BLACK, shownColor(viewer));
        assertEquals(0, count("SELECT COUNT(*) FROM faItems WHERE _id=" + single));
        assertEquals(3, count("SELECT COUNT(*) FROM faItems"));

        // Deleting that document's first page empties faItems, and the tab host returns to the
        // grid pager.
        viewer.findViewById(R.id.tabBtnDelete).performClick();
        confirm();
        await(() -> "GridViewPager".equals(home.getTabHost().getCurrentTabTag()));
        assertEquals(0, count("SELECT COUNT(*) FROM faItems"));
    }

    @Test
    public void pdfFullScreenAndOcrButtons() throws Exception {
        // One card in each of two categories. The PDF holds both of them, one per page.
        int red = page(1, -11, Color.RED);
        page(2, -11, Color.GREEN);
        FaBrowseCards viewer = open(Host.start(), 0);
        // The PDF export runs after its confirm dialog and writes AndroidPdf.pdf in external
        // storage. Page 1's text names the red card's id.
        viewer.findViewById(R.id.tabBtnPDF).performClick();
        confirm();
        PdfReader pdf = new PdfReader(Environment.getExternalStorageDirectory() + "/AndroidPdf.pdf");
        assertEquals(2, pdf.getNumberOfPages());
        assertTrue(new PdfTextExtractor(pdf).getTextFromPage(1).contains("Card Id : " + red));
        pdf.close();

        // Full screen is started through the application context, so the intent is read from the
        // application's shadow.
        viewer.findViewById(R.id.btnfullscreen).performClick();
        Intent full = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FaFullScreen.class.getName(), full.getComponent().getClassName());
        FaFullScreen screen = Robolectric.buildActivity(FaFullScreen.class, full).setup().get();
        // The full-screen activity's first content child is the image. Once loaded, its pixel (30,
        // 18), the centre of the 60 x 36 page, is red.
        ImageView shown = (ImageView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        await(() -> !(shown.getDrawable() instanceof AsyncDrawable));
        near(Color.RED, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(30, 18));
        // Tapping the image finishes the full-screen activity.
        shown.performClick();
        assertTrue(screen.isFinishing());

        // The property points the OCR call at a local port taken from CaptureTest.freePort. The
        // test then waits for an alert titled FAILED. The finally block clears the property so no
        // later test sees it.
        System.setProperty("fileaway.ocr.endpoint", "http://127.0.0.1:" + CaptureTest.freePort() + "/1.0/rest/ocr");
        try {
            viewer.findViewById(R.id.tabBtnOCR).performClick();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "FAILED".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        } finally {
            System.clearProperty("fileaway.ocr.endpoint");
        }
    }

    /** A template row: its label, its EDIT button and its value view. */
    private static View[] row(FaBrowseCards viewer, int index) {
        // Each template row has a header (child 0) holding the label and the EDIT button, and the
        // value view as child 1.
        ViewGroup rows = viewer.findViewById(R.id.llForScrollViewInvoiceDetail);
        ViewGroup row = (ViewGroup) rows.getChildAt(index);
        ViewGroup head = (ViewGroup) row.getChildAt(0);
        return new View[] { head.getChildAt(0), head.getChildAt(1), row.getChildAt(1) };
    }

    @Test
    public void templateFieldsEditDateAndCustomer() throws Exception {
        int item = page(1, -11, Color.RED);
        // Attribute 4 (Ship To) is marked not editable in the template and given the stored value
        // "Dock 9" for this item.
        app.getDatabase().execSQL("UPDATE fatemplates SET editable=0 WHERE attributeid=4");
        app.getDatabase().execSQL("INSERT INTO faattributevalues (attributeid,itemid,value) VALUES (4," + item + ",'Dock 9')");
        FaHomeNewDesign home = Host.start();
        FaBrowseCards viewer = open(home, 0);
        String labels = "";
        // Builds the four row labels in screen order: Customer, Bill To, Ship To, Date.
        for (int i = 0; i < 4; i++) {
            labels += ((TextView) row(viewer, i)[0]).getText() + ";";
        }
        assertEquals("Customer;Bill To;Ship To;Date;", labels);

        View[] billTo = row(viewer, 1);
        // The Bill To value field stays disabled until its EDIT button is pressed.
        EditText field = (EditText) billTo[2];
        assertFalse(field.isEnabled());
        billTo[1].performClick();
        assertTrue(field.isEnabled());
        field.setText("ACME Ltd");
        // The Enter key saves the text as attribute 3 for the item and disables the field again.
        // The keyboard's Done action below does the same.
        field.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("ACME Ltd", q("SELECT value FROM faattributevalues WHERE attributeid=3 AND itemid=" + item));
        assertFalse(field.isEnabled());
        billTo[1].performClick();
        field.setText("ACME Two");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE); // the on-screen keyboard's Done
        assertEquals("ACME Two", q("SELECT value FROM faattributevalues WHERE attributeid=3 AND itemid=" + item));
        assertFalse(field.isEnabled());

        View[] shipTo = row(viewer, 2); // an edit-type attribute that this template does not let edit
        // EDIT on a row the template marks not editable leaves the stored "Dock 9" unchanged.
        shipTo[1].performClick();
        assertEquals("Dock 9", ((TextView) shipTo[2]).getText().toString());

        View[] date = row(viewer, 3);
        // Date's EDIT opens a DatePickerDialog inside a fragment tagged "DatePicker". Idling lets
        // the fragment show first.
        date[1].performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) viewer.getFragmentManager()
                .findFragmentByTag("DatePicker")).getDialog();
        // Months count from 0, so (2024, 0, 15) is 15 January 2024. It is stored and shown as
        // "1/15/24".
        picker.updateDate(2024, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1/15/24", q("SELECT value FROM faattributevalues WHERE attributeid=5 AND itemid=" + item));
        assertEquals("1/15/24", ((TextView) date[2]).getText().toString());

        ContentResolver cr = viewer.getContentResolver();
        // Adds a raw contact with the display name "Ann Lee" to the contacts provider, for the
        // pick result below.
        long contact = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, contact);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, "Ann Lee");
        cr.insert(Data.CONTENT_URI, v);
        // Customer's EDIT starts an ACTION_PICK for a result with request code 11. The result is
        // then fed back by hand with the contact's URI.
        row(viewer, 0)[1].performClick();
        ShadowActivity.IntentForResult pick = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(11, pick.requestCode);
        viewer.onActivityResult(11, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
        // The contact id is stored both as attribute 2 and in the item's contactid, and the row
        // shows the contact's name.
        assertEquals("" + contact, q("SELECT value FROM faattributevalues WHERE attributeid=2 AND itemid=" + item));
        assertEquals(contact, count("SELECT contactid FROM faItems WHERE _id=" + item));
        assertEquals("Ann Lee", ((TextView) row(viewer, 0)[2]).getText().toString());
    }

    private int[] row(String column) {
        // Reads one faItems column for every row in _id order. The cursor position indexes the
        // array, so values[0] is the oldest row.
        Cursor c = app.getDatabase().rawQuery("SELECT " + column + " FROM faItems ORDER BY _id", null);
        int[] values = new int[c.getCount()];
        while (c.moveToNext()) {
            values[c.getPosition()] = c.getInt(0);
        }
        c.close();
        return values;
    }

    private static void snap(CameraMain camera) throws InterruptedException {
        // A snap waits on autofocus. Firing the focus callback as a success lets the picture be
        // taken, and settle lets the save finish.
        camera.snapButton.performClick();
        shadowOf(camera.camera).invokeAutoFocusCallback(true, camera.camera);
        CaptureTest.settle();
    }

    @Test
    @Config(shadows = CaptureTest.PictureCamera.class)
    public void cameraDocumentModeFilesPagesInChosenCategory() throws Exception {
        // The camera feature and one camera info entry let CameraMain open a camera. PictureCamera
        // returns the JPEG set here for each picture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CaptureTest.PictureCamera.picture = CaptureTest.jpeg("PAGE", 640, 480);
        FaHomeNewDesign home = Host.start();
        add(home, R.id.btn_snap_business_card);
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        CameraMain camera = Robolectric.buildActivity(CameraMain.class, intent).setup().get();
        CaptureTest.showSurface(camera);
        // A touch on the preview container shows the category strip. There, id 3 selects
        // Agreements.
        camera.findViewById(R.id.container).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.scrollViewCameraCategory).getVisibility());
        camera.findViewById(3).performClick();
        assertEquals("Agreements", ((TextView) camera.findViewById(R.id.txtSelectedCategory)).getText().toString());

        // In document mode each snap joins the document. Three snaps give elderids -21, the first
        // id, then the second id, all in category 3.
        camera.documentModeSwitch.setChecked(true);
        for (int i = 0; i < 3; i++) {
            snap(camera);
        }
        int[] ids = row("_id");
        assertArrayEquals(new int[] { -21, ids[0], ids[1] }, row("elderid"));
        assertArrayEquals(new int[] { 3, 3, 3 }, row("categoryid"));
        File third = new File(q("SELECT path FROM faItems WHERE _id=" + ids[2]));
        // Discard removes the last page's row and file, leaving two previews.
        camera.discardButton.performClick();
        assertArrayEquals(new int[] { ids[0], ids[1] }, row("_id"));
        assertFalse(third.exists());
        assertEquals(2, camera.scrollPreviewLayout.getChildCount());

        // Done ends document mode and clears the previews. The next snap in document mode starts a
        // new document with elder -21.
        camera.doneButton.performClick();
        assertFalse(camera.documentModeSwitch.isChecked());
        assertEquals(0, camera.scrollPreviewLayout.getChildCount());
        camera.documentModeSwitch.setChecked(true);
        snap(camera);
        assertEquals(-21, row("elderid")[2]);
    }

    @Test
    @Config(shadows = CaptureTest.ParcelingContext.class)
    public void galleryAndAlbumImportsAskForCategory() throws Exception {
        // Two JPEGs in one DCIM folder. The single import uses img0, and the album import takes
        // the whole folder.
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        byte[] data = CaptureTest.jpeg("CARD", 320, 200);
        File picked = CaptureTest.writeJpeg(dcim, "img0.jpg", data);
        CaptureTest.writeJpeg(dcim, "img1.jpg", data);
        FaHomeNewDesign home = Host.start();
        add(home, R.id.btn_import_business_card);
        ImportBusinessCards importer = (ImportBusinessCards) Host.showCurrentTab(home);
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, picked.getPath());
        // Simulates the gallery's result: request 1 with a MediaStore URI whose DATA column is the
        // picked file's path.
        importer.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(
                importer.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image)));
        // The category list position is one less than the category id: position 2 files into
        // category 3, and position 3 below into category 4.
        pickCategory(2);
        assertEquals("Single image imported successfully...", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[] { 3 }, row("categoryid"));

        importer.findViewById(R.id.btnImportMultiplecards).performClick();
        ImportAlbums albums = (ImportAlbums) Host.showCurrentTab(home);
        CaptureTest.settle();
        ListView folders = albums.findViewById(R.id.testlstView);
        folders.getAdapter().getView(0, null, folders).findViewById(R.id.llForDirectoryName).performClick();
        // Selects the folder, presses its import button, then confirms with Yes before the
        // category dialog appears.
        folders.getAdapter().getView(0, null, folders).findViewById(R.id.butForImport).performClick();
        albums.dialog.findViewById(R.id.btnYes).performClick();
        pickCategory(3);
        // The import runs in FileAwayImportImageService. The test takes the intent it was started
        // with and runs the service itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Thread.sleep(300);
        Robolectric.buildIntentService(FileAwayImportImageService.class, service).create().startCommand(0, 1);
        CaptureTest.settle();
        // The album's two pictures are filed in category 4, after the single one in category 3,
        // and the category dialog flag is reset.
        assertArrayEquals(new int[] { 3, 4, 4 }, row("categoryid"));
        assertFalse(ImportAlbums.categoryDialogOpen);
    }

    /** The tablet home's add button, then a choice in its dialog. */
    private static void add(FaHomeNewDesign home, int choice) {
        // The tablet add button opens a dialog, and the button with the given id in it is pressed.
        home.findViewById(R.id.btnaddForTablet).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    /** Taps a category in the "Select Categories" dialog. */
    private static void pickCategory(int position) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Categories", shadowOf(ask).getTitle().toString());
        ListView list = ask.getListView();
        // The list adapter is asked for the row's view directly, and that row's select button is
        // clicked. Idling then runs the work the click posts.
        list.getAdapter().getView(position, null, list).findViewById(R.id.btnForSelectCategory).performClick();
        idle();
    }

    @Test
    public void viewerOpenedWhileBusyLoadsNoCards() throws Exception {
        page(1, -11, Color.RED);
        // With the app marked as working, a new viewer shows the "in progress" toast and leaves
        // its card switcher without an image.
        app.setWorking(true);
        FaBrowseCards viewer = Robolectric.setupActivity(FaBrowseCards.class);
        assertEquals("Save or import is in progress. Please close the application and try again after sometime.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((ImageView) viewer.cardSwitcher.getCurrentView()).getDrawable());
    }
}
