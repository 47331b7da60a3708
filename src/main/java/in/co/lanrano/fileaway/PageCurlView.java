package in.co.lanrano.fileaway;

import android.content.Context;
import android.view.View;

/**
 * The page curl view that FlipAnimationHandler drives and Vertex points belong to. A due flip
 * redraws the view.
 */
final class PageCurlView extends View {

	PageCurlView(Context context) {
		super(context);
	}

	/**
	 * Called by FlipAnimationHandler when a scheduled flip is due.
	 */
	void advanceFlip() {
		invalidate();
	}
}
