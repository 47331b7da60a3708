/*
 * Drives the two-pane home on a large-tablet configuration through Robolectric. It checks the
 * category grid with its per-category counts and the add-category dialog that spills tiles onto a
 * second page. It also covers the starred tab, multi-select export to PDF and zip through a share
 * chooser, survival across recreation, the recents tab and the busy panel. Each test boots the
 * host and initializes the shared app singleton, seeds items through card() or star() before
 * starting screens, and then drives the UI. Posted main-looper work is flushed with idle(), and
 * background results are awaited by polling with await().
 */
package in.co.lanrano.fileaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import in.co.lanrano.fileaway.core.AsyncDrawable;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaItem;

/** The tablet home (two-pane): category grid, starred grid and its export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw600dp-w1024dp-h768dp")
public class TabletGridTest {
    /**
     * The app singleton that boot() initializes before every test; card() and star() write to its
     * database, and tests flip its working flag to reach the busy paths.
     */
    private FaAppShadow app;

    @Before
    public void boot() {
        // The host is booted before the singleton is fetched and initialized with the
        // application's context and resources, so the helpers below find a ready database.
        Host.boot();
        app = FaAppShadow.getInstance();
        Application ctx = RuntimeEnvironment.getApplication();
        app.initialize(ctx, ctx.getResources());
    }

    /** Imports a small JPEG into a category the way a tablet gallery import does, linked to a new contact. */
    private int card(int categoryId, String name, boolean starred) throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        int id = TabletBrowseTest.page(categoryId, -11, Color.rgb(40, 90, 200));
        SQLiteDatabase db = app.getDatabase();
        ContentResolver cr = ctx.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_NAME, "local");
        // The inserted URI ends in the new raw contact's row id; it is narrowed to int when linked
        // to the item below.
        long contact = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
        v.clear();
        v.put(Data.RAW_CONTACT_ID, contact);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(Data.CONTENT_URI, v);
        FaAppShadow.updateItemContact((int) contact, id);
        // Starring at seed time lets a test start the app with starred cards already present,
        // instead of calling star() afterwards.
        if (starred) {
            ContentValues star = new ContentValues();
            star.put("attributeid", 6);
            star.put("itemid", id);
            star.put("datetime", "01/02/2024 10:00:00");
            db.insert("faattributevalues", null, star);
        }
        return id;
    }

    private static void idle() {
        // Runs every main-looper task now due, such as adapter refreshes, tab switches and toasts
        // posted by clicks; without it the assertions would read the screen before those updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewById returns the first match in the pager's hierarchy, so with several pages this is
     * the first page's grid; a later page is looked up through the pager's children instead.
     */
    private static GridView grid(Activity pagerActivity) {
        ViewPager pager = pagerActivity.findViewById(R.id.pager);
        return pager.findViewById(R.id.gridView);
    }

    /**
     * Builds a fresh cell from the adapter instead of reading an on-screen child, so a position's
     * title can be checked whether or not it is laid out.
     */
    private static String title(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(R.id.title)).getText().toString();
    }

    private static void tap(GridView grid, int position) {
        // getChildAt(position) equals the adapter position only while the grid is scrolled to the
        // top, which holds for these small grids.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void runFromStartShowsGridAndTapOpensCategory() throws Exception {
        card(2, "Ann Lee", false);
        card(2, "Bob Roy", false);
        FaHomeNewDesign home = Host.start();
        assertEquals("GridViewPager", home.getTabHost().getCurrentTabTag());
        Activity pagerActivity = home.getCurrentActivity();
        assertTrue(((ViewPager) pagerActivity.findViewById(R.id.pager)).getAdapter() instanceof GridPagerAdapter);
        GridView grid = grid(pagerActivity);
        // The system property start.png must be set: new File(null) throws NullPointerException.
        // The screenshot is written beside that file.
        Host.writePng(home, new File(System.getProperty("start.png")).getParent() + "/tablet-grid.png");
        assertEquals(5, grid.getCount());
        assertEquals("Business Cards (2)", title(grid, 1));
        assertEquals("Invoices (0)", title(grid, 0));

        tap(grid, 0);
        assertEquals("No items found in Invoices", ShadowToast.getTextOfLatestToast());
        assertEquals("GridViewPager", home.getTabHost().getCurrentTabTag());

        app.setWorking(true);
        tap(grid, 1);
        assertEquals("Save or import is still in progress. Please try again after sometime.",
                ShadowToast.getTextOfLatestToast());
        app.setWorking(false);
        tap(grid, 1);
        assertEquals("FaBrowseCards", home.getTabHost().getCurrentTabTag());
        assertEquals(2, app.getBundle().getInt("catId"));
        assertEquals(2, ((java.util.ArrayList<?>) app.getBundle().getSerializable("kItemListAsPerCatId")).size());
    }

    @Test
    public void addCategoryGivesTileWithDefaultArtAndNewPages() throws Exception {
        FaHomeNewDesign home = Host.start();
        Activity pagerActivity = home.getCurrentActivity();
        ViewPager pager = pagerActivity.findViewById(R.id.pager);
        GridView grid = grid(pagerActivity);
        assertEquals("Add Category (0)", title(grid, 4));

        tap(grid, 4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCategoryAdd).performClick();
        // An empty name is rejected with a toast and the dialog stays open.
        assertEquals("Please Enter Category Name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edtCategoryName)).setText("Receipts");
        dialog.findViewById(R.id.btnCategoryAdd).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(6, grid.getCount());
        assertEquals("Receipts (0)", title(grid, 4));
        assertEquals("Add Category (0)", title(grid, 5));
        assertTrue(Topic.getCategoryArtwork("Receipts").endsWith("/" + R.drawable.category_default));

        tap(grid, 5);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtCategoryName)).setText("Taxes");
        dialog.findViewById(R.id.btnCategoryAdd).performClick();
        idle();
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle();
        // After moving to page two, the pager's last child is taken as that page; grid() would
        // still return the first page's grid.
        GridView second = (GridView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.gridView);
        assertEquals(1, second.getCount());
        assertEquals("Add Category (0)", title(second, 0));
    }

    private static void tab(Activity pagerActivity, int id) {
        // The tab strip lives in the pager activity, and its ids are clicked like buttons.
        pagerActivity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void starredTabShowsStarredCardsAndAllTabCategories() throws Exception {
        int ann = card(2, "Ann Lee", false);
        card(2, "Bob Roy", false);
        int cy = card(3, "Cy Dunn", false);
        FaHomeNewDesign home = Host.start();
        Activity pagerActivity = home.getCurrentActivity();
        ViewPager pager = pagerActivity.findViewById(R.id.pager);
        tab(pagerActivity, R.id.LLForBrowseStarred);
        assertEquals("No Starred items", ShadowToast.getTextOfLatestToast());
        assertTrue(pager.getAdapter() instanceof GridPagerAdapter);

        star(ann);
        star(cy);
        tab(pagerActivity, R.id.LLForBrowseStarred);
        assertTrue(pager.getAdapter() instanceof CardPagerAdapter);
        GridView grid = grid(pagerActivity);
        assertEquals(2, grid.getCount());
        assertEquals(ann, ((FaItem) grid.getItemAtPosition(0)).id);
        assertEquals(cy, ((FaItem) grid.getItemAtPosition(1)).id);
        ImageView thumbnail = (ImageView) ((CheckableGridItem) grid.getChildAt(0)).getChildAt(0);
        // The thumbnail first holds an AsyncDrawable placeholder while its bitmap loads in the
        // background; the test waits for the decoded bitmap before measuring its width of 60.
        await(() -> !(thumbnail.getDrawable() instanceof AsyncDrawable));
        assertEquals(60, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        tab(pagerActivity, R.id.LLForBrowseAll);
        grid = grid(pagerActivity);
        assertEquals(5, grid.getCount());
        assertEquals("Business Cards (2)", title(grid, 1));
    }

    /**
     * Marks an item starred by inserting its attribute row straight into the database, with no UI
     * step; the starred tab picks it up the next time it is opened.
     */
    private void star(int itemId) {
        ContentValues star = new ContentValues();
        star.put("attributeid", 6);
        star.put("itemid", itemId);
        star.put("datetime", "01/02/2024 10:00:00");
        app.getDatabase().insert("faattributevalues", null, star);
    }

    private static void longPress(GridView grid, int position) {
        View cell = grid.getChildAt(position);
        // Touches land at the centre of the cell, in grid coordinates taken from its layout
        // bounds.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper's clock by one second lets the pending long-press callback
        // fire while the finger is still down, well beyond the platform's long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Selects the two starred cards with a long press and a tap, then runs a menu action. */
    private Intent export(Activity pagerActivity, int action) throws Exception {
        startExport(pagerActivity, action);
        Intent[] sent = new Intent[1];
        await(() -> (sent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return sent[0];
    }

    private void startExport(Activity pagerActivity, int action) {
        GridView grid = grid(pagerActivity);
        longPress(grid, 0);
        tap(grid, 1);
        // The fragment that owns the action mode is reached through the checked cell's own field.
        StarredImageGridFragment fragment = ((CheckableGridItem) grid.getChildAt(0)).fragment;
        // The long press checks cell 0 and opens selection mode, after which a plain tap adds cell
        // 1, giving two checked cards.
        assertEquals(2, grid.getCheckedItemCount());
        assertTrue(((CheckableGridItem) grid.getChildAt(1)).isChecked());
        // AsyncTask work is routed into a paused executor, so anything the menu handler starts is
        // queued and runs only when runAll() is called.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        fragment.actionMode.getMenu().performIdentifierAction(action, 0);
        background.runAll(); // a device's order: the export's background work after the click handler
    }

    /** Runs the main looper until the background work it waits for has shown its result. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of idle-check-sleep at 50 ms each give about thirty seconds before
        // failing; idling first delivers results that background threads have posted to the main
        // looper.
        for (int i = 0; i < 600; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void exportSelectedStarredCardsAsPdfAndZip() throws Exception {
        int ann = card(2, "Ann Lee", true);
        card(2, "Bob Roy", false);
        int cy = card(3, "Cy Dunn", true);
        FaHomeNewDesign home = Host.start();
        Activity pagerActivity = home.getCurrentActivity();
        tab(pagerActivity, R.id.LLForBrowseStarred);

        Intent chooser = export(pagerActivity, R.id.ExportPDF);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream URI's path is read as a local file path so the exported document can be
        // opened directly.
        File pdf = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("AndroidPdf.pdf", pdf.getName());
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(2, reader.getNumberOfPages());
        PdfTextExtractor text = new PdfTextExtractor(reader);
        String first = text.getTextFromPage(1), second = text.getTextFromPage(2);
        assertTrue(first, first.contains("Contact Name : Ann Lee") && first.contains("Card Id : " + ann));
        assertTrue(first, first.contains("My Header") && first.contains("page 1"));
        assertTrue(second, second.contains("Contact Name : Cy Dunn") && second.contains("Card Id : " + cy));
        assertTrue(second, second.contains("page 2"));
        reader.close();

        send = export(pagerActivity, R.id.ExportZip).getParcelableExtra(Intent.EXTRA_INTENT);
        File zip = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Androidzip.zip", zip.getName());
        try (ZipFile entries = new ZipFile(zip)) {
            assertEquals(2, entries.size());
        }

        GridView grid = grid(pagerActivity);
        tap(grid, 0);
        tap(grid, 1); // unchecking both ends the selection
        // assertTrue on delete also proves the first card's picture file existed at that path.
        assertTrue(new File(((FaItem) grid.getItemAtPosition(0)).localPath).delete());
        startExport(pagerActivity, R.id.ExportPDF); // the first card's picture is gone: no broken PDF is offered
        idle();
        // The earlier chooser intents were already taken off the queue by export(), so any new
        // start would show here.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void categoryAndStarredGridsSurviveRecreation() throws Exception {
        int ann = card(2, "Ann Lee", true);
        ActivityController<GridViewPager> controller = Robolectric.buildActivity(GridViewPager.class).setup();
        idle();
        int height = grid(controller.get()).getChildAt(1).getHeight();
        controller.recreate();
        idle();
        GridView grid = grid(controller.get());
        assertEquals("Business Cards (1)", title(grid, 1));
        assertEquals(height, grid.getChildAt(1).getHeight());

        tab(controller.get(), R.id.LLForBrowseStarred);
        height = grid(controller.get()).getChildAt(0).getHeight();
        controller.recreate();
        idle();
        StarredImageGridFragment starred = (StarredImageGridFragment) controller.get()
                .getSupportFragmentManager().findFragmentById(R.id.pager);
        assertEquals(ann, ((FaItem) starred.gridView.getItemAtPosition(0)).id);
        assertEquals(height, starred.gridView.getChildAt(0).getHeight());
    }

    @Test
    public void recentsOnlyMovesTheHighlight() {
        GridViewPager pagerActivity = Robolectric.setupActivity(GridViewPager.class);
        ViewPager pager = pagerActivity.findViewById(R.id.pager);
        Object adapter = pager.getAdapter();
        tab(pagerActivity, R.id.LLForBrowseRecents);
        assertEquals(View.VISIBLE, pagerActivity.findViewById(R.id.txtBrowseRecentsUnderLine).getVisibility());
        assertEquals(View.INVISIBLE, pagerActivity.findViewById(R.id.txtBrowseAllUnderLine).getVisibility());
        assertSame(adapter, pager.getAdapter());
    }

    @Test
    public void pendingRefreshPanelStaysWhileBusy() {
        app.setWorking(true);
        GridViewPager pagerActivity = Robolectric.setupActivity(GridViewPager.class);
        View panel = pagerActivity.findViewById(R.id.LLForPendingRefreshTablet);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNull(((ViewPager) pagerActivity.findViewById(R.id.pager)).getAdapter());
        panel.performClick();
        assertEquals("Save or import is still in progress. Please try again after sometime.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, panel.getVisibility());
        app.setWorking(false);
        panel.performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }
}
