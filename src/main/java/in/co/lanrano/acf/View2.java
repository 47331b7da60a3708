/*
 * Extends Display with progress, transfer-outcome callbacks and lookup of system services by name.
 */
package in.co.lanrano.acf;

public interface View2 extends Display {

    void showProgress();

    void onTransferFailed(String message);

    void onTransferFinished();

    Object getSystemService(String name);
}
