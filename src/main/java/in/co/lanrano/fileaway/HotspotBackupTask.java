/*
 * Builds a backup zip of the app database on a background thread and hands the file to the
 * activity's export manager, while a custom dialog with an animated image is shown. State lives on
 * the ShareBusinessCards activity: the dialog and its views are created once in onPreExecute and
 * kept there for later runs, and exportManager and exportTask are read from it. Dismissing the
 * dialog, by back key or in code, disposes the export manager and cancels the activity's current
 * export task through onDismiss.
 */
package in.co.lanrano.fileaway;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import in.co.lanrano.fileaway.core.FaAppShadow;

import java.io.File;

final class HotspotBackupTask extends AsyncTask
implements DialogInterface.OnDismissListener {
  final ShareBusinessCards activity;

  @Override
  protected final Object doInBackground(Object... arg0) {
    // The database is opened and the tables exist before the zip is built. openDocument is called
    // from the background thread.
    FaAppShadow.getInstance().getDatabase();
    FaAppShadow.getInstance().exportTables(activity.getApplicationContext());
    // createBackupZip returns the path of the zip it wrote, which is wrapped in a File for logging
    // its size and for openDocument.
    String filePath = FaAppShadow.getInstance().createBackupZip("ACFBackup.zip");
    File file = new File(filePath);
    Log.v("ACF", "file length:" + file.length());
    activity.exportManager.openDocument(activity, file);
    return null;
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    if (activity.exportManager != null)
      activity.exportManager.dispose();
    // Clearing the field after cancel(true) means a second dismiss does not cancel the same task
    // again.
    if (activity.exportTask != null) {
      activity.exportTask.cancel(true);
      activity.exportTask = null;
    }
  }

  @Override
  protected final void onPreExecute() {
    super.onPreExecute();

    // The dialog and its views are built only on the first run; later runs reuse them and only
    // reset the message and show the dialog.
    if (activity.progressDialog == null) {
      activity.progressDialog = new Dialog(activity);
      // The feature has to be requested before setContentView.
      activity.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      activity.progressDialog.setContentView(R.layout.fa_dialog);
      // Back may dismiss the dialog but a touch outside may not; either dismissal reaches
      // onDismiss.
      activity.progressDialog.setCancelable(true);
      activity.progressDialog.setCanceledOnTouchOutside(false);
      activity.messageText = ((TextView) activity.progressDialog.findViewById(R.id.txtDialogMessage));
      activity.logoImage = ((ImageView) activity.progressDialog.findViewById(R.id.progressbarForDialog));
      // The background of progressbarForDialog in fa_dialog must be an AnimationDrawable, or this
      // cast throws.
      activity.loadingDrawable = ((AnimationDrawable) activity.logoImage.getBackground());

      activity.logoImage.setVisibility(View.VISIBLE);
			
      // Starting only when not running avoids restarting an animation that is already playing.
      if (!activity.loadingDrawable.isRunning()) {
        activity.loadingDrawable.start();
      }
      activity.progressDialog.setOnDismissListener(this);
    }
    activity.messageText.setText("Creating Hotspot. Please wait...");

    activity.progressDialog.show();
  }

  private HotspotBackupTask(ShareBusinessCards activity) {
    super();
    this.activity = activity;
  }

  /**
   * Package code creates the task through this constructor, which passes activity on to the
   * private one.
   */
  HotspotBackupTask(ShareBusinessCards activity, byte unused) {
    this(activity);
  }
}
