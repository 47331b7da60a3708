package in.co.lanrano.fileaway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTabHost;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import device.AccessPointWifiManager;
import device.ContactsProvider;
import device.MediaProvider;
import in.co.lanrano.fileaway.core.FaAppShadow;

/**
 * The host's part, done the way a device does it: a mounted SD card with free space, the
 * contacts provider, a fresh process (the app's singletons unset), and the tab content that a
 * device's LocalActivityManager shows inside FaHomeNewDesign.
 */
public final class Host {
    private Host() {
    }

    /**
     * A fresh process on a device with a mounted SD card, free space, the contacts and media
     * providers and the Wi-Fi service with its access point.
     */
    public static void boot() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.WIFI_SERVICE,
                new AccessPointWifiManager(RuntimeEnvironment.getApplication()));
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        clearStatic(FaAppShadow.class, "instance");
        clearStatic(FaDatabaseHelper.class, "instance");
        clearStatic(Topic.class, "instance");
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the app as a launcher does: the splash, its 3 s and its background task, then the
     * home screen that it asks for, with the current tab's activity shown inside it.
     */
    public static FaHomeNewDesign start() throws InterruptedException {
        Activity splash = Robolectric.setupActivity(FileAwayProcessBar.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = awaitStartedActivity(splash);
        FaHomeNewDesign home = Robolectric.buildActivity(FaHomeNewDesign.class, next).setup().get();
        showCurrentTab(home);
        return home;
    }

    /** Draws an activity's whole window into a PNG file. */
    public static void writePng(Activity activity, String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Waits for the background tasks that an activity started, then returns what it started next. */
    public static Intent awaitStartedActivity(Activity from) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing was started");
    }

    /** Builds the current tab's activity as LocalActivityManager does, and shows it in tabcontent. */
    public static Activity showCurrentTab(FaHomeNewDesign home) {
        ShadowTabHost tabs = shadowOf(home.getTabHost());
        Intent intent = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        Activity child = controller.get();
        shadowOf(child).setParent(home);
        shadowOf(home).setCurrentActivity(child);
        controller.create().start().postCreate(null).resume();
        FrameLayout content = home.findViewById(android.R.id.tabcontent);
        content.removeAllViews();
        View decor = child.getWindow().getDecorView();
        if (decor.getParent() instanceof ViewGroup) {
            ((ViewGroup) decor.getParent()).removeView(decor);
        }
        content.addView(decor);
        shadowOf(Looper.getMainLooper()).idle();
        return child;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
