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
	private List scanResults;
	private ClientController client;
	private ArrayList foundSsids = new ArrayList();
	
	public WifiFileShareReceiver(WifiManager wm, ClientController クライエント)
	{
		super();
		
		Log.v("ACF",">>ACFWifiFileShareClient:: wifi receiver.....");
		wifiManager = wm;
		client = クライエント;
	}
	
	@Override
	public final void onReceive(Context cxt, Intent intnt) {
		
		Log.v("ACF",">>ACFWifiFileShareClient:: on receive.....");
		scanResults= wifiManager.getScanResults();
		Log.v("ACF",">>ACFWifiFileShareClient:: result: " + scanResults.size());
		
		if (foundSsids.size() > 0)
            foundSsids.clear();
		for (int i=0; i<scanResults.size(); i++)
        {
        	String str_ssid=((ScanResult)scanResults.get(i)).SSID.toString();
        	Log.v("ACF",">>ACFWifiFileShareClient::"+i+" -> "+str_ssid);
        	if (str_ssid.startsWith("ACF"))
        	{
        		foundSsids.add(str_ssid);
        	}
        }
        client.display.setItems(foundSsids);
        client.unregisterScanReceiver();
        if (foundSsids.isEmpty() && wifiManager.isWifiEnabled())
        {
			wifiManager.setWifiEnabled(false);
			client.display.setBusy(false);
        }
	}
	
}
