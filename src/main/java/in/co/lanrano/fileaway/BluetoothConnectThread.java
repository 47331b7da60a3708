/*
 * Opens an RFCOMM client connection to one device on a background thread. On success it hands the
 * connected socket to the activity's handler as message 0.
 */
package in.co.lanrano.fileaway;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

final class BluetoothConnectThread extends Thread {
  final MainActivity activity;
  private final BluetoothDevice device;
  private final BluetoothSocket socket;

  public BluetoothConnectThread(final MainActivity activity, BluetoothDevice device) {
    this.activity = activity;
    BluetoothSocket tmpSocket = null;
    this.device = device;

    try {
      // If socket creation throws, socket stays null and run ends without connecting.
      tmpSocket = device.createRfcommSocketToServiceRecord(MainActivity.SPP_UUID);
    } catch (IOException e) { }

    socket = tmpSocket;
  }

  public final void run() {
    // Discovery is cancelled before connecting because an active scan slows down a connection.
    activity.bluetoothAdapter.cancelDiscovery();

    if (socket == null) {
      return;
    }
    try {
      socket.connect();
    } catch (IOException e) {
      try {
        socket.close();
      } catch (IOException closeException) {
        return;
      }
      return;
    }

    // This line is only reached after connect succeeds.
    activity.handler.obtainMessage(0, socket).sendToTarget();
  }
}
