/*
 * Declares calls for pushing items, busy and enabled flags, and error text.
 */
package in.co.lanrano.acf;

import java.util.ArrayList;

public interface Display {

    void setItems(ArrayList items);

    void setBusy(boolean b);

    void showError(String text);

    void setEnabled(boolean isActive);

}
