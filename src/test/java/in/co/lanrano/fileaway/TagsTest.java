/*
 * Exercises the tag screen that opens from a card's image in the card list, and the stand-alone
 * add-tags screen. seedCard() writes a JPEG and files it through the app's import, and openTags()
 * starts the host and taps the first row's image. Tags are entered by setting text and firing the
 * editor's done action. Tests then check list order, the timestamps shown, the card row's latest
 * tag, search, deleting and renaming against the database, back navigation, and a card whose
 * contact has vanished.
 */
package in.co.lanrano.fileaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import device.ContactsProvider;
import in.co.lanrano.fileaway.ar.FileAwayAddTags;
import in.co.lanrano.fileaway.core.FaAppShadow;

/** LookUpTags (the tag screen of a card) and the orphan FileAwayAddTags. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {
    /**
     * Set by openTags() or a test body; row() reads the card list from browse, so browse must be
     * assigned first.
     */
    FaHomeNewDesign home;
    FaBrowseCards browse;

    @Before
    public void boot() {
        Host.boot();
    }

    /** Files one card through the app's own import, as the camera's save does. */
    static void seedCard() throws Exception {
        FaAppShadow shadow = FaAppShadow.getInstance();
        shadow.initialize(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources());
        File jpeg = new File(Environment.getExternalStorageDirectory(), "card.jpg");
        Bitmap b = Bitmap.createBitmap(166, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow.importImage(jpeg.getPath(), -21);
    }

    /** Starts the app on the card list and taps the card's image, which opens its tags. */
    LookUpTags openTags() throws Exception {
        seedCard();
        home = Host.start();
        browse = (FaBrowseCards) home.getCurrentActivity();
        row().findViewById(R.id.imgCard).performClick();
        return (LookUpTags) Host.showCurrentTab(home);
    }

    View row() {
        // The first child of the card list, which exists only once the list has laid out a row.
        return ((ListView) browse.findViewById(R.id.listforbrowsecards)).getChildAt(0);
    }

    /**
     * Adding a tag happens on the done action, not on text change. Empty text adds nothing, as the
     * first test shows.
     */
    static void type(LookUpTags tags, String text) {
        EditText editor = tags.findViewById(R.id.edtTag);
        editor.setText(text);
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * A fresh row view from the adapter, so its buttons are clicked on a view the list does not
     * hold.
     */
    static View tagRow(LookUpTags tags, int i) {
        ListView list = tags.findViewById(R.id.lstTag);
        return list.getAdapter().getView(i, null, list);
    }

    static String tagName(LookUpTags tags, int i) {
        return ((TextView) tagRow(tags, i).findViewById(R.id.txtTagName)).getText().toString();
    }

    static int tagCount(LookUpTags tags) {
        ListAdapter adapter = ((ListView) tags.findViewById(R.id.lstTag)).getAdapter();
        // Before the first tag the list may have no adapter, which counts as zero tags.
        return adapter == null ? 0 : adapter.getCount();
    }

    @Test
    public void runFromStartAddsTwoTagsNewestOnRowBothSearchable() throws Exception {
        LookUpTags tags = openTags();
        ImageView card = tags.findViewById(R.id.imgCard);
        // The seeded file was card.jpg, yet the screen's bitmap comes from a path ending in .jpeg,
        // so it shows a file the import wrote.
        assertTrue(shadowOf(((BitmapDrawable) card.getDrawable()).getBitmap()).getCreatedFromPath().endsWith(".jpeg"));

        type(tags, "");
        assertEquals(0, tagCount(tags));
        type(tags, "acme");
        type(tags, "supplier");
        assertEquals(2, tagCount(tags));
        // Newest first: "supplier", typed last, sits at position 0.
        assertEquals("supplier", tagName(tags, 0));
        assertEquals("acme", tagName(tags, 1));
        String time = ((TextView) tagRow(tags, 0).findViewById(R.id.txtTagDate)).getText().toString();
        // The time reads as two digits, two digits and four digits separated by slashes, then
        // hours, minutes and seconds.
        assertTrue(time, time.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(FaBrowseCards.tagList.contains("acme"));

        tags.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("FaBrowseCards", home.getTabHost().getCurrentTabTag());
        browse = (FaBrowseCards) Host.showCurrentTab(home);
        // Back returns to the card list, and its row shows the newest tag together with the same
        // time string the tag screen showed.
        assertEquals("supplier", ((TextView) row().findViewById(R.id.txtForRecentTagName)).getText().toString());
        assertEquals(time, ((TextView) row().findViewById(R.id.txtForRecentTagTime)).getText().toString());
        assertEquals(1, FaBrowseCards.search("acme").size());
        FaBrowseCards.search("");
    }

    @Test
    public void deleteAndRenameTagThenBackWithoutHistoryGoesToCards() throws Exception {
        LookUpTags tags = openTags();
        type(tags, "old");
        type(tags, "gone");

        // Deleting position 0 removes "gone", the newer tag, so "old" is the one left to rename.
        tagRow(tags, 0).findViewById(R.id.delImage).performClick();
        assertEquals(1, tagCount(tags));

        View edit = tagRow(tags, 0).findViewById(R.id.editImage);
        // The edit icon is INVISIBLE, yet performClick still reaches its listener, since
        // visibility does not block a programmatic click.
        assertEquals(View.INVISIBLE, edit.getVisibility());
        edit.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals("old", name.getText().toString());
        name.setText("new");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("new", tagName(tags, 0));
        Cursor c = FaAppShadow.getInstance().getDatabase().rawQuery(
                "SELECT value FROM faattributevalues WHERE attributeid = 1", null);
        // Exactly one row with attributeid 1 holding "new" shows that the delete removed its row
        // and the rename changed the existing row instead of adding one.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("new", c.getString(0));
        c.close();

        // With the tab history emptied, back still lands on the card list.
        FaAppShadow.getInstance().tabHistory.clear();
        tags.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("FaBrowseCards", home.getTabHost().getCurrentTabTag());
    }

    @Test
    public void tagsOpenOnCardWhoseContactWasDeleted() throws Exception {
        // The card is linked to a contact named "Di" through newContactId at import time, and the
        // field is reset right after so later imports do not reuse it.
        FaHomeNewDesign.newContactId = (int) BackupRestoreTest.contact("Di", null);
        seedCard();
        FaHomeNewDesign.newContactId = -999;
        home = Host.start();
        browse = (FaBrowseCards) home.getCurrentActivity();
        // The contact is deleted on the device while the app runs: a fresh, empty provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        row().findViewById(R.id.imgCard).performClick();
        LookUpTags tags = (LookUpTags) Host.showCurrentTab(home);
        type(tags, "kept");
        assertEquals(1, tagCount(tags));
    }

    @Test
    public void addTagsShowsOneFieldPerTagAndAnEditButton() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileAwayAddTags.class).putExtra("diff", 3);
        FileAwayAddTags screen = Robolectric.buildActivity(FileAwayAddTags.class, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        ViewGroup fields = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(4, fields.getChildCount());
        assertEquals("2", ((EditText) fields.getChildAt(2)).getText().toString());
        Button edit = (Button) fields.getChildAt(3);
        assertEquals("Edit", edit.getText().toString());
        ((EditText) fields.getChildAt(0)).setText("harbour");
        ((EditText) fields.getChildAt(1)).setText("quince");
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertTrue(edit.performClick());
        } finally {
            System.setOut(console);
        }
        // %n in String.format yields the platform line separator, matching what println writes for
        // each line.
        assertEquals(String.format("I M CALIING%nharbour%nquince%n2%n"), printed.toString());
    }
}
