package in.co.lanrano.a;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;

/**
 * Waits for one client on the server's socket, sends it the shared file and closes the
 * connection, so the receiver reads to the end of the stream.
 */
final class ExportTask extends AsyncTask<Void, Void, Void> {
	private final WifiFileShareServer server;

	ExportTask(WifiFileShareServer server) {
		super();
		this.server = server;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Log.v("ACF", ">>ACFExportTask:: waiting for a client...");
			Socket client = server.serverSocket.accept();
			server.clientSocket = client;
			server.exportFile();
			client.close();
		}
		catch (IOException e) {
			// stopServer closes the server socket under a waiting accept; that is no error
			if (!isCancelled())
				server.callback.showError(WifiFileSharePresenter.formatMessage(e.getLocalizedMessage()));
		}
		return null;
	}
}
