/*
 * Background task that brings a photo into the app, either by importing an existing file path or
 * by writing raw camera bytes to a temporary JPEG, importing that, then deleting it. Exactly one
 * of path or bytes must be set; doInBackground returns false when both or neither are set.
 */
package in.co.lanrano.fileaway.core;

import android.os.AsyncTask;
import android.util.Log;

import in.co.lanrano.fileaway.CameraMain;
import in.co.lanrano.fileaway.FaHomeNewDesign;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PhotoSaveTask extends AsyncTask<Object, Integer, Boolean> {
	private String path = null;
	private byte[] bytes = null;
	private int index = 0;
	private int mode;

	/**
	 * index goes into the temporary file name; mode is passed on to importImage.
	 */
	public PhotoSaveTask(int num, byte[] data, int m) {
		index = num;
		bytes = data;
		mode = m;
	}

	/**
	 * mode keeps its default of 0 on this path.
	 */
	public PhotoSaveTask(String p) {
		path = p;
	}

	// Writes the bytes to a temp file, imports it and deletes the temp file
	private boolean saveBytes() {
		FaAppShadow fa = FaAppShadow.getInstance();
		FileOutputStream os;
		String filePath;
		String imgTag = FaHomeNewDesign.currentTag;
		long now = System.currentTimeMillis();
		// For example tag "work", time 1000 and index 2 give "fa-work_1000-2-tmp.jpeg"; index keeps
		// shots from the same millisecond apart, and -tmp keeps it apart from the import's file.
		filePath = FaAppShadow.storageDir + "fa-" + imgTag + "_" + now + "-"
				+ index + "-tmp.jpeg";
		try {
			os = new FileOutputStream(String.format(filePath,
					System.currentTimeMillis()));
			try {
				os.write(bytes);
			} finally {
				os.close();
			}
			Log.v("FILEAWAY",
					">>saveBytesAndImport: bytes written successfully to a temp file");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// savingSnap is raised only for the duration of the import.
		CameraMain.savingSnap = true;
		fa.importImage(filePath, mode);
		CameraMain.savingSnap = false;
		// The file is deleted once importImage returns; a false return from this method means the
		// write failed and no import ran.
		File f = new File(filePath);
		f.delete();
		return true;

	}

	@Override
	protected final Boolean doInBackground(Object... params) {
		Log.v("FILEAWAY", ">>FaSavePhotoWorker::doInBackground");
		if (path != null && bytes != null) {
			Log.v("FILEAWAY",
					"Incorrect invocation- returning. Please invoke with either bytes or path- not both.");
			return false;
		}

		if (path == null && bytes == null) {
			Log.v("FILEAWAY",
					"Incorrect invocation with null path and bytes- returning.");
			return false;
		}

		boolean ret = false;
		// The path branch always reports true and clears the working flag afterwards.
		if (path != null) {
			FaAppShadow.getInstance().importImage(path, mode);
			ret = true;
			FaAppShadow.getInstance().setWorking(false);
		} else if (bytes != null)
			ret = saveBytes();

		return ret;
	}
}
