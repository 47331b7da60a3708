package in.co.lanrano.fileaway;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Backs the menu list. Row count comes from design.menuLabels, so design.menuIcons must be at
 * least as long.
 */
public final class FaMenuAdapter extends BaseAdapter {
    LayoutInflater inflater;

    public FaMenuAdapter(FaHomeNewDesign fahomenewdesign, Context context) {
        design = fahomenewdesign;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return design.menuLabels.length;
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
        View view2 = view;
        // Inflates a new row only when no recycled view is passed in.
        if (view == null)
            view2 = inflater.inflate(R.layout.menuscreen, null);
        ((ImageView) view2.findViewById(R.id.imgForMenuContent))
                .setImageResource(design.menuIcons[i]);
        ((TextView) view2.findViewById(R.id.txtMenu))
                .setText(design.menuLabels[i]);
        TextView textview = (TextView) view2
                .findViewById(R.id.txtMenuUnderLine);
        // 8 is View.GONE. The first row hides its underline.
        if (i == 0)
            textview.setVisibility(8);
        else
            textview.setVisibility(View.VISIBLE);
        return view2;
    }

    final FaHomeNewDesign design;
}
