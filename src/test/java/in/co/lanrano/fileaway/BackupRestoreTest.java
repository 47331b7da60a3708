/*
 * Runs the backup and restore screens end to end under Robolectric. Cards are seeded from small
 * JPEGs with tags and contacts, backed up locally or to Dropbox, wiped and then restored. The card
 * list, written out as text, is compared before and after. Services the screens start are pulled
 * from the shadow's started-service queue and run by hand on a worker thread, while the test idles
 * the main looper so the screens' callbacks run. Further tests cover the errors the screen reports
 * and the alarms the schedule screen arms, fires and arms again after a boot.
 */
package in.co.lanrano.fileaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.Button;
import android.widget.ListView;

import com.dropbox.client2.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Calendar;

import device.ContactsProvider;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaPrefs;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void boot() {
        // Set before Host.boot. The uploaded zip is later looked for under this directory, and the
        // property is cleared again after each test.
        System.setProperty("dropbox.standin.root", new File(tmp.getRoot(), "dropbox").getPath());
        app = RuntimeEnvironment.getApplication();
        Host.boot();
    }

    @After
    public void dropboxBack() {
        System.clearProperty("dropbox.standin.root");
    }

    /** Adds a contact to the device's contacts, with a phone number unless it is null; returns its id. */
    static long contact(String name, String phone) {
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        // With a null account name the raw contact belongs to no account.
        v.putNull(RawContacts.ACCOUNT_NAME);
        // The returned raw contact id is what the tests store as a card's contact id.
        long raw = ContentUris.parseId(r.insert(RawContacts.CONTENT_URI, v));
        v.clear();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        r.insert(Data.CONTENT_URI, v);
        // The name row's values are reused, so RAW_CONTACT_ID carries over; only MIMETYPE and
        // NUMBER are changed for the phone row.
        if (phone != null) {
            v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, phone);
            r.insert(Data.CONTENT_URI, v);
        }
        return raw;
    }

    /** Three cards filed from small JPEGs, with tags that two of them share; two with contacts (one has a phone), one with no contact id. */
    private void seedCards() throws Exception {
        FaAppShadow fas = FaAppShadow.getInstance();
        for (int i = 0; i < 3; i++) {
            File jpg = tmp.newFile("card" + i + ".jpg");
            try (OutputStream out = new FileOutputStream(jpg)) {
                // Each card comes from a blank 8 by 8 bitmap written as a JPEG at quality 80.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            fas.importImage(jpg.getPath(), -11);
        }
        // Cards are linked in _id order: the first to Asha Rao (with a phone), the second to Ben
        // Ode (without). The third gets a NULL contactid.
        long[] contacts = { contact("Asha Rao", "5550101"), contact("Ben Ode", null) };
        Cursor c = fas.getDatabase().rawQuery("SELECT _id FROM faItems ORDER BY _id", null);
        String[][] tags = { { "supplier", "trade-fair-2026" }, { "dentist", "supplier" }, { "sourdough" } };
        for (int i = 0; c.moveToNext(); i++) {
            if (i < 2) FaAppShadow.updateItemContact((int) contacts[i], c.getInt(0));
            else fas.getDatabase().execSQL("UPDATE faItems SET contactid = NULL WHERE _id = ?", new Object[] { c.getInt(0) });
            // Card 0 gets two tags, card 1 two and card 2 one; "supplier" is on both cards 0 and
            // 1.
            for (String tag : tags[i]) fas.saveTag(tag, c.getInt(0), 1, 8);
        }
        c.close();
    }

    /** Each card as tag:contact name, in tag order. */
    private String cards() {
        FaAppShadow fas = FaAppShadow.getInstance();
        // Each tag row is joined to its card, so a card with two tags appears twice. Rows are
        // sorted by tag, then by card id.
        Cursor c = fas.getDatabase().rawQuery("SELECT v.value, i.contactid, i.path FROM faItems i"
                + " JOIN faattributevalues v ON v.itemid = i._id ORDER BY v.value, i._id", null);
        StringBuilder s = new StringBuilder();
        // A card whose image file is gone is marked ":no image", so a restore that loses images
        // changes the string even when tags and contacts match.
        while (c.moveToNext()) s.append(c.getString(0)).append(':').append(fas.getContactName(c.getInt(1)))
                .append(new File(c.getString(2)).isFile() ? " " : ":no image ");
        c.close();
        return s.toString();
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock forward by this many seconds, running every task that
        // comes due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private BackupAndRestoreNewDesign openBackup(FaHomeNewDesign home) {
        // Menu item 3 opens the backup screen in a tab. The one second of idling lets the screen's
        // posted start-up work run.
        home.findViewById(R.id.btnmenu).performClick();
        ((ListView) home.findViewById(R.id.lstMenu)).performItemClick(null, 3, 3);
        BackupAndRestoreNewDesign screen = (BackupAndRestoreNewDesign) Host.showCurrentTab(home);
        idle(1);
        return screen;
    }

    /** Runs the service that the screen started last, as the system does, on a worker thread. */
    private <T extends IntentService> Thread runService(Class<T> type) {
        // Fails here if the screen started a different service than the one expected.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T service = Robolectric.buildIntentService(type, intent).create().get();
        // onHandleIntent is called by reflection on a new thread, so the main looper stays free
        // for the test to idle while the service works.
        Thread worker = new Thread(() -> {
            try {
                type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        worker.start();
        return worker;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static void yes() {
        // Presses the latest alert's positive button, then runs the main-thread tasks that the
        // press posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void localBackupThenRestoreLinksContactsAndCreatesMissingOnes() throws Exception {
        FaHomeNewDesign home = Host.start();
        seedCards();
        String before = cards();
        // Five entries for three cards: 2 + 2 + 1 tags. The unlinked card's name prints as null.
        assertEquals("dentist:Ben Ode sourdough:null supplier:Asha Rao supplier:Ben Ode trade-fair-2026:Asha Rao ", before);
        BackupAndRestoreNewDesign screen = openBackup(home);
        Button backupNow = screen.findViewById(R.id.btnBackupNow);
        backupNow.performClick();
        click(ShadowDialog.getLatestDialog(), R.id.backup_to_local);
        Thread worker = runService(BackupService.class);
        // The label is sampled after each idle second while the worker runs. busy records that
        // "Backing up..." was shown at least once, and the label must return to "Backup Now"
        // afterwards.
        boolean busy = false;
        while (worker.isAlive()) {
            idle(1);
            busy |= "Backing up...".equals(backupNow.getText().toString());
        }
        idle(1);
        assertTrue(busy);
        assertEquals("Backup Now", backupNow.getText().toString());
        assertTrue(new File(FaAppShadow.zipDir + "FileAwayIEZip1.zip").isFile());

        // The cards are deleted and the contacts are a new device's: Asha under another id, no Ben.
        FaAppShadow.getInstance().getDatabase().execSQL("DELETE FROM faItems");
        FaAppShadow.getInstance().getDatabase().execSQL("DELETE FROM faattributevalues");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Adding "Someone" first gives Asha Rao a different id than in the backup. Her number is
        // also written differently, yet the restored card must still show her name.
        contact("Someone", null);
        contact("Asha Rao", "555-0101");
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.example"));
        screen.findViewById(R.id.btnRestoreFromLocal).performClick();
        assertTrue(message().startsWith("Found Backup in local storage"));
        yes();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstForAccounts)).performItemClick(null, 2, 2);
        runService(RestoreService.class).join();
        // The same text as before the wipe means every tag, contact name and image came back.
        assertEquals(before, cards());
        Cursor c = app.getContentResolver().query(RawContacts.CONTENT_URI, null, "account_name = 'me@example.com'", null, null);
        // Ben Ode has no match on the new device, so exactly one raw contact is created in the
        // picked account.
        assertEquals(1, c.getCount());
        c.close();
    }

    private void signIn(BackupAndRestoreNewDesign screen) {
        // Sign-in runs the auth activity the screen started. The screen is then paused and
        // resumed, as when the user returns, and reports the connection in an alert.
        Intent auth = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        Robolectric.buildActivity(AuthActivity.class, auth).setup();
        screen.onPause();
        screen.onResume();
        assertTrue(message().startsWith("Connected to Dropbox!"));
    }

    /** Clears the app's data (database, files, preferences) and starts a fresh process. */
    private void clearData() {
        // The database is closed before its file is deleted, so the next boot opens a new, empty
        // one.
        FaAppShadow.getInstance().closeDatabase();
        app.deleteDatabase("fileaway.db");
        deleteTree(app.getExternalFilesDir(null));
        app.getSharedPreferences("prefs", 0).edit().clear().commit();
        app.getSharedPreferences("faGlobal", 0).edit().clear().commit();
        // Boots again as a fresh process over the cleared data.
        Host.boot();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        // Goes depth first; listFiles gives null for a plain file, so the recursion ends there.
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** The run: three cards go to Dropbox, the app's data is cleared, and a restore brings them back. */
    @Test
    public void runBacksUpToDropboxClearsDataAndRestores() throws Exception {
        FaHomeNewDesign home = Host.start();
        seedCards();
        String before = cards();
        assertEquals("dentist:Ben Ode sourdough:null supplier:Asha Rao supplier:Ben Ode trade-fair-2026:Asha Rao ", before);
        BackupAndRestoreNewDesign screen = openBackup(home);
        // Without a session, the first Dropbox choice only leads to sign-in; the backup starts on
        // the second choice.
        screen.findViewById(R.id.btnBackupNow).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.backup_to_dropbox);
        signIn(screen);
        screen.findViewById(R.id.btnBackupNow).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.backup_to_dropbox);
        runService(BackupService.class).join();
        File local = new File(FaAppShadow.zipDir + "DB-FileAwayIEZip1.zip");
        // After the upload, the local DB- zip is removed off the main thread. The loop polls up to
        // 100 times, idling one second and sleeping 50 ms each round.
        for (int i = 0; i < 100 && local.exists(); i++) {
            idle(1);
            Thread.sleep(50);
        }
        assertFalse(local.exists());
        assertTrue(new File(System.getProperty("dropbox.standin.root"), "DB-FileAwayIEZip1.zip").isFile());

        clearData();
        // A new home is started after the wipe, and the backup screen is reopened in it.
        screen = openBackup(Host.start());
        assertEquals("", cards());
        // The first restore, once confirmed, leads to sign-in; the second confirmed restore goes
        // on to the account choice.
        screen.findViewById(R.id.btnRestoreFromDropbox).performClick();
        yes();
        signIn(screen);
        screen.findViewById(R.id.btnRestoreFromDropbox).performClick();
        yes();
        ListView accounts = null;
        // The account dialog appears only after background work finishes, so the latest dialog is
        // polled up to 100 times.
        for (int i = 0; i < 100 && accounts == null; i++) {
            Thread.sleep(50);
            idle(0);
            accounts = ShadowDialog.getLatestDialog().findViewById(R.id.lstForAccounts);
        }
        accounts.performItemClick(null, 1, 1);
        runService(RestoreService.class).join();
        assertEquals(before, cards());
    }

    @Test
    public void restoreErrorsReachTheScreen() throws Exception {
        BackupAndRestoreNewDesign screen = openBackup(Host.start());
        screen.findViewById(R.id.btnRestoreFromLocal).performClick();
        // With no local zip, the local restore stops at this message.
        assertEquals("Could not find any Backup in local storage.", message());
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Without an active network, the Dropbox restore stops at a toast.
        shadowOf(network).setActiveNetworkInfo(null);
        screen.findViewById(R.id.btnRestoreFromDropbox).performClick();
        assertEquals("No Internet connection!", ShadowToast.getTextOfLatestToast());

        // Signed in, but the Dropbox folder does not exist.
        shadowOf(network).setActiveNetworkInfo(online);
        // A stored access key and secret make the screen count as signed in. The screen is
        // reopened so that it reads them.
        app.getSharedPreferences("prefs", 0).edit().putString("ACCESS_KEY", "k").putString("ACCESS_SECRET", "s").commit();
        screen = openBackup((FaHomeNewDesign) screen.getParent());
        screen.findViewById(R.id.btnRestoreFromDropbox).performClick();
        yes();
        String shown = message();
        // The message still reads as the confirmation until the background lookup fails, so it is
        // polled until it changes.
        for (int i = 0; i < 100 && shown.startsWith("Would you"); i++) {
            Thread.sleep(50);
            idle(0);
            shown = message();
        }
        assertEquals("Path not found: /", shown);

        // An upload whose session is not linked.
        com.dropbox.client2.a_2 unlinked = new com.dropbox.client2.a_2(new com.dropbox.client2.android.a_2(
                new com.dropbox.client2.b.f("k", "s"), com.dropbox.client2.b.h.APP_FOLDER));
        new DropboxUploadTask(screen, unlinked, "/", tmp.newFile("x.zip")).execute();
        // The task reports to the screen in the background; the loop waits until the path error is
        // replaced.
        for (int i = 0; i < 100 && shown.startsWith("Path"); i++) {
            Thread.sleep(50);
            idle(0);
            shown = message();
        }
        assertTrue(shown, shown.startsWith("FileAway could not authenticate with Dropbox."));

        // A scheduled backup starts while the choice is open: the Dropbox tap starts nothing and leaves nothing up.
        screen.findViewById(R.id.btnBackupNow).performClick();
        FaAppShadow.getInstance().beginBackupOrRestore(true, false);
        click(ShadowDialog.getLatestDialog(), R.id.backup_to_dropbox);
        // The dialog that offered the choice is gone, and no new one is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void pickTime(AutomaticBackup screen, int hour, int minute) {
        // Opens the picker, sets and confirms the time, and runs the callback that stores it
        // before Set is pressed.
        screen.findViewById(R.id.tvSetClock).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        screen.findViewById(R.id.btnScheduleBackupSet).performClick();
    }

    @Test
    public void scheduleArmsAlarmsThatBackUpAndAreReArmedAtBoot() throws Exception {
        FaHomeNewDesign home = Host.start();
        openBackup(home).findViewById(R.id.btnScheduleBackup).performClick();
        AutomaticBackup screen = (AutomaticBackup) Host.showCurrentTab(home);
        // Two hours ahead, wrapped to the day: at 23:10 this gives hour 1.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        screen.findViewById(R.id.rdEveryWeek).performClick();
        pickTime(screen, hour, 30);
        assertEquals("Schedule set successfully!", message());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm local = alarms.getNextScheduledAlarm();
        assertEquals(FaBroadcastReceiver.class.getName(), shadowOf(local.operation).getSavedIntent().getComponent().getClassName());
        // Every week means an interval of 7 days.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, local.interval);

        screen.findViewById(R.id.rbDropbox).performClick();
        pickTime(screen, hour, 30);
        // The Dropbox schedule is refused at the minute the local one already uses; 15 minutes
        // later it is accepted.
        assertEquals("Schedule already set on same time in Local backup!", message());
        pickTime(screen, hour, 45);
        assertEquals(FaBroadcastReceiverForDropbox.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // The local alarm goes off in a cold process.
        Host.boot();
        // The local alarm's saved PendingIntent is sent after a fresh boot, so FaBroadcastReceiver
        // starts the backup service in a cold process.
        local.operation.send();
        idle(0);
        runService(BackupService.class).join();
        assertTrue(new File(FaAppShadow.zipDir + "FileAwayIEZip1.zip").isFile());
        // After the backup, the third saved time value holds today's day of the month.
        assertEquals(Calendar.getInstance().get(Calendar.DATE), FaPrefs.loadTimes(app)[2]);

        // A reboot drops the alarms; the saved schedules are armed again, at their own times.
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every alarm reproduces what a reboot leaves behind.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) manager.cancel(alarm.operation);
        assertEquals(0, alarms.getScheduledAlarms().size());
        // FaBroadcastReceiver schedules alarms on ACTION_BOOT_COMPLETED instead of backing up.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        }
        // The local and Dropbox schedules are both armed again.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Clear removes only the alarm of the selected backup type, so it is pressed once for each
        // type.
        screen.findViewById(R.id.btnScheduleBackupClear).performClick();
        screen.findViewById(R.id.rbFileaway).performClick();
        screen.findViewById(R.id.btnScheduleBackupClear).performClick();
        assertEquals(0, alarms.getScheduledAlarms().size());

        // Midnight is picked like any other time (the screen refuses the current minute, so not at 00:00).
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0 && Calendar.getInstance().get(Calendar.MINUTE) == 0) Thread.sleep(1000);
        pickTime(screen, 0, 0);
        assertEquals("Schedule set successfully!", message());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.getNextScheduledAlarm().triggerAtTime);
        // The alarm is due at 0 minutes after midnight.
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }
}
