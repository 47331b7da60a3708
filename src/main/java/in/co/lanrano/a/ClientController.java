package in.co.lanrano.a;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import in.co.lanrano.acf.Document;
import in.co.lanrano.acf.View2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The receiving side of the Wi-Fi share. start scans for the sender's access points (SSIDs that
 * begin with "ACF", handed to the display by WifiFileShareReceiver); openFile joins the one
 * picked, connects to the access point (its DHCP gateway) on port 4040 and saves the stream to
 * the target file until the sender closes it.
 */
public final class ClientController implements Document {
	private static final int PORT = 4040;

	public View2 display;
	private final File target;
	private WifiManager wifiManager;
	private WifiFileShareReceiver receiver;
	private Socket socket;

	public ClientController(View2 view, File target) {
		super();
		display = view;
		this.target = target;
	}

	@Override
	public void start() {
		Log.v("ACF", ">>ACFClientController:: scan for access points...");
		wifiManager = (WifiManager) display.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		receiver = new WifiFileShareReceiver(wifiManager, this);
		((Context) display).registerReceiver(receiver,
				new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();
	}

	/**
	 * One scan result is enough: the receiver calls this once it has handed the list on.
	 */
	public void unregisterScanReceiver() {
		if (receiver != null) {
			((Context) display).unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Joins the open access point ssid and downloads on a background thread. The display hears
	 * onTransferFinished on success, showError when no connection is made and onTransferFailed when
	 * the transfer breaks off.
	 */
	@Override
	public void openFile(final String ssid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				joinNetwork(ssid);
				try {
					socket = connect();
				}
				catch (IOException e) {
					display.showError(WifiFileSharePresenter.formatMessage(e.getLocalizedMessage()));
					return;
				}
				try {
					InputStream input = socket.getInputStream();
					OutputStream output = new FileOutputStream(target);
					byte[] buffer = new byte[2048];
					int count;
					while ((count = input.read(buffer)) != -1) {
						output.write(buffer, 0, count);
						display.showProgress();
					}
					output.close();
					socket.close();
				}
				catch (IOException e) {
					display.onTransferFailed(WifiFileSharePresenter.formatMessage(e.getLocalizedMessage()));
					return;
				}
				display.onTransferFinished();
			}
		}).start();
	}

	private void joinNetwork(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		int networkId = wifiManager.addNetwork(config);
		wifiManager.enableNetwork(networkId, true);
	}

	/**
	 * Joining takes a while, so the connection is tried once a second for ten seconds, each time
	 * to the gateway that the Wi-Fi service reports then.
	 */
	private Socket connect() throws IOException {
		IOException failure = null;
		for (int attempt = 0; attempt < 10; ++attempt) {
			int gateway = wifiManager.getDhcpInfo().gateway;
			String host = (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "."
					+ ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
			try {
				Log.v("ACF", ">>ACFClientController:: connect to " + host + ":" + PORT);
				return new Socket(host, PORT);
			}
			catch (IOException e) {
				failure = e;
			}
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				break;
			}
		}
		throw failure;
	}

	@Override
	public void stop() {
		unregisterScanReceiver();
		if (socket != null) {
			try {
				socket.close();
			}
			catch (IOException e) {
				Log.v("ACF", ">>ACFClientController:: " + e.getLocalizedMessage());
			}
			socket = null;
		}
	}

	@Override
	public void save() {
	}

	@Override
	public void close() {
		stop();
	}
}
