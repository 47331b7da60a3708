/*
 * A grid cell container that keeps its own checked flag for a multi-choice GridView. Setting the
 * flag paints the background blue when checked and transparent when not, and toggle flips it
 * through setChecked.
 */
package in.co.lanrano.fileaway;

import android.content.Context;
import android.graphics.Color;
import android.widget.Checkable;
import android.widget.FrameLayout;

public final class CheckableGridItem extends FrameLayout implements Checkable {
  private boolean checked;
  final StarredImageGridFragment fragment;
	
  public CheckableGridItem(StarredImageGridFragment fragment, Context context) {
    super(context);
    this.fragment = fragment;
  }

  public boolean isChecked()
  {
    return checked;
  }

  public void toggle()
  {
    setChecked(!checked);
  }
	
  @Override
  public void setChecked(boolean newChecked) {
    this.checked = newChecked;
    setBackgroundColor(checked ? Color.BLUE : Color.TRANSPARENT);
  }
}
