/*
 * Imports images in the background from the paths sent in its start intent, through the shared
 * FaAppShadow singleton. onHandleIntent first sets shared flags, reads the path list and the
 * subdirectory flag, then hands each path to importDirectory and also imports the path directly
 * when it is a plain file. Both routes stop importing once free space falls to one megabyte or
 * less, and then clear autoBackup. After every path is done the shared flags are set back and
 * importFinished is raised.
 */
package in.co.lanrano.fileaway;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaAppShadow;

import java.io.File;
import java.util.ArrayList;

public class FileAwayImportImageService extends IntentService
{
	private int fileCount = 0;
	private boolean includeSubDirs;
	/**
	 * Static, so every instance shares it, and nothing here resets it: it keeps growing across
	 * service runs.
	 */
	public static int importedCount;
	ArrayList selectedPaths = new ArrayList();
	Context context;

	/**
	 * listFiles returns null when path is not a readable directory, so nothing is imported then.
	 * Names are matched case-insensitively, so "IMG.JPG" counts but ".png" does not. Hidden
	 * subdirectories are never entered, and others only when includeSubDirs is true. The returned
	 * fileCount is not changed by this method.
	 */
	private int importDirectory(String path, boolean includeSubDirs) 
	{
	    File f = new File(path);
	    File[] children = f.listFiles();
	    if (children != null) 
	    {
	        for (int i = 0; i < children.length; i++) 
	        {
				// Checked before each child. The break ends only this level's loop, but each
				// enclosing loop then hits the same check on its next child, so the whole walk
				// stops.
				if (FaAppShadow.oneMegabyte >= FaAppShadow.getInstance().getAvailableSpace())
				{
					FaAppShadow.getInstance().autoBackup = false;
					break;
				}

	            if (children[i].isFile()) 
	            {	            	
	                // file
	            	if(
			        		children[i].toString().toLowerCase().endsWith(".jpeg")||
			        		children[i].toString().toLowerCase().endsWith(".jpg")
		        	)
	            	{
	            		FaAppShadow.getInstance().importGalleryImage(children[i].getAbsolutePath(), -11);
	            		
	            		FaAppShadow.getInstance().updateCount++;
	            		Log.d("MESSAGE",children[i].getAbsolutePath());
	                	Log.v("no. of image imported",""+FaAppShadow.getInstance().updateCount);
						importedCount++;
						// Keeps albumImportCount equal to updateCount after each import.
						FaAppShadow.getInstance().albumImportCount = FaAppShadow.getInstance().updateCount; 
					}	            	
	                
	            } 
	            else if (children[i].isDirectory() && !children[i].isHidden() )
	            {
	                // directory
	                if (includeSubDirs)
	                	importDirectory(children[i].toString(), true);
	                	                
	            }
	        }
	    }
	    return fileCount;
	}

	public FileAwayImportImageService() 
	{
		super("FileAWatImportImageService");
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// These flags are set before any import and restored at the end of this method.
		FaAppShadow.getInstance().hasIdentity = false;
		context = this;
		FaAppShadow.getInstance().syncEnabled = false;
		FaAppShadow.getInstance().autoBackup = true;
		FaAppShadow.getInstance().getDatabase();
		FaAppShadow.getInstance().updateCount = 0;
		
		// Extras, when present, replace the path list and the subdirectory flag; without them the
		// values already held by the fields are used.
		if(intent.getExtras()!=null){
			selectedPaths = intent.getExtras().getStringArrayList("mArrayForCheckBoxPath");
			includeSubDirs = intent.getBooleanExtra("includeSubDir", false);
		}
		
		for(int w = 0; w<selectedPaths.size(); w++)
		{
			String arrayPath = (String) selectedPaths.get(w);
			File file = new File(arrayPath);
			// For a plain file, listFiles gives null, so importDirectory does nothing and the
			// isFile branch below imports it, with no check on its extension.
			importDirectory(arrayPath, includeSubDirs);
			
			if(file.isFile())
			{
				// Strict "<" is the counterpart of the ">=" stop test in importDirectory.
				if(FaAppShadow.oneMegabyte < FaAppShadow.getInstance().getAvailableSpace())
				{
					FaAppShadow.getInstance().importGalleryImage(file.getAbsolutePath(),-11);
					FaAppShadow.getInstance().updateCount++;
					importedCount++;
				}	
				else	
					FaAppShadow.getInstance().autoBackup = false;
			}
		}
		FaAppShadow.getInstance().working = false;	
		
		if(selectedPaths!=null)
			selectedPaths=null;
		FaAppShadow.getInstance().syncEnabled = true;
		// Ends the watchers of ImportAlbums and CategoryAdapter.
		FaAppShadow.getInstance().importFinished = true;
		
		// hasIdentity is restored last, after importFinished is raised.
		FaAppShadow.getInstance().hasIdentity = true;
		
	}	

}
