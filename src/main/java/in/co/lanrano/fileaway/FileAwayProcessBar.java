/*
 * Splash screen shown while the app loads. onCreate starts a frame animation, initializes the
 * FaAppShadow singleton if needed, refreshes its item count, and shows release, build, database
 * and imaging versions. It then posts a runnable that starts BackgroundLoadTask three seconds
 * later. The back key and onDestroy both remove that runnable and cancel the task if one was
 * started. onDestroy also detaches drawable callbacks and empties the splash layout.
 */
package in.co.lanrano.fileaway;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.co.lanrano.fileaway.core.FaAppShadow;

public class FileAwayProcessBar extends Activity
{
	private Runnable splashRunnable;
	private Handler handler;
	AnimationDrawable splashAnimation;
	BackgroundLoadTask task;

	/**
	 * Walks the tree depth-first, clearing each background's callback so drawables, the running
	 * animation among them, no longer refer back to views. Children are visited before
	 * removeAllViews, because afterwards getChildCount would be 0.
	 */
	private void recycleViews(View view)
	{
		if(view.getBackground() != null)
			view.getBackground().setCallback(null);

		if(view instanceof ViewGroup)
		{
			for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); idx++)
				recycleViews(((ViewGroup) view).getChildAt(idx));

			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Adds one line under the build text; does nothing if the layout lacks that view. Called after
	 * the version code text is set, so the extra lines follow it.
	 */
	private void appendBuildInfo(String i_BuildInfo)
	{
		TextView txtBuildVersionCode = (TextView)findViewById(R.id.txtBuildVersionCode);
		if(txtBuildVersionCode != null)
			txtBuildVersionCode.setText(txtBuildVersionCode.getText().toString() + '\n' + i_BuildInfo);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileaway_processbar);
		Log.v("FILEAWAY", ">> FileAwayProcessBar :: onCreate");

		ImageView image = (ImageView)findViewById(R.id.imgView);
		// The image's background must be an AnimationDrawable, or this cast throws.
		splashAnimation = (AnimationDrawable)image.getBackground();
		splashAnimation.start();

		TextView buildVersionName = (TextView) findViewById(R.id.txtBuildVersionName);
		TextView buildVersionCode = (TextView) findViewById(R.id.txtBuildVersionCode);

		FaAppShadow shadow = FaAppShadow.getInstance();

		// Initialization runs only the first time; later splash screens reuse the initialized
		// singleton.
		if(!shadow.isInitialized()) shadow.initialize(getApplicationContext(),getResources());

		shadow.updateItemCount(shadow.getDatabase());
		shadow.hasIdentity = true;

		// Single-pane mode reads version_name and version_code; otherwise the pro resources are
		// used. A version code of 0 hides the build number, while 42 gives "Initializing. Please
		// Wait...\nBuild: 42".
		if(shadow.isSinglePaneMode())
		{
			String versionName = getResources().getString(R.string.version_name);
			if(versionName != null)
				buildVersionName.setText("Release " + versionName);
			else
				buildVersionName.setText("");

			int versionCode = getResources().getInteger(R.integer.version_code);
			if(!(versionCode==0))
				buildVersionCode.setText("Initializing. Please Wait...\nBuild: " + versionCode);
			else
				buildVersionCode.setText("Initializing. Please Wait...\n");
		}
		else
		{
			String versionName = getResources().getString(R.string.version_pro_name);
			if(versionName != null)
				buildVersionName.setText("Release " + versionName);
			else
				buildVersionName.setText("");

			int versionCode = getResources().getInteger(R.integer.version_pro_code);
			if(!(versionCode==0))
				buildVersionCode.setText("Initializing. Please Wait...\nBuild: " + versionCode);
			else
				buildVersionCode.setText("Initializing. Please Wait...\n");
		}

		int dbVersion = shadow.getDatabaseVersion();

		// A negative version is shown as "Uninitialized"; 3 gives "Database: v3".
		if(dbVersion < 0)
			appendBuildInfo("Database: Uninitialized");
		else
			appendBuildInfo("Database: v" + dbVersion);

		appendBuildInfo("Imaging: v" + shadow.getFabcVersion());
		splashRunnable = new Runnable()
		{
			public void run()
			{
				// Kept in a field so the back key and onDestroy can cancel it.
				task = new BackgroundLoadTask(FileAwayProcessBar.this, (byte)0);
				task.execute();	
			}
		};

		handler = new Handler();
		// Loading starts three seconds after onCreate, so the splash stays up at least that long.
		handler.postDelayed(splashRunnable, 3000);

		shadow.notifyEnabled = true;
		shadow.autoCompress = true;

		Log.v("FILEAWAY", "<< FileAwayProcessBar :: onCreate");
	}

	protected void onDestroy()
	{
		System.out.println("DESTROY THREAD");
		// Without this, the runnable could still fire after the activity is gone and start a task
		// for it.
		handler.removeCallbacks(splashRunnable);
		if(task != null)
			task.cancel(true);

		recycleViews(findViewById(R.id.RLForSplash));
		System.gc();
		super.onDestroy();
	}

	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Back cancels the pending start and any running task, then finishes; returning
				// true below consumes the key. Other keys go to the default handling.
				handler.removeCallbacks(splashRunnable);

				if(task != null)
					task.cancel(true);

				this.finish();
				break;

			default:
				return(super.onKeyDown(keyCode, event));
		}

		return(true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
