package in.co.lanrano.fileaway;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
  final ImportBusinessCards cards;

  BluetoothDiscoveryReceiver(final ImportBusinessCards importbusinesscards) {
    cards = importbusinesscards;
  }

  public final void onReceive(Context context, Intent intent) {
    String s = intent.getAction();
    if ("android.bluetooth.device.action.FOUND".equals(s)) {

      Log.v("FileAway", ">>onReceive:" + "BTDeviceFound");
      BluetoothDevice bluetoothdevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

      // Deduplicated by name, and the address is added only with a new name, so both lists stay
      // index-aligned. Two devices with the same name keep the first address.
      if (!cards.deviceNames.contains(bluetoothdevice.getName())) {
        cards.deviceNames.add(bluetoothdevice.getName());
        cards.deviceAddresses.add(bluetoothdevice.getAddress());
      }

    } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(s)) {
      Log.v("FileAway", ">>onReceive:" + "BTDevice Discovery Finish");
      // Discovery has ended: report that nothing was found, or let the user pick.
      if (cards.deviceNames.size() == 0) {
        Toast.makeText(context, "No devices found.", Toast.LENGTH_SHORT).show();
      } else {
        cards.showDeviceListDialogMethod();
      }
    }
  }
}
