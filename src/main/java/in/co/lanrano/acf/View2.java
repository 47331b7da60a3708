package in.co.lanrano.acf;

/**
 * A Display that also shows a title and a progress indicator.
 */
public interface View2 extends Display {

    void showProgress();

    void showTitle(String title);

    void hideProgress();

    Object getSystemService(String name);
}
