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

    public FaItemImageAdapter(FaHomeNewDesign design, Context context,
            int width, String itemType, ArrayList items) {
        this.design = design;
        this.context = context;
        columns = 1;
        margin = 10;
        gap = 10;
        this.items = items;
        Log.v("FILEAWAY", (new StringBuilder())
                .append("ImageAdapter**************").append(items.size())
                .toString());
        // Half the width, split across the columns, minus the margin. For example, 1080 →
        // 1080/2/1 − 10 = 530. A document is then 1.41 × 530 = 747 px tall, and a card is 530 /
        // 1.66 = 319 px.
        itemWidth = width / 2 / columns - margin;
        // itemType must not be null. Any value other than "document" or "card" leaves itemHeight 0.
        if (itemType.equals("document"))
            itemHeight = (int) (1.41D * itemWidth);
        else if (itemType.equals("card"))
            itemHeight = (int) (itemWidth / 1.66D);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0L;
    }

    @Override
    public final View getView(int position, View convertView,
            ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.imageview, null);
            imageView = (ImageView) convertView.findViewById(R.id.img_view);
            // The height is set only on newly inflated views.
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
        } else {
            imageView = (ImageView) convertView.findViewById(R.id.img_view);
        }
        design.loadThumbnail(((FaItem) items.get(position)).localPath, imageView);
        return imageView;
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
