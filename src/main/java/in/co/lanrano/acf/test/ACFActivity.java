/*
 * An Activity that acts as a View2 whose display and transfer callbacks all do nothing. onCreate
 * logs two verbose messages under the tag ACF and stores a WifiFileSharePresenter in the public
 * presenter field. The callbacks are final, so a subclass cannot give them behaviour.
 */
package in.co.lanrano.acf.test;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import in.co.lanrano.a.WifiFileSharePresenter;
import in.co.lanrano.acf.Presenter;
import in.co.lanrano.acf.View2;

import java.util.ArrayList;

public class ACFActivity extends Activity implements View2 {

    /**
     * Public and unset until onCreate runs, so it is null before then.
     */
    public Presenter presenter;

    @Override
    public final void showProgress() {

    }

    @Override
    public final void onTransferFailed(String message) {

    }

    @Override
    public final void setItems(ArrayList items) {

    }

    @Override
    public final void setBusy(boolean b) {

    }

    @Override
    public final void onTransferFinished() {

    }

    @Override
    public final void showError(String text) {

    }

    @Override
    public final void setEnabled(boolean isActive) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tag = "ACF";
        Log.v(tag, ">>ACFActivity:: create.....");

        Log.v(tag, ">>ACFActivity:: get library.....");
        // WifiFileSharePresenter must implement Presenter for this to compile; a new one is made on
        // every onCreate.
        presenter = new WifiFileSharePresenter();
    }
}
