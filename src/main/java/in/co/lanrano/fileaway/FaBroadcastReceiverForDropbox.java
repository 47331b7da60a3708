package in.co.lanrano.fileaway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.co.lanrano.fileaway.core.FaAppShadow;

/**
 * Target of the scheduled Dropbox backup alarm: runs BackupService as a scheduled ("Broadcast")
 * Dropbox backup.
 */
public class FaBroadcastReceiverForDropbox extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FaAppShadow shadow = FaAppShadow.getInstance();
		if (!shadow.isInitialized())
			shadow.initialize(context.getApplicationContext(), context.getResources());
		Intent backupIntent = new Intent(context, BackupService.class);
		backupIntent.putExtra("doAction", "Broadcast");
		backupIntent.putExtra("backupType", "dropboxbackup");
		context.startService(backupIntent);
	}
}
