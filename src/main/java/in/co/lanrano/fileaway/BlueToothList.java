/*
 * Lists nearby Bluetooth devices by starting discovery and adding each ACTION_FOUND device to a
 * ListView adapter. A receiver registered in onCreate does the adding, and onDestroy unregisters
 * it. Tapping any row stops discovery. onActivityResult shows toasts about enabling Bluetooth and
 * discoverability. The pause and resume hooks drive PauseAction from the shared FaAppShadow flags.
 */
package in.co.lanrano.fileaway;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.PauseAction;

public class BlueToothList extends Activity {

	/**
	 * Holds one string per discovered device, made of the name followed by the address.
	 */
	ArrayAdapter adapter;

	BluetoothAdapter bluetoothAdapter;

	private ListView listView;

	private BroadcastReceiver discoveryReceiver;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// cases fall through; each toast re-checks the request code itself
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK)
				Toast.makeText(getApplicationContext(), "Bluetooth Enable ",
						Toast.LENGTH_SHORT).show();
		// Example: request 2 with RESULT_CANCELED enters here, shows no toast, and falls through
		// to case 4, which shows the "Not Descoverable" toast.
		case 2:
			if (requestCode == 2
					&& resultCode == Activity.RESULT_OK)
				Toast.makeText(getApplicationContext(),
						"Your Bluetooth Device is Descoverable  ",
						Toast.LENGTH_SHORT).show();
		case 3:
			if (resultCode == Activity.RESULT_CANCELED
					&& requestCode == 1)
				Toast.makeText(getApplicationContext(),
						"Bluetooth Not Enable ", Toast.LENGTH_SHORT).show();
		case 4:
			if (resultCode == Activity.RESULT_CANCELED
					&& requestCode == 2)
				Toast.makeText(getApplicationContext(),
						"Your Bluetooth Device is Not Descoverable ",
						Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetoothlist);
		listView = (ListView) findViewById(R.id.BTList);
		adapter = new ArrayAdapter(getApplicationContext(),
				android.R.layout.simple_list_item_1);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery starts only when the device has a Bluetooth adapter.
		if (bluetoothAdapter != null)
			bluetoothAdapter.startDiscovery();
		discoveryReceiver = new BroadcastReceiver() {

			@Override
			public final void onReceive(Context context, Intent intent) {
				if (BluetoothDevice.ACTION_FOUND.equals(intent
						.getAction())) {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// The name and address are joined with no separator.
					adapter.add(device.getName() + device.getAddress());
				}

			}

		};
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		registerReceiver(discoveryReceiver, filter);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public final void onItemClick(AdapterView parent, View view,
					int position, long id) {
				// A click only cancels discovery. The chosen item is not used.
				bluetoothAdapter.cancelDiscovery();
			}

		});

	}

	protected void onDestroy() {
		super.onDestroy();
		if (discoveryReceiver != null) {
			unregisterReceiver(discoveryReceiver);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When notifications are off, pausing creates a PauseAction and reads the current time
		// string. Neither result is kept.
		if (!FaAppShadow.getInstance().notifyEnabled) {
			new PauseAction();
			FaAppShadow.getInstance();
			FaAppShadow.getCurrentTimeString();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These branches leave autoCompress equal to notifyEnabled.
		if (!FaAppShadow.getInstance().notifyEnabled) {
			System.out.println("Call from intent       B");
			FaAppShadow.getInstance().notifyEnabled = false;
			FaAppShadow.getInstance().autoCompress = false;
		} else {
			FaAppShadow.getInstance().autoCompress = true;
		}
		// So the PauseAction steps run here on resume when notifications are on, and in onPause
		// when they are off.
		if (FaAppShadow.getInstance().autoCompress) {
			new PauseAction();
			FaAppShadow.getInstance();
			FaAppShadow.getCurrentTimeString();
		}

	}
}
