/*
 * Declares a lifecycle contract of argument-free calls plus opening a file by path.
 */
package in.co.lanrano.acf;

public interface Controller {

    void start();

    void openFile(String path);

    void stop();

    void save();

    void close();
}
