/*
 * Runs contact loading off the UI thread through the FaAppShadow singleton. Back on the UI thread
 * it stops the splash animation, closes the progress-bar activity, enables notifications and opens
 * the home screen.
 */
package in.co.lanrano.fileaway;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaAppShadow;

final class BackgroundLoadTask extends AsyncTask
{
	final FileAwayProcessBar progressBar;

	private BackgroundLoadTask(FileAwayProcessBar progressBar)
	{
		super();
		this.progressBar = progressBar;
	}

	// Package-visible entry point to the private constructor.
	BackgroundLoadTask(FileAwayProcessBar progressBar, byte flag)
	{
		this(progressBar);
	}

	@Override
	protected final Object doInBackground(Object... params)
	{
		Log.v("FILEAWAY","ContactAsyncTask doInBackground()");
		FaAppShadow.getInstance().loadContacts();
		return null;
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		super.onPostExecute(result);
		progressBar.splashAnimation.stop();
		progressBar.finish();
		Intent intent = new Intent(progressBar,FaHomeNewDesign.class);
		FaAppShadow.getInstance().notifyEnabled = true;
		progressBar.startActivity(intent);
	}
}
