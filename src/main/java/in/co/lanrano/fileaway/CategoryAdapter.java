/*
 * Lists categories as buttons in a dialog on the album screen. Tapping one starts the folder
 * import service for the selected paths. The tap also starts two pollers on the shared FaAppShadow
 * flags. One is a handler loop that runs every 2 s and shows or hides the progress animation based
 * on the working flag. The other is a background thread that checks every 100 ms until
 * importFinished is set, then resets it. The handler and its runnable live on the ImportAlbums
 * instance and are created on first use.
 */
package in.co.lanrano.fileaway;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import in.co.lanrano.fileaway.core.FaAppShadow;

public final class CategoryAdapter extends BaseAdapter {
  final ImportAlbums albums;
  LayoutInflater inflater;

  public CategoryAdapter(final ImportAlbums importalbums, Context c) {
    albums = importalbums;
    inflater = LayoutInflater.from(c);
  }

  public final void scheduleUpdate() {
    // The handler is created once and kept on albums, so later calls reuse the same handler and
    // runnable. Each call still posts the runnable once more.
    if (albums.handler == null) {
      albums.handler = new Handler();
      albums.pollRunnable = new Runnable() {
        public final void run() {
          if (FaAppShadow.getInstance().working) {
            System.out.println("import start");
          }
          updateViews();
          // The runnable reposts itself, so the refresh repeats every 2000 ms with no stop
          // condition here.
          albums.handler.postDelayed(this, 2000);
        }
      };
    }

    albums.handler.postDelayed(albums.pollRunnable, 2000);
  }

  public final void updateViews() {
    // While working is true, the back button is hidden and the spinner runs. When it turns false,
    // the button returns and the spinner stops.
    if (FaAppShadow.getInstance().working) {
      albums.backButton.setVisibility(View.INVISIBLE);
      albums.progressImage.setVisibility(View.VISIBLE);
      albums.progressAnimation.start();
    } else {
      albums.backButton.setVisibility(View.VISIBLE);
      albums.progressImage.setVisibility(View.INVISIBLE);
      albums.progressAnimation.stop();
    }
  }

  public final void startWatcher() {
    // Polls the shared state until the import reports that it has finished
    Thread thread = new Thread(new Runnable() {
      public final void run() {
        do {
          // If the started flag is already set, as the click handler leaves it, this branch is
          // skipped.
          if (!FaAppShadow.getInstance().importStarted) {
            FaAppShadow.getInstance().importStarted = true;
            ImportAlbums.categoryDialogOpen = false;
            try {
              Thread.sleep(100L);
            } catch (Exception exception) {
              exception.printStackTrace();
            }
          }
          if (FaAppShadow.getInstance().importFinished) {
            // The flag is reset before returning so the next import's watcher does not see a stale
            // finish.
            FaAppShadow.getInstance().importFinished = false;
            ImportAlbums.categoryDialogOpen = false;
            return;
          }
          try {
            // The thread sleeps 100 ms between checks, so it notices a finish within about that
            // long.
            Thread.sleep(100L);
          } catch (Exception exception1) {
            exception1.printStackTrace();
          }
        } while (true);
      }
    });

    thread.start();
  }

  public final long getItemId(int i) {
    return 0L;
  }

  public final Object getItem(int i) {
    return null;
  }

  public final int getCount() {
    // There is one fewer row than categories, as in the business-card category picker.
    return albums.categoryStore.getCategoryCount()-1;
  }

  public final View getView(final int position, View view, ViewGroup viewgroup) {
    View v = view;

    if(view == null) {
      v = inflater.inflate(R.layout.dialogitem, null);
    }

    Button button = (Button) v.findViewById(R.id.btnForSelectCategory);
    button.setText(albums.categoryStore.getCategoryName(position));

    button.setOnClickListener(new android.view.View.OnClickListener() {
      public final void onClick(View view) {
        ImportAlbums.importCategoryId = albums.categoryStore.getCategoryId(position);
        // The service's static counter is zeroed before each import starts.
        FileAwayImportImageService.importedCount = 0;

        // This is set before scheduleUpdate so the first refresh, 2 s later, shows the progress
        // state.
        FaAppShadow.getInstance().working = true;
        scheduleUpdate();

        Intent serviceIntent = new Intent(albums, FileAwayImportImageService.class);

        serviceIntent.putStringArrayListExtra("mArrayForCheckBoxPath", albums.selectedPaths);
        // The service reads the selected folder paths and the subfolder option from these extras.
        serviceIntent.putExtra("includeSubDir", albums.includeSubDirCheck.isChecked());
        // Marked started here, so the watcher keeps categoryDialogOpen set until the service ends.
        FaAppShadow.getInstance().importStarted = true;
        albums.startService(serviceIntent);//Start Import Service

        // The list is cleared after the intent is built so the next selection starts empty.
        albums.selectedPaths.clear();
        startWatcher();
        albums.alertDialog.dismiss();
      }
    });

    return v;
  }

  public final void unregisterDataSetObserver(DataSetObserver observer) {
    if (observer != null)
      super.unregisterDataSetObserver(observer);
  }
}
