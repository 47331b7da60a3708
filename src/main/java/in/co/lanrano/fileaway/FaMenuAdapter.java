/*
 * Fills the home screen's side menu: each row shows the icon and label found at its position in
 * FaHomeNewDesign's arrays, and recycled row views are reused.
 */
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

    /**
     * The inflater is taken once from the given context and reused for every new row.
     */
    public FaMenuAdapter(FaHomeNewDesign design, Context context) {
        this.design = design;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return design.menuLabels.length;
    }

    @Override
    public final Object getItem(int position) {
        // getItem and getItemId return placeholders, so click handlers must work from the
        // position.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0L;
    }

    @Override
    public final View getView(int position, View convertView,
            ViewGroup parent) {
        // A recycled row keeps its previous icon, text and underline state, so all three are set
        // again for every position.
        View row = convertView;
        if (convertView == null)
            row = inflater.inflate(R.layout.menuscreen, null);
        ((ImageView) row.findViewById(R.id.imgForMenuContent))
                .setImageResource(design.menuIcons[position]);
        ((TextView) row.findViewById(R.id.txtMenu))
                .setText(design.menuLabels[position]);
        TextView underline = (TextView) row
                .findViewById(R.id.txtMenuUnderLine);
        // The first row hides its underline.
        if (position == 0)
            underline.setVisibility(View.GONE);
        else
            underline.setVisibility(View.VISIBLE);
        return row;
    }

    final FaHomeNewDesign design;
}
