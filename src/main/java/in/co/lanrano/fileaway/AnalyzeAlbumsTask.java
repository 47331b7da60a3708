/*
 * Scans a folder off the UI thread and shows its subfolders in the album list. onPreExecute binds
 * the list and its click handler and shows one shared progress dialog. doInBackground scans the
 * path and builds a DirectoryAdapter. onPostExecute attaches that adapter and clears the dialog.
 */
package in.co.lanrano.fileaway;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.ListView;

import in.co.lanrano.fileaway.core.FileNode;

public final class AnalyzeAlbumsTask extends AsyncTask<Object, Object, Object> {
  String path;
  DirectoryAdapter adapter;
  final ImportAlbums albums;

  public AnalyzeAlbumsTask(final ImportAlbums importalbums) {
    albums = importalbums;
  }

  protected final Object doInBackground(Object... obj) {
    // The argument array must be a String[] at runtime with the path first, or this cast fails.
    String[] params = (String[]) obj;
    path = params[0];
    FileNode node = new FileNode(path);
    node.scan();
    albums.albumAdapter = adapter = new DirectoryAdapter(albums, albums, path);
    adapter.setItems(node);

    return null;
  }

  protected final void onPostExecute(Object obj) {
    super.onPostExecute(obj);
    // The adapter is attached here rather than in doInBackground because views may only be touched
    // on the UI thread.
    albums.listView.setAdapter(adapter);

    if (ImportAlbums.progressDialog != null) {
      ImportAlbums.progressDialog.dismiss();
      ImportAlbums.progressDialog = null;
    }
  }

  protected final void onPreExecute() {
    super.onPreExecute();
    albums.listView = (ListView) albums.findViewById(R.id.testlstView);
    albums.listView.setOnItemClickListener(albums);

    // The dialog field is static and checked first, so a second task does not stack a second
    // dialog.
    if(ImportAlbums.progressDialog == null) {
      ImportAlbums.progressDialog = ProgressDialog.show(albums, "FileAway", "Analyzing albums. Please wait...", false);
    }
  }
}
