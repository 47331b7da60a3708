/*
 * Screen for exporting business cards either over Bluetooth or over a Wi-Fi hotspot. The Bluetooth
 * button saves two sharing preferences, asks for discoverability if needed and then starts a
 * background export service. A handler then checks an app-wide export flag every second to show or
 * hide a progress animation. The Wi-Fi button runs one background task at a time. The transfer
 * callbacks this class implements dismiss the progress dialog, cancel that task and show a toast
 * when a transfer ends or fails. Back-key and pause/resume handling work through the shared
 * FaAppShadow singleton's notifyEnabled and autoCompress flags.
 */
package in.co.lanrano.fileaway;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.co.lanrano.acf.Presenter;
import in.co.lanrano.acf.View2;
import in.co.lanrano.a.WifiFileSharePresenter;
import in.co.lanrano.fileaway.core.AppInitializer;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.ScreenState;
import in.co.lanrano.fileaway.ar.FileAwayIds;

import java.util.ArrayList;

public class ShareBusinessCards extends Activity implements View2
{
	private FileAwayIds transferSession = null;
	private BluetoothAdapter bluetoothAdapter;
	private Button wifiButton;

	/**
	 * Tab switched to on Back in single-pane mode when the tab container has no history left to go
	 * back to.
	 */
	private final String browseScreenName = "FaBrowseCards";
	TextView messageText;

	Dialog progressDialog;
	ImageView progressImage;
	ImageView logoImage;
	AnimationDrawable progressDrawable;
	AnimationDrawable loadingDrawable;

	/**
	 * Created in onCreate and refreshed in onDestroy; no other method here uses it.
	 */
	Presenter exportManager;
	/**
	 * Non-null while a Wi-Fi export task exists. The Wi-Fi button only starts a new task when this
	 * is null. The finish, failure and error callbacks and onDestroy cancel the task and clear
	 * this field, so the button works again.
	 */
	HotspotBackupTask exportTask;

	/**
	 * Starts the Bluetooth export service only when the app-wide flag says no export is running,
	 * then schedules the progress poll. The handler and runnable are built on the first call and
	 * reused after that. removeCallbacks in onDestroy drops every pending post of the runnable.
	 */
	private void startExportService() {
		FaAppShadow shadow = FaAppShadow.getInstance();
		Log.v("FILEAWAY", "isBTExportRunning " + shadow.isBtExporting());
		if (!shadow.isBtExporting()) {
			startService(new Intent(ShareBusinessCards.this,
					in.co.lanrano.fileaway.BTExportService.class));
			Log.v("FILEAWAY", "Export --- ");

			if (pollHandler == null) {
				pollHandler = new Handler();
				pollRunnable = new Runnable() {

					@Override
					public void run() {
						// The view and its animation are looked up again on each tick; the view's
						// background must be an AnimationDrawable or the cast throws.
						progressImage = (ImageView) findViewById(R.id.progressbarShare);
						progressDrawable = (AnimationDrawable) progressImage
								.getBackground();

						if (FaAppShadow.getInstance().isBtExporting()) {
							Log.v("FILEAWAY", "isBTExportRunning");
							progressImage.setVisibility(View.VISIBLE);
							if (!progressDrawable.isRunning()) {
								progressDrawable.start();
							}
						} else {
							Log.v("FILEAWAY", "not BTExportRunning");
							progressImage.setVisibility(View.INVISIBLE);
							progressDrawable.stop();
						}
						// Reposting from inside run keeps the poll ticking once a second until
						// onDestroy removes the callbacks.
						pollHandler.postDelayed(this, 1000);
					}
				};
			}
			pollHandler.postDelayed(pollRunnable, 1000);
		}
	}

	/**
	 * Dismissing the dialog is pushed to the UI thread, while the task is cancelled on the calling
	 * thread. For the message "timeout", the toast reads "ERROR : timeout. Please try again!".
	 */
	@Override
	public void showError(final String message) {
		Log.v("FILEAWAY", "server side connectionFailedToPeripheral ");

		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});

		if (exportTask != null) {
			exportTask.cancel(true);
			exportTask = null;
		}

		String msg = "ERROR : " + message + ". Please try again!";

		FaAppShadow.getInstance().showToast(ShareBusinessCards.this, msg);
	}

	@Override
	public void setEnabled(boolean connected) {
		Log.v("FILEAWAY", "server side connectedToPeripheral " + connected);
	}

	@Override
	public void setBusy(boolean state) {
		Log.v("FILEAWAY", "server side onRadioStateChanged " + state);
		// Only a true state does anything, and only while a progress dialog exists: the message
		// text switches to the exporting notice.
		if (state) {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog != null) {
						messageText.setText("Exporting Data. Please wait...");
					}
				}
			});
		}
	}

	@Override
	public void showProgress() {
		Log.v("FILEAWAY", "server side dataTranferInProgress ");

	}

	@Override
	public void onTransferFailed(String message) {
		Log.v("FILEAWAY", "server side onDataTransferFinishedWithError ");
		
		
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});

		if (exportTask != null) {
			exportTask.cancel(true);
			exportTask = null;
		}
		String msg = "ERROR : " + message + ". Please try again!";

		FaAppShadow.getInstance().showToast(ShareBusinessCards.this, msg);
	}

	/**
	 * Runs the same cleanup as the failure path, then shows a success toast instead of an error.
	 */
	@Override
	public void onTransferFinished() {
		Log.v("FILEAWAY", "server side onDataTransferFinishedWithSuccess ");

		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});

		if (exportTask != null) {
			exportTask.cancel(true);
			exportTask = null;
		}

		String msg = "Your cards exported successfully";
		FaAppShadow.getInstance().showToast(ShareBusinessCards.this, msg);

	}

	@Override
	public void setItems(final ArrayList devices) {
		Log.v("FILEAWAY", "server side onFoundActiveDevices ");
	}

	/**
	 * Values of msg.what that messageHandler understands; a state change is accepted but does
	 * nothing.
	 */
	static final int MESSAGE_STATE_CHANGE = 1;
	static final int MESSAGE_DEVICE_NAME = 4;
	static final int MESSAGE_TOAST = 5;
	String deviceName = null;

	/**
	 * Handler for transfer status messages
	 */
	public final Handler messageHandler = new Handler() {

		// A device-name message keeps the bundle's "device_name" string in deviceName before
		// toasting it. A toast message shows the bundle's "toast" string as it is. Any other what
		// value is ignored.
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MESSAGE_STATE_CHANGE:

				break;

			case MESSAGE_DEVICE_NAME:

				deviceName = msg.getData().getString("device_name");
				Toast.makeText(getApplicationContext(),
						"Connected to " + deviceName, Toast.LENGTH_SHORT)
						.show();
				break;

			case MESSAGE_TOAST:

				Toast.makeText(getApplicationContext(),
						msg.getData().getString("toast"), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	

	private Runnable pollRunnable;
	private Handler pollHandler;

	

	/**
	 * Writes two flags to the private "faGlobal" preferences, each the negation of its checkbox. A
	 * checked contact box stores ContactInformation=false and an unchecked one stores true; the
	 * label box sets Tag the same way. commit writes synchronously, so the values are on disk
	 * before startBluetoothExport runs.
	 */
	public void saveSharePreferences() {
		SharedPreferences pref = getSharedPreferences("faGlobal",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();

		CheckBox chkboxForContact = (CheckBox) findViewById(R.id.chkboxForContact);
		if (chkboxForContact.isChecked()) {
			edit.putBoolean("ContactInformation", false);
		} else {
			edit.putBoolean("ContactInformation", true);
		}
		CheckBox chkboxForLabel = (CheckBox) findViewById(R.id.chkboxForLabel);

		if (chkboxForLabel.isChecked()) {
			edit.putBoolean("Tag", false);
		} else {
			edit.putBoolean("Tag", true);
		}
		
		edit.commit();
	}

	

	/**
	 * Starts the Bluetooth sync
	 */
	public void startBluetoothExport() {

		// Get local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null) {
			Toast.makeText(getApplicationContext(),
					"Bluetooth not supported in Device ", Toast.LENGTH_SHORT)
					.show();
		} else if (!bluetoothAdapter.isEnabled()
				|| bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			// Bluetooth being off, or the device being anything but connectable and discoverable,
			// leads to a request for 60 seconds of discoverability. The system also turns
			// Bluetooth on as part of that request. The export then starts from onActivityResult
			// rather than here.
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
			// Request code 6 is handled in onActivityResult
			startActivityForResult(discoverableIntent, 6);
			Log.v("FILEAWAY", "Enabled " + bluetoothAdapter.isEnabled());
		} else {
			startExportService();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case 6:
			// A discoverability request returns the granted duration as its result code, so 60
			// means the user accepted the 60-second request. A refusal returns RESULT_CANCELED,
			// and nothing starts.
			if (resultCode == 60) {
				Toast.makeText(getApplicationContext(), "Bluetooth Enable ",
						Toast.LENGTH_SHORT).show();
				startExportService();
			}
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharebusinesscard);
		overridePendingTransition(R.anim.slide_enter_from_right,R.anim.slide_exit_from_righttoleft);

		Button bluetoothButton = (Button) this.findViewById(R.id.btnShareContinueUsingBT);

		bluetoothButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveSharePreferences();
				startBluetoothExport();
			}
		});

		exportManager = new WifiFileSharePresenter();
		wifiButton = (Button) findViewById(R.id.btnShareContinueUsingWiFi);

		wifiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The null check stops a second tap from launching a parallel task while one is
				// still held.
				if (exportTask == null) {
					exportTask = new HotspotBackupTask(ShareBusinessCards.this, (byte) 0);
					exportTask.execute();
				}
			}
		});

		new AppInitializer();
	}

	@Override
	protected void onDestroy() {
		if (transferSession != null) {
			transferSession = null;
		}

		if (bluetoothAdapter != null) {
			bluetoothAdapter = null;
		}

		if (exportManager != null) {
			exportManager.refresh();
		}

		if (exportTask != null) {
			exportTask.cancel(true);
			exportTask = null;
		}

		// Removing the poll stops the self-reposting runnable from touching this activity's views
		// after it is destroyed.
		if (pollHandler != null) {
			pollHandler.removeCallbacks(pollRunnable);
		}
		Log.v("FILEAWAY", "onDestroy() ----------- ShareBusinessCards");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first sets notifyEnabled, which onPause then reads to skip its screen-state step
		// and onResume consumes. Twin-pane mode returns to the grid tab. Single-pane mode steps
		// back through the tab host's history, or falls back to the browse tab.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FaAppShadow.getInstance().notifyEnabled = true;
			if (!(FaAppShadow.getInstance().isSinglePaneMode())) {
				// TWIN PANE
				FaHomeNewDesign.switchTab("GridViewPager");
			} else if (FaAppShadow.getInstance().isSinglePaneMode()) {
				// SINGLE PANE
				FaHomeNewDesign tabContainer = (FaHomeNewDesign) getParent();

				if (tabContainer.canGoBack()) {
					tabContainer.goBack();
				} else {
					FaHomeNewDesign.switchTab(browseScreenName);
				}
			}
			
		}
		// Returns true for every key, so keys other than Back are consumed here too and never
		// reach default handling.
		return true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The screen-state step runs only when Back has not flagged notifyEnabled before leaving.
		if (!FaAppShadow.getInstance().notifyEnabled) {
			System.out.println(FaAppShadow.getInstance().getCurrentTimeString());
			new ScreenState();
			FaAppShadow.getInstance().getCurrentTimeString();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// notifyEnabled is one-shot: a resume that finds it set clears it and turns autoCompress
		// off. Any other resume turns autoCompress on, and the screen-state step below runs.
		if (FaAppShadow.getInstance().notifyEnabled) {
			System.out.println("Call from intent " + "      B");
			FaAppShadow.getInstance().notifyEnabled = false;
			FaAppShadow.getInstance().autoCompress = false;
		} else {
			FaAppShadow.getInstance().autoCompress = true;
		}

		if (FaAppShadow.getInstance().autoCompress) {
			// Normal flow
			new ScreenState();
			FaAppShadow.getInstance().getCurrentTimeString();
		}
	}
}
