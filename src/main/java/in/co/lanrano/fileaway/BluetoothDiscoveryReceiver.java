/*
 * Collects Bluetooth devices found during discovery into lists on the business-card screen. When
 * discovery ends, it shows either a message or the device picker.
 */
package in.co.lanrano.fileaway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
  final ImportBusinessCards cards;

  BluetoothDiscoveryReceiver(final ImportBusinessCards cards) {
    this.cards = cards;
  }

  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (BluetoothDevice.ACTION_FOUND.equals(action)) {

      Log.v("FileAway", ">>onReceive:" + "BTDeviceFound");
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

      // Devices are deduplicated by name, so when two devices share a name only the first one's
      // address is kept.
      if (!cards.deviceNames.contains(device.getName())) {
        cards.deviceNames.add(device.getName());
        // Names and addresses are added together, so the same index in both lists refers to the
        // same device.
        cards.deviceAddresses.add(device.getAddress());
      }

    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
      Log.v("FileAway", ">>onReceive:" + "BTDevice Discovery Finish");
      // Only the end-of-discovery broadcast decides between the toast and the list dialog.
      if (cards.deviceNames.size() == 0) {
        Toast.makeText(context, "No devices found.", Toast.LENGTH_SHORT).show();
      } else {
        cards.showDeviceListDialogMethod();
      }
    }
  }
}
