/*
 * Checks app startup under Robolectric. Each test boots the host first. One test opens the
 * database through FaAppShadow and counts the seed rows in each table. One reads the version text
 * on the splash screen. The last turns the splash during its wait and checks that exactly one home
 * screen starts, from the new splash.
 */
package in.co.lanrano.fileaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import in.co.lanrano.fileaway.core.FaAppShadow;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void boot() {
        Host.boot();
    }

    /**
     * The table name is joined straight into the SQL. A COUNT(*) query always returns exactly one
     * row, so moveToFirst needs no check before reading column 0.
     */
    private static int count(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void firstOpenCreatesVersion5DatabaseWithSeedRows() {
        FaAppShadow shadow = FaAppShadow.getInstance();
        // initialize must run before getDatabase. The counts below are the rows a first open
        // leaves: no items, one identity row, 14 screen stat rows, 9 attributes, 4 templates and 1
        // category template.
        shadow.initialize(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources());
        SQLiteDatabase db = shadow.getDatabase();

        assertEquals(5, shadow.getDatabaseVersion());
        assertEquals(0, count(db, "faItems"));
        assertEquals(1, count(db, "fabsIdentity"));
        assertEquals(14, count(db, "fabsScreenStats"));
        assertEquals(9, count(db, "faattributes"));
        assertEquals(4, count(db, "fatemplates"));
        assertEquals(1, count(db, "facategorytemplates"));
    }

    @Test
    public void splashShowsDatabaseAndImagingVersions() {
        FileAwayProcessBar splash = Robolectric.setupActivity(FileAwayProcessBar.class);
        String info = ((TextView) splash.findViewById(R.id.txtBuildVersionCode)).getText().toString();

        assertTrue(info, info.contains("Database: v5"));
        assertTrue(info, info.contains("Imaging: v1"));
    }

    @Test
    public void splashTurnedWithinItsThreeSecondsStartsHomeOnceFromTheNewSplash() throws Exception {
        ActivityController<FileAwayProcessBar> splash = Robolectric.buildActivity(FileAwayProcessBar.class).setup();
        // The splash runs for one second of its three, then turns to landscape, so the rotation
        // lands inside the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Configuration land = new Configuration(splash.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        splash.configurationChange(land);
        // Three more seconds pass the waits of both the turned-away splash and the new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The loads run one after another, so a load for the turned-away splash would have
        // started its home before the new splash's load ends the new splash.
        assertEquals(FaHomeNewDesign.class.getName(),
                Host.awaitStartedActivity(splash.get()).getComponent().getClassName());
        // The new splash finishes once it has started home.
        assertTrue(splash.get().isFinishing());
        // No second start is queued, so home was started only once.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
