/*
 * Runs a full-screen camera screen that captures photos and hands each image to the shared app
 * object for saving. A tap on the snap control disables it, sets the JPEG rotation, autofocuses if
 * the camera supports it, and then starts a TakePictureTask. The picture callback queues the save,
 * updates the counters and re-enables the snap control. In multi-pane mode a document switch
 * groups several pages, shown as numbered tiles that can be discarded or closed, and a sliding
 * radio panel picks the category, which is persisted in preferences. The camera is opened in
 * onCreate or onResume and released in onPause, so the camera and preview fields are null between
 * onPause and the next onResume.
 */
package in.co.lanrano.fileaway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.CameraHelpDialog;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaItem;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class CameraMain extends Activity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Holds one numbered tile per page captured in document mode; its child count is what the
	 * discard action relies on.
	 */
	LinearLayout scrollPreviewLayout;
	private LinearLayout discardLayout, doneLayout;
	private LinearLayout homeLayout;
	LinearLayout captureLayout;
	private LinearLayout categoryLayout;
	private LinearLayout cameraHelpLayout;
	public Button discardButton, doneButton;

	RelativeLayout previewBar;
	private RelativeLayout bottomBar;

	public Button homeButton;
	public ImageButton snapButton;
	public Button cameraHelpButton;

	private ScrollView categoryScrollView;

	TextView imageCounterText;
	TextView selectedCategoryText;
	public static Boolean savingSnap = false;

	private CameraHelpDialog helpDialog;

	/**
	 * Number of captures in this session; a multi-page document adds only one, and it is returned
	 * to the caller in single-pane mode.
	 */
	int capturedCount = 0;

	private ViewGroup.LayoutParams savedLayoutParams, spareLayoutParams;
	private ImageButton spareSnapButton;
	private ImageButton spareHomeButton;
	private TextView spareCounterText;
	private TextView spareStatusText;

	private SharedPreferences globalPrefs;
	private String cameraSetting;

	Switch documentModeSwitch;

	/**
	 * Static, so its value outlives this activity instance; it starts from the stored preference
	 * and is read when the capture rotation is chosen.
	 */
	public static int currentCategoryId;

	boolean backButtonEnabled = false;

	public boolean pendingFlag = false;

	private SharedPreferences cameraPrefs;

	FaItem currentItem = new FaItem();
	ArrayList itemList = new ArrayList();

	Topic topic;
	/**
	 * Tracks whether the category panel was last slid in, so onTouch knows whether the next touch
	 * opens or closes it.
	 */
	Boolean touchPanelOpen = false;

	/**
	 * Pages in the current document; reset to zero by the done action and when the document switch
	 * is turned off.
	 */
	int documentCount = 0;
	/**
	 * Non-null while a capture is in flight, which blocks takePicture from starting another.
	 */
	TakePictureTask takePictureTask = null;
	Camera camera;
	private CameraPreview cameraPreview;

	/**
	 * Read from the launching intent; any value other than -999 makes the screen close after the
	 * first capture.
	 */
	int contactId;

	// TIMING RELATED
	static long lastResumeMillis;

	/**
	 * Empty callback; it does nothing when the shutter fires.
	 */
	ShutterCallback shutterCallback = new ShutterCallback() {

		@Override
		public void onShutter() {
		}
	};

	/**
	 * Receives the captured image data, picks the id that goes with it, queues the save, then
	 * restarts the preview and re-enables the snap control that onClick disabled.
	 */
	PictureCallback pictureCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			if (data != null) {
				// -11 is the default and stays in single-pane mode; the first page of a document
				// gets -21, and later pages get the newest faItems row id.
				int id = -11;
				if (!FaAppShadow.getInstance().isSinglePaneMode()) {
					if (documentModeSwitch.isChecked()) {
						if (documentCount == 0) {
							id = -21;
						} else {
							// Later pages take the last row returned by an unordered query of
							// faItems as their link; if the table is empty, id keeps its -11
							// value.
							SQLiteDatabase db = FaAppShadow.getInstance()
									.getDatabase();
							Cursor cs = db.query("faItems",
									new String[] { "_id" }, null, null, null,
									null, null);
							cs.moveToLast();
							if (cs.getCount() > 0)
								id = cs.getInt(0);
							cs.close();
						}
					} else {
						id = -11;
					}
				}
				// The count passed in is the capture number that this image will become, one above
				// the counter at this point.
				FaAppShadow.getInstance().runAsyncTask(capturedCount + 1, data,
						id);

				// Bundle.getInt returns 0 when the extra is absent, which also takes this finish
				// path.
				if (contactId != -999) {
					finish();
					return;
				} else {
					{
						if (!FaAppShadow.getInstance().isSinglePaneMode()) {
							if (documentModeSwitch.isChecked()) {
								discardButton.setVisibility(View.VISIBLE);
								doneButton.setVisibility(View.VISIBLE);
							}
							// The counter rises only for the first page of a document, so pages of
							// one document share one number; three pages give a counter rise of
							// one and tiles 1, 2 and 3.
							if (documentModeSwitch.isChecked()) {
								if (documentCount == 0) {
									imageCounterText.setText("" + ++capturedCount);
								}

								documentCount = documentCount + 1;
								TextView text = new TextView(CameraMain.this);
								// Each tile is 35 px wide and fills the bar's height, with 5 px
								// margins and the page number centred.
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										35, LinearLayout.LayoutParams.MATCH_PARENT);
								params.setMargins(5, 5, 5, 5);
								text.setLayoutParams(params);
								text.setBackgroundColor(getResources().getColor(R.color.FAGray));
								text.setGravity(Gravity.CENTER);
								text.setText("" + (documentCount));
								scrollPreviewLayout.addView(text);
							} else {
								imageCounterText.setText("" + ++capturedCount);
							}
						} else {
							imageCounterText.setText("" + ++capturedCount);
						}
					}
				}
			}

			// The preview stops after a picture is taken, so it is restarted here before the snap
			// control is enabled again.
			Log.v("FILEAWAY", ">>onPictureTaken: Restarting preview");
			CameraMain.this.camera.startPreview();
			snapButton.setOnClickListener(CameraMain.this);
			snapButton.setEnabled(true);
			captureLayout.setOnClickListener(CameraMain.this);
			Log.v("FILEAWAY ", ">>onPictureTaken: SNAP button enabled");
		}
	};

	/** A safe way to get an instance of the Camera object. */
	private static Camera openCamera() {
		// Returns null instead of throwing when the camera is busy or absent; the exception is
		// only logged.
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
			Log.v("FILEAWAY", ">>getCameraInstance:: CAMERA OBTAINED");
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
			Log.v("FILEAWAY", ">>getCameraInstance: Could not acquire CAMERA. Returning.");
			e.printStackTrace();
		}
		return c; // returns null if camera is unavailable
	}

	final void showToast(String text) {
		Context context = getApplicationContext();

		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	/* Opens the camera again and attaches a new preview to the container. */
	private void reacquireCamera() {
		Log.v("FILEAWAY", ">>reacquireCamera");
		// camera may be null here; the preview view is still created and added with it.
		camera = openCamera();

		int orientation = getResources().getConfiguration().orientation;
		cameraPreview = new CameraPreview(this, camera);
		FrameLayout preview = (FrameLayout) findViewById(R.id.container);
		preview.addView(cameraPreview);

		// Multi-pane mode uses touches, which also drive the category panel; single-pane mode uses
		// plain clicks that only autofocus.
		if (!FaAppShadow.getInstance().isSinglePaneMode()) {
			preview.setOnTouchListener(this);
		} else {
			preview.setOnClickListener(this);
		}
	}

	/**
	 * fillAfter keeps the view drawn at toY once the 500 ms slide ends; as a view animation it
	 * moves only the drawing, not the layout position.
	 */
	static void slideView(View v, float fromY, float toY) {
		TranslateAnimation slide = new TranslateAnimation(0, 0, fromY, toY);
		slide.setFillAfter(true);
		slide.setDuration(500);
		v.startAnimation(slide);
	}

	final void takePicture() {
		Log.v("FILEAWAY", ">>takePicture");
		// A new capture starts only while no task reference is held. onPictureTaken clears the
		// reference when a capture has run, and onPause after cancelling the task.
		if (takePictureTask != null) {
			Log.v("FILEAWAY",
					"<<takePicture: Previous operation still in progress. Returning.");
			return;
		}

		takePictureTask = new TakePictureTask(this);
		takePictureTask.execute();

		Log.v("FILEAWAY", "<<takePicture");
	}

	// Called by TakePictureTask once the capture has run, so the next snap can start.
	final void onPictureTaken() {
		takePictureTask = null;
	}

	// helper methods
	final void hideCategoryPanel() {
		// Slides the panel 280 px to the left of its place and keeps it there; its visibility is
		// left as it is.
		TranslateAnimation slide = new TranslateAnimation(0, -280, 0, 0);
		slide.setFillAfter(true);
		slide.setDuration(500);
		categoryScrollView.startAnimation(slide);
	}

	private void autoFocusOnClick() {
		if (camera == null) {
			Log.v("FILEAWAY", ">>doAutoFocusOnClick: CAMERA OBJECT null. Returning.");
			return;
		}

		// A disabled snap control or a running background task counts as pending, and then no
		// focus is started.
		boolean pending = isSavePending();
		Log.v("FILEAWAY", ">>doAutoFocusOnClick: Status of pending click/save..."
				+ pending);
		if (pending) {
			showToast("Saving. Please wait..");
		} else if (cameraPreview.supportedFocusModes != null
				&& (cameraPreview.supportedFocusModes
						.contains(Parameters.FOCUS_MODE_MACRO)
						|| cameraPreview.supportedFocusModes
								.contains(Parameters.FOCUS_MODE_AUTO) || cameraPreview.supportedFocusModes
							.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))) {
			// Focus is requested only when macro, auto or continuous-picture mode is listed;
			// otherwise the tap does nothing.
			camera.autoFocus(new AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					if (success) {
						Log.v("FILEAWAY",
								">>doAutoFocusOnClick: Autofocus cycle completed successfully");
						showToast("Focus done.");
					} else {
						Log.v("FILEAWAY",
								">>doAutoFocusOnClick: Autofocus cycle failed");
						showToast("Focus failed. Please adjust the distance.");
					}
				}
			});
		}
	}

	/**
	 * The snap control is disabled from the tap until the capture callback or a focus failure, so
	 * its state marks a capture in flight.
	 */
	private boolean isSavePending() {
		if (snapButton.isEnabled() != true)
			return true;

		// Are there any save/refresh tasks running?
		if (FaAppShadow.getInstance().isAnyTaskRunning())
			return true;

		return false;
	}

	private void goBackToHome() {
		Intent returnIntent = new Intent();
		boolean pending = isSavePending();
		Log.v("FILEAWAY", ">>goBackToHome: Status of pending click/save..."
				+ pending);
		if (pending) {
			showToast("Save in progress. Refresh the list after sometime.");
			returnIntent.putExtra("kAnySaveTaskPending", true);
		}
		// Multi-pane mode closes and switches the home tab, so the pending extra set above is only
		// delivered in single-pane mode.
		if (!FaAppShadow.getInstance().isSinglePaneMode()) {
			this.finish();
			FaHomeNewDesign.switchTab("GridViewPager");
		} else {
			returnIntent.putExtra("kNumberOfSnapsTakenInCurrentSession",
					capturedCount);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		FaAppShadow appShadow = FaAppShadow.getInstance();
		switch (v.getId()) {
		// Reached only in single-pane mode, where reacquireCamera registers the container as a
		// click target.
		case R.id.container: {
			autoFocusOnClick();
			break;
		}
		case R.id.btnHomeBC:
		case R.id.LLForHomeBC: {
			appShadow.animateView(v);
			goBackToHome();
			break;
		}
		case R.id.btnSnapBC:
		case R.id.LLForCapture: {
			Log.v("FILEAWAY", ">>onClick::btnSnapBC click");

			appShadow.animateView(v);

			// The camera is null between onPause and onResume, or when openCamera failed.
			if (camera == null) {
				Log.e("FILEAWAY", ">>CaptureImage: CAMERA OBJECT is NULL. Returning.");
				return;
			}

			boolean enabled = snapButton.isEnabled();
			Log.v("FILEAWAY", ">>CaptureImage: Button status: " + enabled);
			if (enabled != true) {
				Log.v("FILEAWAY",
						"!WARNING! >>CaptureImage: Button is disabled but Click event got fired. Possible OS bug. Returning.");
				return;
			}

			// Listeners are removed as well as the control disabled, so a second tap cannot start
			// a second capture before the first ends.
			snapButton.setOnClickListener(null);
			snapButton.setEnabled(false);
			captureLayout.setOnClickListener(null);
			Log.v("FILEAWAY ", ">>CaptureImage: SNAP button disabled");

			// set up parameters.
			if (!FaAppShadow.getInstance().isSinglePaneMode()) {
				// Category id 2 always saves with rotation 0; other categories follow the display
				// rotation.
				if (currentCategoryId == 2) {
					Log.v("FILEAWAY", "currect category : " + currentCategoryId);
					cameraPreview.parameters.setRotation(0);
					camera.setParameters(cameraPreview.parameters);
				} else {
					Log.v("FILEAWAY", "currect category : " + currentCategoryId);
					// The sensor orientation is read for the back camera, and the display rotation
					// is turned into degrees for the formula below.
					CameraInfo info = new CameraInfo();
					Camera.getCameraInfo(CameraInfo.CAMERA_FACING_BACK, info);
					int degrees = 0;
					int rotation = CameraMain.this.getWindowManager()
							.getDefaultDisplay().getRotation();
					switch (rotation) {
					case Surface.ROTATION_0:
						degrees = 0;
						break;
					case Surface.ROTATION_90:
						degrees = 90;
						break;
					case Surface.ROTATION_180:
						degrees = 180;
						break;
					case Surface.ROTATION_270:
						degrees = 270;
						break;
					}
					// Back camera example: sensor 90 and display 0 give (90 - 0 + 360) % 360 = 90;
					// with display 90 the result is 0. A front sensor at 270 with display 90 gives
					// 0, then (360 - 0) % 360 = 0.
					int result = 0;
					if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
						result = (info.orientation + degrees) % 360;
						result = (360 - result) % 360; // compensate the mirror
						Log.v("FILEAWAY", "Front Camera orientation: "
								+ info.orientation);
					} else { // back-facing
						result = (info.orientation - degrees + 360) % 360;
						Log.v("FILEAWAY", "Back Camera1 orientation: "
								+ info.orientation);
					}
					cameraPreview.parameters.setRotation(result);
					camera.setParameters(cameraPreview.parameters);
				}
			}
			// Same focus-mode test as autoFocusOnClick; here the capture waits on the focus result
			// instead of only showing a toast.
			if (cameraPreview.supportedFocusModes != null
					&& (cameraPreview.supportedFocusModes
							.contains(Parameters.FOCUS_MODE_MACRO)
							|| cameraPreview.supportedFocusModes
									.contains(Parameters.FOCUS_MODE_AUTO) || cameraPreview.supportedFocusModes
								.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))) {
				camera.autoFocus(new AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if (success) {
							Log.v("FILEAWAY ",
									">>CaptureImage: AUTOFOCUS successful");
							takePicture();
						} else {
							Log.v("FILEAWAY ",
									">>CaptureImage: AUTOFOCUS FAILED. The user needs to click again.");
							// On focus failure no task starts, so the control is re-enabled here;
							// otherwise it would stay locked.
							showToast("Focus failed. Please adjust the distance.");
							snapButton.setOnClickListener(CameraMain.this);
							snapButton.setEnabled(true);
							captureLayout.setOnClickListener(CameraMain.this);
						}
					}
				});
			} else {
				Log.v("FILEAWAY ",
						">>CaptureImage: No AUTOFOCUS. Going ahead with capture.");
				takePicture();
			}

			break;
		}
		case R.id.btnCameraHelp:
		case R.id.LLForCameraHelp: {
			appShadow.animateView(v);

			// The dialog is built once and reused, except that it is rebuilt each time
			// isRememberChoiceShown returns true.
			if (helpDialog == null) {
				helpDialog = CameraHelpDialog.newInstance(
						"Steps to capture great looking business cards", false);
			}

			if (CameraHelpDialog.isRememberChoiceShown()) {
				helpDialog = CameraHelpDialog.newInstance(
						"Steps to capture great looking business cards", false);
			}
			helpDialog.show(getFragmentManager(), "dialog");
			break;
		}
		case R.id.btnDiscardBC:
		case R.id.LLForDiscardBC: {
			appShadow.animateView(v);

			// The newest page's row exists only once its save has run.
			if (isSavePending()) {
				showToast("Saving. Please wait..");
				break;
			}

			// Removes the newest tile; when it was the only one, discard and done are hidden
			// because the document has no pages left.
			int childCount = scrollPreviewLayout.getChildCount();
			scrollPreviewLayout.removeViewAt(childCount - 1);
			if (childCount == 1) {
				discardButton.setVisibility(View.GONE);
				doneButton.setVisibility(View.GONE);
			}
			// capturedCount is not lowered, since only the first page of a document raised it.
			documentCount = documentCount - 1;

			// Deletes whichever row the unordered query returns last, then that row's file, using
			// the path in column index 6.
			SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();
			Cursor cs = db
					.query("faItems", null, null, null, null, null, null);
			cs.moveToLast();
			if (cs.getCount() > 0) {
				String where = "_id = " + cs.getInt(0);
				db.delete("faItems", where, null);
				try {
					// A failure to read the path or delete the file is only logged; the row is
					// already gone by then.
					String path = cs.getString(6);
					File file = new File(path);
					file.delete();

				} catch (Exception e) {
					Log.e("FILEAWAY", "file not found ");
				}

			}
			cs.close();

			break;
		}
		case R.id.btnDoneBC:
		case R.id.LLForDoneBC: {
			appShadow.animateView(v);

			// Ends the document: tiles cleared, bar slid down and counter reset; setChecked(false)
			// also fires the switch listener, which repeats the same reset.
			scrollPreviewLayout.removeAllViews();
			discardButton.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);
			slideView(previewBar, 0, 100);
			documentModeSwitch.setChecked(false);
			documentCount = 0;
			break;
		}
		default: {
			break;
		}
		}
	}

	/*
	 * Following override is used to get the orientation changes from
	 * portrait/landscape
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_main);

		// camera is always null in a fresh instance, so the camera is opened here, and the
		// onResume that follows skips reopening it.
		FaAppShadow.getInstance().hasIdentity = false;
		globalPrefs = getSharedPreferences("faGlobal", MODE_PRIVATE);
		backButtonEnabled = globalPrefs.getBoolean("BACKBUTTON", false);
		cameraSetting = globalPrefs.getString("CAMERA",
				"ApplicationCamera");

		if (camera == null) {
			reacquireCamera();
		}

		// getExtras() must be non-null, so the launching intent has to carry extras.
		contactId = getIntent().getExtras().getInt("faContactId");

		// Getting the views
		homeLayout = (LinearLayout) findViewById(R.id.LLForHomeBC);
		homeButton = (Button) findViewById(R.id.btnHomeBC);

		captureLayout = (LinearLayout) findViewById(R.id.LLForCapture);
		snapButton = (ImageButton) findViewById(R.id.btnSnapBC);

		discardLayout = (LinearLayout) findViewById(R.id.LLForDiscardBC);
		discardButton = (Button) findViewById(R.id.btnDiscardBC);

		doneLayout = (LinearLayout) findViewById(R.id.LLForDoneBC);
		doneButton = (Button) findViewById(R.id.btnDoneBC);

		cameraHelpLayout = (LinearLayout) findViewById(R.id.LLForCameraHelp);
		cameraHelpButton = (Button) findViewById(R.id.btnCameraHelp);

		previewBar = (RelativeLayout) findViewById(R.id.RLForPreviewBar);
		bottomBar = (RelativeLayout) findViewById(R.id.RLBottomBar);

		documentModeSwitch = (Switch) findViewById(R.id.switchDocumentMode);
		scrollPreviewLayout = (LinearLayout) findViewById(R.id.LLForScrollPreview);
		selectedCategoryText = (TextView) findViewById(R.id.txtSelectedCategory);

		imageCounterText = (TextView) findViewById(R.id.txtImageCounter);

		if (!FaAppShadow.getInstance().isSinglePaneMode()) {
			categoryLayout = (LinearLayout) findViewById(R.id.llforcameracategory);
			categoryScrollView = (ScrollView) findViewById(R.id.scrollViewCameraCategory);

			SharedPreferences pf = getSharedPreferences(
					"CurrentCategoryInCamera", MODE_PRIVATE);

			// Category 2 is the default when no choice is stored yet.
			int savedCategoryId = pf.getInt("CurrentCategoryId", 2);

			topic = Topic.getInstance();

			RadioGroup group = new RadioGroup(this);
			group.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Adds one radio button for each category except the last, with the category id as the
			// button id.
			for (int inx = 0; inx < topic.getCategoryCount() - 1; inx++) {
				// loop to add radiobuttons dynamically to activity using layout
				// parameters
				RadioButton button = new RadioButton(this);
				button.setId(topic.getCategoryId(inx));
				button.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				button.setText(topic.getCategoryName(inx));
				button.setTextColor(getResources().getColor(R.color.FAWhite));

				button.setTextSize(15);
				group.addView(button);
				// Checking the stored id also sets the static currentCategoryId; if no button
				// matches, it keeps its earlier value.
				if (savedCategoryId == button.getId()) {
					button.setChecked(true);
					currentCategoryId = savedCategoryId; // Keep the page variable in sync with preferences.
				}
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Treats the button id minus one as the category index; with ids 1, 2 and
						// 3 at indexes 0, 1 and 2, button 2 maps back to id 2.
						currentCategoryId = topic.getCategoryId(view.getId() - 1);
						selectedCategoryText.setText(""
								+ topic.getCategoryName(view.getId() - 1));
						SharedPreferences currentCategorySetting = getSharedPreferences(
								"CurrentCategoryInCamera",
								MODE_PRIVATE);
						SharedPreferences.Editor editor = currentCategorySetting
								.edit();
						editor.putInt("CurrentCategoryId", currentCategoryId);
						editor.commit();
						hideCategoryPanel();
						touchPanelOpen = false;

					}
				});

			}

			// View.NO_ID means no button matched the stored id.
			int id = group.getCheckedRadioButtonId();
			// A match shows its name using the same id-minus-one index as the click handler.
			if (id == View.NO_ID) {
				selectedCategoryText.setText("No Category Selected.");
			} else {
				selectedCategoryText.setText("" + topic.getCategoryName(id - 1));
			}
			categoryLayout.addView(group);

			documentModeSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Turning the switch off drops the unfinished document's tiles and
							// count, but any saved rows stay.
							if (isChecked) {
								slideView(previewBar, 100, 0);
								previewBar.setVisibility(View.VISIBLE);
							} else {
								slideView(previewBar, 0, 100);
								documentCount = 0;
								scrollPreviewLayout.removeAllViews();
								discardButton.setVisibility(View.GONE);
								doneButton.setVisibility(View.GONE);
							}

						}
					});
			discardButton.setOnClickListener(this);
			discardLayout.setOnClickListener(this);
			doneLayout.setOnClickListener(this);
			doneButton.setOnClickListener(this);
		} else {
			doneButton.setVisibility(View.GONE);
			discardButton.setVisibility(View.GONE);
			documentModeSwitch.setVisibility(View.GONE);
			selectedCategoryText.setVisibility(View.GONE);
		}

		// The preview bar starts hidden in both modes; only the document switch shows it.
		previewBar.setVisibility(View.GONE);
		homeButton.setOnClickListener(this);
		homeLayout.setOnClickListener(this);
		snapButton.setOnClickListener(this);
		captureLayout.setOnClickListener(this);
		cameraHelpLayout.setOnClickListener(this);
		cameraHelpButton.setOnClickListener(this);

		RelativeLayout captureBar = (RelativeLayout) findViewById(R.id.RLForCaptureBar);
		// Clearing the click listener leaves the bar itself with no action.
		captureBar.setOnClickListener(null);
	}

	@Override
	public void onDestroy() {
		Log.v("FILEAWAY", ">>CameraMain::onDestroy");
		// Releases references held by the activity; the camera itself was already released in
		// onPause.
		if (currentItem != null)
			currentItem = null;
		if (itemList != null)
			itemList = null;
		if (globalPrefs != null)
			globalPrefs = null;
		if (savedLayoutParams != null)
			savedLayoutParams = null;
		if (spareLayoutParams != null)
			spareLayoutParams = null;
		if (spareSnapButton != null)
			spareSnapButton = null;
		if (spareHomeButton != null)
			spareHomeButton = null;
		if (spareCounterText != null)
			spareCounterText = null;
		if (spareStatusText != null)
			spareStatusText = null;
		if (cameraPrefs != null)
			cameraPrefs = null;
		if (shutterCallback != null)
			shutterCallback = null;
		if (homeButton != null)
			homeButton = null;
		if (snapButton != null)
			snapButton = null;
		if (imageCounterText != null)
			imageCounterText = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBackToHome();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause()
	{
		Log.v("FILEAWAY", ">>CameraMain::onPause");
		// Cancelling and clearing the task lets takePicture start again after resume.
		if (takePictureTask != null) {
			takePictureTask.cancel(true);
			takePictureTask = null;
		}

		Log.v("FILEAWAY", ">>releaseCamera");
		// The preview view is removed here and a new one is added by reacquireCamera, so two
		// previews are never attached to the container.
		if (cameraPreview != null) {
			FrameLayout preview = (FrameLayout) findViewById(R.id.container);
			preview.removeView(cameraPreview);
			if (!FaAppShadow.getInstance().isSinglePaneMode()) {
				preview.setOnTouchListener(null);
			} else {
				preview.setOnClickListener(null);
			}
			cameraPreview = null;
		}

		// The camera is released on every pause so that other apps can open it; onResume opens it
		// again.
		if (camera != null) {
			camera.release(); // release the camera for other applications
			Log.v("FILEAWAY", ">>releaseCamera:: CAMERA RELEASED");
			camera = null;
		}
		Log.v("FILEAWAY", "<<releaseCamera");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// After a pause camera is null, so a new camera and preview are created; right after
		// onCreate both already exist.
		if (camera == null) {
			reacquireCamera();
		}

		// Assumes cameraPreview is non-null, which holds because reacquireCamera always creates
		// one.
		cameraPreview.previewBottomMargin = FaAppShadow
				.measureViewHeight(this, bottomBar);

		// A pause during a capture can leave the control disabled with no callback to come, so it
		// is re-enabled here.
		if (snapButton.isEnabled() != true) {
			snapButton.setOnClickListener(this);
			snapButton.setEnabled(true);
			captureLayout.setOnClickListener(this);
		}

		SharedPreferences cameraPreferences = getApplicationContext()
				.getSharedPreferences("faGlobal",
						Context.MODE_PRIVATE);
		// The help dialog shows on every resume until the camerahelp preference becomes true.
		boolean showCameraHelpPage = cameraPreferences.getBoolean(
				"camerahelp", false);
		if (showCameraHelpPage != true) {

			helpDialog = CameraHelpDialog.newInstance(
					"Steps to capture great looking business cards", true);

			helpDialog.show(getFragmentManager(), "dialog");
		}
		cameraSetting = globalPrefs.getString("CAMERA",
				"ApplicationCamera");

		lastResumeMillis = System.currentTimeMillis();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN acts: each press starts a focus attempt and toggles the category panel
		// by sliding it 280 px in or out.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			autoFocusOnClick();

			if (touchPanelOpen == false) {
				categoryScrollView.setVisibility(View.VISIBLE);
				TranslateAnimation slide = new TranslateAnimation(-280, 0, 0, 0);
				slide.setFillAfter(true);
				slide.setDuration(500);
				categoryScrollView.startAnimation(slide);

				touchPanelOpen = true;
			} else if (touchPanelOpen == true) {
				hideCategoryPanel();
				touchPanelOpen = false;
			}

		}

		// Returning true consumes every touch event on the preview container, including moves and
		// lifts.
		return true;
	}
}
