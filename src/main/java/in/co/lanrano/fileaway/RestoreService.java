/*
 * Restores backed-up data off the main thread: marks the shared app object as lacking identity,
 * opens a backup-or-restore session, unzips the file named in the intent extras, restores data for
 * the given account, then sets identity again.
 */
package in.co.lanrano.fileaway;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaAppShadow;

public class RestoreService extends IntentService {

	private Context context;
	public String accName;
	public String accType;

	public RestoreService() {
		super("RestoreService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		FaAppShadow shadow = FaAppShadow.getInstance();
		shadow.hasIdentity = false;
		// The returned flag decides whether endBackupOrRestore runs afterwards.
		boolean needToCloseDb = shadow
				.beginBackupOrRestore(false, true);
		String filePath = null;
		shadow.getDatabase();
		this.context = this;
		// Without extras, filePath, accName and accType stay null and are still passed on.
		if (intent.getExtras() != null) {
			filePath = intent.getExtras().getString("UNZIPFILEPATH");
			accName = intent.getExtras().getString("ACCNAME");
			accType = intent.getExtras().getString("ACCTYPE");
			Log.v("FILEAWAY", "Restore Service mAccName " + accName);
			Log.v("FILEAWAY", "Restore Service mAccType " + accType);
		}
		FaAppShadow.unzipFile(filePath);
		shadow.restoreData(accName, accType);
		if (needToCloseDb) {
			shadow.endBackupOrRestore();
		}
		shadow.hasIdentity = true;

	}

}
