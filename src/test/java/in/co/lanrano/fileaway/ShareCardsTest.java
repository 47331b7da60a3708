/*
 * Robolectric tests that share a device's cards and receive them, over a Wi-Fi access point and
 * over Bluetooth, and that drive the app's Bluetooth list screens. Each test gets a fresh process
 * from Host.boot, starts the app with Host.start and opens tabs through the home menu. It files
 * cards through FaAppShadow and plays the other device itself, either as a plain socket on port
 * 4040 or through Robolectric's Bluetooth shadows. Work done on the app's background threads only
 * shows once the main looper is idled, so most steps idle it or poll with idleUntil. The steps
 * must run in order: boot, then start, then menu, then seeding.
 */
package in.co.lanrano.fileaway;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import device.AccessPointWifiManager;
import in.co.lanrano.a.WifiFileSharePresenter;
import in.co.lanrano.acf.test.ACFActivity;
import in.co.lanrano.fileaway.core.FaAppShadow;

/** Sharing all cards and receiving them, over Wi-Fi and Bluetooth, and the Bluetooth screens. */
@RunWith(RobolectricTestRunner.class)
public class ShareCardsTest {
    /**
     * The application itself, so broadcasts sent through it reach receivers that the screens
     * registered, and system services set on it are what the screens get.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by each test that calls Host.start; menu reads it, so menu only works after start.
     */
    private FaHomeNewDesign home;

    /** The device's Bluetooth as Robolectric plays it, noting each RFCOMM listen for the peer. */
    @Implements(BluetoothAdapter.class)
    public static class PeerAdapter extends ShadowBluetoothAdapter {
        /**
         * Static, so the test and the shadow instance that Robolectric makes share it; each entry
         * holds name, UUID and server socket at indexes 0, 1 and 2, and blocking lets the test
         * wait for a listen made on the service's own thread.
         */
        static final BlockingQueue<Object[]> listens = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // The parent shadow makes a real shadow server socket, so the test can later connect a
            // peer to it with deviceConnected.
            BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            listens.add(new Object[] {name, uuid, socket});
            return socket;
        }
    }

    /** A device's Bluetooth, which makes no RFCOMM socket while the radio is off. */
    @Implements(BluetoothDevice.class)
    public static class OffRadioDevice extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The adapter's state is read each time a socket is made, not when the device is
            // found, so a test can pair with the radio on and then switch it off before
            // connecting.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new IOException("Bluetooth is off");
            }
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * The Wi-Fi service of a device that denies reading the access point's settings. The share looks
     * the access point's calls up among the class's own methods, so each is declared here.
     */
    public static class DenyingWifiManager extends AccessPointWifiManager {
        public DenyingWifiManager(Context context) {
            super(context);
        }

        /**
         * Every read of the access point's settings fails, and the test using this class checks
         * that the access point is still switched off afterwards.
         */
        @Override
        public WifiConfiguration getWifiApConfiguration() {
            throw new SecurityException("denied");
        }

        @Override
        public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
            return super.setWifiApEnabled(config, enabled);
        }

        @Override
        public boolean setWifiApConfiguration(WifiConfiguration config) {
            return super.setWifiApConfiguration(config);
        }
    }

    @Before
    public void boot() {
        // Runs before each test, so each starts with mounted storage, the providers and cleared
        // singletons; boot also sets the Wi-Fi service, so a test that swaps it must do so after
        // this.
        Host.boot();
    }

    /** Opens an entry of the home menu, as a user does, and shows the tab it switches to. */
    private Activity menu(int position) {
        // The menu list only exists once the menu button is clicked; the position doubles as the
        // item id, and showCurrentTab returns the tab's activity so callers can cast it to the
        // screen class (4 is the share screen, 1 the import one).
        home.findViewById(R.id.btnmenu).performClick();
        ((ListView) home.findViewById(R.id.lstMenu)).performItemClick(null, position, position);
        return Host.showCurrentTab(home);
    }

    /** Files n cards (small JPEGs, one tag each) through the app's gallery import. */
    private void seedCards(int n) throws Exception {
        // Needs Host.start first, since Host.boot clears this singleton.
        FaAppShadow app = FaAppShadow.getInstance();
        for (int i = 0; i < n; i++) {
            File jpeg = new File(context.getCacheDir(), "card" + i + ".jpg");
            // Each card gets its own colour: i = 0 gives 0xff203040, i = 1 gives 0xff605040 and i
            // = 2 gives 0xffa07040, so their images differ.
            Bitmap bitmap = Bitmap.createBitmap(16, 10, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff203040 + 0x402000 * i);
            try (OutputStream out = new FileOutputStream(jpeg)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            app.importImage(jpeg.getPath(), -11);
            // MAX(_id) picks the row the import just added, so the tag goes onto that card.
            Cursor c = app.getDatabase().rawQuery("SELECT MAX(_id) FROM faItems", null);
            c.moveToFirst();
            app.saveTag("tag" + i, c.getInt(0), 1, 1);
            c.close();
            // Lets both the real clock and the looper's clock move on between imports, so
            // consecutive cards are not filed at the same instant.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    /** Each card as path | capture time | tag, with its image still on the card. */
    private static List<String> cards() {
        // LEFT JOIN keeps untagged cards (their tag is the string "null"), and ORDER BY path makes
        // the lists from sender and receiver line up row by row.
        Cursor c = FaAppShadow.getInstance().getDatabase().rawQuery("SELECT i.path, i.capturetime, v.value"
                + " FROM faItems i LEFT JOIN faattributevalues v ON v.itemid = i._id ORDER BY i.path", null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            // The last field says whether the image file exists, so a restore that brings back the
            // rows but not the images fails the comparison.
            rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + new File(c.getString(0)).isFile());
        }
        c.close();
        return rows;
    }

    /** Makes this device the receiving one: no cards and no images. */
    private static void wipeCards() {
        // The files are deleted before their rows, because their paths are read from those rows.
        Cursor c = FaAppShadow.getInstance().getDatabase().rawQuery("SELECT path FROM faItems", null);
        while (c.moveToNext()) {
            new File(c.getString(0)).delete();
        }
        c.close();
        FaAppShadow.getInstance().getDatabase().delete("faItems", null, null);
        FaAppShadow.getInstance().getDatabase().delete("faattributevalues", null, null);
    }

    /**
     * Up to 800 rounds of 25 ms, about 20 s, idling the main looper each round so that callbacks
     * posted by background threads run; the last idle and the assert fail the test if the
     * condition never holds.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** The other device of the Wi-Fi share: a plain socket client on the access point's port. */
    private static byte[] receiveFrom4040() throws Exception {
        // Retries every 50 ms until the app's server is listening; the 602nd failed attempt (i =
        // 601) rethrows, after about 30 s.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", 4040)) {
                // readAllBytes returns only at end of stream, so the result is everything sent
                // once the app closes its side.
                return socket.getInputStream().readAllBytes();
            } catch (ConnectException e) {
                if (i > 600) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** A sender on port 4040 for one client: once the latch is released, it sends bytes and closes, or resets with null. */
    private static CountDownLatch serveOnce(byte[] bytes) throws IOException {
        // Bound before the thread starts, so the port is already listening when this method
        // returns and the app's first connect succeeds.
        ServerSocket server = new ServerSocket(4040);
        CountDownLatch release = new CountDownLatch(1);
        new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept()) {
                s.close(); // port 4040 is free again, even if the test fails before the release
                // Holding the connected client here lets the test check the app's busy state while
                // the transfer is pending.
                release.await();
                if (bytes == null) {
                    // A zero linger makes the close reset the connection instead of ending the
                    // stream cleanly, so the receiver sees a broken transfer.
                    client.setSoLinger(true, 0);
                } else {
                    client.getOutputStream().write(bytes);
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        return release;
    }

    private static void scan(WifiManager wifi, String... ssids) {
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // The BSSID's last digit is the result's index: with "HomeNet", "ACFAccessPoint" the
            // first gets ...:00 and the second ...:01.
            results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + results.size(), "[ESS]", -50, 2437));
        }
        shadowOf(wifi).setScanResults(results);
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void found(BluetoothDevice... devices) {
        for (BluetoothDevice device : devices) {
            // Each device is announced with ACTION_FOUND, then discovery is reported finished, and
            // the idle lets the screen's receivers run.
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> entries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Image entries are all renamed "card.jpeg", so a test can count images without
                // knowing their file names.
                names.add(e.getName().endsWith(".jpeg") ? "card.jpeg" : e.getName());
            }
        }
        return names;
    }

    @Test
    public void wifiShareFromTheMenuServesTheZipAndTheReceivingSideRestoresTheSameCards() throws Exception {
        home = Host.start();
        seedCards(3);
        List<String> sent = cards();
        ShareBusinessCards share = (ShareBusinessCards) menu(4);
        AccessPointWifiManager wifi = (AccessPointWifiManager) share.getSystemService(Context.WIFI_SERVICE);

        share.findViewById(R.id.btnShareContinueUsingWiFi).performClick();
        // The message is set as soon as the button is clicked, before any hotspot work is done.
        assertEquals("Creating Hotspot. Please wait...", share.messageText.getText().toString());
        // The test plays the receiving phone, connecting to the app's server on port 4040.
        byte[] received = receiveFrom4040();
        File zip = new File(FaAppShadow.zipDir + "ACFBackup.zip");
        // The zip must be read now, while it is still on disk; the next steps wait for it to be
        // deleted.
        assertArrayEquals(Files.readAllBytes(zip.toPath()), received);
        assertTrue(wifi.isWifiApEnabled());
        // While the transfer runs, the access point is on and named ACFAccessPoint.
        assertEquals("ACFAccessPoint", wifi.getWifiApConfiguration().SSID);
        idleUntil(() -> !zip.exists());
        assertFalse(wifi.isWifiApEnabled());
        // Once the zip is gone, the access point is off and its settings are back to AndroidAP.
        assertEquals("AndroidAP", wifi.getWifiApConfiguration().SSID);
        assertEquals("Your cards exported successfully", ShadowToast.getTextOfLatestToast());

        // The same device now acts as the receiver, so the restore must rebuild the three cards
        // from the zip alone.
        wipeCards();
        ImportBusinessCards in = (ImportBusinessCards) menu(1);
        // Two networks are scanned, but the import lists only ACFAccessPoint, as the next asserts
        // check.
        scan(wifi, "HomeNet", "ACFAccessPoint");
        // Serves the exact bytes the share sent, held back until the latch is released.
        CountDownLatch sending = serveOnce(received);
        in.findViewById(R.id.btnImportFromWifi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = in.dialog.findViewById(R.id.lvDevices);
        assertEquals(1, list.getCount());
        assertEquals("ACFAccessPoint", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        // The app is busy while the sender waits on the latch, before any byte arrives.
        assertTrue(FaAppShadow.getInstance().isBusy());
        sending.countDown();
        idleUntil(() -> !FaAppShadow.getInstance().isBusy());
        // sent.size() checks that the three seeded cards were really filed before comparing them
        // with the restored ones.
        assertEquals(3, sent.size());
        assertEquals(sent, cards());
        // the receive thread ends the import, then posts its toast
        idleUntil(() -> "Your cards imported successfully".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wifiShareOnADeviceThatDeniesTheAccessPointSettingsStillClosesTheAccessPoint() throws Exception {
        // Replaces the Wi-Fi service that Host.boot set in the @Before method.
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.WIFI_SERVICE, new DenyingWifiManager(context));
        home = Host.start();
        ShareBusinessCards share = (ShareBusinessCards) menu(4);
        share.findViewById(R.id.btnShareContinueUsingWiFi).performClick();
        byte[] received = receiveFrom4040();
        File zip = new File(FaAppShadow.zipDir + "ACFBackup.zip");
        assertArrayEquals(Files.readAllBytes(zip.toPath()), received);
        idleUntil(() -> !zip.exists());
        // Even though every read of the access point's settings threw, the access point ends up
        // off.
        assertFalse(((WifiManager) share.getSystemService(Context.WIFI_SERVICE)).isWifiApEnabled());
    }

    @Test
    public void wifiReceiveSaysNoneFoundAndReportsABrokenTransfer() throws Exception {
        home = Host.start();
        ImportBusinessCards in = (ImportBusinessCards) menu(1);
        WifiManager wifi = (WifiManager) in.getSystemService(Context.WIFI_SERVICE);
        scan(wifi, "HomeNet");
        in.findViewById(R.id.btnImportFromWifi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no ACFAccessPoint among the scan results, the import shows this toast.
        assertEquals("No Device Found. Try again!", ShadowToast.getTextOfLatestToast());
        // and Wi-Fi is left switched off.
        assertFalse(wifi.isWifiEnabled());

        scan(wifi, "ACFAccessPoint");
        // This time the sender resets the connection instead of sending a zip.
        CountDownLatch resetting = serveOnce(null);
        in.findViewById(R.id.btnImportFromWifi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) in.dialog.findViewById(R.id.lvDevices)).performItemClick(null, 0, 0);
        assertTrue(FaAppShadow.getInstance().isBusy());
        resetting.countDown();
        idleUntil(() -> !FaAppShadow.getInstance().isBusy());
        // The broken transfer ends the busy state and then shows an error toast.
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("ERROR : "));
    }

    @Test
    @Config(shadows = PeerAdapter.class)
    public void bluetoothShareSavesOptionsAsksToBeDiscoverableAndSendsTheZip() throws Exception {
        home = Host.start();
        seedCards(2);
        ShareBusinessCards share = (ShareBusinessCards) menu(4);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        // Connectable but not discoverable, so the share has to ask to be made discoverable, as
        // the next asserts check.
        shadowOf(bt).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        ((CheckBox) share.findViewById(R.id.chkboxForContact)).setChecked(false);
        ((CheckBox) share.findViewById(R.id.chkboxForLabel)).setChecked(false);
        share.findViewById(R.id.btnShareContinueUsingBT).performClick();
        SharedPreferences prefs = share.getSharedPreferences("faGlobal", Context.MODE_PRIVATE);
        // Right after the click both options read true in faGlobal; the Tag value reads false only
        // after the export (checked near the end).
        assertTrue(prefs.getBoolean("ContactInformation", false));
        assertTrue(prefs.getBoolean("Tag", false));
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
        // The request asks for 60 s of discoverability.
        assertEquals(60, ask.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        // The results reach the tab as LocalActivityManager hands them on; declining starts nothing.
        share.onActivityResult(6, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // For a discoverable request the result code carries the granted duration, here 60; that
        // is what starts the export service.
        share.onActivityResult(6, 60, null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The started service is only recorded, so the test builds and starts it from that
        // recorded intent.
        BTExportService service = Robolectric.buildService(BTExportService.class, start).create().startCommand(0, 1).get();
        // Waits up to 20 s for the service's listen; a timeout gives null and the next line fails.
        Object[] listen = PeerAdapter.listens.poll(20, SECONDS);
        assertEquals("FileAway", listen[0]);
        assertEquals(FaAppShadow.sppUuid, listen[1]);
        // deviceConnected hands a client to the service's accept and returns the peer's end of the
        // socket.
        BluetoothSocket peer = shadowOf((BluetoothServerSocket) listen[2]).deviceConnected(device("00:11:22:33:44:55", "Peer"));
        idleUntil(() -> FaAppShadow.getInstance().isBtExporting());
        // Gives the screen time to notice the export and show its progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, share.findViewById(R.id.progressbarShare).getVisibility());

        // The sink holds the bytes the service wrote to the peer.
        InputStream sink = shadowOf(peer).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // done is read before each drain, so bytes written just before the service stopped itself
        // are still read in that final pass.
        for (boolean done = false; !done || sink.available() > 0; ) {
            done = shadowOf(service).isStoppedBySelf();
            got.write(sink.readNBytes(sink.available()));
            Thread.sleep(5);
        }
        byte[] zip = got.toByteArray();
        // a whole zip, nothing after its end record; tags were left out
        assertEquals(0x06054b50, java.nio.ByteBuffer.wrap(zip, zip.length - 22, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        List<String> names = entries(zip);
        assertTrue(names.toString(), names.contains("faItems.xml") && !names.contains("faattributevalues.xml"));
        // Two cards were seeded, so two images are expected.
        assertEquals(2, names.stream().filter("card.jpeg"::equals).count());
        assertFalse(prefs.getBoolean("Tag", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second after the export ends, the progress bar is hidden again.
        assertEquals(View.INVISIBLE, share.findViewById(R.id.progressbarShare).getVisibility());
    }

    @Test
    public void bluetoothShareStopsWatchingTheExportWhenItsScreenIsDestroyed() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        shadowOf(bt).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        ActivityController<ShareBusinessCards> screen = Robolectric.buildActivity(ShareBusinessCards.class).setup();
        screen.get().findViewById(R.id.btnShareContinueUsingBT).performClick();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A zero duration here means no task is left queued on the main looper, so nothing keeps
        // polling after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void bluetoothReceiveListsFoundDevicesAndRestoresThePickedDevicesZip() throws Exception {
        home = Host.start();
        seedCards(1);
        List<String> sent = cards();
        FaAppShadow app = FaAppShadow.getInstance();
        // Builds the same zip a sending device would, from this device's tables, before the cards
        // are wiped.
        app.exportTables(context);
        byte[] zip = Files.readAllBytes(Paths.get(app.createBackupZip(null)));
        wipeCards();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        ImportBusinessCards in = (ImportBusinessCards) menu(1);

        in.findViewById(R.id.btnImportFromBluetooth).performClick();
        // Clicking the Bluetooth import starts discovery.
        assertTrue(bt.isDiscovering());
        BluetoothDevice peer = device("00:11:22:33:44:55", "Peer");
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = in.dialog.findViewById(R.id.lvDevices);
        assertEquals(1, list.getCount()); // listed while discovery goes on
        // A device with no name is shown by its address.
        found(device("66:77:88:99:AA:BB", null));
        assertEquals("Peer", list.getAdapter().getItem(0));
        TextView nameless = list.getAdapter().getView(1, null, list).findViewById(R.id.list_item_text_view);
        assertEquals("66:77:88:99:AA:BB", nameless.getText().toString());
        list.performItemClick(null, 0, 0);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("00:11:22:33:44:55", start.getStringExtra("keyDeviceAddress"));
        Robolectric.buildService(BTImportService.class, start).create().startCommand(0, 1);
        // The test reaches the socket the service connected by asking the same device for an
        // RFCOMM socket with the same UUID, and feeds it the zip; closing the feed ends the
        // stream.
        OutputStream feed = shadowOf(peer.createRfcommSocketToServiceRecord(FaAppShadow.sppUuid)).getInputStreamFeeder();
        feed.write(zip);
        feed.close();
        // importFinished, not isBusy, marks when the rows and images are in place.
        idleUntil(() -> app.importFinished);
        assertEquals(sent, cards());
    }

    @Test
    public void bluetoothReceiveWithoutItsZipFolderEndsTheImport() throws Exception {
        home = Host.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ImportBusinessCards in = (ImportBusinessCards) menu(1);
        in.findViewById(R.id.btnImportFromBluetooth).performClick();
        BluetoothDevice peer = device("00:11:22:33:44:55", "Peer");
        found(peer);
        ((ListView) in.dialog.findViewById(R.id.lvDevices)).performItemClick(null, 0, 0);
        // Deleting in reverse order removes files before the folders that hold them.
        try (Stream<Path> files = Files.walk(Paths.get(FaAppShadow.zipDir))) { // the card was taken out
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BTImportService.class, start).create().startCommand(0, 1);
        // Closing without writing gives the service an empty stream.
        shadowOf(peer.createRfcommSocketToServiceRecord(FaAppShadow.sppUuid)).getInputStreamFeeder().close();
        idleUntil(() -> FaAppShadow.getInstance().importFinished);
        // The import finishes and the app is left not busy.
        assertFalse(FaAppShadow.getInstance().isBusy());
    }

    @Test
    @Config(shadows = OffRadioDevice.class)
    public void mainActivityAsksToEnableListsPairedAndFoundDevicesAndConnectsThePairedOne() throws Exception {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(false);
        MainActivity off = Robolectric.setupActivity(MainActivity.class);
        // With Bluetooth off, the screen asks to enable it.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off).getNextStartedActivity().getAction());
        off.finish();

        shadowOf(bt).setEnabled(true);
        BluetoothDevice paired = device("00:11:22:33:44:55", "Paired");
        // Only this device is bonded; the one found next is not.
        shadowOf(bt).setBondedDevices(java.util.Collections.singleton(paired));
        // left and come back to, it still lists what discovery finds
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
        found(paired, device("66:77:88:99:AA:BB", "Other"));
        // Each entry is name, the paired marker in brackets, a newline, then the address; the
        // unpaired one has empty brackets.
        assertEquals("Paired ((Paired)) \n00:11:22:33:44:55", main.deviceAdapter.getItem(0));
        assertEquals("Other () \n66:77:88:99:AA:BB", main.deviceAdapter.getItem(1));
        main.deviceList.performItemClick(null, 1, 1);
        // Picking the unpaired device gives a toast and starts no service.
        assertEquals("device is not paired", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedService());

        main.deviceList.performItemClick(null, 0, 0);
        // Picking the paired one starts the connect service with its address.
        assertEquals("00:11:22:33:44:55", shadowOf(main).getNextStartedService().getStringExtra("keyDeviceAddress"));
        idleUntil(() -> "Connect".equals(ShadowToast.getTextOfLatestToast()));
        BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(MainActivity.SPP_UUID);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The first thing the app writes on the socket is this greeting.
        assertEquals("successfully connected", new String(sink.readNBytes(sink.available())));
        // what the peer sends back shows as a toast
        Thread peer = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write("hello".getBytes());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        peer.start();
        peer.join();
        // The peer's reply shows up as a toast once the looper runs the post.
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("hello"));

        // with Bluetooth off no socket can be made; the connect gives up, with no crash
        shadowOf(bt).setEnabled(false);
        // The default handler collects exceptions from any thread; the handler in place before is
        // put back before the assert, so a failure does not leave it set.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        main.deviceList.performItemClick(null, 0, 0);
        // Waits for every connect thread, so any crash is recorded before the check.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BluetoothConnectThread) {
                thread.join();
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void blueToothListListsFoundDevicesAndAcfActivityMakesItsPresenter() {
        // With no Bluetooth on the device, the screen must still open, with an empty list.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.setupActivity(BlueToothList.class); // a device without Bluetooth: an empty list
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BlueToothList screen = Robolectric.setupActivity(BlueToothList.class);
        // Opening the screen with Bluetooth on starts discovery.
        assertTrue(bt.isDiscovering());
        found(device("00:11:22:33:44:55", "Peer"));
        // Each entry is the name followed directly by the address, with no separator.
        assertEquals("Peer00:11:22:33:44:55", screen.adapter.getItem(0));
        ((ListView) screen.findViewById(R.id.BTList)).performItemClick(null, 0, 0);
        // Picking a device cancels discovery.
        assertFalse(bt.isDiscovering());

        assertTrue(Robolectric.setupActivity(ACFActivity.class).presenter instanceof WifiFileSharePresenter);
    }
}
