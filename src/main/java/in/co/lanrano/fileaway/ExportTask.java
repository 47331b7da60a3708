/*
 * Exports the grid items at the selected positions as one zip or one PDF in external storage, then
 * offers the file through a send chooser. AsyncTask drives the order: onPreExecute shows a
 * blocking progress dialog, doInBackground turns positions into FaItems from fragment.items and
 * writes the file, and onPostExecute dismisses the dialog and starts the chooser only when the
 * returned list is non-empty. Every run writes to the same two fixed paths, so a new export
 * replaces the previous file.
 */
package in.co.lanrano.fileaway;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaItem;
import in.co.lanrano.fileaway.core.PdfCreator;

import java.io.File;
import java.util.ArrayList;

final class ExportTask extends AsyncTask {
  private ProgressDialog progressDialog;
  String exportType;
  final StarredImageGridFragment fragment;
  String zipPath;
  /**
   * Integer indexes into fragment.items, copied in the constructor so later changes to the
   * caller's list do not affect this export.
   */
  private ArrayList positions;
  String pdfPath;

  public ExportTask(StarredImageGridFragment fragment, ArrayList positions, String exportType) {
    super();
    this.fragment = fragment;
    this.positions = new ArrayList(positions); // the positions as they were at the click
    this.exportType = exportType;
    pdfPath =
    (Environment.getExternalStorageDirectory()
    .getAbsolutePath() + "/AndroidPdf.pdf");
    zipPath =
    (Environment.getExternalStorageDirectory()
    .getAbsolutePath() + "/Androidzip.zip");
    Log.v("FILEAWAY", ">>ExportAsyncTask PositionList Size "
    + positions.size());
  }

  protected final Object doInBackground(Object... params) {
    ArrayList exportableList = new ArrayList();
    for (int i = 0; i < positions.size(); i++) {
      int position = ((Integer) positions.get(i)).intValue();
      // Each position must be a valid index into fragment.items, or get throws and the export
      // stops.
      FaItem item = (FaItem) fragment.items.get(position);
      exportableList.add(item);
    }

    Log.v("FILEAWAY", "<< ExportAsyncTask doInBackground : ExportableArrayList Size "
    + exportableList.size());
    // Only the exact string "zip" selects the zip branch; any other exportType produces a PDF.
    if (exportType.equals("zip")) {
      FaAppShadow.getInstance();
      FaAppShadow.zipFiles(zipPath, exportableList);
    } else {
      PdfCreator creator = new PdfCreator(pdfPath);
      // A PDF that could not be written is not sent.
      if (!creator.writePdf(exportableList))
        exportableList.clear();
    }
    // The list doubles as the success signal that onPostExecute checks through its size.
    return exportableList;
  }

  @Override
  protected final void onPostExecute(Object result) {
    ArrayList exportList = (ArrayList) result;
    super.onPostExecute(exportList);
    if (progressDialog != null)
    {
      progressDialog.dismiss();
      progressDialog = null;
    }
    // Nothing is sent when no positions were selected or the PDF failed.
    if (exportList.size() > 0) {
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.setType("plain/text");
      emailIntent.putExtra(Intent.EXTRA_STREAM,
      Uri.fromFile((exportType.equals("zip")) ? new File(
      zipPath) : new File(pdfPath)));
      fragment.startActivity(Intent.createChooser(emailIntent,
      "Choose a mail provider"));
    }
  }

  /**
   * The dialog is indeterminate and not cancelable, so the user waits until onPostExecute
   * dismisses it.
   */
  protected final void onPreExecute() {
    super.onPreExecute();
    if (progressDialog == null)
      progressDialog = ProgressDialog.show(this.fragment.getActivity(),
      "FILEAWAY", "Exporting...", true,     false);
  }
}
