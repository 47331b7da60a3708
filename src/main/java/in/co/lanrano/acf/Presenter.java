/*
 * Declares creating or opening a Document for a View2 and File, plus refresh, receiveFrom and
 * dispose hooks.
 */
package in.co.lanrano.acf;

import java.io.File;

public interface Presenter {

    Document openDocument(View2 view, File file);

    void refresh();

    void receiveFrom(String ssid);

    Document createDocument(View2 v, File path);

    void dispose();
}
