/*
 * Offers four ways to import business cards: picking one gallery image, switching to an albums tab
 * for several cards, receiving from a nearby Bluetooth device, or receiving a zipped export over
 * Wi-Fi. Button taps go to onClick, which refuses to start anything while the FaAppShadow
 * singleton reports busy. The gallery pick comes back through onActivityResult. Bluetooth
 * discovery fills deviceNames and deviceAddresses through a broadcast receiver shown in dialog
 * 501. The Wi-Fi presenter calls back through the View2 methods (setItems, onTransferFinished,
 * onTransferFailed) into dialog 502. Both dialogs share the single dialog and spinner fields,
 * which onPrepareDialog rebinds on every showing, and updateImportProgress polls the busy flag
 * once a second while an import runs.
 */
package in.co.lanrano.fileaway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.co.lanrano.a.WifiFileSharePresenter;
import in.co.lanrano.acf.Presenter;
import in.co.lanrano.acf.View2;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.PhotoSaveTask;
import in.co.lanrano.fileaway.core.SessionTracker;
import in.co.lanrano.fileaway.core.GalleryPickTracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ImportBusinessCards extends Activity implements View.OnClickListener,View2 {
	ImageView scanProgressBar;
	ImageView importProgressBar;
	TextView importMessage;
	private Button singleCardButton;
	private Button multipleCardsButton;
	private Button bluetoothButton;
	private Button wifiButton;
	/**
	 * Shared by dialogs 501 and 502; onCreateDialog and onPrepareDialog reassign it, and the
	 * receiver, setItems and the close buttons all look up their views through whichever dialog it
	 * currently holds.
	 */
	public Dialog dialog;
	
	
	/**
	 * Handler and callback exist only while polling is active; onPause clears both so the next
	 * updateImportProgress creates them again.
	 */
	private Handler handler;
	private Runnable handlerCallback;
	
	BluetoothAdapter bluetoothAdapter;

	/**
	 * Reset to false on each showing of a dialog and set to true once the presenter delivers a
	 * list, even an empty one; the Wi-Fi close button disposes the presenter only while it is
	 * still false.
	 */
	boolean devicesFound;
	AnimationDrawable scanAnimation;
	AnimationDrawable importProgressAnimation;

	/**
	 * Set when the Wi-Fi button is tapped and read back in onTransferFinished to unzip and then
	 * delete the same archive.
	 */
	private String zipFilePath;
	Presenter transferHelper;
	ArrayList foundDevices;

	String selectedImagePath;
	

	
	/**
	 * True while the multi-pane category chooser holds a picked gallery image in
	 * selectedImagePath; set back to false when the single-pane path starts saving at once.
	 */
	public static Boolean galleryImportPending = false;
	
	private final String browseCardsTab = "FaBrowseCards";					     
	private final String gridViewPagerTab = "GridViewPager";
	private final String importAlbumsTab = "ImportAlbums";
	
	AlertDialog.Builder categoryDialogBuilder;
	AlertDialog categoryDialog;
	
	Topic categoryStore;
	public static int selectedCategoryId; 
	private CardCategoryAdapter categoryAdapter;

	/**
	 * Parallel lists: index i of deviceNames is the row label for the address at index i of
	 * deviceAddresses, so they are appended together and cleared together, and a tapped row reads
	 * the address at the same position.
	 */
	ArrayList deviceNames = new ArrayList();
	ArrayList deviceAddresses = new ArrayList();
	BroadcastReceiver discoveryReceiver;
	private ArrayAdapter deviceAdapter;
	/**
	 * Receives the Wi-Fi peers found by the presenter. A non-empty list replaces the adapter of
	 * dialog 502's list, and tapping an entry starts receiving from it. An empty list closes the
	 * dialog with a toast. In both cases the scan spinner stops.
	 */
	@Override
	public void setItems(ArrayList devices)
	{
			devicesFound = true;		
			Log.v("FILEAWAY", "client side onFoundActiveDevices "+devices.size());	
			
			if(devices.size()>0)
			{

				// Kept in a field so the click listener resolves a position against the same list
				// the adapter shows.
				foundDevices = devices;
				
			ListView listView = (ListView) dialog.findViewById(R.id.lvDevices);
			deviceAdapter = new ArrayAdapter<String>(this, R.layout.list_item, foundDevices);
			listView .setAdapter(deviceAdapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				 
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
	            	dialog.dismiss();
	        		FaAppShadow.getInstance().startWifiImport();
	        		// Shows the progress spinner and starts the one-second polling if the
	        		// singleton now reports busy, before the receive begins.
	        		updateImportProgress();
	        		transferHelper.receiveFrom(((String) (foundDevices.get(position))));
	            }
	          
	       });
			}
			else
			{
				dialog.dismiss();
				FaAppShadow.getInstance().showToast(this, "No Device Found. Try again!");
				
			}
			
			// The spinner is hidden in both branches.
			scanProgressBar = (ImageView) dialog.findViewById(R.id.pbScanBTDevices);
			scanAnimation= (AnimationDrawable)scanProgressBar.getBackground();
			scanProgressBar.setVisibility(View.INVISIBLE);
			scanAnimation.stop();
		}

	/**
	 * setBusy and setEnabled only log the presenter's state changes.
	 */
	@Override
	public void setBusy(boolean status) {
		Log.v("FILEAWAY", "client side connectedToPeripheral "+status);			

	}

	@Override
	public void setEnabled(boolean radioOn) {
		Log.v("FILEAWAY", "client side onRadioStateChanged "+radioOn);	
	}

	@Override
	public void showProgress()
	{
		
	}
	/**
	 * Runs in a fixed order: open the database, unzip the received archive, restore data from it,
	 * delete the zip file, end the Wi-Fi import, then toast. The File object is made first only so
	 * the archive can be deleted after unzipping.
	 */
	@Override
	public void onTransferFinished() {
		// call restore data
		FaAppShadow.getInstance().getDatabase();

		File srcZipFile = new File(zipFilePath);
		FaAppShadow.getInstance().unzipFile(zipFilePath);
		FaAppShadow.getInstance().restoreData(null, null);
		srcZipFile.delete();
		FaAppShadow.getInstance().endWifiImport();
		Log.v("FILEAWAY", "client side onDataTransferFinishedWithSuccess ");	

		FaAppShadow.getInstance().showToast(this, "Your cards imported successfully");
	}

	@Override
	public void onTransferFailed(String errorMsg) {
		// Both failure callbacks end the Wi-Fi import and toast the same format, for example
		// "ERROR : timeout. Please try again!".
		Log.v("FILEAWAY", "client side onDataTransferFinishedWithError ");	
		FaAppShadow.getInstance().endWifiImport();
		FaAppShadow.getInstance().showToast(this, "ERROR : "+errorMsg+". Please try again!");
	}

	@Override
	public void showError(String errorMsg) {
		Log.v("FILEAWAY", "client side connectionFailedToPeripheral ");	
		FaAppShadow.getInstance().endWifiImport();
		FaAppShadow.getInstance().showToast(this, "ERROR : "+errorMsg+". Please try again!");
	}
	
	/**
	 * Expects onPrepareDialog to have bound scanProgressBar and scanAnimation already. An existing
	 * receiver is reused, and it is registered once for each of the two discovery actions.
	 */
	private void startBluetoothDiscovery()
	{
		 if (discoveryReceiver == null) 
		 {
			 discoveryReceiver = new BluetoothDiscoveryReceiver();

		}
		 registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		 registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		
		bluetoothAdapter.startDiscovery();
		scanProgressBar.setVisibility(View.VISIBLE);
		scanAnimation.start();
		
	}
	

	
	 /**
	  * Request code 1 is the gallery pick started in onClick; request code 2 is the
	  * discoverability request started in onPrepareDialog.
	  */
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		  

		Log.v("data from gellary", "requestCode : " + requestCode);
		
		if (requestCode == 1) // gallary
		{

			if (resultCode == Activity.RESULT_OK && data != null) {
				
				// Resolves the returned content URI to a file path by reading the DATA column of
				// the first cursor row; managedQuery ties the cursor to this activity's lifecycle.
				Uri uri = data.getData();
				
				String[] projection = { MediaStore.Images.Media.DATA };

				Cursor cursor = managedQuery(uri, projection, null, null, null);

				String imagePhysicalPath;
				
				startManagingCursor(cursor);
				int columnIndex = cursor.getColumnIndexOrThrow(ImageColumns.DATA);
				cursor.moveToFirst();

				 imagePhysicalPath = cursor.getString(columnIndex);
				Log.v("FILEAWAY", ">>getPhysicalPathFromUri: retrieved path: " + imagePhysicalPath);
				if (imagePhysicalPath == null) {
					Log.v("FILEAWAY", ">>ImportBusinessCards:importGalleryImage: NULL physical path. Returning.");
					return;
				}
				

				FaAppShadow faAppShadow = FaAppShadow.getInstance();

				// Check if required disk space is available. If not, return with an error message.
				if (faAppShadow.getAvailableSpace() < (new File(imagePhysicalPath).length())) {
					Toast.makeText(getApplicationContext(), "No more space on disk!", Toast.LENGTH_SHORT).show();
					return;
				}

				// Multi-pane mode stores the path and asks for a category first; single-pane mode
				// marks the app working and saves the photo at once through PhotoSaveTask.
				if (!(faAppShadow.isSinglePaneMode())) {

					selectedImagePath = imagePhysicalPath;
					galleryImportPending = true;
					categoryAdapter =  new CardCategoryAdapter(this,getApplicationContext());
					
					//This code will run only while Importing from Gallery one by one
					categoryDialogBuilder = new AlertDialog.Builder(this);
					categoryDialogBuilder.setCancelable(false);
		    		categoryDialogBuilder.setTitle("Select Categories");
					categoryDialogBuilder.setIcon(R.drawable.add_button);

		    		//add alertdialog builder
		    		categoryDialogBuilder.setAdapter(categoryAdapter,
		    		           new DialogInterface.OnClickListener() {
		    		               @Override
		    		               public void onClick(DialogInterface dialog, int which) {
		    		            	   // categoryStore is only set in onCreate in multi-pane mode,
		    		            	   // the same condition that leads here, so it is available
		    		            	   // for this lookup by the tapped index.
		    		            	   System.out.println("User clicked!"+categoryStore.getCategoryName(which));
		    		               }});

		    	
					categoryDialog = categoryDialogBuilder.create();
					
							categoryDialog.show();
				
					
				} else {
					faAppShadow.setWorking(true);
					PhotoSaveTask pst = new PhotoSaveTask(imagePhysicalPath);
					pst.execute();
					galleryImportPending = false;

					updateImportProgress();
				}
			}
			// On cancel, a zero-delay post hides the spinner and shows "No card imported". The
			// one-second timer then clears the message when it finishes.
			if (resultCode == Activity.RESULT_CANCELED) {
				Log.v("FILEAWAY", "ImportBusinessCards::onActivityResult RESULT_CANCELED ");


				final CountDownTimer timer = new CountDownTimer(1000,1000) {

					public void onFinish() {
						Log.v("FILEAWAY", "finish");
						importMessage.setText("");
						importMessage.setVisibility(View.INVISIBLE);
						
						
					}

					public void onTick(long millisUntilFinished) {
						// millisUntilFinished    The amount of time until finished.
						Log.v("FILEAWAY", "onTick : "+(1000-millisUntilFinished));

					}
				};
				
				Handler handler=new Handler();
		        handler.postDelayed(new Runnable() {
		            public void run() {
		            	importProgressBar.setVisibility(View.INVISIBLE);
		        		importProgressAnimation.stop();
		        		importMessage.setVisibility(View.VISIBLE);
		        		importMessage.setText("No card imported");
		        		timer.start();

		            }
		        }, 0);


			}
		} else if (requestCode == 2) // bluethooth
		{
			// The discoverability request reports the accepted duration as its result code, so 60
			// matches the duration requested in onPrepareDialog.
			if (resultCode == 60) // enabled

			{
				startBluetoothDiscovery();

			}

		}
	}
	
	/**
	 * Adds each found device to the parallel lists and refreshes the list in the current dialog,
	 * which case 501 backs with a DeviceNameAdapter over deviceNames. When discovery finishes, the
	 * spinner stops only if at least one device was listed.
	 */
	class BluetoothDiscoveryReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // a device that reports no name is listed by its address
                deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
                deviceAddresses.add(device.getAddress());
                ((BaseAdapter) ((ListView) dialog.findViewById(R.id.lvDevices)).getAdapter()).notifyDataSetChanged();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (deviceNames.size() == 0) {

                } else {
                	scanProgressBar.setVisibility(View.INVISIBLE);
            		scanAnimation.stop();
                }

                ((BaseAdapter) ((ListView) dialog.findViewById(R.id.lvDevices)).getAdapter()).notifyDataSetChanged();
            }
        }
    }

	/**
	 * Discovery has finished with devices found: the spinner stops and the device list is
	 * refreshed.
	 */
	final void showDeviceListDialogMethod() {
		// The cast below relies on the list's adapter being a BaseAdapter, which both
		// DeviceNameAdapter and ArrayAdapter are.
		scanProgressBar.setVisibility(View.INVISIBLE);
		scanAnimation.stop();
		((BaseAdapter) ((ListView) dialog.findViewById(R.id.lvDevices)).getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// One busy check guards all four import buttons, so no new import can start while another
		// is running.
		if (FaAppShadow.getInstance().isBusy()) {
			Toast.makeText(getApplicationContext(), "Import is still in progress. Please try again after sometime.", Toast.LENGTH_SHORT)
					.show();
		} else {

			switch (v.getId()) {
			case R.id.btnImportSingleCard: // single card
				
				
				Intent intentGallary = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Marks the coming pause and resume as caused by this screen's own intent, so
				// onPause and onResume skip the SessionTracker step.
				FaAppShadow.getInstance().notifyEnabled = true;
				// Both picker branches reset FaHomeNewDesign.newContactId to the same -999 value
				// before leaving this screen.
				FaHomeNewDesign.newContactId = -999;

				startActivityForResult(intentGallary, 1);
			    overridePendingTransition(R.anim.slide_enter_from_right,R.anim.slide_exit_from_righttoleft);
				
				new GalleryPickTracker();

				break;

			case R.id.btnImportMultiplecards: // multiple

				FaHomeNewDesign.newContactId = -999;
				FaHomeNewDesign.switchTab(importAlbumsTab);
				 overridePendingTransition(R.anim.slide_enter_from_right,R.anim.slide_exit_from_righttoleft);
				
				break;

			case R.id.btnImportFromBluetooth: // from bluetooth

				showDialog(501);

				break;

			case R.id.btnImportFromWifi: // from wifi

				// The pattern yields a 14-digit stamp with one-second resolution, so taps in
				// different seconds name different FAIE_ archives under zipDir.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss"); 
			 	Date now = new Date();
			 	String dateString = formatter.format(now);
			 	
			 	// onTransferFinished later unzips and deletes this same path.
			 	zipFilePath = FaAppShadow.zipDir+"FAIE_"+dateString+".zip";
				File srcZipFile = new File(zipFilePath);
				// The presenter gets the target file before dialog 502 opens; that dialog's
				// spinner runs until setItems or the close button stops it.
				transferHelper.createDocument(this, srcZipFile);
				showDialog(502);

				break;

			}
		}

	}
	
	/**
	 * Binds the four buttons to onClick and looks up the progress views. updateImportProgress uses
	 * those views, and onResume calls it right after this method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.importbusinesscard_testing);
		overridePendingTransition(R.anim.slide_enter_from_right,R.anim.slide_exit_from_righttoleft);
		if(!(FaAppShadow.getInstance().isSinglePaneMode()))
		{
			categoryStore = Topic.getInstance();
		}

		singleCardButton = (Button) findViewById(R.id.btnImportSingleCard);
		multipleCardsButton = (Button) findViewById(R.id.btnImportMultiplecards);
		bluetoothButton = (Button) findViewById(R.id.btnImportFromBluetooth);
		wifiButton = (Button) findViewById(R.id.btnImportFromWifi);


		singleCardButton.setOnClickListener(this);
		multipleCardsButton.setOnClickListener(this);
		bluetoothButton.setOnClickListener(this);
		wifiButton.setOnClickListener(this);
		
		 importProgressBar = (ImageView) findViewById(R.id.progressbarForImport);
		 importProgressAnimation= (AnimationDrawable)importProgressBar.getBackground();
		 importMessage = (TextView) findViewById(R.id.txtImportMsg);

	    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		transferHelper = new WifiFileSharePresenter();
		
	}
	
	/**
	 * Android caches a managed dialog per id, so this builds the shared layout once per id; what
	 * differs between 501 and 502 is set up in onPrepareDialog on every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.v("FileAway", ">>onCreateDialog");

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.btdevices);
		dialog.setCancelable(true);

		switch (id) {

		case 501:
			break;
		case 502:
			break;

		}
		return dialog;
	}

	@Override
	protected void onDestroy() {

		// The receiver may already be gone, because the Bluetooth close button unregisters it and
		// sets it to null.
		if(discoveryReceiver!=null)
		{
			unregisterReceiver(discoveryReceiver);
			discoveryReceiver=null;
		}
		if (dialog != null) {
			dialog = null;
		}
		if (deviceNames != null) {
			deviceNames = null;
		}
		if (deviceAddresses != null) {
			deviceAddresses = null;
		}
		super.onDestroy();
		Log.v("FILEAWAY", "onDestroy() ----------- ImportBusinessCards");
	}
	
	/**
	 * In multi-pane mode Back returns to the grid tab. In single-pane mode it steps back inside
	 * the parent tab container, or switches to the browse tab when nothing is left. Every key is
	 * consumed and also sets notifyEnabled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			
			 
			if(!(FaAppShadow.getInstance().isSinglePaneMode()))
			{
				// go to gridViewPagerTab
				FaHomeNewDesign.switchTab(gridViewPagerTab);
				
				 

				
			}
			else if (FaAppShadow.getInstance().isSinglePaneMode()) {
				// Assumes this activity runs inside a FaHomeNewDesign tab container.
				FaHomeNewDesign tabContainer =  ((FaHomeNewDesign)getParent());

				if(tabContainer.canGoBack())
				{
					tabContainer.goBack();
					
					
				}
				else
				{
					// go to browseCardsTab
					FaHomeNewDesign.switchTab(browseCardsTab);	

				}
			}
			

		
		}
		
		FaAppShadow.getInstance().notifyEnabled = true;
		

		return true;
		

	}
	
	
	
	@Override
	protected void onPause() {
		// Stops the pending progress poll; onResume restarts it through updateImportProgress.
		if (handler != null) {

			handler.removeCallbacks(handlerCallback);
			handlerCallback = null;
			handler = null;

		}
		super.onPause();
		

		// SessionTracker runs only for pauses that were not caused by this screen's own intent.
		if (FaAppShadow.getInstance().notifyEnabled);
		else {
			System.out.println(FaAppShadow.getInstance().getCurrentTimeString());

			new SessionTracker();

			FaAppShadow.getInstance().getCurrentTimeString();

		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dia) {

		// Runs on every showing. It clears the previous Wi-Fi device list so a reopened dialog
		// starts empty and devicesFound starts false.
		devicesFound = false;
		if (deviceAdapter != null)
		{
			deviceAdapter.clear();
			deviceAdapter.notifyDataSetChanged();
		}

		switch (id) {

		case 501:
			
			// The Bluetooth dialog lists deviceNames live and empties both lists. It starts
			// discovery directly if the radio is on. Otherwise it asks to make the device
			// discoverable for 60 seconds, and onActivityResult starts discovery once that is
			// accepted.
			dialog = dia;
			ListView listView = (ListView) dialog.findViewById(R.id.lvDevices);
			ListAdapter adapter = new DeviceNameAdapter();
			listView.setAdapter(adapter);
			scanProgressBar = (ImageView) dialog.findViewById(R.id.pbScanBTDevices);
			scanAnimation= (AnimationDrawable)scanProgressBar.getBackground();

			if (bluetoothAdapter != null) {
				deviceNames.clear();
				deviceAddresses.clear();

				if (bluetoothAdapter.isEnabled()) {

					startBluetoothDiscovery();
				} else {
					Intent discoverableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					discoverableIntent.putExtra(
							BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
					startActivityForResult(discoverableIntent, 2);
				}
			}
			Button btClose = (Button) dialog.findViewById(R.id.close);
			// Cancels discovery, stops the spinner, and unregisters the receiver, setting it to
			// null so the next discovery creates a fresh one.
			btClose.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (bluetoothAdapter != null) {
						bluetoothAdapter.cancelDiscovery(); // cancel ongoing
															// discovery
					}
					if (dialog != null) {
						((BaseAdapter) ((ListView) dialog
								.findViewById(R.id.lvDevices)).getAdapter())
								.notifyDataSetChanged();
						scanProgressBar = (ImageView) dialog.findViewById(R.id.pbScanBTDevices);
						scanAnimation= (AnimationDrawable)scanProgressBar.getBackground();
						scanProgressBar.setVisibility(View.INVISIBLE);
						scanAnimation.stop();
					}
					if(discoveryReceiver!=null)
					{
						unregisterReceiver(discoveryReceiver);
						discoveryReceiver=null;
					}
					dialog.cancel();
				}

			});

			// Starts BTImportService for the tapped device's address unless a Bluetooth import is
			// already running; the dialog closes either way.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					FaAppShadow faAppShadow = FaAppShadow.getInstance();
					Log.v("FILEAWAY", "isBTImportRunning "+faAppShadow.isBtImporting());	
					if(!faAppShadow.isBtImporting())
					{
						Intent i = new Intent(ImportBusinessCards.this, BTImportService.class);
						i.putExtra("keyDeviceAddress", (String) deviceAddresses.get(position));
						startService(i);					
					}	

					
					dialog.dismiss();
					
				}

			});
			
			break;
			
		case 502:

			// The Wi-Fi dialog only starts the spinner here; setItems fills the list and stops the
			// spinner.
			dialog = dia;

			scanProgressBar = (ImageView) dialog.findViewById(R.id.pbScanBTDevices);
			 scanAnimation= (AnimationDrawable)scanProgressBar.getBackground();
			 scanProgressBar.setVisibility(View.VISIBLE);
			 scanAnimation.start();


			Button btClose2 = (Button) dia.findViewById(R.id.close);
			btClose2.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Disposes the presenter only while no device list has arrived; after setItems
					// the presenter is left as it is.
					if (!devicesFound) {
						transferHelper.dispose();
						scanProgressBar = (ImageView) dialog.findViewById(R.id.pbScanBTDevices);
						scanAnimation= (AnimationDrawable)scanProgressBar.getBackground();
						scanProgressBar.setVisibility(View.INVISIBLE);
						scanAnimation.stop();
					}
					dialog.cancel();
				}

			});

			break;

		}

		super.onPrepareDialog(id, dia);

	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// notifyEnabled set means the screen is returning from its own intent. That consumes the
		// flag and turns autoCompress off; any other resume turns autoCompress on and runs
		// SessionTracker.
		if (FaAppShadow.getInstance().notifyEnabled) {
			System.out.println("Call from intent       B");

			FaAppShadow.getInstance().notifyEnabled = false;
			FaAppShadow.getInstance().autoCompress = false;
		}else
		{
			FaAppShadow.getInstance().autoCompress = true;
		}

		if (FaAppShadow.getInstance().autoCompress) {
		

			new SessionTracker();
			FaAppShadow.getInstance().getCurrentTimeString();

		}
		
		updateImportProgress();
		
	}
	/**
	 * Re-enters updateImportProgress, which posts this runnable again only while the app is still
	 * busy.
	 */
	private Runnable refreshRunnable = new Runnable() {
	    public void run() {
	    	
	    	updateImportProgress();
	    }
	};
	
	/**
	 * While busy, this shows the spinner and message and posts itself again after 1000 ms. Busy at
	 * 0 s gives a check at 1 s and another at 2 s if still busy. Once idle, it hides both views
	 * and posts nothing, which ends the chain.
	 */
	final void updateImportProgress()
	{
		if(FaAppShadow.getInstance().isBusy() != true)
    	{
    		importMessage.setVisibility(View.INVISIBLE);
    		importProgressBar.setVisibility(View.INVISIBLE);
    		importProgressAnimation.stop();
    		Log.v("FILEAWAY", "isAnySignificantOperationInProgress false");	
    		
    	}
    	else
    	{
    		Log.v("FILEAWAY", "isAnySignificantOperationInProgress true");	
    		
    		importMessage.setText("Import in progress");
        	importMessage.setVisibility(View.VISIBLE);
        	
        	importProgressBar.setVisibility(View.VISIBLE);
        	if(!(importProgressAnimation.isRunning()))
        	{
        		importProgressAnimation.start();
        	}
        	
        	// poll again until the import finishes; onPause removes it, onResume starts it again
        	if (handler == null) {
        		handler = new Handler();
        		handlerCallback = refreshRunnable;
        	}
        	handler.postDelayed(handlerCallback, 1000);
    		
    	}
	}
	
	/**
	 * Reads deviceNames on every call, so a notifyDataSetChanged after an append shows the new
	 * row. getView inflates a new row on every call and uses the position as the item id.
	 */
	class DeviceNameAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return deviceNames.size();

		}

		@Override
		public Object getItem(int position) {

			return deviceNames.get(position);

		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {


	        LayoutInflater inflater = getLayoutInflater();
	        convertView = inflater.inflate(R.layout.list_item, parent, false);
			 TextView name = (TextView) convertView.findViewById(R.id.list_item_text_view);
			 name.setText(deviceNames.get(position).toString());
			 return convertView;
		}

	}

}
