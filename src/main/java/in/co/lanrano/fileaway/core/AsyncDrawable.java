/*
 * Bitmap drawable that also remembers, through a weak reference, the ThumbnailTask that is loading
 * its image.
 */
package in.co.lanrano.fileaway.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public final class AsyncDrawable extends BitmapDrawable {
	private WeakReference<ThumbnailTask> task;

	public AsyncDrawable(Resources res, Bitmap bitmap, ThumbnailTask thumbnailTask) {
		super(res, bitmap);
		task = new WeakReference<>(thumbnailTask);
	}

	/**
	 * Returns null once the task has been garbage collected.
	 */
	public final ThumbnailTask getTask() {
		return task.get();
	}

}
