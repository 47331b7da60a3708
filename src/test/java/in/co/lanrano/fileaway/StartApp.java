package in.co.lanrano.fileaway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
        FaHomeNewDesign home = Host.start();
        System.out.println("Showing tab: " + home.getTabHost().getCurrentTabTag());
        Host.writePng(home, System.getProperty("start.png"));
        System.out.println("Screen written to " + System.getProperty("start.png"));
    }
}
