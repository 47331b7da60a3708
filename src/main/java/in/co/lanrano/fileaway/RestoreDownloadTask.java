package in.co.lanrano.fileaway;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaAppShadow;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Downloads the Dropbox backup file into local temporary storage, then calls restoreDropboxBackup on the
 * activity. The context must be a BackupAndRestoreNewDesign, because the constructor and
 * onPostExecute both cast it.
 */
public final class RestoreDownloadTask extends AsyncTask {
  private Context context;
  /**
   * Set to null in onPostExecute once the download has finished or failed.
   */
  private com.dropbox.client2.a_2 dropboxApi;
  private String remotePath;
  private ProgressDialog progressDialog;
  private boolean dialogShown;

  /**
   * Size of the matched backup entry, taken in downloadBackup; onProgressUpdate divides by it, so
   * it must be set before any progress update arrives.
   */
  private Long fileSize;
  FileOutputStream outputStream;
  String errorMessage;
  private String tempFilePath;
  private Context appContext;
  /**
   * Set from the dialog's Cancel button; downloadBackup checks it first and returns false at once
   * when it is already set.
   */
  boolean canceled;

  public RestoreDownloadTask(Context context, com.dropbox.client2.a_2 dropboxApi,
  String remotePath) {
    this.appContext = context.getApplicationContext();
    this.context = context;
    this.dropboxApi = dropboxApi;
    this.remotePath = remotePath;

    progressDialog = new ProgressDialog(this.context);
    progressDialog.setMessage("Downloading backup file. Please wait...");
    progressDialog.setCancelable(false);
    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
    new DialogInterface.OnClickListener() {
       public final void onClick(DialogInterface dialog, int which) {
          canceled = true;
          errorMessage = "Your operation was cancelled.";
          // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, which then
          // shows errorMessage. Closing outputStream ends any further writes into the temporary
          // file.
          cancel(true);
          if (outputStream != null) {
            try {
              outputStream.close();
            }
    catch (IOException e) {}
          }
       }
       });

    // dialogShown stays false when the dialog is not shown here, so a failed run then ends without
    // an alert.
    if (((BackupAndRestoreNewDesign) this.context).loggedIn)
    // app has already gone through OAuth flow, let's get going!
    {
      dialogShown = true;
      progressDialog.show();
    }
    else
      ((com.dropbox.client2.android.a_2) RestoreDownloadTask.this.dropboxApi.a()).a(this.context);
  }

  /**
   * Returns true only after the backup file has been written to tempFilePath. Every failure
   * returns false with errorMessage set for the alert, except the exception that clears
   * dialogShown, which leaves no alert. The call order is: read the remote path, pick the entry
   * whose name matches dropboxBackupName, open the local stream, then download into it.
   */
  private Boolean downloadBackup() {
    Log.v("FILEAWAYR", ">>doInBackground ");

    try {
      if (canceled) {
        Log.v("FILEAWAYR", "<<doInBackground mCanceled");
        return false;
      }

      com.dropbox.client2.d response = dropboxApi.a(remotePath);

      // Both d being true and m being non-null are needed to go on; otherwise the run stops with
      // the missing-directory message.
      if ((response.d == false) || (response.m == null)) {
        errorMessage =
        "Restore cannot continue because of missing or empty directory.";
        Log.v("FILEAWAYR",
        "<<doInBackground Restore cannot continue because of missing or empty directory");
        return false;
      }

      ArrayList files = new ArrayList();

      for (com.dropbox.client2.d entry : response.m) {
        // The name is the text after the last '/'; for "/backups/data.zip" it is "data.zip". A
        // name with no '/' gives index -1, so the whole string is used.
        int pos = entry.f.lastIndexOf('/');
        String filename = entry.f.substring(pos + 1, entry.f.length());
        if (filename.equalsIgnoreCase(FaAppShadow.getInstance().dropboxBackupName))
          files.add(entry);
      }

      if (files.size() == 0) {
        errorMessage = "Restore cannot continue because of missing backup file.";
        Log.v("FILEAWAYR", "<<doInBackground Restore cannot continue because of missing backup file.");
        return false;
      } else {
        // When more than one entry matches, only the first one listed is downloaded.
        com.dropbox.client2.d backupEntry = (com.dropbox.client2.d) files.get(0);
        String remoteFilePath = backupEntry.f;

        fileSize = backupEntry.a;

        // The local copy goes under zipDir with the same name as the remote file, for example
        // zipDir "/x" and name "b.zip" give "/x/b.zip".
        tempFilePath = new StringBuilder(String.valueOf(FaAppShadow.zipDir)).append("/").append(FaAppShadow.getInstance().dropboxBackupName).toString();
        try {
          outputStream = new FileOutputStream(tempFilePath);
        } catch (FileNotFoundException e) {
          errorMessage =
          "Restore cannot continue because of failure in writing to temporary storage.";
          Log.v("FILEAWAYR",
          "<<doInBackground Restore cannot continue because of failure in writing to temporary storage");
          return false;
        }
        dropboxApi.a(remoteFilePath, outputStream);

        Log.v("FILEAWAYR", "<<doInBackground true");
        return true;
      }
    } catch (com.dropbox.client2.a.j e) {
      // dialogShown is cleared so onPostExecute dismisses the dialog without an alert for this
      // case.
      dialogShown = false;
      Log.v("FILEAWAYR", ">>doInBackground DropboxUnlinkedException");
    } catch (com.dropbox.client2.a.f e) {
      Log.v("FILEAWAYR", ">>doInBackground DropboxPartialFileException");
      errorMessage = "Download canceled";
    } catch (com.dropbox.client2.a.h e) {
      Log.v("FILEAWAYR", ">>doInBackground DropboxServerException");

      if ((e.b == 304) || (e.b == 401) || (e.b == 403)
      || (e.b == 404) || (e.b == 406)) {
      } else if (e.b == 415) {
      }

      // The message comes from the exception itself, preferring e.a.b and falling back to e.a.a
      // when that is null.
      errorMessage = e.a.b;
      if (errorMessage == null)
        errorMessage = e.a.a;
    } catch (com.dropbox.client2.a.c e) {
      Log.v("FILEAWAYR", ">>doInBackground DropboxIOException");
      errorMessage = "Network error. Please try again later.";
    } catch (com.dropbox.client2.a.e e) {
      Log.v("FILEAWAYR", ">>doInBackground DropboxParseException");
      errorMessage = "Dropbox error. Please try again later.";
    } catch (com.dropbox.client2.a.a_2 e) {
      Log.v("FILEAWAYR", ">>doInBackground DropboxException");
      errorMessage = "Unknown Dropbox error. Please try again later.";
    }

    Log.v("FILEAWAYR", "<<doInBackground false");
    return false;
  }

  private void showAlert(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("FileAway");
    builder.setMessage(message);
    builder.setNeutralButton("OK", null);
    builder.show();
  }

  protected final void onCancelled(Object result) {
    // AsyncTask calls this instead of onPostExecute after cancel, so the alert here is the only
    // feedback about the cancel.
    super.onCancelled((Boolean) result);
    showAlert(errorMessage);
  }

  protected final Object doInBackground(Object[] params) {
    return downloadBackup();
  }

  protected final void onProgressUpdate(Object[] values) {
    long total = ((Long[]) values)[0].longValue();

    // Rounds the share of bytes received to the nearest percent; 512 of 1024 bytes gives 50.0 +
    // 0.5, which truncates to 50, and 1023 of 1024 gives 100.
    int progress = (int) (100.0D * total / fileSize.longValue() + 0.5D);

    progressDialog.setProgress(progress);
  }

  protected final void onPostExecute(Object result) {
    Boolean success = (Boolean) result;

    Log.v("FILEAWAYR", ">>onPostExecute result" + success);

    if (success) {
      // restoreDropboxBackup runs on the UI thread while the dialog is still up. The dialog is dismissed
      // only after it returns.
      progressDialog.setMessage("Restore Data.........");
      ((BackupAndRestoreNewDesign) context).restoreDropboxBackup();

      progressDialog.dismiss();
    } else {
      // On failure the alert appears only if the dialog was shown, and errorMessage carries the
      // reason set in downloadBackup.
      progressDialog.dismiss();

      if (dialogShown) {
        showAlert(errorMessage);
      }
    }

    // The cleanup runs on success and on failure; outputStream is set to null after closing so it
    // is closed only once.
    if (dropboxApi != null)
      dropboxApi = null;
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException e) {}
      outputStream = null;
    }
  }
}
