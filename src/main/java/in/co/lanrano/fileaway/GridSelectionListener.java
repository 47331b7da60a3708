/*
 * Handles the multi-select action mode of the fragment's grid. As the grid reports each check
 * change, the listener updates the action bar subtitle from the grid's own checked count and
 * toggles that position in checkedPositions. The Export PDF and Export Zip menu items hand those
 * positions to a new ExportTask, which copies them, and onDestroyActionMode empties the list when
 * the mode ends. onCreateActionMode stores the mode on the fragment so the fragment can finish it
 * when it is destroyed.
 */
package in.co.lanrano.fileaway;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.util.ArrayList;

public final class GridSelectionListener
implements AbsListView.MultiChoiceModeListener {
  ArrayList cachedSelection;
  final StarredImageGridFragment fragment;
  ListAdapter adapter;
  /**
   * Integer positions in the order they were checked; kept in step with the grid's checks by
   * onItemCheckedStateChanged.
   */
  ArrayList checkedPositions;

  @Override
  public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.share:
        break;
      case R.id.ExportPDF:
        new ExportTask(fragment, checkedPositions, "pdf").execute(new Void[] {});
        mode.finish();
        break;
      case R.id.ExportZip:
        new ExportTask(fragment, checkedPositions, "zip").execute(new Void[] {});
        break;
      default:
        Toast.makeText(fragment.getActivity(), "Clicked " + item.getTitle(),
        Toast.LENGTH_SHORT).show();
    }
    // Returning true marks every menu click as handled, including the share item that does
    // nothing.
    return true;
  }

  @Override
  public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Kept on the fragment so its onDestroy can finish an open selection mode.
    fragment.actionMode = mode;
    MenuInflater inflater = fragment.getActivity().getMenuInflater();
    inflater.inflate(R.menu.list_select_menu, menu);
    mode.setTitle("Select Items");
    updateSubtitle(mode);
    return true;
  }

  @Override
  public final void onDestroyActionMode(ActionMode mode) {
    // The grid clears its choices when the mode ends, so the next selection starts empty too.
    checkedPositions.clear();
  }

  @Override
  public final void onItemCheckedStateChanged(ActionMode mode,
  int position, long id, boolean checked) {
    updateSubtitle(mode);
    // contains autoboxes position, and remove is given an Integer so it removes that value rather
    // than the element at index position; checking 5 then unchecking 5 leaves the list as before.
    if (checkedPositions.contains(position))
      checkedPositions.remove(Integer.valueOf(position));
    else
      checkedPositions.add(Integer.valueOf(position));
  }

  @Override
  public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    return true;
  }

  /**
   * The count comes from the grid, not from checkedPositions, so the subtitle matches what the
   * grid shows. Example: 3 checked items give "3 items selected", one gives "One item selected",
   * none clears the subtitle.
   */
  private void updateSubtitle(ActionMode mode) {
    int selectedCount = fragment.gridView.getCheckedItemCount();
    switch (selectedCount) {
      case 0:
        mode.setSubtitle(null);
        break;
      case 1:
        mode.setSubtitle("One item selected");
        break;
      default:
        mode.setSubtitle("" + selectedCount + " items selected");
        break;
    }
  }

  /**
   * fragment.gridView must already exist, because its adapter is read here.
   */
  public GridSelectionListener(StarredImageGridFragment fragment)
  {
    this.fragment = fragment;
    cachedSelection = new ArrayList();
    adapter = fragment.gridView.getAdapter();
    checkedPositions = new ArrayList();
  }
}
