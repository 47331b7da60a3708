/*
 * Uploads one file to Dropbox in the background while a horizontal progress dialog shows how much
 * has been sent, then reports the outcome in an alert. The constructor shows the dialog and
 * doInBackground runs the upload. The upload's progress callback feeds onProgressUpdate through
 * publishProgress. onPostExecute closes the dialog, deletes the local file after a success and
 * clears the references. errorMessage carries a failure from the background thread to the alert.
 */
package in.co.lanrano.fileaway;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class DropboxUploadTask extends AsyncTask
{
    /**
     * Shown from the constructor, so the task must be built on the UI thread; it cannot be
     * cancelled and stays up until onPostExecute.
     */
    private final ProgressDialog progressDialog;
	private com.dropbox.client2.a_2 dropboxApi;
	private com.dropbox.client2.f uploader;
	private Context appContext,context;
	private File uploadFile;
	private String uploadPrefix,errorMessage;
	/**
	 * Taken when the task is built and used as the denominator for every progress percentage.
	 */
	private long fileLength;
	
	public DropboxUploadTask(Context _context, com.dropbox.client2.a_2 _dropboxApi, String _uploadPrefix, File _uploadFile) //constructor
	{
		appContext=_context.getApplicationContext();
		context = _context;
		fileLength=_uploadFile.length();
		dropboxApi=_dropboxApi;
		uploadPrefix=_uploadPrefix;
		uploadFile=_uploadFile;
		
		// setting Dropbox Progress Bar dialog parameters
		progressDialog = new ProgressDialog(context);
		progressDialog.setMax(100);
		progressDialog.setMessage("Uploading data to Dropbox. Please wait...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	private Boolean doDropboxUpload()
	{
			FileInputStream fis = null;
			String uploadStr;
			try // core piece of DB upload functionality
			{
				fis = new FileInputStream(uploadFile);
				// The remote path is uploadPrefix followed by the bare file name, e.g. prefix
				// "/backups/" and file data.zip give "/backups/data.zip".
				uploadStr = uploadPrefix + uploadFile.getName();
				
				uploader = dropboxApi.a(uploadStr, fis, uploadFile.length(), new com.dropbox.client2.g() //the DB API
				{
					@Override
					public final void a(final long bytes)
					{
						// The byte count is wrapped as a Long and delivered to onProgressUpdate on
						// the UI thread.
						publishProgress(new Long[]{bytes});
					}
				});
				
				if(uploader != null)
				{
					uploader.a(); //starts the upload
					// True is returned only when this call finishes without throwing.
					return true;
				}
			}
			
			catch (com.dropbox.client2.a.j ex) //DB exception cascade
			{
				// Each caught failure leaves the text for the user in errorMessage and falls
				// through to return false.
				errorMessage = "FileAway could not authenticate with Dropbox. Please contact FileAway support team.";
			} 
			catch (com.dropbox.client2.a.b ex) 
			{
				errorMessage = "Backup cannot continue because of file size limit or insufficient space in your Dropbox account.";
			} 
			catch (com.dropbox.client2.a.f ex)
			{
				errorMessage = "Backup could not complete successfully. Upload has been cancelled.";
			} 
			catch(com.dropbox.client2.a.h dropboxException)
			{	
				errorMessage= dropboxException.a.b;
				if(errorMessage==null)
					errorMessage= dropboxException.a.a; //fall back to the other error text
			}
			catch (com.dropbox.client2.a.c ex)
			{
				errorMessage = "Network error. Please try again later.";
			} 
			catch (com.dropbox.client2.a.e ex)
			{
				errorMessage = "Dropbox error. Please try again later.";
			} 
			catch (FileNotFoundException ex) 
			{
				errorMessage = uploadFile.getName() + " file not found. Please try again.";
			}
			catch (com.dropbox.client2.a.a_2 dropboxException) 
			{
				errorMessage = "Unknown Dropbox error. Please try again later.";
			}
			finally
			{
				// The upload has read the file by now, whatever its outcome.
				if (fis != null)
					try { fis.close(); } catch (java.io.IOException ex) {}
			}
		return false; //in case of any kind of error from above operation
	}

	@Override
	protected final Object doInBackground(Object... params) //overriden asynctask method
	{
		return doDropboxUpload();
	}
	
	@Override
	protected final void onProgressUpdate(Object... progress) //overriden asynctask method
	{
		// Rounds to the nearest whole percent: 1023 of 2048 bytes gives 49.95 + 0.5 = 50.45, which
		// the cast cuts to 50.
		int percentage = (int)(100.0*(Long)progress[0]/fileLength + 0.5);
		progressDialog.setProgress(percentage);
	}
	
	@Override
	protected final void onPostExecute(Object result) //overriden asynctask method
	{
		// Unboxes the Boolean returned by doDropboxUpload.
		boolean operationStatus = (boolean)result;
		progressDialog.dismiss();
		
		if(operationStatus==true)
		{
			showAlert("Backup file successfully uploaded!");
			// The local file is deleted only after a success, so a failed backup keeps it for
			// another try.
			uploadFile.delete();
		}
		else
			showAlert(errorMessage);
		
    	// Cleared after the alert so the finished task holds no API client, file or uploader.
    	if(dropboxApi != null)
			dropboxApi = null;
		if(uploadFile != null)
			uploadFile = null;
		if(uploader != null)
			uploader = null;
	}

	/**
	 * Uses the activity context rather than the application context, since an alert dialog needs a
	 * window.
	 */
	private void showAlert(String _alertText)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("FileAway");
		alert.setMessage(_alertText);
        alert.setNeutralButton("OK",null);
        alert.show();
	}

}
