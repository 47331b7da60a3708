/*
 * Lists nearby Bluetooth devices found by discovery, marking those whose address matches a bonded
 * device, and starts an import and a connection when a paired entry is tapped. initBluetooth sets
 * up the list and registers one receiver for found-device, discovery and adapter-state broadcasts.
 * onPause unregisters that receiver and nulls filter, and onResume registers it again when filter
 * is null. If the adapter is off, the user is asked to enable it. onActivityResult either finishes
 * the activity on cancel or repeats the setup on success. The handler receives a connected socket
 * (what 0) or received bytes (what 1) and starts a connected thread or shows the text.
 */
package in.co.lanrano.fileaway;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.FaAppShadow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * The well-known Serial Port Profile UUID.
	 */
	public static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	BluetoothAdapter bluetoothAdapter;
	ArrayList pairedAddresses;
	ArrayList foundDevices;
	ListView deviceList;
	IntentFilter filter;
	BroadcastReceiver discoveryReceiver;
	ArrayAdapter deviceAdapter;

	/**
	 * what 0 expects a BluetoothSocket in obj, and what 1 expects a byte array.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				BluetoothSocket socket = (BluetoothSocket) msg.obj;
				BluetoothConnectedThread connectedThread = new BluetoothConnectedThread(
						MainActivity.this, socket);
				connectedThread.start();
				Toast.makeText(getApplicationContext(), "Connect",
						Toast.LENGTH_SHORT).show();
				// Sent through the new connected thread right after it starts.
				connectedThread.write("successfully connected".getBytes());

				break;
			case 1:
				byte[] buf = (byte[]) msg.obj;
				// Decodes the whole array with the platform default charset.
				String message = new String(buf);
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}
	};

	Set pairedDevices;

	private void restartDiscovery() {

		// Cancelling first means a discovery already in progress starts over.
		bluetoothAdapter.cancelDiscovery();
		bluetoothAdapter.startDiscovery();

	}

	final void requestEnable() {
		Intent enableBtintent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Request code 1; onActivityResult acts on the result code without checking this code.
		startActivityForResult(enableBtintent, 1);
	}

	private void loadPairedDevices() {

		pairedDevices = bluetoothAdapter.getBondedDevices();

		if (pairedDevices.size() > 0) {
			// Loop through paired devices
			for (Iterator iterator = pairedDevices.iterator(); iterator
					.hasNext();) {
				BluetoothDevice device = (BluetoothDevice) iterator.next();
				// Remember the address of each paired device; an unpaired one may share its name
				pairedAddresses.add(device.getAddress());
			}
		}

	}

	private void initBluetooth() {
		deviceList = (ListView) findViewById(R.id.lstDevices);
		deviceList.setOnItemClickListener(this);
		// Text view resource 0 makes the whole simple_list_item_1 layout the text view.
		deviceAdapter = new ArrayAdapter(getApplicationContext(),
				android.R.layout.simple_list_item_1, 0);
		deviceList.setAdapter(deviceAdapter);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		pairedAddresses = new ArrayList();

		filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		foundDevices = new ArrayList();

		discoveryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Discovery has found a device. Get the
					// BluetoothDevice
					// object and its info from the Intent.
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// foundDevices and deviceAdapter grow together, so a list position is also an
					// index into foundDevices.
					foundDevices.add(device);
					String paired = "";
					for (int i = 0; i < pairedAddresses.size(); i++) {
						if (device.getAddress().equals(pairedAddresses.get(i))) {
							paired = "(Paired)";
							break;
						}
					}
					deviceAdapter.add(device.getName() + " (" + paired
							+ ") \n" + device.getAddress());

				} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
						.equals(action)) {
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equals(action)) {
				} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					// If the adapter turns off, the user is asked to enable it again.
					if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
						requestEnable();
					}
				}

			}
		};

		// The same receiver is registered under four filters. filter ends up non-null, which
		// onResume reads as already registered.
		registerReceiver(discoveryReceiver, filter);
		// Register for broadcasts when discovery has started
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		registerReceiver(discoveryReceiver, filter);
		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(discoveryReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(discoveryReceiver, filter);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(getApplicationContext(),
					"Bluetooth must be enabled to continue", Toast.LENGTH_SHORT)
					.show();
			finish();
		} else if (resultCode == Activity.RESULT_OK) {
			// Setup runs again from scratch, recreating the lists and registering the receiver
			// again.
			initBluetooth();
			loadPairedDevices();
			restartDiscovery();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);

		initBluetooth();

		if (bluetoothAdapter == null) {
			Toast.makeText(getApplicationContext(), "No bluetooth detected",
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			{
				// Paired devices are loaded and discovery is started even while the enable request
				// is still pending.
				if (!bluetoothAdapter.isEnabled()) {
					requestEnable();
				}
				loadPairedDevices();
				restartDiscovery();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		// Only entries labelled "(Paired)" in onReceive pass this check.
		if (((String) deviceAdapter.getItem(position)).contains("Paired")) {
			BluetoothDevice device = (BluetoothDevice) foundDevices
					.get(position);

			// The import service starts only when no Bluetooth import is already running, but the
			// connect thread starts in every case.
			if (!FaAppShadow.getInstance().isBtImporting()) {
				Intent serviceIntent = new Intent(this,
						BTImportService.class);
				serviceIntent.putExtra("keyDeviceAddress",
						device.getAddress());
				startService(serviceIntent);
			}
			BluetoothConnectThread connectThread = new BluetoothConnectThread(
					this, device);
			connectThread.start();
		} else {
			Toast.makeText(getApplicationContext(), "device is not paired",
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered.
			unregisterReceiver(discoveryReceiver);
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
		}
		// onResume registers it again
		filter = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initBluetooth has registered the receiver unless a pause has unregistered it since
		if (filter == null) {
			filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(discoveryReceiver, filter);
		}
	}

}
