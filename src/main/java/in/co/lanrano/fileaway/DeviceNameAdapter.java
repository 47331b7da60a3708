/*
 * Feeds the discovered Bluetooth device names into a list, one text row per name, indexed the same
 * way as the name list.
 */
package in.co.lanrano.fileaway;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

final class DeviceNameAdapter extends BaseAdapter {
  final ImportBusinessCards cards;

  DeviceNameAdapter(final ImportBusinessCards cards) {
    this.cards = cards;
  }

  public final int getCount() {
    return cards.deviceNames.size();
  }

  public final Object getItem(int i) {
    return cards.deviceNames.get(i);
  }

  public final long getItemId(int i) {
    // The id is the position, matching the index shared with the address list.
    return i;
  }

  public final View getView(int i, View view, ViewGroup viewgroup) {
    Object obj = null;
    TextView textview = null;
    // Styling is applied only to new rows, and recycled rows keep the style they were built with.
    if (view == null) {
      textview = new TextView(cards.getApplicationContext());
      obj = textview;
      textview.setTextColor(Color.BLACK);
      textview.setTextSize(15F);
      textview.setPadding(5, 10, 5, 10);
    } else {
      obj = view;
    }

    ((TextView) obj).setText((String) getItem(i));

    return ((View) (obj));
  }
}
