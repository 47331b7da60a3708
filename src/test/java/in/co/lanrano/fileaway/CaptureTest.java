/*
 * Robolectric tests drive the home screen, the camera screen and the two importers end to end,
 * then check the faItems rows and the files those rows name. Two shadows stand in for the device:
 * takePicture posts the test's fixed JPEG to the jpeg callback, and startService hands the service
 * a copy of the intent made by writing it to a Parcel and reading it back. The setup before each
 * test turns the camera feature on, registers camera 0 and resets the default picture. Several
 * tests capture AsyncTask work in a list or a paused executor so they control when saves run
 * relative to clicks and clock milliseconds. The OCR tests point the endpoint system property at a
 * local HTTP server and clear it in finally.
 */
package in.co.lanrano.fileaway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import in.co.lanrano.fileaway.core.FaAppShadow;

/** Capture and import: the camera, the gallery, albums, the import banner and OCR. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { CaptureTest.PictureCamera.class, CaptureTest.ParcelingContext.class })
public class CaptureTest {
    /** Robolectric's camera, handing the test's JPEG to the JPEG callback on the main looper. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates a shadow for each Camera, while boot sets the bytes
         * once per test and the tests compare saved files against the same array.
         */
        static byte[] picture;
        /**
         * The shadowed Camera itself, passed back as the callback's camera argument.
         */
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Posting instead of calling directly delays the JPEG until the test idles the main
            // looper, after the click and autofocus handling have returned; the shutter and raw
            // callbacks are never called.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(picture, real));
        }
    }

    /** The device's startService: the intent reaches the service as a parcelled copy. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ParcelingContext extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent service) {
            // Writes the whole intent into a fresh Parcel, rewinds to position 0 and reads it
            // back, so the service receives a rebuilt Intent holding only what survives
            // parcelling; without the rewind, createFromParcel would start reading at the end of
            // the written data.
            Parcel p = Parcel.obtain();
            service.writeToParcel(p, 0);
            p.setDataPosition(0);
            return super.startService(Intent.CREATOR.createFromParcel(p));
        }
    }

    @Before
    public void boot() {
        Host.boot();
        // Turned on here so the add dialog's snap reaches the camera screen;
        // snapWithoutCameraOrSpaceOnlyTells turns it off again to check the refusal.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Registers camera id 0 with a 90-degree orientation, giving the camera screen a camera to
        // open and a rotation to read.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // 640x480 is the size snapsFromHomeBecomeCardsInBrowseList relies on for the -1 file name.
        PictureCamera.picture = jpeg("SNAP", 640, 480);
    }

    // Black text (the default Paint colour) on white. The text height is a fifth of the image
    // height and the baseline sits at half the height, a tenth of the width in from the left. For
    // example, 640x480 gives size 96 drawn at (64, 240). The JPEG quality is 90.
    static byte[] jpeg(String words, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(h / 5f);
        paint.setAntiAlias(true);
        canvas.drawText(words, w / 10f, h / 2f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Runs the main looper until the app's background work has ended. */
    static void settle() throws InterruptedException {
        // 100 rounds of 50 ms looper time plus 30 ms of real sleep: 5 s of simulated time and
        // about 3 s of wall time, so real background threads can run and post back. The final idle
        // delivers what they posted last. The loop count is fixed; no condition is checked.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int count(String sql) {
        // Expects a query of one row and one column, such as COUNT(*) or MAX(_id), and returns
        // that first cell as an int.
        Cursor c = FaAppShadow.getInstance().getDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The device's surface under the preview: created, then sized, as a window shows it. */
    static void showSurface(CameraMain camera) {
        // The preview's SurfaceView is taken to be the container's first child.
        ViewGroup container = camera.findViewById(R.id.container);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(container.getChildAt(0))).getFakeSurfaceHolder();
        // Calls surfaceCreated on every registered callback by hand, then reports a change with
        // format 0, width 480 and height 640, a portrait size, in the same created-then-changed
        // order.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 480, 640);
    }

    /** Home's add button, then "snap" in its dialog: what the home screen started, if anything. */
    static ShadowActivity.IntentForResult snapFromAddDialog(FaHomeNewDesign home) {
        // Clearing first means the result comes only from this click. It is null when the home
        // screen refused to start the camera, as the last test asserts.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.btnadd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_snap_business_card).performClick();
        return shadowOf(home).getNextStartedActivityForResult();
    }

    static List<String> paths() {
        List<String> paths = new ArrayList<>();
        // No ORDER BY, so the order is whatever SQLite returns. Callers compare whole lists or
        // check each path.
        Cursor c = FaAppShadow.getInstance().getDatabase().rawQuery("SELECT path FROM faItems", null);
        while (c.moveToNext()) {
            paths.add(c.getString(0));
        }
        c.close();
        return paths;
    }

    static File writeJpeg(File dir, String name, byte[] data) throws IOException {
        // The mkdirs result is ignored. Files.write creates the file or overwrites one of the same
        // name.
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    static ListView browseList(FaHomeNewDesign home) {
        // The home button selects the browse tab, and the list is then looked up inside that tab's
        // content.
        home.findViewById(R.id.btnHome).performClick();
        return Host.showCurrentTab(home).findViewById(R.id.listforbrowsecards);
    }

    /** Waits for the clock's next millisecond: a file the app names by the time is then new. */
    static void nextMillisecond() {
        long now = System.currentTimeMillis();
        // Busy-waits with yields until the wall clock moves, so the caller resumes right at the
        // start of a new millisecond.
        while (System.currentTimeMillis() == now) {
            Thread.yield();
        }
    }

    /** Runs each queued save after the click handler has returned, at the start of a millisecond, as a fast device does. */
    static void saveAtMillisecondStart(List<Runnable> saves) {
        // The first idle lets the click's posted work finish, so its saves are queued before the
        // loop starts. After each save, idling delivers its onPostExecute. Any further save it
        // starts lands in the same live list and is picked up by the loop.
        shadowOf(Looper.getMainLooper()).idle();
        while (!saves.isEmpty()) {
            nextMillisecond();
            saves.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void snapsFromHomeBecomeCardsInBrowseList() throws Exception {
        FaHomeNewDesign home = Host.start();
        List<Runnable> saves = new ArrayList<>();
        // Every AsyncTask is captured into saves instead of running, so saveAtMillisecondStart
        // decides when each one runs.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        for (int visit = 0; visit < 4; visit++) {
            // The first visit takes 3 snaps and the three later visits take 1 each: 3 + 1 + 1 + 1
            // = 6 cards, as asserted below.
            int snaps = visit == 0 ? 3 : 1;
            Intent toCamera = snapFromAddDialog(home).intent;
            CameraMain camera = Robolectric.buildActivity(CameraMain.class, toCamera).setup().get();
            showSurface(camera);
            if (visit == 0) {
                // Only on the first visit: a tap on the preview starts autofocus, and a successful
                // focus callback produces the toast.
                camera.findViewById(R.id.container).performClick();
                shadowOf(camera.camera).invokeAutoFocusCallback(true, camera.camera);
                assertEquals("Focus done.", ShadowToast.getTextOfLatestToast());
            }
            for (int snap = 0; snap < snaps; snap++) {
                // The snap button starts autofocus. Invoking its callback leads to takePicture,
                // whose posted JPEG arrives when saveAtMillisecondStart idles the looper.
                camera.snapButton.performClick();
                shadowOf(camera.camera).invokeAutoFocusCallback(true, camera.camera);
                saveAtMillisecondStart(saves);
            }
            // Back ends the session and sets the result intent. The number of snaps it carries
            // must match this visit's count.
            camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Intent result = shadowOf(camera).getResultIntent();
            assertEquals(snaps, result.getIntExtra("kNumberOfSnapsTakenInCurrentSession", 0));
            // Hands the camera's result to the home screen as if the camera activity had returned.
            shadowOf(home).receiveResult(toCamera, Activity.RESULT_OK, result);
        }
        ListView list = Host.showCurrentTab(home).findViewById(R.id.listforbrowsecards);

        assertEquals(6, list.getAdapter().getCount());
        // Every row is a card with contactid -99, the value the tests check for imports not tied
        // to a contact.
        assertEquals(6, count("SELECT COUNT(*) FROM faItems WHERE doc_Type='card' AND contactid=-99"));
        for (String path : paths()) {
            // 640x480 is offered, so the native background subtraction wrote the -1 file.
            assertTrue(path, path.endsWith("-1.jpeg") && new File(path).exists());
            // Each stored file holds exactly the bytes the camera delivered.
            assertArrayEquals(path, PictureCamera.picture, Files.readAllBytes(new File(path).toPath()));
        }
    }

    @Test
    public void nativeFailureFallsBackToPlainCopy() throws Exception {
        Host.start();
        FaAppShadow shadow = FaAppShadow.getInstance();
        // Turns on background cancellation so the import attempts the native step before any plain
        // copy.
        shadow.setUseBackgroundCancellation(true);
        // JNI hands the native library this name in modified UTF-8, which names no file on disk.
        File picked = writeJpeg(Environment.getExternalStorageDirectory(), "card\uD83D\uDE00.jpeg", PictureCamera.picture);
        shadow.importGalleryImage(picked.getPath(), -11);

        String path = paths().get(0);
        // A -2 suffix and a length equal to the picked file show that the import kept a straight
        // copy of the picture.
        assertTrue(path, path.endsWith("-2.jpeg") && new File(path).length() == picked.length());
    }

    @Test
    public void cameraHelpShowsUntilRememberedAndOnHelpButton() throws Exception {
        Intent intent = snapFromAddDialog(Host.start()).intent;
        ActivityController<CameraMain> controller = Robolectric.buildActivity(CameraMain.class, intent).setup();
        CameraMain camera = controller.get();
        // The help dialog is a DialogFragment tagged "dialog", already shown when setup finishes.
        Dialog help = ((DialogFragment) camera.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        CheckBox remember = help.findViewById(R.id.chk_remember_my_choice);
        assertEquals(View.VISIBLE, remember.getVisibility());
        remember.setChecked(true);
        help.findViewById(R.id.btnClose).performClick();
        // Pausing and resuming runs the resume path again. With the box checked, no help fragment
        // is added.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, camera.getFragmentManager().findFragmentByTag("dialog"));

        // The help button shows the dialog even when it is remembered, but without the remember
        // box.
        camera.cameraHelpButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        help = ((DialogFragment) camera.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertTrue(help.isShowing());
        assertEquals(View.GONE, help.findViewById(R.id.chk_remember_my_choice).getVisibility());
    }

    @Test
    public void galleryPickBecomesCardWithNoContactUnderImportBanner() throws Exception {
        FaHomeNewDesign home = Host.start();
        home.findViewById(R.id.btnadd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_import_business_card).performClick();
        ImportBusinessCards importer = (ImportBusinessCards) Host.showCurrentTab(home);
        importer.findViewById(R.id.btnImportSingleCard).performClick();
        // Picking from the gallery is an ACTION_PICK started through the application, so the
        // application's shadow records it.
        assertEquals(Intent.ACTION_PICK, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        File picked = writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM"), "card.jpg", PictureCamera.picture);
        // Registers the file with MediaStore so the returned Uri resolves to a row whose DATA
        // column holds the real path.
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, picked.getPath());
        Uri uri = importer.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        // The save is held in a paused executor so the banner can be checked while the import is
        // still pending.
        PausedExecutorService saver = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(saver);
        importer.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        TextView banner = importer.findViewById(R.id.txtImportMsg);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // runAll runs the held save. settle then lets any background work finish and post back
        // before the banner is checked again.
        saver.runAll();
        settle();

        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(1, count("SELECT COUNT(*) FROM faItems WHERE doc_Type='card' AND contactid=-99"));
        // The gallery file stays in place after the import.
        assertTrue(picked.exists());
    }

    @Test
    public void albumOfTwelvePicturesImportsAsCardsEachWithItsOwnFile() throws Exception {
        // Twelve 320x240 pictures, each drawn with its own index, so no two files share bytes and
        // every stored file can be traced back to its source.
        File trip = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        List<byte[]> pictures = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            pictures.add(jpeg("CARD " + i, 320, 240));
            writeJpeg(trip, "img" + i + ".jpg", pictures.get(i));
        }
        FaHomeNewDesign home = Host.start();
        home.findViewById(R.id.btnadd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_import_business_card).performClick();
        Host.showCurrentTab(home).findViewById(R.id.btnImportMultiplecards).performClick();
        ImportAlbums albums = (ImportAlbums) Host.showCurrentTab(home);
        // settle gives the album scan time to fill the folder list.
        settle();
        ListView folders = albums.findViewById(R.id.testlstView);
        folders.getAdapter().getView(0, null, folders).findViewById(R.id.llForDirectoryName).performClick();
        View row = folders.getAdapter().getView(0, null, folders);
        assertEquals("Trip", ((TextView) row.findViewById(R.id.txtViewForDirectoryName)).getText().toString());
        row.findViewById(R.id.butForImport).performClick();
        Dialog ask = albums.dialog;
        ((CheckBox) ask.findViewById(R.id.chkForSubFolder)).setChecked(true);
        // The header counts the 12 images in the chosen folder.
        assertEquals("12 Images Found", ((TextView) ask.findViewById(R.id.txtHeaderForImportMultiple)).getText().toString());
        ask.findViewById(R.id.btnYes).performClick();
        // Because of ParcelingContext, this is the parcelled copy of the intent that the screen
        // passed to startService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // One second of looper time lets the screen show its import status area.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, albums.findViewById(R.id.LLForImporterStatus).getVisibility());
        // Robolectric does not run started services by itself, so the test builds the service from
        // the recorded intent and calls startCommand with flags 0 and startId 1.
        IntentServiceController<FileAwayImportImageService> importer =
                Robolectric.buildIntentService(FileAwayImportImageService.class, service).create().startCommand(0, 1);
        settle();
        importer.destroy();

        assertEquals("12", ((TextView) albums.findViewById(R.id.txtImporetedImageCount)).getText().toString());
        assertEquals(View.INVISIBLE, albums.findViewById(R.id.LLForImporterStatus).getVisibility());
        // No live thread's stack mentions ImportAlbums, so the screen's background watcher has
        // stopped.
        assertTrue("the watcher has ended", Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.toString(stack).contains("ImportAlbums")));
        assertEquals(12, browseList(home).getAdapter().getCount());
        // Maps each stored file back to the index of the picture with equal bytes, or -1 when none
        // matches. The set must equal 0..11, so no picture is missing or stored twice.
        Set<Integer> filed = new HashSet<>();
        for (String path : paths()) {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            filed.add(pictures.stream().filter(p -> Arrays.equals(p, bytes)).map(pictures::indexOf).findFirst().orElse(-1));
        }
        assertEquals("each row holds its own picture", IntStream.range(0, 12).boxed().collect(Collectors.toSet()), filed);

        // Left for good, the screen keeps nothing polling on the main thread.
        Instrumentation device = ShadowInstrumentation.getInstrumentation();
        // Runs pause, stop and destroy in order, then advances a second and dumps the main queue
        // to check no message from the screen is left.
        device.callActivityOnPause(albums);
        device.callActivityOnStop(albums);
        device.callActivityOnDestroy(albums);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StringBuilder queue = new StringBuilder();
        Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
        assertFalse(queue.toString(), queue.toString().contains("ImportAlbums"));
    }

    @Test
    public void ocrSavesServiceTextOrShowsFailed() throws Exception {
        // Picks a free port for the stub server, which binds to it later.
        int port = freePort();
        // Starts the stub as a single-file source program with the test JVM's own java launcher,
        // relative to the basedir property.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                System.getProperty("basedir") + "/stubs/ocr-server/OcrServer.java", "" + port).start();
        try {
            // Blocks until the stub prints its first line, used as the sign that it is listening.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            FaHomeNewDesign home = Host.start();
            File card = writeJpeg(Environment.getExternalStorageDirectory(), "words.jpg", jpeg("FILEAWAY", 1000, 300));
            FaAppShadow.getInstance().importGalleryImage(card.getPath(), -11);
            ListView list = browseList(home);
            // The highest _id is the card just imported, the one the first list row shows.
            int item = count("SELECT MAX(_id) FROM faItems");

            System.setProperty("fileaway.ocr.endpoint", "http://127.0.0.1:" + port + "/1.0/rest/ocr");
            assertEquals("SUCCESS", ocr(list));
            // The attribute 8 row for this item is where the recognised text is expected.
            Cursor c = FaAppShadow.getInstance().getDatabase().rawQuery("SELECT value FROM faattributevalues WHERE attributeid=8 AND itemid=" + item, null);
            assertTrue(c.moveToFirst());
            assertEquals("FILEAWAY", c.getString(0));
            c.close();

            // A freshly picked port with nothing listening makes the request fail, which must show
            // "FAILED".
            System.setProperty("fileaway.ocr.endpoint", "http://127.0.0.1:" + freePort() + "/1.0/rest/ocr");
            // Robolectric prepares a managed dialog only once, so a fresh screen shows the menu.
            assertEquals("FAILED", ocr(browseList(home)));
        } finally {
            System.clearProperty("fileaway.ocr.endpoint");
            server.destroy();
        }
    }

    @Test
    public void ocrKeepsLongUnicodeTextWhole() throws Exception {
        // A page of Japanese text: some of its 3-byte characters cross the client's 4 KB reads.
        String text = "東京都千代田区丸の内一丁目\n".repeat(300);
        // Port 0 binds any free port on loopback. The backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // The declared length is the exact UTF-8 byte count, so the client reads the whole
            // body.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            FaHomeNewDesign home = Host.start();
            File page = writeJpeg(Environment.getExternalStorageDirectory(), "page.jpg", PictureCamera.picture);
            FaAppShadow.getInstance().importGalleryImage(page.getPath(), -11);
            System.setProperty("fileaway.ocr.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/1.0/rest/ocr");
            assertEquals("SUCCESS", ocr(browseList(home)));
            // The dialog message must equal the whole text, with no character lost or garbled at a
            // read boundary.
            assertEquals(text, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            System.clearProperty("fileaway.ocr.endpoint");
            server.stop(0);
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port. The socket closes on return, so the port is
        // free but not reserved for the caller.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Long-presses the first card, picks OCR and returns the title of the answer's dialog. */
    static String ocr(ListView list) throws InterruptedException {
        // Long-pressing the first row's card image opens the item dialog, where OCR is chosen.
        // settle waits for the network reply before the latest alert is read.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgCard).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ocr).performClick();
        settle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void discardBeforeThePageIsSavedKeepsOtherItems() throws Exception {
        FaHomeNewDesign home = Host.start();
        File card = writeJpeg(Environment.getExternalStorageDirectory(), "card.jpg", PictureCamera.picture);
        // One filed item already exists; the discards below must leave its row and file alone.
        FaAppShadow.getInstance().importGalleryImage(card.getPath(), -11);
        List<String> filed = paths();
        home.findViewById(R.id.btnaddForTablet).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_snap_business_card).performClick();
        CameraMain camera = Robolectric.buildActivity(CameraMain.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        showSurface(camera);
        List<Runnable> saves = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        // Document mode is switched on before the snap.
        camera.documentModeSwitch.setChecked(true);
        camera.snapButton.performClick();
        shadowOf(camera.camera).invokeAutoFocusCallback(true, camera.camera);
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the first captured task and idles, which leaves exactly one save still queued.
        saves.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        // The page is taken and shown, but its save has not run yet: the discard waits for it.
        assertEquals(1, saves.size());
        // A discard while the page's save is pending must not remove the earlier item or its file.
        camera.discardButton.performClick();
        assertEquals(filed, paths());
        assertTrue(new File(filed.get(0)).exists());
        // Once the save has run, a second discard removes the new page: the paths return to the
        // earlier list and the preview strip is empty.
        saveAtMillisecondStart(saves);
        camera.discardButton.performClick();
        assertEquals(filed, paths());
        assertEquals(0, camera.scrollPreviewLayout.getChildCount());
    }

    @Test
    public void snapWithoutCameraOrSpaceOnlyTells() throws Exception {
        FaHomeNewDesign home = Host.start();
        // With no camera feature, snapping starts nothing and only shows a toast.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertEquals(null, snapFromAddDialog(home));
        assertEquals("You have no camera.", ShadowToast.getTextOfLatestToast());

        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Registers 1,048,576 blocks with only 10 free and 10 available, too little space for the
        // snap to start.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 10, 10);
        assertEquals(null, snapFromAddDialog(home));
        assertEquals("No memory", ShadowToast.getTextOfLatestToast());
    }
}
