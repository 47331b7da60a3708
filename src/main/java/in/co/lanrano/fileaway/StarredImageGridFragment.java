/*
 * Shows a list of FaItems as a two-column grid of thumbnails, sized from the display width and the
 * category artwork type. The size values come from the argument constructor, or from the saved
 * Bundle when the system re-creates the fragment, and onCreateView applies them to the GridView.
 * ImageGridAdapter builds the cells and calls loadThumbnail, which loads each image in the
 * background behind a placeholder. GridSelectionListener handles multi-selection and exports, and
 * the fragment finishes any open action mode when it is destroyed.
 */
package in.co.lanrano.fileaway;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import in.co.lanrano.fileaway.core.AsyncDrawable;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.ThumbnailTask;

import java.util.ArrayList;

public final class StarredImageGridFragment extends Fragment
implements AdapterView.OnItemClickListener {
  private int numColumns;
  /**
   * Shared with ImageGridAdapter, GridSelectionListener and ExportTask, which read items by grid
   * position.
   */
  ArrayList items;
  private Bitmap placeholderBitmap = null;
  GridView gridView;
  private ImageGridAdapter adapter;
  /**
   * Cell height in pixels; stays 0 when the artwork is neither "document" nor "card".
   */
  int itemHeight;
  private int columnWidth;
  private int horizontalSpacing;
  private int verticalSpacing;
  private Resources resources;
  /**
   * Set by GridSelectionListener when the selection mode starts.
   */
  ActionMode actionMode;

  @Override
  public final View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.image_grid_fragment, container,
    false);
    gridView = (GridView) v.findViewById(R.id.gridView);
    // These values come from the constructor, or from the saved state when the system re-created
    // the fragment, so onCreate has set them before this method.
    gridView.setNumColumns(numColumns);
    gridView.setColumnWidth(columnWidth);
    gridView.setVerticalSpacing(verticalSpacing);
    gridView.setHorizontalSpacing(horizontalSpacing);
    adapter = new ImageGridAdapter(this, getActivity());
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(this);
    // GridSelectionListener reads gridView's adapter, so setAdapter must come first.
    gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
    gridView.setMultiChoiceModeListener(new GridSelectionListener(this));
    return v;
  }

  public final void loadThumbnail(String imgPath, ImageView imageView) {
    // A new ThumbnailTask starts only when cancelPotentialWork returns true; otherwise the view is
    // left with its current drawable and task.
    if (FaAppShadow.cancelPotentialWork(imgPath, imageView)) {
      ThumbnailTask task = new ThumbnailTask(getResources(), imageView, 100, 100);

      // The AsyncDrawable shows the placeholder and keeps a link to the task, so that a recycled
      // view can be checked against its pending load before the task runs.
      AsyncDrawable loadingDrawable =
      new AsyncDrawable(StarredImageGridFragment.this.getResources(), placeholderBitmap, task);
      imageView.setImageDrawable(loadingDrawable);
      task.execute(new String[] {imgPath});
    }
  }

  public StarredImageGridFragment(Resources resources, int displayWidth, String artwork, ArrayList items) {
    this.resources = resources;
    numColumns = 2;

    horizontalSpacing = resources.getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
    verticalSpacing = resources.getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

    this.items = items;
    // Two columns share the width, each losing one spacing. With a width of 1080 and spacing 8,
    // columnWidth is 532; "document" gives 532 * 1.41 = 750 and "card" gives 532 / 1.66 = 320
    // after truncation.
    columnWidth = (displayWidth / 2 - horizontalSpacing);
    if (artwork.equals("document")) {
      itemHeight = ((int) (columnWidth * 1.41D));
    } else if (artwork.equals("card")) {
      itemHeight = ((int) (columnWidth / 1.66D));
    }
    Log.v("SKK", "cols 2 iwidth " + columnWidth + " iheight " + itemHeight);
  }

  /** The system re-creates the fragment with this constructor; onCreate restores the rest. */
  public StarredImageGridFragment() {
  }

  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.v("FILEAWAY", ">>StarredImageGridFragment onCreate");
    // The placeholder is loaded on every create, because a Bitmap is not kept in the saved state.
    placeholderBitmap = FaAppShadow.getInstance().getLoadingBitmap(getResources());
    if (savedInstanceState != null) {
      // A saved state overrides all values, so a re-created fragment gets back the items and sizes
      // that were saved in onSaveInstanceState. The items must be Parcelable to be saved.
      items = savedInstanceState.getParcelableArrayList("items");
      numColumns = savedInstanceState.getInt("numColumns");
      columnWidth = savedInstanceState.getInt("columnWidth");
      itemHeight = savedInstanceState.getInt("itemHeight");
      // One saved value fills both spacings, since the constructor reads both from the same
      // dimension.
      horizontalSpacing = verticalSpacing = savedInstanceState.getInt("spacing");
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved under the same keys that onCreate reads back.
    outState.putParcelableArrayList("items", items);
    outState.putInt("numColumns", numColumns);
    outState.putInt("columnWidth", columnWidth);
    outState.putInt("itemHeight", itemHeight);
    outState.putInt("spacing", horizontalSpacing);
  }

  @Override
  @TargetApi(16)
  public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  }

  @Override
  public final void onResume() {
    super.onResume();
    Log.v("FILEAWAY", ">>StarredImageGridFragment onResume");
    // Refreshes the grid from the current items each time the fragment returns to the foreground.
    // The adapter exists because onCreateView runs before onResume.
    adapter.notifyDataSetChanged();
  }

  @Override
  public final void onPause() {
    super.onPause();
    Log.v("FILEAWAY", ">>StarredImageGridFragment onPause");
  }

  @Override
  public final void onLowMemory() {
  }

  public final void onDestroy() {
    super.onDestroy();
    Log.v("FILEAWAY", ">>StarredImageGridFragment onDestroy");
    if (actionMode != null)
      actionMode.finish();
  }
}
