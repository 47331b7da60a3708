/*
 * Reads a connected Bluetooth socket in a loop and forwards each chunk to the activity's handler
 * as message 1. It also writes outgoing bytes to the same socket.
 */
package in.co.lanrano.fileaway;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class BluetoothConnectedThread extends Thread {
  final MainActivity activity;
  private final InputStream inputStream;
  private final OutputStream outputStream;
  private final BluetoothSocket socket;

  public BluetoothConnectedThread(final MainActivity activity, BluetoothSocket socket) {
    this.activity = activity;
    this.socket = socket;
    InputStream tmpIn = null;
    OutputStream tmpOut = null;
    try {
      tmpIn = socket.getInputStream();
      tmpOut = socket.getOutputStream();
    } catch (IOException e) { }

    inputStream = tmpIn;
    outputStream = tmpOut;
  }

  public final void run() {
    do {
      try {
        // A new buffer is made for each read, so a message still queued for the handler is not
        // overwritten by the next read.
        byte[] buffer = new byte[1024];
        int count = inputStream.read(buffer);
        // arg1 carries the number of bytes read into the buffer, and arg2 is fixed at -1.
        activity.handler.obtainMessage(1, count, -1, buffer).sendToTarget();
      } catch (IOException e) {
        // The loop ends only when a read throws, for example when the socket is closed.
        return;
      }
    } while (true);
  }

  public final void write(byte[] buffer) {
    try {
      outputStream.write(buffer);
    } catch (IOException e) { }
  }
}
