package in.co.lanrano.fileaway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.co.lanrano.fileaway.core.FaAppShadow;

/**
 * Target of the scheduled local backup alarm: runs BackupService as a scheduled ("Broadcast")
 * local backup. After a reboot, when the alarms are gone, it schedules them again instead.
 */
public class FaBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FaAppShadow shadow = FaAppShadow.getInstance();
		if (!shadow.isInitialized())
			shadow.initialize(context.getApplicationContext(), context.getResources());
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			FaAppShadow.scheduleAlarms(context);
		} else {
			Intent backupIntent = new Intent(context, BackupService.class);
			backupIntent.putExtra("doAction", "Broadcast");
			backupIntent.putExtra("backupType", "localbackup");
			context.startService(backupIntent);
		}
	}
}
