/*
 * Drives page-curl flips by posting delayed messages, each of which advances the view by one step
 * when handled.
 */
package in.co.lanrano.fileaway;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class FlipAnimationHandler extends Handler {
  final PageCurlView view;

  FlipAnimationHandler(PageCurlView pageCurlView) {
    view = pageCurlView;
  }

  public final void scheduleFlip(long delay) {
    // Removing pending flips first keeps at most one queued, so repeated calls restart the delay.
    removeMessages(0);
    sendMessageDelayed(obtainMessage(0), delay);
  }

  public final void handleMessage(Message message) {
    view.advanceFlip();
    Log.v("FILEAWAY", "FlipAnimationHandler handleMessage");
  }
}
