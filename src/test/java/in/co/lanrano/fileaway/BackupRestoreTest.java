package in.co.lanrano.fileaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import device.ContactsProvider;
import in.co.lanrano.fileaway.core.FaAppShadow;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void boot() {
        System.setProperty("dropbox.standin.root", new File(tmp.getRoot(), "dropbox").getPath());
        app = RuntimeEnvironment.getApplication();
        Host.boot();
    }

    private long contact(String name, String phone) {
        ContentResolver r = app.getContentResolver();
        ContentValues v = new ContentValues();
        v.putNull(RawContacts.ACCOUNT_NAME);
        long raw = ContentUris.parseId(r.insert(RawContacts.CONTENT_URI, v));
        v.clear();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        r.insert(Data.CONTENT_URI, v);
        if (phone != null) {
            v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, phone);
            r.insert(Data.CONTENT_URI, v);
        }
        return raw;
    }

    /** Three cards filed from small JPEGs, each with a tag; two with contacts (one has a phone). */
    private void seedCards() throws Exception {
        FaAppShadow fas = FaAppShadow.getInstance();
        for (int i = 0; i < 3; i++) {
            File jpg = tmp.newFile("card" + i + ".jpg");
            try (OutputStream out = new FileOutputStream(jpg)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            fas.importImage(jpg.getPath(), -11);
        }
        long[] contacts = { contact("Asha Rao", "5550101"), contact("Ben Ode", null) };
        Cursor c = fas.getDatabase().rawQuery("SELECT _id FROM faItems ORDER BY _id", null);
        for (int i = 0; c.moveToNext(); i++) {
            if (i < 2) FaAppShadow.updateItemContact((int) contacts[i], c.getInt(0));
            fas.saveTag("Tag" + i, c.getInt(0), 1, 8);
        }
        c.close();
    }

    /** Each card as tag:contact name, in tag order. */
    private String cards() {
        FaAppShadow fas = FaAppShadow.getInstance();
        Cursor c = fas.getDatabase().rawQuery("SELECT v.value, i.contactid FROM faItems i"
                + " JOIN faattributevalues v ON v.itemid = i._id ORDER BY v.value", null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(0)).append(':').append(fas.getContactName(c.getInt(1))).append(' ');
        c.close();
        return s.toString();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private BackupAndRestoreNewDesign openBackup(FaHomeNewDesign home) {
        home.findViewById(R.id.btnmenu).performClick();
        ((ListView) home.findViewById(R.id.lstMenu)).performItemClick(null, 3, 3);
        BackupAndRestoreNewDesign screen = (BackupAndRestoreNewDesign) Host.showCurrentTab(home);
        idle(1);
        return screen;
    }

    /** Runs the service that the screen started last, as the system does, on a worker thread. */
    private <T extends IntentService> Thread runService(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T service = Robolectric.buildIntentService(type, intent).create().get();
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
        BackupAndRestoreNewDesign screen = openBackup(home);
        Button backupNow = screen.findViewById(R.id.btnBackupNow);
        backupNow.performClick();
        click(ShadowDialog.getLatestDialog(), R.id.backup_to_local);
        Thread worker = runService(BackupService.class);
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
        contact("Someone", null);
        contact("Asha Rao", "555-0101");
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.example"));
        screen.findViewById(R.id.btnRestoreFromLocal).performClick();
        assertTrue(message().startsWith("Found Backup in local storage"));
        yes();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstForAccounts)).performItemClick(null, 2, 2);
        runService(RestoreService.class).join();
        assertEquals(before, cards());
        Cursor c = app.getContentResolver().query(RawContacts.CONTENT_URI, null, "account_name = 'me@example.com'", null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
