package in.co.lanrano.fileaway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app on the Robolectric host, the way a launcher does: the splash, its 3 s and its
 * background task, then the home screen it asks for, with the current tab shown inside it.
 * Writes a PNG of the screen to the path in system property "start.png" and prints the tab.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.boot();
        Activity splash = Robolectric.setupActivity(FileAwayProcessBar.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = Host.awaitStartedActivity(splash);

        FaHomeNewDesign home = Robolectric.buildActivity(FaHomeNewDesign.class, next).setup().get();
        Host.showCurrentTab(home);
        System.out.println("Showing tab: " + home.getTabHost().getCurrentTabTag());

        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(System.getProperty("start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + System.getProperty("start.png"));
    }
}
