/*
 * Runs the camera capture of CameraMain on a background thread, then calls
 * cameraMain.onPictureTaken on the UI thread.
 */
package in.co.lanrano.fileaway;

import android.os.AsyncTask;
import android.util.Log;

// Takes the picture off the UI thread
final class TakePictureTask extends AsyncTask
{
	final CameraMain cameraMain;
	
	TakePictureTask(CameraMain cm)
	{
		cameraMain = cm; //copy the activity reference
	}
	
	private Boolean takePicture()
    {
    	Log.v("FILEAWAY",">>takePicture (separate thread)");
		// Both preview callbacks are cleared before the capture so no preview frames are delivered
		// while the picture is taken.
		cameraMain.camera.setPreviewCallback(null);
		cameraMain.camera.setOneShotPreviewCallback(null);
        try 
        {
        	cameraMain.camera.takePicture(cameraMain.shutterCallback,null,cameraMain.pictureCallback); //no raw, only jpeg callback
		} 
        catch (RuntimeException e) 
        {
			// A RuntimeException from takePicture becomes false, but onPostExecute ignores the
			// result and calls onPictureTaken either way.
			e.printStackTrace();
			Log.v("FILEAWAY","<<takePicture (separate thread)");
			return false;
		}
        
    	Log.v("FILEAWAY","<<takePicture (separate thread)");
    	return true;
    }

	@Override
	protected final Object doInBackground(Object... params)
	{
		return takePicture();
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		super.onPostExecute(result);
		cameraMain.onPictureTaken();
	}

}
