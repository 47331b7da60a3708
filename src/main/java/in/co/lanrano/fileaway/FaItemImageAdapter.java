package in.co.lanrano.fileaway;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import in.co.lanrano.fileaway.core.FaItem;

import java.util.ArrayList;

/**
 * Lists item thumbnails, one per entry in items. Images are loaded through design.loadThumbnail
 * using each FaItem's localPath.
 */
final class FaItemImageAdapter extends BaseAdapter {

    public FaItemImageAdapter(FaHomeNewDesign fahomenewdesign, Context context,
            int i, String s, ArrayList arraylist) {
        design = fahomenewdesign;
        this.context = context;
        columns = 1;
        margin = 10;
        gap = 10;
        items = arraylist;
        Log.v("FILEAWAY", (new StringBuilder())
                .append("ImageAdapter**************").append(items.size())
                .toString());
        // Half the width i, split across the columns, minus the margin. For example, 1080 →
        // 1080/2/1 − 10 = 530. A document is then 1.41 × 530 = 747 px tall, and a card is 530 /
        // 1.66 = 319 px.
        itemWidth = i / 2 / columns - margin;
        // s must not be null. Any value other than "document" or "card" leaves itemHeight at 0.
        if (s.equals("document"))
            itemHeight = (int) (1.41D * (double) itemWidth);
        else if (s.equals("card"))
            itemHeight = (int) ((double) itemWidth / 1.66D);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int i) {
        return null;
    }

    @Override
    public final long getItemId(int i) {
        return 0L;
    }

    @Override
    public final View getView(int i, View view,
            ViewGroup viewgroup) {
        ImageView imageview;
        if (view == null) {
            view = inflater.inflate(R.layout.imageview, null);
            imageview = (ImageView) view.findViewById(R.id.img_view);
            // The height is set only on newly inflated views. -1 is MATCH_PARENT for the width.
            imageview.setLayoutParams(new AbsListView.LayoutParams(-1, itemHeight));
        } else {
            imageview = (ImageView) view.findViewById(R.id.img_view);
        }
        design.loadThumbnail(((FaItem) items.get(i)).localPath, imageview);
        return imageview;
    }

    final FaHomeNewDesign design;
    private final Context context;
    ArrayList items;
    LayoutInflater inflater;
    private int pageIndex = 0;
    private int columns;
    private int itemWidth;
    private int itemHeight;
    private int margin;
    private int gap;
    private int scrollOffset = 0;
}
