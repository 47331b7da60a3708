package in.co.lanrano.a;

import in.co.lanrano.acf.Document;
import in.co.lanrano.acf.Presenter;
import in.co.lanrano.acf.View2;

import java.io.File;

/**
 * The Presenter of the Wi-Fi share: openDocument serves a file from this device's access point,
 * createDocument scans for such access points and receiveFrom downloads from the one picked.
 * Each activity makes its own; dispose and refresh stop whichever side is active.
 */
public class WifiFileSharePresenter implements Presenter {
	private WifiFileShareServer server;
	private ClientController client;

	/**
	 * Exception messages may be null; the views always get a text.
	 */
	public static String formatMessage(String message) {
		if (message == null)
			return "Unknown error";
		return message;
	}

	@Override
	public Document openDocument(View2 view, File file) {
		server = new WifiFileShareServer(view, file);
		server.start();
		return server;
	}

	@Override
	public Document createDocument(View2 v, File path) {
		client = new ClientController(v, path);
		client.start();
		return client;
	}

	/**
	 * ssid names the access point the user picked.
	 */
	@Override
	public void receiveFrom(String ssid) {
		client.openFile(ssid);
	}

	@Override
	public void refresh() {
		dispose();
	}

	@Override
	public void dispose() {
		if (server != null) {
			server.stop();
			server = null;
		}
		if (client != null) {
			client.stop();
			client = null;
		}
	}
}
