/*
 * Fills one page of a category grid: each cell shows the category at startIndex plus its position
 * in a Topic, with the category's artwork and its name followed by the item count that FaAppShadow
 * reports for its id. The public constructor delegates to the private one, which stores the window
 * and sets the shared total, and then sets the cell and thumbnail sizes. When the grid passes back
 * a cell view it is reused; otherwise a new one is inflated.
 */
package in.co.lanrano.fileaway;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.co.lanrano.fileaway.core.FaAppShadow;

public final class GridImageAdapter extends BaseAdapter {

    private Topic items;
    private int startIndex = 0;
    private int limit = -1;
    private int thumbSize;
    private Context context;
    /**
     * Static, so every adapter shares it. Each construction overwrites it with its own Topic's
     * category count, and getCount reads it rather than the instance's Topic.
     */
    public static int totalItems = 0;
    private int imageWidth = 220, imageHeight = 220;

    private GridImageAdapter(Context context, Topic items, int startIndex, int limit) {
        Log.v("GridImageAdapter",">>GridImageAdapter with 4 args");
        this.context = context;
        this.startIndex = startIndex;
        this.limit = limit;
        this.items = items;
        if(items != null)
            totalItems = this.items.getCategoryCount();
        else
            totalItems = 0;
    }

    public GridImageAdapter(Context context, Topic items, int startIndex, int limit, int width,  int height) {
        this(context, items, startIndex, limit);
        Log.v("GridImageAdapter",">>GridImageAdapter() with 6 args ");
        this.imageWidth = width;
        this.imageHeight = height;
        // The thumbnail side is two thirds of the cell width, truncated: a 220 px cell gives 146.
        thumbSize = (int)(imageWidth / 1.5);
    }

    public final int getCount() {
        // Caps the page at what remains: with 10 categories, startIndex 8 and limit 4, 8 + 4 >=
        // 10, so it returns 2; with startIndex 0 it returns 4.
        if(limit  + startIndex >= totalItems)
            return (totalItems - startIndex);
        else
            return limit;
    }

    public final Object getItem(int position) {
        return null;
    }

    public final long getItemId(int position) {
        // Ids are absolute category indexes, so cell 2 of a page starting at 8 has id 10.
        return startIndex + position;
    }

    public final View getView(int position, View convertView, ViewGroup container) {
        final int categoryCount = items.getCategoryCount();

        if (convertView == null) {
            final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.demo_pager_grid_item, null);
        }
        if(convertView != null)
        {
            convertView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageHeight));
            // Clamps the absolute index into 0..categoryCount-1, so a position past the end shows
            // the last category: start 8, position 3 and 10 categories give 11, clamped to 9.
            int i = (startIndex + position);
            if( i < 0     )
                i = 0;
            if( i >= categoryCount)
                i = categoryCount - 1;
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize,thumbSize);
            imageView.setLayoutParams(params);
            if (imageView != null) {
                imageView.setImageURI (Uri.parse(Topic.getCategoryArtwork(items.getCategoryName(i))) );
            }
            TextView textView = (TextView) convertView.findViewById(R.id.title);
            if (textView != null) {
                int catid = items.getCategoryId(i);
                int nItems = FaAppShadow.getInstance().countItemsInCategory(catid);
                textView.setText(items.getCategoryName(i) + " (" + nItems + ")");
            }
            Log.v("FILEAWAY", ">>GridImageAdapter getItem "+items.getCategoryName(i));
        }
        return convertView;
    }
}
