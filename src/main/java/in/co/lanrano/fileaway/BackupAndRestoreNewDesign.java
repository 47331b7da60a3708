/*
 * Runs the backup and restore screen, with local and Dropbox backups and restores. It starts
 * BackupService and RestoreService and passes them the zip path and target account as intent
 * extras. Progress is shared through the FaAppShadow singleton's flags, which a one-second polling
 * loop reads to enable buttons, run animations and start the Dropbox upload once a backup
 * finishes. Dropbox access tokens are loaded from the "prefs" shared preferences when the session
 * is built and saved there in onResume after a login. The polling loop starts in onResume and
 * stops in onPause.
 */
package in.co.lanrano.fileaway;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.AutoCompressor;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FileRecord;
import in.co.lanrano.fileaway.core.PageTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class BackupAndRestoreNewDesign extends Activity implements OnClickListener{
	private String androidVersion = null;
	private String osName = null;
	/**
	 * Map and list fields for the account picker; accountNames and accountTypes are rebuilt as
	 * parallel lists by showAccountDialog.
	 */
	public Hashtable valueMap = new Hashtable();
	public ArrayList accountNames,accountTypes;
	ListView accountList;
	/**
	 * Both stay null when the user picks the "Phone" entry, and are sent to RestoreService that
	 * way.
	 */
	public String selectedAccountName = null;
	public String selectedAccountType;
	private Context context = null;
	/**
	 * Full path of the zip chosen for restore, as zipDir plus the file name; sent to
	 * RestoreService as UNZIPFILEPATH.
	 */
	public String backupFilePath = null;
	public Dialog accountDialog;
	AnimationDrawable backupAnimation;
	ImageView backupProgressView;
	ImageView customProgressBarView;
	AnimationDrawable restoreProgressAnimation;
	public ArrayList<FileRecord> backupRecords = new ArrayList<FileRecord>();
	private ArrayList<FileRecord> cachedList = new ArrayList<FileRecord>();
	/**
	 * Copy of the shadow's running state, written only by the polling runnable; restore requests
	 * check it before opening the account picker.
	 */
	Boolean backupRunning = false;

	public Dialog dropboxChoiceDialog;
	private LinearLayout restoreOptionsLayout;
	public Dialog runningDialog;
	/**
	 * Decides whether the Dropbox backup button starts a backup or the session call for login.
	 */
	public boolean loggedIn;
	// Dropbox app credentials
	final static private String APP_KEY = "YOUR_APP_KEY";
	final static private String APP_SECRET = "YOUR_APP_SECRET";

	/**
	 * Preference file and keys holding the saved Dropbox token pair; buildSession reads them and
	 * onResume writes them.
	 */
	final static private String ACCOUNT_PREFS_NAME = "prefs";
	final static private String ACCESS_KEY_NAME = "ACCESS_KEY";
	final static private String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	private final String browseCardsPage = "FaBrowseCards";
	private final String gridPagerPage = "GridViewPager";
	private final String scheduleBackupPage = "ScheduleBackup";
	/**
	 * Passed to both session constructors in buildSession.
	 */
	private com.dropbox.client2.b.h accessType = com.dropbox.client2.b.h.APP_FOLDER;
	com.dropbox.client2.a_2 dbApi;
	/**
	 * Created when a Dropbox backup starts and dismissed by the polling runnable once
	 * dropboxBackupDone is set.
	 */
	ProgressDialog progressDialog;
	
	private void showToast(String msg) {
	    Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
	    error.show();
	}

	private void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
		// Logs every change of the flag at error level.
		Log.e("is login", ""+loggedIn);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the session used by the Dropbox API.
        com.dropbox.client2.android.a_2 session = buildSession();
        // The session is built before the layout is set, so dbApi exists for every later handler.
        dbApi = new com.dropbox.client2.a_2(session);
        
		setContentView(R.layout.backupandrestorenew);

	    if (APP_KEY.startsWith("CHANGE") ||
	            APP_SECRET.startsWith("CHANGE")) {
	        showToast("Please add appkey and appsecret code in backup and restore file. Try again.");
	        finish();
	    } else {
		    // Check if the app has set up its manifest properly.
		    Intent testIntent = new Intent("android.intent.action.VIEW");
		    // The test URI uses the "db-" scheme plus the app key; if no installed activity can
		    // handle it, the activity shows a toast and finishes.
		    String scheme = "db-" + APP_KEY;
		    String uri = scheme + "://1/test";
		    testIntent.setData(Uri.parse(uri));
		    PackageManager pm = getPackageManager();
		    if (0 == pm.queryIntentActivities(testIntent, 0).size()) {
		        showToast("URL scheme in your app's " +
		                "manifest is not set up correctly. You should have a " +
		                "com.dropbox.client2.android.AuthActivity with the " +
		                "scheme: " + scheme);
		        finish();
		    }
	    }


		overridePendingTransition(R.anim.slide_enter_from_right,
				R.anim.slide_exit_from_righttoleft);
		context = this;
		try {
			androidVersion = android.os.Build.VERSION.RELEASE;
			osName = "Android";
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		restoreOptionsLayout = (LinearLayout) findViewById(R.id.restore_option);
		final Button restoreFromLocalButton = (Button) findViewById(R.id.btnRestoreFromLocal);
		final Button restoreFromDropboxButton = (Button) findViewById(R.id.btnRestoreFromDropbox);
		
		// The login flag is seeded from the session just built, which holds a token only when
		// buildSession found both preference values.
		setLoggedIn(((com.dropbox.client2.android.a_2) dbApi.a()).g());
		restoreFromLocalButton.setOnClickListener(this);
		restoreFromDropboxButton.setOnClickListener(this);
		
		backupProgressView = (ImageView)findViewById(R.id.progressbarBackup);
		// Both progress images must have an AnimationDrawable background, or these casts throw.
		backupAnimation = (AnimationDrawable) backupProgressView.getBackground();
		
		customProgressBarView = (ImageView) findViewById(R.id.customProgressBar);
		restoreProgressAnimation = (AnimationDrawable) customProgressBarView.getBackground();

		new PageTracker();
	}

    /**
     * Builds the session from the app key pair, adding a stored access token only when both key
     * and secret are present in preferences; if either one is missing the session is built without
     * a token.
     */
    private com.dropbox.client2.android.a_2 buildSession() {
        com.dropbox.client2.b.f appKeyPair = new com.dropbox.client2.b.f(APP_KEY, APP_SECRET);
        String[] stored = null;
        SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
            stored = new String[] {key, secret};
        }
        com.dropbox.client2.android.a_2 session;
        if (stored != null) {
            // Reuse the access token saved by an earlier login.
            com.dropbox.client2.b.e accessToken = new com.dropbox.client2.b.e(stored[0], stored[1]);
            session = new com.dropbox.client2.android.a_2(appKeyPair, accessType, accessToken);
        } else {
            session = new com.dropbox.client2.android.a_2(appKeyPair, accessType);
        }
        return session;
    }
	

	
	/**
	 * Fills the parallel name and type lists with a "Phone" entry at index 0 followed by each
	 * device account, then shows them in a dialog. A tap starts RestoreService for backupFilePath,
	 * sets btMode so the polling loop treats the run as a restore, and starts the restore
	 * animation.
	 */
	public final void showAccountDialog(){
		
		try {
			AccountManager manager = AccountManager.get(context);
			Account[] accounts = manager.getAccounts();
			accountNames = new ArrayList<String>();
			accountTypes = new ArrayList<String>();
			accountNames.add("Phone");
			accountTypes.add("Phone");
			for(int i =0;i<accounts.length;i++){
				accountNames.add(accounts[i].name);
				accountTypes.add(accounts[i].type);
				Log.v("FILEAWAY" , accounts[i].name + " " + accounts[i].type );
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		accountDialog = new Dialog(context);
		accountDialog.setContentView(R.layout.listview);
		accountDialog.setTitle("Select Account");			
		accountList = (ListView) accountDialog.findViewById(R.id.lstForAccounts);
		
		
		TextView heading = new TextView(this);
		heading.setText("Please select an account into which contacts information will be restored");
		// The non-selectable header shifts list positions by one, which the click handler
		// subtracts.
		accountList.addHeaderView(heading,null,false);
		int headerCount = accountList.getHeaderViewsCount();
		AccountListAdapter adapter = new AccountListAdapter(this, getApplicationContext());
		accountList.setAdapter(adapter);	
		accountList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView arg0, android.view.View arg1,int position,long arg3) {
				int headerCount = accountList.getHeaderViewsCount();
				// Example: with one header, tapping position 1 gives index 0, the "Phone" entry;
				// position 2 gives index 1, the first device account.
				selectedAccountName = (String) accountNames.get(position - headerCount);
				selectedAccountType = (String) accountTypes.get(position - headerCount);
				// "Phone" is turned into null name and type before they are put into the intent.
				if(selectedAccountName.equals("Phone") || selectedAccountType.equals("Phone")){
					selectedAccountName = null;
					selectedAccountType = null;
				}	
				
				accountDialog.cancel();
				
				Intent intent = new Intent(BackupAndRestoreNewDesign.this, RestoreService.class);
				intent.putExtra("UNZIPFILEPATH", backupFilePath);
				intent.putExtra("ACCNAME", selectedAccountName);
				intent.putExtra("ACCTYPE", selectedAccountType);
				startService(intent);
				// Set before the service call returns so the next poll tick keeps the restore
				// animation running and leaves button texts alone.
				FaAppShadow.getInstance().btMode = true;
				customProgressBarView.setVisibility(View.VISIBLE);
				restoreProgressAnimation.start();
			}
		});
		accountDialog.show();
	}

	// Restores the backup file named by the shadow's Dropbox backup name.
	public final void restoreDropboxBackup(){
		// Refuses while a backup is running. Otherwise it needs the zip to exist and to be no
		// larger than getAvailableSpace() before the account dialog opens; a missing file is only
		// logged.
		if (!backupRunning) {
			String finalFileName = FaAppShadow.getInstance().dropboxBackupName;
			backupFilePath = FaAppShadow.zipDir + finalFileName;
			File file = new File(backupFilePath);
			if (file.exists()) {
				if (file.length() > FaAppShadow.getInstance().getAvailableSpace()) {
					Toast.makeText(getApplicationContext(),"No memory", Toast.LENGTH_SHORT).show();
				}
				else {
					showAccountDialog();
				}
			} else {
				Log.e("FileAway", "Filename is not found");
			}
		} else {
			showRunningDialog(true);
		}
	}

	
	private Handler handler;

	private Runnable refreshRunnable;

	/**
	 * Creates the handler and runnable only once; onPause clears both, so the next call after a
	 * pause builds them again. The runnable posts itself every 1000 ms until onPause removes it.
	 */
	final void startPolling() {
		if (handler == null) {
			handler = new Handler();
			refreshRunnable = new Runnable() {

				@Override
				public final void run() {

					// Buttons are looked up on each tick rather than held in fields.
					final Button backupButton = (Button) findViewById(R.id.btnScheduleBackup);
					final Button backupNowButton = (Button) findViewById(R.id.btnBackupNow);
					final Button restoreFromLocalButton = (Button) findViewById(R.id.btnRestoreFromLocal);
					final Button restoreFromDropboxButton = (Button) findViewById(R.id.btnRestoreFromDropbox);
					FaAppShadow fas = FaAppShadow.getInstance();
					// While a backup runs, all four buttons are disabled; the label and backup
					// animation change only when btMode is off, that is when the run is not a
					// restore.
					if (fas.isBackupRunning()) {
						Log.v("FILEAWAY" , ">>checkButtons"
								+ " backup running");

						backupNowButton.setEnabled(false);
						backupButton.setEnabled(false);
						restoreFromLocalButton.setEnabled(false);
						restoreFromDropboxButton.setEnabled(false);
						
						backupRunning = true;
						// isBackupMode() picks which button shows "Backing up...": the schedule
						// button or the backup-now button.
						if(!fas.btMode){
						if(fas.isBackupMode())
							backupButton.setText("Backing up...");
						else
							backupNowButton.setText("Backing up...");
						}
						
						if(!fas.btMode){
						if(!backupAnimation.isRunning()){
							backupProgressView.setVisibility(View.VISIBLE);
							backupAnimation.start();
						}	
						}	
					} else {

						Log.v("FILEAWAY" , ">>checkButtons" + " backup not running");
						backupButton.setEnabled(true);
						backupNowButton.setEnabled(true);
						restoreFromLocalButton.setEnabled(true);
						restoreFromDropboxButton.setEnabled(true);
						FaHomeNewDesign home = (FaHomeNewDesign) getParent();
				         // On tab 1 of the parent FaHomeNewDesign the backup-now button stays
				         // disabled even when idle.
				         if(home != null && home.currentTab == 1){
				        	 backupNowButton.setEnabled(false);
				         }
						backupRunning = false;
						if(fas.isBackupMode())
							backupButton.setText("Schedule Backup");
						else
							backupNowButton.setText("Backup Now");
						
						if(backupAnimation.isRunning()){
							backupProgressView.setVisibility(View.INVISIBLE);
							backupAnimation.stop();
						}							
						// The pending item id is reset and the restore animation stopped only when
						// btMode is off.
						if(!fas.btMode){
							FaAppShadow.getInstance().resetPendingItemId();
							if(restoreProgressAnimation.isRunning()){
							customProgressBarView.setVisibility(View.INVISIBLE);
							restoreProgressAnimation.stop();
							}	
			            }	
						// Once the service flags a Dropbox backup as done, the progress dialog
						// closes and the zip in zipDir is uploaded to the Dropbox root "/".
						// Clearing the flag afterwards makes this happen once per finished backup.
						if(FaAppShadow.getInstance().dropboxBackupDone)
						{		
							Log.e("UploadData", "Yes");
							if(progressDialog != null){
					    		progressDialog.dismiss();
					    	}
							File file = new File(FaAppShadow.zipDir+FaAppShadow.getInstance().dropboxBackupName);
							DropboxUploadTask dropboxTask = new DropboxUploadTask(BackupAndRestoreNewDesign.this, dbApi, "/",file);
							dropboxTask.execute();
							FaAppShadow.getInstance().dropboxBackupDone = false;
							
						}
						// Click listeners for the two backup buttons are rebound on every idle
						// tick.
						backupButton.setOnClickListener(BackupAndRestoreNewDesign.this);
						backupNowButton.setOnClickListener(BackupAndRestoreNewDesign.this);
					}
					// Reschedules this same runnable, which keeps the loop alive until
					// removeCallbacks in onPause.
					handler.postDelayed(this, 1000);
				}
			};
		}
		handler.postDelayed(refreshRunnable, 1000);
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 101:
			Dialog dialog = new Dialog(BackupAndRestoreNewDesign.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dropboxdialog);
			dialog.setCancelable(true);
			dropboxChoiceDialog = dialog;
			Button backupToDropboxButton = (Button) dialog
					.findViewById(R.id.backup_to_dropbox);
			Button backupToLocalButton = (Button) dialog
					.findViewById(R.id.backup_to_local);
			

			backupToDropboxButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {			
						// When not logged in, the session call is made instead of a backup;
						// onResume later saves the tokens and asks the user to choose again.
						if(!loggedIn)
						{
							((com.dropbox.client2.android.a_2) dbApi.a()).a(BackupAndRestoreNewDesign.this);
						}
						else{
							FaAppShadow fas = FaAppShadow.getInstance();
							if (fas.selectStorage()) {
								if (!fas.isBackupRunning()) {

									// Preferences are reset before each backup start, then
									// BackupService gets doAction "Activity" and a backupType of
									// "dropboxbackup" or "localbackup".
									FaAppShadow.resetPreferences(getApplicationContext());
									Intent intent = new Intent(
											BackupAndRestoreNewDesign.this,
											BackupService.class);
									intent.putExtra("doAction", "Activity");
									intent.putExtra("backupType", "dropboxbackup");
									startService(intent);
									// Polling must run so the finished backup can be detected and
									// its upload started.
									startPolling();
									// Shown when the backup starts. Only the polling runnable
									// dismisses it, once dropboxBackupDone is set.
									progressDialog = new ProgressDialog(BackupAndRestoreNewDesign.this);
							        progressDialog.setMessage("Backup Data........");
							        progressDialog.setCancelable(false);
							        progressDialog.show();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"NO SDCARD FOUND !!", Toast.LENGTH_LONG)
										.show();
							}
						}
								
						// The choice dialog is dismissed on every path, including the login and
						// no-card cases.
						dropboxChoiceDialog.dismiss();
				}
			});
			backupToLocalButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					FaAppShadow fas = FaAppShadow.getInstance();
					if (fas.selectStorage()) {
						if (!fas.isBackupRunning()) {
							FaAppShadow.resetPreferences(getApplicationContext());
							Intent intent = new Intent(
									BackupAndRestoreNewDesign.this,
									BackupService.class);
							intent.putExtra("doAction", "Activity");
							intent.putExtra("backupType", "localbackup");
							startService(intent);
							startPolling();
						}
					} else {
						Toast.makeText(getApplicationContext(),
								"NO SDCARD FOUND !!", Toast.LENGTH_LONG).show();
					}
					dropboxChoiceDialog.dismiss();
				}
			});
			return dialog;

		}
		return super.onCreateDialog(id);
	}


	public void onClick(View v) {
		// Every button is ignored, with a toast, while the shadow reports it is busy.
		if(FaAppShadow.getInstance().isBusy()){
			Toast.makeText(getApplicationContext(), "Import is still in progress. Please try again after sometime.", Toast.LENGTH_SHORT).show();
			return;
		}	
		switch (v.getId()) {
			case R.id.btnBackupNow:
				// Opens dialog id 101, which onCreateDialog builds.
				showDialog(101);
				break;
	
			case R.id.btnScheduleBackup:
					FaHomeNewDesign.switchTab(scheduleBackupPage);
					// Setting notifyEnabled makes the next onResume and onPause skip the
					// auto-compress run.
					FaAppShadow.getInstance().notifyEnabled = true;
					overridePendingTransition(R.anim.slide_enter_from_right,
							R.anim.slide_exit_from_righttoleft);
					new PageTracker();
					break;
	
			case R.id.btnRestoreFromLocal:					
	
					// Reads faBackups rows of category 'l' by column index: 0 as id, 1 as path, 2
					// as file name, 3 as kind.
					SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();
					backupRecords.clear();
					Cursor cursor = db.query("faBackups", null,
							" category = 'l'", null, null, null, null);
					cursor.moveToFirst();
					FileRecord record = null;
					while (!cursor.isAfterLast()) {
						record = new FileRecord();
						record.id = cursor.getInt(0);
						record.path = cursor.getString(1);
						String name = cursor.getString(2);
						File zipDirFile = new File(FaAppShadow.zipDir + name);
						boolean exists = zipDirFile.exists();
						if(exists){
							record.name = name;
							record.kind = cursor.getInt(3);
							// A record is added only for the last cursor row and only when its zip
							// exists in zipDir, so the list holds at most one record.
							if(cursor.isLast())
								backupRecords.add(record);
						}
						cursor.moveToNext();
					}
					cursor.close();
	
					Log.v("FILEAWAY", "no of backups : " + backupRecords.size());
					int index = backupRecords.size();
	
					if (backupRecords.size() > 0) {
						// index - 1 takes the last entry, which with one record is index 0.
						final FileRecord currentItem = backupRecords.get(index - 1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Restore Local Backup");
						// The record's path value is shown to the user as the backup's creation
						// time.
						builder.setMessage("Found Backup in local storage that was created on "	+ currentItem.path + ". Would you like to restore?");
						builder.setCancelable(false);
						builder.setPositiveButton("YES",	new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int id) {
										// Same checks as restoreDropboxBackup: not running, file
										// exists and fits in available space, then the account
										// picker.
										if (!backupRunning) {
	
											String finalFileName = currentItem.name;
											backupFilePath = FaAppShadow.zipDir + finalFileName;
											File file = new File(backupFilePath);
											if (file.exists()) {
												if (file.length() > FaAppShadow.getInstance().getAvailableSpace()) {
													Toast.makeText(getApplicationContext(),"No memory", Toast.LENGTH_SHORT).show();
												}
												else {
													showAccountDialog();
												}
											} else {
												Log.e("FileAway", "Filename is not found");
											}
	
										} else {
											showRunningDialog(true);
										}
									}
								});
						builder.setNegativeButton("NO",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int id) {
										dialog.cancel();
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Restore Local Backup");
						builder.setMessage("Could not find any Backup in local storage.");
						builder.setCancelable(false);
						builder.setNeutralButton("OK", null);
						builder.create();
						builder.show();
					}
					
				
					break;
	
			case R.id.btnRestoreFromDropbox:
					
					// checkNetwork shows its own toast on failure, so nothing else is shown here
					// when offline.
					boolean isInternetPresent = checkNetwork();
					if(isInternetPresent){
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("FileAway");
						builder.setMessage("Would you like to restore from Dropbox?");
						builder.setCancelable(false);
						builder.setPositiveButton("YES",	new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int id) {
										// Downloads from the Dropbox root "/" using the shared API
										// object.
										RestoreDownloadTask dropboxTask = new RestoreDownloadTask(BackupAndRestoreNewDesign.this, dbApi, "/");
							        	dropboxTask.execute();
									}
								});
						builder.setNegativeButton("NO",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int id) {
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();
					}		
	        	break;
					
			
		}
	}

	/**
	 * Returns true only when an active network exists and is both connected and available;
	 * otherwise it shows a toast and returns false.
	 */
	protected boolean checkNetwork(){
		boolean isInternetPresent = false;
	    ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    if (activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable())
	    {
	        // connected to the internet
	    	isInternetPresent = true;
	    }
	    else
	    {
	        // not connected to the internet
	 	   Toast.makeText(getApplicationContext(), "No Internet connection!", Toast.LENGTH_SHORT).show();

	    }
	    return isInternetPresent;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Uses the left-to-right transition when a launched activity returns.
		overridePendingTransition(R.anim.slide_enter_from_left,
				R.anim.slide_exit_from_lefttoright);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shows at most one running dialog at a time and closes it after one second. The title is set
	 * only for isRestore, and btMode chooses between the restore and backup text.
	 */
	public final void showRunningDialog(final Boolean isRestore){
		if(runningDialog == null)
		{
			runningDialog = new Dialog(this);
			if (isRestore) {
				if(FaAppShadow.getInstance().btMode)
					runningDialog.setTitle("Restore is Running....");
				else
					runningDialog.setTitle("Backup is Running....");
			}
			runningDialog.setCancelable(true);
			runningDialog.setCanceledOnTouchOutside(true);
			runningDialog.show();

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					runningDialog.dismiss();
					// Clearing the field lets the next call create a new dialog.
					if(runningDialog != null)
						runningDialog = null;
				}
			}, 1000);
		}
	}
	
	
	protected void onResume() {
		super.onResume();
	
		// On return from the Dropbox login flow, the session finishes authentication and its token
		// pair is saved to preferences so buildSession can reuse it next launch.
		com.dropbox.client2.android.a_2 session = (com.dropbox.client2.android.a_2) dbApi.a();
		if (com.dropbox.client2.android.a_2.a()) {
		    try {
		        // Completes the pending Dropbox authentication.
		    	session.b();


		        com.dropbox.client2.b.j tokens = null;
		        tokens = session.d();
		        String accessKey = tokens.a;
		        String accessSecret = tokens.b;

		        SharedPreferences.Editor editor = getSharedPreferences(ACCOUNT_PREFS_NAME,0).edit();
		        editor.putString(ACCESS_KEY_NAME, accessKey);
		        editor.putString(ACCESS_SECRET_NAME, accessSecret);
		        editor.commit();
		        setLoggedIn(true);
		        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setTitle("FileAway");
		        builder.setMessage("Connected to Dropbox! Please choose Backup/Restore again to continue.");
		        builder.setNeutralButton("OK",null);
		        builder.show();
		    } catch (IllegalStateException e) {
		        showToast("FileAway could not connect with Dropbox. Please try again later.");
		        Log.v("FILEAWAY", e.getLocalizedMessage());
		    }
		} 
		// autoCompress ends up as the inverse of notifyEnabled at entry, and notifyEnabled is
		// cleared. Example: after a key press notifyEnabled is true, so autoCompress becomes false
		// and no AutoCompressor runs.
		if(FaAppShadow.getInstance().notifyEnabled){
			FaAppShadow.getInstance().notifyEnabled = false;
			FaAppShadow.getInstance().autoCompress = false;
		}	
		else
			FaAppShadow.getInstance().autoCompress = true;
		if(FaAppShadow.getInstance().autoCompress){
			new AutoCompressor();
			FaAppShadow fas = FaAppShadow.getInstance();
			fas.getCurrentTimeString();
		} 
		// Restarts the poll loop that onPause stopped.
		startPolling();
	}
	
	/**
	 * Every key press sets notifyEnabled, so the following onPause skips auto-compress. Only the
	 * back key is consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Pager state false goes to the grid page. When true, the tab history goes back first,
	    	// otherwise the browse cards page is shown.
	    	if(!FaAppShadow.getInstance().isSinglePaneMode()){
	    		FaHomeNewDesign.switchTab(gridPagerPage);
	    	}
	    	else {
	    		if(FaAppShadow.getInstance().isSinglePaneMode()){
	    			FaHomeNewDesign home = (FaHomeNewDesign) getParent();
	    			if(home.canGoBack()){
	    				home.goBack();		
	    			}
	    			else
	    				FaHomeNewDesign.switchTab(browseCardsPage);
	    		}
	    	}
	    }
	    FaAppShadow.getInstance().notifyEnabled = true;
	    // Returns true for the back key and passes any other key to the superclass.
	    return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Drops references to lists, context, version strings and the API object before the superclass
	 * teardown.
	 */
	protected void onDestroy() {
		if(backupRecords != null){
	    	backupRecords = null;
	    }
		if(cachedList != null){
			cachedList = null;
		}
		if(context != null){
			context = null;
		}
		if(androidVersion != null){
			androidVersion = null;
		}
		if(osName != null){
			osName = null;
		}
		if(dbApi != null)
			dbApi = null;
		super.onDestroy();
	}
	
	protected void onPause() {
		// Auto-compress runs on pause only if no key press or schedule switch set notifyEnabled.
		if(!FaAppShadow.getInstance().notifyEnabled){
			new AutoCompressor();
			FaAppShadow fas = FaAppShadow.getInstance();
			fas.getCurrentTimeString();
		} 
		if (handler != null)
		{
			// Removes the pending tick, and clearing both fields makes startPolling build a new
			// handler on the next resume.
			handler.removeCallbacks(refreshRunnable);
			refreshRunnable = null;
			handler = null;
		}
		super.onPause(); 
	}
}
