/*
 * Counts how many displays use a bitmap drawable. It recycles the bitmap once nothing references
 * it and it has been shown at least once.
 */
package in.co.lanrano.fileaway;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public final class RecyclingBitmapDrawable extends BitmapDrawable {

  private int cacheRefs;
  private int displayRefs;
  private boolean allowRecycle;

  private synchronized void recycleIfUnused() {
    if (cacheRefs <= 0 && displayRefs <= 0 && allowRecycle && hasLiveBitmap()) {
      getBitmap().recycle();
    }
  }

  private synchronized boolean hasLiveBitmap() {
    Bitmap bitmap = getBitmap();
    return bitmap != null && !bitmap.isRecycled();
  }

  public final void setInUse(boolean inUse) {
    synchronized (this) {
      if (inUse) {
        displayRefs++;
        // Recycling is allowed only after the first display. For example, if the drawable is shown
        // once and then released, the count goes from 1 to 0 and the bitmap is recycled.
        allowRecycle = true;
      } else {
        displayRefs--;
      }
    }

    recycleIfUnused();
  }
}
