/*
 * Receives a zip archive from a Bluetooth device and restores app data from it. onHandleIntent
 * connects to the address in the intent over RFCOMM and passes the socket stream to
 * receiveZipStream. receiveZipStream copies the stream to a timestamped file, then has the shared
 * app instance unzip it, restore and delete it. The shared importFinished flag is cleared at the
 * start and set only after the socket connects.
 */
package in.co.lanrano.fileaway;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaAppShadow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BTImportService extends IntentService {

	public BTImportService() {
		super("FaBTImport");
		// If the process dies before onHandleIntent returns, the system redelivers the intent, so
		// the import runs again.
		setIntentRedelivery(true);
	}

	/**
	 * Saves the incoming stream to a time-stamped zip file, imports it and
	 * deletes the file afterwards.
	 */
	private static void receiveZipStream(InputStream inputStream) {

		int bytecount = 0;
		byte[] buffer = new byte[2048];
		String zipFileName = "";
		FileOutputStream fos = null;
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		String timeStamp = timeStampFormat.format(new Date());
		// The timestamp has 14 digits at one-second resolution, so two imports in the same second
		// share a name and the second overwrites the first.
		zipFileName = FaAppShadow.zipDir + "FAIE_" + timeStamp + ".zip";
		File zipFile = new File(zipFileName);
		try {
			if (!zipFile.exists()) {
				zipFile.createNewFile();
			}
			fos = new FileOutputStream(zipFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the file could not be opened, nothing is read from the stream and nothing is
		// restored.
		if (fos == null) {
			return;
		}
		try {
			// read returns -1 only at end of stream, so this loop runs until the sender closes the
			// connection.
			while ((bytecount = inputStream.read(buffer)) != -1) {
				fos.write(buffer, 0, bytecount);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			// Because this runs in finally, a partial archive left by a read failure is still
			// unzipped and restored. If close throws, the restore and delete are skipped and the
			// file stays.
			try {
				System.out.println("Fos closed----------------------------");
				fos.close();
				FaAppShadow app = FaAppShadow.getInstance();
				app.getDatabase();
				app.unzipFile(zipFileName);
				app.restoreData(null, null);
				File file = new File(zipFileName);
				file.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.v("FileAway", ">>BTImportService");
		FaAppShadow.getInstance().importFinished = false;
		BluetoothSocket btSocket=null;
		FaAppShadow app = FaAppShadow.getInstance();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        String deviceAddress = intent.getStringExtra("keyDeviceAddress");
		
		// An empty address skips everything, leaving importFinished false.
		if(deviceAddress.length()>0 && btAdapter!=null){
			btAdapter.cancelDiscovery();
			Log.v("FILEAWAY", "deviceAddress "+deviceAddress);
	        BluetoothDevice remoteDevice = btAdapter.getRemoteDevice(deviceAddress);
			try {
				btSocket = remoteDevice.createRfcommSocketToServiceRecord(FaAppShadow.sppUuid);
				// The import is marked as started only once the socket object exists.
				FaAppShadow.getInstance().startBtImport();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(btSocket!=null){
				try {
					// This is a blocking call and will only return on a
					// successful connection or an exception
					btSocket.connect();
					Log.v("FILEAWAY", ">>BTImportService Connect called.");
				} catch (IOException e) {
					Log.v("FILEAWAY", ">>BTImportService Could not establish a socket connection to the other device.");
					app.endBtImport();
					try {
						btSocket.close();
					} catch (IOException ee) {
						Log.e("FileAway", "unable to close() socket during connection failure", ee);
					}
					return;
				}
				InputStream is;
				try {
					is = btSocket.getInputStream();
					BTImportService.receiveZipStream(is);
					btSocket.close();
				} catch (IOException e) {
					Log.e("FileAway", "socket not created", e);
				}
				// endBtImport is called here only if the import flag is still set.
				if(app.isBtImporting()){
					app.endBtImport();
				}
				/*Disable Bluetooth*/
				btAdapter.disable();
				FaAppShadow.getInstance().importFinished = true;
				Log.v("FileAway", "<<BTImportService");
			}
		}



	}

}
