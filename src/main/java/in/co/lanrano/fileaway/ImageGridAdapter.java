package in.co.lanrano.fileaway;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import in.co.lanrano.fileaway.core.FaItem;

/**
 * Reads fragment.items on each call, so changes to the list appear after notifyDataSetChanged.
 */
final class ImageGridAdapter extends BaseAdapter {
  private final Context context;
  final StarredImageGridFragment fragment;
  private int scratchCount = 0;
  private int scratchSize = 0;
  LayoutInflater inflater;

  public ImageGridAdapter(StarredImageGridFragment fragment, Context context)
  {
    this.fragment = fragment;
    this.context = context;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public final int getCount()
  {
    return fragment.items.size();
  }

  @Override
  public final Object getItem(int position)
  {
    return fragment.items.get(position);
  }

  @Override
  public final long getItemId(int position)
  {
    // Every item id is 0.
    return 0L;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    ImageView image = null;
    CheckableGridItem wrapper = null;
		
    // New cells get a checkable wrapper of full width and height fragment.itemHeight. Recycled
    // cells reuse their single ImageView child at index 0.
    if (convertView == null)
    {
      wrapper = new CheckableGridItem(fragment, context);
      wrapper.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, fragment.itemHeight));
      image = new ImageView(context);
      image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      image.setScaleType(ImageView.ScaleType.FIT_XY);
      image.setPadding(10, 10, 10, 10);
      wrapper.addView(image);
    }
    else
    {
      wrapper = (CheckableGridItem) convertView;
      image = (ImageView) wrapper.getChildAt(0);
    }

    // Called on every bind. loadThumbnail cancels older work on a recycled view before starting
    // new work.
    fragment.loadThumbnail(((FaItem) fragment.items.get(position)).localPath, image);
    return wrapper;
  }
}
