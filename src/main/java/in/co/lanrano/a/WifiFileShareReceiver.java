/*
 * Lists nearby hotspots whose SSID starts with "ACF" after a Wi-Fi scan and hands them to the
 * client display. It unregisters itself after one result, and turns Wi-Fi off again when nothing
 * matched.
 */
package in.co.lanrano.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class WifiFileShareReceiver extends BroadcastReceiver {
	private WifiManager wifiManager;
	/**
	 * Raw list from WifiManager.getScanResults(), replaced on every broadcast.
	 */
	private List scanResults;
	private ClientController client;
	/**
	 * Reused across broadcasts, so it is cleared first; the display receives this same list object
	 * each time.
	 */
	private ArrayList foundSsids = new ArrayList();
	
	public WifiFileShareReceiver(WifiManager wm, ClientController client)
	{
		super();
		
		Log.v("ACF",">>ACFWifiFileShareClient:: wifi receiver.....");
		wifiManager = wm;
		this.client = client;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		
		Log.v("ACF",">>ACFWifiFileShareClient:: on receive.....");
		scanResults= wifiManager.getScanResults();
		Log.v("ACF",">>ACFWifiFileShareClient:: result: " + scanResults.size());
		
		if (foundSsids.size() > 0)
            foundSsids.clear();
		for (int i=0; i<scanResults.size(); i++)
        {
        	String ssid=((ScanResult)scanResults.get(i)).SSID.toString();
        	Log.v("ACF",">>ACFWifiFileShareClient::"+i+" -> "+ssid);
        	// Only SSIDs with the "ACF" prefix are kept, which includes the fixed SSID that
        	// WifiFileShareServer gives its access point.
        	if (ssid.startsWith("ACF"))
        	{
        		foundSsids.add(ssid);
        	}
        }
        client.display.setItems(foundSsids);
        // Unregistering here makes each registration yield at most one result.
        client.unregisterScanReceiver();
        // With no match, Wi-Fi is switched off and the busy state cleared; with matches, the
        // display stays busy.
        if (foundSsids.isEmpty() && wifiManager.isWifiEnabled())
        {
			wifiManager.setWifiEnabled(false);
			client.display.setBusy(false);
        }
	}
	
}
