/*
 * Shares one file over a Wi-Fi hotspot. WifiManager's hidden hotspot methods are found by
 * reflection, and the constructor saves the current hotspot configuration as strings. setupServer
 * switches station Wi-Fi off, starts an open hotspot with a fixed SSID, opens a ServerSocket on
 * port 4040 and starts an ExportTask. exportFile streams the file to clientSocket, so clientSocket
 * must be set before it runs. stopServer cancels the task and, if the hotspot is up,
 * disableAccessPoint turns it off, restores the saved configuration, closes the sockets, deletes
 * the file and clears every field.
 */
package in.co.lanrano.a;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import in.co.lanrano.acf.View2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public final class WifiFileShareServer extends FileShareEndpoint {
	private WifiManager wifiManager;
	private File shareFile;
	private ExportTask exportTask;
	private String accessPointSsid;
	/**
	 * Every declared method of WifiManager's runtime class, matched by name with equalsIgnoreCase.
	 * disableAccessPoint sets it to null, so setupServer cannot run again on a stopped instance.
	 */
	private Method[] apMethods;
	/**
	 * Values are all strings. "wifi_preSharedKey" is present only when the saved auth algorithm
	 * BitSet was non-empty.
	 */
	private Hashtable savedConfig;
	private Handler handler;
	private Runnable cleanupRunnable;
	
	/**
	 * True only after setWifiApEnabled returned true; it gates stopServer's call to
	 * disableAccessPoint.
	 */
	public boolean apEnabled;
	public ServerSocket serverSocket;
	public Socket clientSocket;
	public View2 callback;
	
	public WifiFileShareServer(View2 activity, File sFile) {
		super();
		
		Log.v("ACF",">>ACFWifiFileShareServer:: initialize ACFWifiFileShareServer...");
		wifiManager = null;
		shareFile = null;
		exportTask = null;
		accessPointSsid = null;
		apMethods = null;
		savedConfig = null;
		handler = null;
		cleanupRunnable = null;
		apEnabled = false;
		serverSocket = null;
		clientSocket = null;
		callback = null;
		// The "ACF" prefix is what WifiFileShareReceiver filters scan results on.
		accessPointSsid = "ACFAccessPoint";
		callback = activity;
		apEnabled = false;
		// The View2 activity serves as the Context for the system service lookup.
		wifiManager = (WifiManager) callback.getSystemService(Context.WIFI_SERVICE);
		// the access point methods are hidden APIs, so they are looked up by name
		apMethods = wifiManager.getClass().getDeclaredMethods();
		
		Log.v("ACF",">>ACFWifiFileShareServer:: get configured wifi information...");
		Method[] arrayOfMethod = apMethods;
		int i = arrayOfMethod.length;
		
		for (int j=0; j<i; ++j) {
			Method localMethod = arrayOfMethod[j];
			// Every overload with this name is invoked with no arguments; one that needs arguments
			// throws IllegalArgumentException, which is only logged.
			if (localMethod.getName().equalsIgnoreCase("getWifiApConfiguration")) {
				try {
					WifiConfiguration savedWifi = (WifiConfiguration) localMethod.invoke(wifiManager);
					// BitSet.length() is the highest set bit index plus one, so it is 0 when no
					// algorithm bit is set.
					int algo = savedWifi.allowedAuthAlgorithms.length();
					savedConfig = new Hashtable();
					savedConfig.put("wifi_ssid", savedWifi.SSID);
					savedConfig.put("wifi_allowedAuthAlgorithms", String.valueOf(algo));
					if (algo != 0) {
						// A null key is stored as "" because Hashtable rejects null values.
						if (savedWifi.preSharedKey != null)
							savedConfig.put("wifi_preSharedKey", savedWifi.preSharedKey);
						else
							savedConfig.put("wifi_preSharedKey", "");
					}
					savedConfig.put("wifi_allowedKeyManagement", String.valueOf(savedWifi.allowedKeyManagement.length()));
					savedConfig.put("wifi_status", String.valueOf(savedWifi.status));
					savedConfig.put("wifi_hiddenSSID", String.valueOf(savedWifi.hiddenSSID));
				}
				catch (IllegalArgumentException e) {
					Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
				}
				catch (IllegalAccessException e) {
					Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
				}
				catch (InvocationTargetException e) {
					Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
				}
			}
		}
		shareFile = sFile;
	}
	
	/**
	 * Runs for each method named setWifiApEnabled, but only while apEnabled is true. It calls that
	 * method with a null configuration and false, then restores, then tears down. Since the
	 * teardown resets apEnabled, any later overload in the same loop is skipped.
	 */
	private void disableAccessPoint() {
		Log.v("ACF", ">>ACFWifiFileShareServer:: disable wifi access point...");
		Method[] arrayOfMethod = apMethods;
		int i = arrayOfMethod.length;
		
		for (int j=0; j<i; ++j) {
			Method m = arrayOfMethod[j];
			if (m.getName().equalsIgnoreCase("setWifiApEnabled") && apEnabled) {
				try {
					m.invoke(wifiManager, null, Boolean.valueOf(false));
					
					// restore the access point configuration saved in the constructor
        			Method[] arrayOfMethod2 = apMethods;
        			int length2 = arrayOfMethod2.length;
        			for (int i2=0; i2<length2; ++i2) {
        				Method localMethod = arrayOfMethod2[i2];
        			
        				// Restoring is skipped when the constructor saved nothing, for example
        				// when getWifiApConfiguration was not found.
        				if (((localMethod.getName().equalsIgnoreCase("setWifiApConfiguration")) && savedConfig != null && (!savedConfig.isEmpty()))) {
        					WifiConfiguration restoreWifiConfig = new WifiConfiguration();
        					restoreWifiConfig.SSID = (String) savedConfig.get("wifi_ssid");
        					Log.v("ACF",">>ACFWifiFileShareServer:: set ssid");
					
        					// A saved count above zero rebuilds open auth plus the saved key. For
        					// example, "0" goes to the else branch and sets KeyMgmt.NONE. Key
        					// management is chosen by the saved BitSet length: 2 or 5 set a bit,
        					// and any other value sets none.
        					if (Integer.parseInt((String) savedConfig.get("wifi_allowedAuthAlgorithms")) > 0) {
						
        						restoreWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        						Log.v("ACF",">>ACFWifiFileShareServer:: set authentication algorithm open");
        						restoreWifiConfig.preSharedKey = (String) savedConfig.get("wifi_preSharedKey");
        						Log.v("ACF",">>ACFWifiFileShareServer:: set pre shared key");
        						if (Integer.parseInt((String) savedConfig.get("wifi_allowedKeyManagement")) == 2) {
									
        							restoreWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        							Log.v("ACF",">>ACFWifiFileShareServer:: set key management wpa_psk");
        						} else if (Integer.parseInt((String) savedConfig.get("wifi_allowedKeyManagement")) == 5) {
									
        							restoreWifiConfig.allowedKeyManagement.set(4);
        							Log.v("ACF",">>ACFWifiFileShareServer:: set key management wpa2_psk");
							}
					} else {
						
        				restoreWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        				Log.v("ACF",">>ACFWifiFileShareServer:: set key management none");
					}
					// parseBoolean gives true only for "true", ignoring case.
					restoreWifiConfig.hiddenSSID = Boolean.parseBoolean((String) savedConfig.get("wifi_hiddenSSID"));
					Log.v("ACF",">>ACFWifiFileShareServer:: set hidden ssid");
					restoreWifiConfig.status = Integer.parseInt((String) savedConfig.get("wifi_status"));
					Log.v("ACF",">>ACFWifiFileShareServer:: set status");
        					
        					try {
        						localMethod.invoke(wifiManager, restoreWifiConfig);
        					}
        					catch (IllegalArgumentException e) {
        						Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
        					}
        					catch (IllegalAccessException e) {
        						Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
        					}
        					catch (InvocationTargetException e) {
        						Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
        					}
        				}
        			}
					
        			// Reached only if turning the hotspot off did not throw.
        			callback.setBusy(false);
					
        			// Each socket is nulled only once it reports closed. An IOException from close
        			// jumps to the catch below and skips the rest of this teardown.
        			if (serverSocket != null && serverSocket.isClosed() == false) {
        				serverSocket.close();
        			}
        			if (serverSocket != null && serverSocket.isClosed() == true) {
        				serverSocket = null;
        			}
        			if (clientSocket != null && clientSocket.isClosed() == false) {
        				clientSocket.close();
        			}
        			if (clientSocket != null && clientSocket.isClosed() == true) {
        				clientSocket = null;
        			}
					
        			if (exportTask != null) {
        				exportTask = null;
        			}
					
        			if (wifiManager != null) {
        				wifiManager = null;
        			}
					
        			// The shared file is deleted from storage, not only dereferenced.
        			if (shareFile.exists()) {
        				shareFile.delete();
        			}
        			if (shareFile != null) {
        				shareFile = null;
        			}
					
        			if (savedConfig != null && savedConfig.isEmpty() == false) {
        				savedConfig.clear();
        			}
        			if (savedConfig != null && savedConfig.isEmpty() == true) {
        				savedConfig = null;
        			}
					
        			if (apMethods != null) {
        				apMethods = null;
        			}
					
        			if (apEnabled != false) {
        				apEnabled = false;
        			}
					
        			// Pending callbacks are removed before the handler reference is dropped.
        			if (handler != null) {
        				handler.removeCallbacks(cleanupRunnable);
        				handler = null;
        				if (cleanupRunnable != null) {
        					cleanupRunnable = null;
        				}
        			}
				}
				catch (IllegalArgumentException e) {
					Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
				}
				catch (IllegalAccessException e) {
					Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
				}
				catch (InvocationTargetException e) {
					Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
				}
				catch (IOException e) {
					Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
				}
			}
		}
	}
	
	@Override
	public final void setupServer() {
		Log.v("ACF", ">>ACFWifiFileShareServer:: setup server...");
		boolean isWifiApConfigured = false;
		
		Log.v("ACF", ">>ACFWifiFileShareServer:: enable wifi access point...");
		if (wifiManager.isWifiEnabled()) {
			Log.v("ACF", ">>ACFWifiFileShareServer:: disable wifi...");
			wifiManager.setWifiEnabled(false);
		}

		Method[] arrayOfMethod = apMethods;
		int i = arrayOfMethod.length;

		for (int j=0; j<i; ++j) {
			Method m = arrayOfMethod[j];
			if (m.getName().equalsIgnoreCase("setWifiApEnabled")) {
				WifiConfiguration apConfig = new WifiConfiguration();
				apConfig.SSID = accessPointSsid;
				// Only the OPEN auth bit is set and no key is given.
				apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				
				try {
					// The reflective result is unboxed from Boolean.
					boolean enabled = (Boolean) m.invoke(wifiManager, apConfig, true);
				
					if (enabled) {
						Log.v("ACF",">>ACFWifiFileShareServer:: wifi access point enabled successfully.");
						apEnabled = true;
						Log.v("ACF",">>ACFWifiFileShareServer:: start server...");
					
        				if (apEnabled) {
        					Log.v("ACF",">>ACFWifiFileShareServer:: creating socket for exporting file...");
						
        					try {
        						// Clients reach the file on this fixed port.
        						serverSocket = new ServerSocket(4040);
        					}
        					catch (IOException e) {
        						Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
        					}
        					// The task receives this server so it can reach its sockets and
        					// exportFile.
        					exportTask = new ExportTask(this);
        					exportTask.execute(new Void[0]);
        				} else Log.v("ACF",">>ACFWifiFileShareServer:: wifi access point not enabled.");
					}
        			else {
        				Log.v("ACF",">>ACFWifiFileShareServer:: wifi access point can't enabled.");
        				apEnabled = false;
        			}
					
        			// The display stays busy only when the hotspot came up.
        			callback.setBusy(enabled);
					// The flag records that a setWifiApEnabled method was found and tried, even if
					// it failed. It stays false only when no method has that name.
					isWifiApConfigured = true;
				}
				catch (IllegalArgumentException e) {
					Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
					isWifiApConfigured = true;
				}
				catch (IllegalAccessException e) {
					Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
					isWifiApConfigured = true;
				}
				catch (InvocationTargetException e) {
					Log.v("ACF", ">>ACFWifiFileShareServer:: " + e.getLocalizedMessage());
					isWifiApConfigured = true;
				}
			}
		}
		
		if (isWifiApConfigured == false) {
			Log.v("ACF", ">>ACFWifiFileShareServer:: can't configure an access point.");
		}
	}
	
	@Override
	public final void stopServer() {
		Log.v("ACF", ">>ACFWifiFileShareServer:: stop server...");
		if (exportTask != null) {
			AsyncTask.Status s = exportTask.getStatus();
			
			if (s == AsyncTask.Status.FINISHED) {
				Log.v("ACF", ">>ACFWifiFileShareServer:: connection thread completed.");
			}
			else if (s == AsyncTask.Status.RUNNING || s == AsyncTask.Status.PENDING) {
				Log.v("ACF", ">>ACFWifiFileShareServer:: connection thread may running or pending...");
				
				try {
					exportTask.cancel(true);
				}
				catch (Exception e) {
					Log.v("ACF", ">>ACFWifiFileShareServer:: Exception->" + e.getLocalizedMessage());
				}
			}
		}
		
		if (apEnabled) {
			disableAccessPoint();
		}
	}
	
	@Override
	public final void exportFile() {
		// Counts loop passes, that is chunks, not bytes, although the log calls it bytes.
		int size = 0;
		
		Log.v("ACF", ">>ACFWifiFileShareServer:: export file...");
		if (clientSocket != null) {
			Log.v("ACF", ">>ACFWifiFileShareServer:: socket exporting file...");
			try {
				OutputStream output = clientSocket.getOutputStream();
				InputStream input = new FileInputStream(shareFile);
				byte[] buffer = new byte[2048];
				
				// The loop ends at the first read shorter than the buffer. For example, a
				// 5000-byte file reads 2048, 2048 and 904, so size becomes 3. An exact 4096-byte
				// file needs a third read that returns -1 and writes nothing.
				do {
					++size;
					int count = input.read(buffer, 0, buffer.length);
					if (count > 0) output.write(buffer, 0, count);
					// Progress is reported once per chunk, including the last, empty read.
					callback.showProgress();
					
					if (count != buffer.length) break;
				} while (true);
				
				// Completion is signalled before the stream is closed and the output flushed.
				callback.onTransferFinished();
				Log.v("ACF", ">>ACFWifiFileShareServer:: sent byte:" + size);
				input.close();
				output.flush();
				
			}
			catch (FileNotFoundException e) {
				// Each failure shows the formatted message and then stops the whole server, which
				// tears down the hotspot if it is enabled.
				String errorMessage = WifiFileSharePresenter.formatMessage(e.getLocalizedMessage());
				Log.v("ACF", ">>ACFWifiFileShareServer:: FileNotFound->" + errorMessage);
				callback.showError(errorMessage);
				stopServer();
			}
			catch (IOException e) {
				String errorMessage = WifiFileSharePresenter.formatMessage(e.getLocalizedMessage());
				Log.v("ACF", ">>ACFWifiFileShareServer:: IOException->" + errorMessage);
				callback.showError(errorMessage);
				stopServer();
			}
		}
	}
}
