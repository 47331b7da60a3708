/*
 * An IntentService that sends a backup over Bluetooth: for each intent it opens an RFCOMM server
 * socket named "FileAway" with FaAppShadow.sppUuid and blocks until one client connects. It then
 * exports the tables, builds a backup zip, resets preferences, streams the zip to the client in
 * 2048-byte chunks and deletes it. The shared FaAppShadow has hasIdentity cleared for the run and
 * set again at the end, and Bluetooth export is started and ended around the transfer.
 */
package in.co.lanrano.fileaway;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaAppShadow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BTExportService extends IntentService {

	public BTExportService() {
		super("FaBTExport");
		// If the process dies before the intent has been handled, the system redelivers it and the
		// export restarts.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.v("FileAway", ">>BTExportService");
		FaAppShadow.getInstance().hasIdentity = false;
		FaAppShadow shadow = FaAppShadow.getInstance();
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) return;

		BluetoothServerSocket serverSocket = null;
		BluetoothSocket socket = null;

		try {
			serverSocket = btAdapter.listenUsingRfcommWithServiceRecord("FileAway", FaAppShadow.sppUuid);
			// Blocks until a client connects; a failure ends the export state and leaves socket
			// null.
			socket = serverSocket.accept();
			shadow.startBtExport();
		} catch (IOException e) {
			Log.e("FileAway", "listen() failed", e);
			shadow.endBtExport();
		}
		// Nothing to send when no client has connected
		if (socket != null) {
			transfer: {
				try {
					OutputStream outs = socket.getOutputStream();
					FaAppShadow.getInstance().getDatabase();

					FaAppShadow.getInstance().exportTables(getApplicationContext());

					String zipPath = null;
					// createBackupZip is given a null path and returns the path of the zip it
					// created.
					zipPath = FaAppShadow.getInstance().createBackupZip(zipPath);
					FaAppShadow.getInstance().resetPreferences(getApplicationContext());
					System.out.println("Filename : " + zipPath);

					File zipFile = new File(zipPath);

					InputStream inputStream = null;

					try {
						inputStream = new FileInputStream(zipFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// When the zip cannot be opened, streaming is skipped, but the sockets are
						// still closed below.
						break transfer;
					}

					Log.d("FileAway", "Total bytes to be sent: " + zipFile.length());

					byte[] buffer = new byte[2048];
					int counter = 0;
					int length = 0;
					// The loop ends on the first read shorter than the buffer, including -1 at end
					// of file. For example, a 5000-byte zip is sent as 2048, 2048 and 904 bytes. A
					// write failure is logged, and reading continues.
					while (true) {
						counter = counter + 1;
						try {
							length = inputStream.read(buffer, 0, buffer.length);
							try {
								System.out.println("Bufffffffffffffffffffffffffer " + buffer.length);

								if (length > 0) outs.write(buffer, 0, length);
							}
							catch (IOException e) {
								Log.e("FileAway", "Exception during write", e);
							}
							// A short read marks the end of the file
							if (length != buffer.length) {
								System.out.println("Counter------------   " + counter);
								zipFile.delete();
								break;
							}
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					}
					inputStream.close();
				} catch (IOException e) {
					Log.e("FileAway", "socket not created", e);
				}
			}
		}
		try {
			if (socket != null)
				socket.close();
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Ends the export only if it is still marked active, because a listen failure has already
		// ended it.
		if(shadow.isBtExporting()) {
			shadow.endBtExport();
		}
		Log.v("FileAway", "<<BTExportService");
		FaAppShadow.getInstance().hasIdentity = true;
		return;
	}
}
