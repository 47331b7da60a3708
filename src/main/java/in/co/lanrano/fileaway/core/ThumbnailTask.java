/*
 * Decodes a scaled-down bitmap from a file path off the main thread and puts it into an ImageView,
 * unless that view has since been bound to another task.
 */
package in.co.lanrano.fileaway.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public final class ThumbnailTask extends AsyncTask<String, Integer, Bitmap> {
	private WeakReference<ImageView> viewRef;
	private Resources resources;
	int width;
	int height;
	public String path;

	public ThumbnailTask(Resources res, ImageView view, int width, int height) {
		resources = res;
		viewRef = new WeakReference<>(view);
		this.width = width;
		this.height = height;
	}

	@Override
	protected final Bitmap doInBackground(String... params) {
		// Only the first argument is used; width and height are the target size passed to
		// decodeSampledBitmap.
		path = params[0];
		return FaAppShadow.decodeSampledBitmap(resources, path, width, height);
	}

	@Override
	protected final void onPostExecute(Bitmap bitmap) {
		Bitmap result = bitmap;
		if (isCancelled())
			result = null;
		if (viewRef != null && result != null) {
			final ImageView imageView = viewRef.get();
			// Only show the bitmap if the view is still bound to this task
			final ThumbnailTask task = FaAppShadow.getBitmapTask(imageView);
			if (this == task && imageView != null)
				imageView.setImageBitmap(result);
		}
	}

}
