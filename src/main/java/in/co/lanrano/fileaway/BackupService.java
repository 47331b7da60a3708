/*
 * Runs one backup per queued intent on the IntentService worker thread. It acquires the shared
 * FaAppShadow backup/restore lock, exports the database tables, and starts a backup of the
 * requested type, posting a notification if that start fails. For "Broadcast" actions it then
 * stores today's date and a predicted next backup date in FaPrefs. The lock is released only if it
 * was acquired. The singleton's hasIdentity flag is cleared for the duration of the work.
 */
package in.co.lanrano.fileaway;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaPrefs;

import java.util.Calendar;

public class BackupService extends IntentService {

	public BackupService() {
		super("FaBackup");
		// With redelivery on, an intent whose handling is cut short by the process being killed is
		// delivered again on restart.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// hasIdentity stays false from here until the final line of this method.
		FaAppShadow.getInstance().hasIdentity = false;
		FaAppShadow shadow = FaAppShadow.getInstance();
		boolean hasLock;
		String action, backupType;
		action = intent.getStringExtra("doAction");
		backupType = intent.getStringExtra("backupType");
		Log.v("backupType", backupType);
		Debug.startMethodTracing("FileBackupPart1");
		// The first flag passed to beginBackupOrRestore is true only for "Broadcast" actions.
		if (action.equals("Broadcast")) {
			hasLock = shadow.beginBackupOrRestore(true, false);
		} else
			hasLock = shadow.beginBackupOrRestore(false, false);

		if (hasLock) {
			shadow.getDatabase();
			shadow.exportTables(this);
			Debug.stopMethodTracing();
			// A false result posts a notification saying backup stopped for lack of space. The
			// available-space figure is logged.
			if (!shadow.startBackup(backupType)) {
				NotificationManager notificationManager = (NotificationManager) BackupService.this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon,
						"Notify", System.currentTimeMillis());
				Application applicationContext = BackupService.this
						.getApplication();
				CharSequence message = "Backup cannot continue because of insufficient space.";
				Intent i = new Intent(BackupService.this,
						BackupAndRestoreNewDesign.class);
				Log.e("Error:",
						(new StringBuilder(String.valueOf(FaAppShadow.getInstance().getAvailableSpace())))
								.toString());
				// Tapping the notification opens BackupAndRestoreNewDesign.
				PendingIntent contentIntent = PendingIntent.getActivity(
						BackupService.this, 0, i, 0);
				notification.setLatestEventInfo(applicationContext,
						"My notification", message, contentIntent);
				notificationManager.notify(0, notification);
			}
		} else
			Debug.stopMethodTracing();

		// Only "Broadcast" actions record dates, and they do so whether or not the lock was
		// acquired. Local and Dropbox backups each keep their own set of preference keys.
		if (action.equals("Broadcast")) {
			if (backupType.equals("localbackup")) {
				Calendar lastBackupDate = Calendar.getInstance();
				FaPrefs.saveInt("Date", lastBackupDate.get(Calendar.DATE), this);
				FaPrefs.saveInt("Month", lastBackupDate.get(Calendar.MONTH),
						this);
				FaPrefs.saveInt("Year", lastBackupDate.get(Calendar.YEAR), this);
				// Element 5 of the saved times is used as the number of days until the next
				// backup.
				int daycount = FaPrefs.loadTimes(this)[5];
				// Adding to DAY_OF_YEAR rolls the month and year forward. For example, 30 December
				// plus 3 days gives DATE 2, MONTH 0 and the next year. Calendar.MONTH is
				// zero-based.
				lastBackupDate.add(Calendar.DAY_OF_YEAR, daycount);
				FaPrefs.saveInt("predictDate", lastBackupDate.get(Calendar.DATE),
						this);
				FaPrefs.saveInt("predictMonth",
						lastBackupDate.get(Calendar.MONTH), this);
				FaPrefs.saveInt("predictYear", lastBackupDate.get(Calendar.YEAR),
						this);
			} else if (backupType.equals("dropboxbackup")) {
				Calendar lastBackupDate = Calendar.getInstance();
				FaPrefs.saveInt("dbDate", lastBackupDate.get(Calendar.DATE),
						this);
				FaPrefs.saveInt("dbMonth", lastBackupDate.get(Calendar.MONTH),
						this);
				FaPrefs.saveInt("dbYear", lastBackupDate.get(Calendar.YEAR), this);
				int daycount = FaPrefs.loadDbTimes(this)[5];
				lastBackupDate.add(Calendar.DAY_OF_YEAR, daycount);
				FaPrefs.saveInt("dbPredictDate",
						lastBackupDate.get(Calendar.DATE), this);
				FaPrefs.saveInt("dbPredictMonth",
						lastBackupDate.get(Calendar.MONTH), this);
				FaPrefs.saveInt("dbPredictYear",
						lastBackupDate.get(Calendar.YEAR), this);
			}
		}

		// Releasing the lock only when it was acquired keeps a failed attempt from ending another
		// caller's backup or restore.
		if (hasLock) {
			shadow.endBackupOrRestore();
		}
		FaAppShadow.getInstance().hasIdentity = true;
	}
}
