/*
 * Main screen of the app: it hosts ten tabs, each running another activity inside a TabHost, under
 * a header with menu, home and add buttons and a search field. onCreate works only on API 13 or
 * higher. There it picks a two-pane tablet layout or a single-pane portrait layout with a sliding
 * side menu, based on FaAppShadow.isSinglePaneMode. Typed search text waits two seconds on a
 * shared static Handler before FaBrowseCards.search runs, and the two-pane layout shows the
 * results in a popup grid. The lifecycle callbacks share the cameraLaunched and cleanupPending
 * flags with the FaAppShadow singleton, so cleanup is skipped while the camera activity is in
 * front.
 */
package in.co.lanrano.fileaway;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.AsyncDrawable;
import in.co.lanrano.fileaway.core.DocSelfDestruct;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.SessionMarker;
import in.co.lanrano.fileaway.core.ThumbnailTask;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The activity is its own listener for text changes, clicks, touches, animations, side-menu rows
 * and popup-menu items, and onClick and onTouch dispatch on the view id. Only one layout is set
 * per run, so single-pane ids and tablet ids never arrive together. Newer APIs are used behind
 * SDK_INT checks or inside the API 13+ branch.
 */
@SuppressLint("NewApi")
public class FaHomeNewDesign extends TabActivity implements TextWatcher,
		View.OnClickListener, View.OnTouchListener, Animation.AnimationListener,
		AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * Static so that switchTab and openImport work without an instance; it is assigned only in
	 * onCreate, so switchTab must not run before that.
	 */
	public static TabHost tabHost;
	/**
	 * Points at whichever search field the chosen layout holds (editSearch or
	 * editSearchForTablet).
	 */
	public static EditText searchEditText;
	/**
	 * Reset to -999 on every launchCamera and passed to the camera as the faContactId extra.
	 */
	public static int newContactId = -999;
	public static String currentTag = null;
	/**
	 * Holds at most one pending debounced search; onTextChanged replaces it and onDestroy removes
	 * it.
	 */
	public static Handler searchHandler = new Handler();
	private LinearLayout menuButtonLayout, homeButtonLayout, addButtonLayout;
	private int contactId;
	private ListView menuList;
	private AbsoluteLayout mainLayout;
	/**
	 * The search run currently waiting on searchHandler, replaced on each text change.
	 */
	private Runnable searchRunnable;
	ImageView searchProgressImage;
	AnimationDrawable searchProgressAnimation;
	FaItemImageAdapter searchAdapter;
	/**
	 * Created only in the two-pane branch of onCreate, so in single-pane mode it stays null.
	 */
	PopupWindow searchPopup;
	/**
	 * Null until the first non-null two-pane search result; that null check decides whether the
	 * popup is built or only refilled.
	 */
	GridView searchGrid;
	public Button menuButton;
	public Button homeButton;
	public int screenWidth, screenHeight;
	public Dialog addDialog;
	public LinearLayout contentLayout, menuListLayout;
	public Button addButton;
	/**
	 * Set only in the single-pane branch, which is why dispatchTouchEvent checks it for null.
	 */
	public GestureDetector gestureDetector;
	public FrameLayout tabContent;
	private boolean showSnapSettings;
	private ListView listView = null;
	String[] menuLabels = null;
	int[] menuIcons = null;
	private String[] footerLabels = null;
	private int[] footerIcons = null;
	private String[] labelCache = null;
	private SharedPreferences globalPrefs = null;
	private String cameraSetting = null;
	/**
	 * The only request code that onActivityResult matches; it identifies the camera activity's
	 * result.
	 */
	private final int cameraRequestCode = 11;
	private final int requestCode14 = 14;
	private final int requestCode16 = 16;
	private final int requestCode17 = 17;
	private final int requestCode18 = 18;
	private final int requestCode19 = 19;
	/**
	 * Makes onResume create a SessionMarker only on the first resume of this instance.
	 */
	private boolean firstResume = true;
	/**
	 * 1 while the side menu is open, 0 while it is closed; only showMenu and hideMenu change it.
	 */
	public int menuOpenState = 0;
	// Index of the current tab, kept in step by the listener set in registerTabs.
	public int currentTab = 0;
	private ListView resultList = null;
	private ArrayList itemList = new ArrayList();
	private ArrayList tagList = new ArrayList();
	private int selectedIndex = 0, lastSelected = -99;
	private String contactName = null;
	private int resultCount = 0, lastQueryLength = 0;
	private String searchText = null;
	private Hashtable contactMap = new Hashtable();
	private int pageIndex = 0;
	private int counter = 0;
	public int cachedCount = 0;
	private ArrayList cachedResults = new ArrayList(), recentResults = new ArrayList();
	private AsyncTask loadTask = null;
	/**
	 * Placeholder shown while thumbnails load; it is set only in the two-pane branch of onCreate.
	 */
	private Bitmap loadingBitmap = null;
	
	/**
	 * Enables or disables a whole view tree recursively. FrameLayouts are not toggled themselves,
	 * but their children are still walked. showMenu and hideMenu use it on tabContent, so the
	 * tab's content ignores input while the menu is open.
	 */
	private void setChildrenEnabled(ViewGroup vg, boolean enabled) {
	    for (int i = 0; i < vg.getChildCount(); i++) {
	        View child = vg.getChildAt(i);
	        if (!(child instanceof FrameLayout))
	        	child.setEnabled(enabled);
			// Check for child elements in the present child view
	        if (child instanceof ViewGroup) {
	        	setChildrenEnabled((ViewGroup) child, enabled);
	        }
	    }
	}	
	
	/**
	 * The tag and the indicator are the same string, so selectTab and switchTab take these
	 * class-named tags. The content is an Intent, so TabActivity starts that activity inside the
	 * tab.
	 */
	private void addTab(String indicator, Class<?> clazz) {
		TabHost tabHost = getTabHost();
		Intent intent = new Intent(getApplicationContext(), clazz);
		TabHost.TabSpec spec = tabHost.newTabSpec(indicator).setIndicator(indicator)
				.setContent(intent);
		tabHost.addTab(spec);
	}

	/**
	 * Unlike selectTab, this calls prepareTabSwitch before changing tabs, so the move can be
	 * undone with goBack. It needs the static tabHost that onCreate sets.
	 */
	public static void switchTab(String tabTag) {
		FaAppShadow.getInstance().prepareTabSwitch();		
		tabHost.setCurrentTabByTag(tabTag);
	}

	/**
	 * The order of the addTab calls fixes the tab indices that currentTab reports: FaBlankActivity
	 * is index 0 and GridViewPager is index 9 of the ten tabs. The tags used elsewhere must match
	 * these strings exactly.
	 */
	private void registerTabs() {
		addTab("FaBlankActivity", FaBlankActivity.class);
		addTab("FaBrowseCards", FaBrowseCards.class);
		addTab("LookUpTags", LookUpTags.class);
		addTab("AddContact", AddContact.class);
		addTab("ImportBusinessCards", ImportBusinessCards.class);
		addTab("ImportAlbums", ImportAlbums.class);
		addTab("ShareBusinessCards", ShareBusinessCards.class);
		addTab("BackupAndRestore", BackupAndRestoreNewDesign.class);
		addTab("ScheduleBackup", AutomaticBackup.class);
		addTab("GridViewPager", GridViewPager.class);
		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				currentTab = getTabHost().getCurrentTab();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("FILEAWAY", ">>FaHomeNewDesign::onCreate");
		
		// Below API 13 the else branch only shows a toast. No layout is set and every view field
		// stays null.
		boolean isHoneyCombMR2OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
		
		FaAppShadow shadow = FaAppShadow.getInstance();
		// The singleton is initialized here when needed, because the screen size and the database
		// are read from it on the next lines.
		if (!shadow.isInitialized()) {
			Log.v("FILEAWAY", "Warning! Activity being launched with uninitialized SHADOW SINGLETON");
			shadow.initialize(getApplicationContext(), getResources());
		} else {
			Log.v("FILEAWAY", "Verifying whether SHADOW SINGLETON is initialized..OK");
		}
		screenWidth = FaAppShadow.getInstance().screenWidth;
		screenHeight = FaAppShadow.getInstance().screenHeight;
		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();

		if(isHoneyCombMR2OrHigher)
		{
			// Two-pane tablet path: it has no side menu, no gesture detector and no footer, and it
			// starts on GridViewPager.
			if (!FaAppShadow.getInstance().isSinglePaneMode()) {
				setContentView(R.layout.activity_main_tablet);
				overridePendingTransition(R.anim.slide_enter_from_right, R.anim.slide_exit_from_righttoleft);
				
				FaAppShadow.getInstance().setSinglePane(false);
				
				tabHost = getTabHost();
				registerTabs();
				selectTab("GridViewPager");
				
				loadingBitmap = FaAppShadow.getInstance().getLoadingBitmap(getResources());

				searchEditText = (EditText) findViewById(R.id.editSearchForTablet);
				searchEditText.addTextChangedListener(this);

				// The popup is created empty; its content is built on the first non-null search
				// result in onTextChanged.
				searchPopup = new PopupWindow(this);
				searchEditText
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {

							public void onFocusChange(View arg0,
									boolean isInFocus) {
							}
						});

				// The keyboard's search action drops focus and hides the keyboard. Returning true
				// consumes that action, and any other action returns false for default handling.
				searchEditText
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {

							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_SEARCH) {
									searchEditText.clearFocus();
									InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									in.hideSoftInputFromWindow(
											searchEditText.getWindowToken(), 0);
									return true;
								} else {
									return false;
								}
							}
						});
				searchProgressImage = (ImageView) findViewById(R.id.progressBarForSearchTablet);
				// The cast needs the progress image's background in the layout to be an animation
				// drawable; otherwise it throws ClassCastException.
				searchProgressAnimation = (AnimationDrawable) searchProgressImage
						.getBackground();

				menuButton = (Button) findViewById(R.id.btnMenuForTablet);
				menuButton.setOnClickListener(this);

				homeButton = (Button) findViewById(R.id.btnHomeForTablet);
				homeButton.setOnClickListener(this);

				addButton = (Button) findViewById(R.id.btnaddForTablet);
				addButton.setOnClickListener(this);
			}
			else
			{
				// Queried only for its row count, which picks the start tab below; the cursor is
				// closed after the tab is chosen.
				Cursor initCursor = db.query("faItems", null, null, null, null,
						null, null);
				// Single-pane runs start locked to portrait; onResume later sets the orientation
				// back to user choice.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				setContentView(R.layout.activity_main);
				FaAppShadow.getInstance().setSinglePane(true);
				overridePendingTransition(R.anim.slide_enter_from_right,
						R.anim.slide_exit_from_righttoleft);
				// contactId defaults to 0 when the extra is missing; both values are read only
				// when extras exist.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					contactId = extras.getInt("contactId", 0);
					contactName = extras.getString("contactName");
				}

				// Parallel arrays of labels and icons; the cases 0 to 4 of onItemClick follow the
				// same order: Snap, Import, View All Cards, Backup & Restore, Share All.
				menuLabels = new String[] { "Snap", "Import", "View All Cards",
						"Backup & Restore", "Share All" };
				menuIcons = new int[] { R.drawable.btn_snap,
						R.drawable.btn_import, R.drawable.btn_browsecards,
						R.drawable.btn_backup, R.drawable.btn_shareall };

				footerLabels = new String[] { "Like us on Facebook",
						"Tweet about us", "Email us" };
				footerIcons = new int[] { R.drawable.fb_icon,
						R.drawable.icn_twitter2x, R.drawable.email_us_icon };

				mainLayout = (AbsoluteLayout) findViewById(R.id.absoluteMain);
				tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
				// dispatchTouchEvent feeds this detector every touch that reaches the window.
				gestureDetector = new GestureDetector(new FaHomeSwipeListener(this));
				
				tabHost = getTabHost();
				registerTabs();
				// With at least one row in faItems the card browser opens; with none, the blank
				// tab opens.
				if(initCursor.getCount() > 0)
				{
					selectTab("FaBrowseCards");
				}
				else
				{
					selectTab("FaBlankActivity");
				}				
				initCursor.close();

				menuListLayout = (LinearLayout) findViewById(R.id.LLFormenulist);
				// The menu panel is two thirds of the screen wide: with screenWidth 720 it is 720
				// - 240 = 480 px. showMenu shifts the content by the same amount.
				menuListLayout.setLayoutParams(new RelativeLayout.LayoutParams(
						screenWidth - (screenWidth / 3),
						RelativeLayout.LayoutParams.FILL_PARENT));
				LayoutInflater lif = getLayoutInflater();
				// The footer is inflated without a parent. Each footer row and its icon both route
				// to onClick, so a tap on either reaches the same case.
				View v = lif.inflate(R.layout.menu_footer, null);
				LinearLayout fbLayout = (LinearLayout) v
						.findViewById(R.id.LLForNetIconFacebook);
				LinearLayout twitterLayout = (LinearLayout) v
						.findViewById(R.id.LLForNetIconTweeter);
				LinearLayout emailLayout = (LinearLayout) v
						.findViewById(R.id.LLForNetIconEmail);

				ImageView fbImage = (ImageView) v
						.findViewById(R.id.imgForNetIconFacebook);
				ImageView twitterImage = (ImageView) v
						.findViewById(R.id.imgForNetIconTweeter);
				ImageView emailImage = (ImageView) v
						.findViewById(R.id.imgForNetIconEmail);

				fbLayout.setOnClickListener(this);
				twitterLayout.setOnClickListener(this);
				emailLayout.setOnClickListener(this);

				fbImage.setOnClickListener(this);
				twitterImage.setOnClickListener(this);
				emailImage.setOnClickListener(this);

				contentLayout = (LinearLayout) findViewById(R.id.LLMain);

				menuList = (ListView) findViewById(R.id.lstMenu);
				// The menu starts hidden; showMenu and hideMenu toggle it after this.
				menuListLayout.setVisibility(View.GONE);

				// On older Android versions a footer view must be added before setAdapter, hence
				// this order.
				menuList.addFooterView(v);
				menuList.setAdapter(new FaMenuAdapter(this, this));		

				menuList.setOnItemClickListener(this);

				menuButton = (Button) findViewById(R.id.btnmenu);
				menuButton.setOnClickListener(this);

				menuButtonLayout = (LinearLayout) findViewById(R.id.LLForMenu);
				menuButtonLayout.setOnClickListener(this);

				homeButton = (Button) findViewById(R.id.btnHome);
				homeButton.setOnClickListener(this);

				homeButtonLayout = (LinearLayout) findViewById(R.id.LLForHome);
				homeButtonLayout.setOnClickListener(this);

				addButton = (Button) findViewById(R.id.btnadd);
				addButton.setOnClickListener(this);

				addButtonLayout = (LinearLayout) findViewById(R.id.LLForAdd);
				addButtonLayout.setOnClickListener(this);

				searchEditText = (EditText) findViewById(R.id.editSearch);
				searchEditText.addTextChangedListener(this);
				// A touch on the search field goes to onTouch, which moves to FaBrowseCards before
				// the field takes focus.
				searchEditText.setOnTouchListener(this);

				searchEditText
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							public boolean onEditorAction(TextView view,
									int actionId, KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_SEARCH) {
									searchEditText.clearFocus();
									InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									in.hideSoftInputFromWindow(searchEditText
											.getWindowToken(), 0);
									return true;
								} else {
									return false;
								}
							}
						});

				// tabContent touches also reach onTouch, but they match no case and are passed on
				// because onTouch returns false.
				tabContent.setOnTouchListener(this);

				searchProgressImage = (ImageView) findViewById(R.id.progressBarForSearch);
				searchProgressAnimation = (AnimationDrawable) searchProgressImage
						.getBackground();
			}
		}
		else
		{
			Toast.makeText(getApplicationContext(), "smallestScreenWidthDp not supported below 3.2", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the camera result is handled, and only when it is RESULT_OK with data.
		if (requestCode == cameraRequestCode) {
			if (resultCode == RESULT_OK) {
				if(data != null)
				{
					int snapCount = data.getIntExtra("kNumberOfSnapsTakenInCurrentSession",0); 
					if(snapCount > 0)
					{
						// The shared item list is reloaded only when at least one snap was taken
						// in the camera session. The card browser is selected in either case.
						FaAppShadow.getInstance().currentItems = FaAppShadow.getInstance().getItems();	
					}
					
					selectTab("FaBrowseCards");
				}
			}
		}
	}

	/**
	 * Changes the tab without recording history, unlike switchTab.
	 */
	public final void selectTab(String tag) {
		getTabHost().setCurrentTabByTag(tag);
	}	

	// The history holds the tabs left through switchTab (FaAppShadow.prepareTabSwitch).
	public final boolean canGoBack() {
		return !FaAppShadow.getInstance().tabHistory.isEmpty();
	}

	// Returns to the tab left last; selectTab records nothing, so going back does not grow the
	// history.
	public final void goBack() {
		ArrayList history = FaAppShadow.getInstance().tabHistory;
		// Needs canGoBack() to be true, because remove(size - 1) on an empty list throws
		// IndexOutOfBoundsException.
		selectTab((String) history.remove(history.size() - 1));
	}

	
	@Override
	protected void onResume() {

		super.onResume();
		Log.v("FILEAWAY", ">>FaHomeNewDesign::onResume");
		// Preferences are read again on every resume, so changes made in other screens take effect
		// here.
		globalPrefs = this.getApplicationContext().getSharedPreferences(
				"faGlobal", Context.MODE_PRIVATE);
		showSnapSettings = globalPrefs.getBoolean("keyShowSnapSettingsScreen",
				true);
		cameraSetting = globalPrefs.getString("CAMERA", "ApplicationCamera");
		if (firstResume) {
			new SessionMarker();
		}
		firstResume = false;
		// Cleanup is skipped once when returning from the camera
		if (FaAppShadow.getInstance().cameraLaunched) {
			FaAppShadow.getInstance().cameraLaunched = false;
			FaAppShadow.getInstance().cleanupPending = false;
		} else {
			FaAppShadow.getInstance().cleanupPending = true;
		}
		// After the flag logic above, cleanupPending is true here only when the camera was not
		// just launched, and it is reset before cleanup runs. Example: launchCamera sets
		// cameraLaunched, so onPause skips cleanup; on return this resume clears the flag and
		// skips cleanup too, and later resumes clean up again.
		if (FaAppShadow.getInstance().cleanupPending) {
			FaAppShadow.getInstance().cleanupPending = false;
			new DocSelfDestruct();
			FaAppShadow.getInstance().cleanUp();
		}
		// Releases the portrait lock set in onCreate or showMenu.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("FILEAWAY", ">>FaHomeNewDesign::onPause");
		// Cleanup runs on every pause except while the camera is in front. Any exception is
		// printed and swallowed so that the pause still completes.
		try {
			if (!FaAppShadow.getInstance().cameraLaunched) {
				new DocSelfDestruct();
				FaAppShadow.getInstance().cleanUp();
			}
		} catch (Exception e) {
			System.out.println("From FaHOme onPause():-" + e);
		}
	}

	@Override
	protected void onDestroy() {
		// References are dropped and the pending search is removed, so no search callback runs
		// against this destroyed activity. Static currentTag is reset, and the singleton is
		// released before super.onDestroy.
		Log.v("FILEAWAY", ">>FaHomeNewDesign::onDestroy");
		if (listView != null)
			listView = null;
		if (menuLabels != null)
			menuLabels = null;
		if (labelCache != null)
			labelCache = null;
		if (globalPrefs != null)
			globalPrefs = null;
		if (cameraSetting != null)
			cameraSetting = null;
		if (currentTag != null)
			currentTag = null;
		if (resultList != null)
			resultList = null;
		searchHandler.removeCallbacks(searchRunnable);
		FaAppShadow.getInstance().release();
		super.onDestroy();
		Log.v("FILEAWAY", "onDestroy() ----------- FaHomeNewDesign");
	}

	/**
	 * Acts only when the field holds text. setText("") fires onTextChanged, which shows the
	 * spinner and posts a search. The next lines hide the spinner again, but the posted search for
	 * the empty text still runs two seconds later.
	 */
	private void clearSearch() {
		String searchText = searchEditText.getText().toString();
		if (searchText.length() > 0) {
			searchEditText.setText("");
			searchEditText.clearFocus();
			searchProgressImage.setVisibility(View.INVISIBLE);
			searchProgressAnimation.stop();
		}		
	}

	/**
	 * Closes the menu if it is open, otherwise hides the keyboard. It then clears the search and
	 * selects the start tab of the current mode: GridViewPager in two-pane mode, FaBrowseCards in
	 * single-pane mode. selectTab is used, so going home adds nothing to the history.
	 */
	final void goHome() {
		if (menuOpenState == 1) {
			hideMenu();
		} else {
			FaAppShadow.getInstance().hideKeyboardDelayed(searchEditText);
		}
		if(!FaAppShadow.getInstance().isSinglePaneMode())
		{
			clearSearch();
			selectTab("GridViewPager");
		}
		else
		{
			if(FaAppShadow.getInstance().isSinglePaneMode()){
				clearSearch();
				selectTab("FaBrowseCards");
			}
		}
	}

	/**
	 * cameraLaunched is set before startActivityForResult so that the onPause that follows skips
	 * cleanup. The result comes back to onActivityResult under cameraRequestCode.
	 */
	final void launchCamera() {
		if (FaAppShadow.getInstance().hasCamera(getApplicationContext())) {
			Intent mainIntent = new Intent(this, CameraMain.class);
			newContactId = -999;
			mainIntent.putExtra("faContactId", newContactId);
			FaAppShadow.getInstance().cameraLaunched = true;
			startActivityForResult(mainIntent, cameraRequestCode);
			new SessionMarker();
			
		} else {
			Toast.makeText(this.getApplicationContext(), "You have no camera.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Static because the add dialog and the side menu both call it; switchTab records the tab
	 * being left.
	 */
	static void openImport() {
		switchTab("ImportBusinessCards");
		new SessionMarker();
	}

	/**
	 * Slides the content right by the menu width: with setTranslationX on API 11+, or otherwise by
	 * placing it at that x in the AbsoluteLayout. Example: on a 720 px screen the content moves
	 * 480 px and the 480 px menu shows beside it. Search and the tab content are disabled, card
	 * selection in FaBrowseCards is turned off, and the screen is locked to portrait.
	 */
	final void showMenu() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			contentLayout.setTranslationX(screenWidth - (screenWidth / 3));
		} else {
			AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(screenWidth,
					screenHeight, screenWidth - (screenWidth / 3), 0);
			contentLayout.setLayoutParams(param);
		}
		searchEditText.setEnabled(false);
		setChildrenEnabled(tabContent, false);
		menuOpenState = 1;
		menuListLayout.setVisibility(View.VISIBLE);
		menuListLayout.setClickable(true);
		FaBrowseCards.selectionEnabled = false;
		FaAppShadow.getInstance().hideKeyboardDelayed(searchEditText);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
	}

	/**
	 * Reverses showMenu: it moves the content back to x 0, re-enables input, hides the panel,
	 * clears menuOpenState and returns orientation to user choice.
	 */
	public final void hideMenu() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			contentLayout.setTranslationX(0);
		} else {
			AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(screenWidth,
					screenHeight, 0, 0);
			contentLayout.setLayoutParams(param);
		}
		searchEditText.setEnabled(true);
		setChildrenEnabled(tabContent, true);
		menuListLayout.setClickable(false);
		menuListLayout.setVisibility(View.GONE);
		menuOpenState = 0;
		FaAppShadow.getInstance().hideKeyboardDelayed(searchEditText);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	public final boolean isMenuOpen() {
		return menuOpenState != 0;
	}

	/**
	 * A load starts only when FaAppShadow.cancelPotentialWork returns true. The view first gets an
	 * AsyncDrawable built from loadingBitmap and the task, then the task runs with the path at a
	 * 100 by 100 size.
	 */
	public final void loadThumbnail(String path, ImageView imageView) {
		if (FaAppShadow.cancelPotentialWork(path, imageView)) {
			final ThumbnailTask task = new ThumbnailTask(getResources(),
					imageView, 100, 100);
			final AsyncDrawable downloadedDrawable = new AsyncDrawable(
					getResources(), loadingBitmap, task);
			imageView.setImageDrawable(downloadedDrawable);
			task.execute(path);
		}
	}

	public void onClick(View view) {
		// When storage is unavailable, every click handled here only shows a toast.
		if (FaAppShadow.getInstance().selectStorage() == false) {
			Toast.makeText(getApplicationContext(),
					"SD card is unavailable or not mounted.",
					Toast.LENGTH_SHORT).show();
		} else {
		
			FaAppShadow.getInstance().animateView(view);		
			String searchText = searchEditText.getText().toString();
			// Any search text is cleared before the click is handled; through onTextChanged this
			// also posts a fresh search.
			if (searchText.length() > 0) {
				searchEditText.setText("");
				searchEditText.clearFocus();
			}
			
			switch (view.getId()) {
			case R.id.LLForMenu:
			case R.id.btnmenu:
				if (menuOpenState == 0) {
					showMenu();
				}
				else{
					hideMenu();
				}
				break;

			case R.id.LLForHome:
			case R.id.btnHome:
				goHome();
				break;

			case R.id.btnHomeForTablet:
				// switchTab records the tab being left only when the current tab is not
				// GridViewPager; goHome then selects GridViewPager again without recording.
				if (!tabHost.getCurrentTabTag().equals("GridViewPager")) {
					switchTab("GridViewPager");
				}
				goHome();
				break;
				
			case R.id.LLForAdd:
			case R.id.btnadd:
				// Dialog 101 is built by onCreateDialog on first use and reused by the activity's
				// managed dialogs afterwards, which is also when addDialog is set.
				showDialog(101);
				
				if (menuOpenState == 1) {
					hideMenu();
				}
				else{
					FaAppShadow.getInstance().hideKeyboardDelayed(searchEditText);
				}
				break;

			case R.id.btnaddForTablet:
				showDialog(101);
				break;

			case R.id.LLForNetIconFacebook:
			case R.id.imgForNetIconFacebook:
				// The side menu is closed before an external page opens, so it is not left open on
				// return.
				if (menuOpenState == 1) {
					hideMenu();
				}
				String fbURL = "http://www.facebook.com/plugins/likebox.php?href=https%3A%2F%2Fwww.facebook.com%2Fsampleapp&width=292&height=590&show_faces=true&colorscheme=light&stream=true&show_border=true&header=true";
				Uri fburi = Uri.parse(fbURL);
				Intent fbIntent = new Intent(Intent.ACTION_VIEW, fburi);

				startActivity(fbIntent);
				break;

			case R.id.LLForNetIconTweeter:
			case R.id.imgForNetIconTweeter:
				if (menuOpenState == 1) {
					hideMenu();
				}
				Uri twitteruri = Uri.parse("http://www.twitter.com/sampleapp");
				Intent tweeterIntent = new Intent(Intent.ACTION_VIEW, twitteruri);

				startActivity(tweeterIntent);
				break;

			case R.id.LLForNetIconEmail:
			case R.id.imgForNetIconEmail:
				if (menuOpenState == 1) {
					hideMenu();
				}
				// ACTION_SEND goes through a chooser, which lets the user pick any app that
				// accepts the intent.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "support@sampleapp.example" });
				startActivity(Intent.createChooser(intent, "Choose a mail provider"));
				break;
			case R.id.btnMenuForTablet:
				// The tablet menu button shows a popup menu whose selections go to
				// onMenuItemClick.
				PopupMenu popup = new PopupMenu(getApplicationContext(), view);
			    MenuInflater inflater = popup.getMenuInflater();
			    inflater.inflate(R.menu.popup_menu, popup.getMenu());			    
			    popup.show();
			    popup.setOnMenuItemClickListener(this);
			break;
			case R.id.btn_help:
				// This button exists only inside the add dialog, so addDialog is already set when
				// this case runs.
				addDialog.dismiss();
				Intent helpIntent = new Intent(getApplicationContext(), FaHelp.class);
				startActivity(helpIntent);
				Toast.makeText(getApplicationContext(), "help", Toast.LENGTH_SHORT).show();				
				break;
			}
		}
	}

	/**
	 * Only id 101 is built here; any other id goes to the default implementation.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case 101:
			
			dialog = new Dialog(FaHomeNewDesign.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.add_business_card_dialog);
			dialog.setCancelable(true);
			addDialog = dialog;
			Button btnCamera = (Button) dialog
					.findViewById(R.id.btn_snap_business_card);
			Button btnImportBusinessCard = (Button) dialog
					.findViewById(R.id.btn_import_business_card);
			
			final CheckBox checkRemeber = (CheckBox) addDialog
					.findViewById(R.id.chk_remember_my_choice);
			// The remember-choice checkbox is hidden, so its listener below never fires from the
			// dialog.
			checkRemeber.setVisibility(View.GONE);
			Button help=(Button)addDialog
			.findViewById(R.id.btn_help);
			help.setOnClickListener(this);
						
			btnCamera.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {										
					// The camera opens only when more than 1000 KB of storage is free. The
					// dialog is dismissed either way.
					if (FaAppShadow.getInstance().getAvailableSpace() / 1024 > 1000) {
						launchCamera();				
					}
					else {
						Toast.makeText(getApplicationContext(),
								"No memory", Toast.LENGTH_SHORT).show();
					}
										
					addDialog.dismiss();
				}
			});
			btnImportBusinessCard
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							// The dialog is dismissed before the tab switch.
							addDialog.dismiss();
							FaHomeNewDesign.openImport();

						}
					});
			
			checkRemeber
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
						}
					});						
			break;	

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return (dialog);
	}

	/**
	 * The menu panel is hidden and the search reset at once. Each case then calls hideMenu when
	 * the menu is still marked open, which also moves the content back and re-enables input.
	 * Positions 0 to 4 follow the order of menuLabels.
	 */
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		FaAppShadow.getInstance().hideActivityKeyboard(this);		 
		menuListLayout.setClickable(false);
		menuListLayout.setVisibility(View.GONE);
		searchEditText.setText("");
		searchEditText.clearFocus();
		searchProgressImage.setVisibility(View.INVISIBLE);
		searchProgressAnimation.stop();
		switch (position) {
		case 0:
			if (menuOpenState == 1) {
				hideMenu();
			}
			if (FaAppShadow.getInstance().getAvailableSpace() / 1024 > 1000) {
				launchCamera();
			}

			else {
				Toast.makeText(getApplicationContext(), "No memory",
						Toast.LENGTH_SHORT).show();
			}

			break;
		case 1:
			if (menuOpenState == 1) {
				hideMenu();
			}
			openImport();
			break;

		case 2:
			if (menuOpenState == 1) {
				hideMenu();
			}
			// selectTab is used here, so this move is not recorded, while cases 3 and 4 use
			// switchTab and are recorded.
			selectTab("FaBrowseCards");

			break;
		case 3:
			if (menuOpenState == 1) {
				hideMenu();
			}
			switchTab("BackupAndRestore");

			break;
		case 4:
			if (menuOpenState == 1) {
				hideMenu();
			}
			switchTab("ShareBusinessCards");
			
			break;

		}

	}

	/**
	 * Always returns false, so the search field still gets the touch and can take focus. The
	 * switch to FaBrowseCards happens only when another tab is showing.
	 */
	public boolean onTouch(View view, MotionEvent motion) {
		switch (view.getId()) {
		case R.id.editSearch:
			if(!tabHost.getCurrentTabTag().equals("FaBrowseCards")){
				switchTab("FaBrowseCards");
				FaBrowseCards.selectionEnabled = false;
				searchEditText.requestFocus();
			}
			break;
		}

		return false;
	}

	/**
	 * The detector sees each touch before normal dispatch, so swipes are noticed even over
	 * children that consume touches. The detector's own result is ignored.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {

		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Back with an empty search field finishes the activity, and Back with text clears the text
	 * instead. The method returns true for every key code, so the default key handling does not
	 * run.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		FaAppShadow.getInstance().handleKeyDown();
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{			
			String searchText = searchEditText.getText().toString();
			if(searchText.length() == 0)
			{
				finish();
			}
			else{
				searchEditText.setText("");
				searchEditText.clearFocus();
			}
		}
		return true;
	}

	public void afterTextChanged(Editable s) {
		
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * Debounces the search: each change cancels the pending run and posts a new one 2000 ms later.
	 * Typing "abc" quickly therefore searches once, for "abc", two seconds after the last
	 * keystroke. The spinner shows until that run starts.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		System.out.println("length " + s.length());
		searchProgressImage.setVisibility(View.VISIBLE);
		searchProgressAnimation.start();
		searchHandler.removeCallbacks(searchRunnable);
		searchRunnable = null;
		
		final CharSequence sequence = s;
		searchRunnable = new Runnable() {

			public void run() {
				ArrayList tmpSearchList = FaBrowseCards.search(sequence.toString());				
				
				searchProgressImage.setVisibility(View.INVISIBLE);
				searchProgressAnimation.stop();				
				// Only the two-pane layout presents results here; in single-pane mode the run only
				// stops the spinner after searching.
				if(!FaAppShadow.getInstance().isSinglePaneMode())				
				{				
					if(tmpSearchList != null)
					{						
						searchAdapter = new FaItemImageAdapter(FaHomeNewDesign.this,getApplicationContext(), searchEditText.getWidth(), "card", tmpSearchList);			
						// The first non-null result builds the popup around a new grid, and later
						// results only re-show the popup if needed and swap in the new adapter.
						if(searchGrid == null)
						{							
							int width = searchEditText.getWidth();
							// popup window half the width of the search field
							PopupWindow popWind = searchPopup;
							View screenView = searchEditText;					
							
							LayoutInflater inflater = getLayoutInflater();
							View popupView = inflater.inflate(R.layout.sort_popup_layout, null);					
						
							// inflate the grid fragment and put it into the popup
							View v2 = getLayoutInflater().inflate(R.layout.image_grid_fragment,null);							
							searchGrid = (GridView) v2.findViewById(R.id.gridView);			
							
							// The column width is half the field width minus 10, for example 600
							// px gives 290 px in a single column. The container is 300 by 800 px
							// and the popup 310 px wide.
							int width2 = width/2/1 - 10;

							searchGrid.setNumColumns(1);
							searchGrid.setColumnWidth(width2);							
							searchGrid.setVerticalSpacing(10);
							searchGrid.setHorizontalSpacing(10);																
							searchGrid.setAdapter(searchAdapter);
							searchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick(AdapterView parent, View view,
										int position, long id) {
									
								}
							});
					
							LinearLayout container = (LinearLayout) popupView.findViewById(R.id.LLTemp1);
							container.setLayoutParams(new LinearLayout.LayoutParams(width/2,800));
							container.addView(v2);							
							
							popWind.setContentView(popupView);						
							popWind.setWidth(width/2+10);
							popWind.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
							popWind.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
							popWind.setOutsideTouchable(true);
							// The popup is anchored just below the search field.
							popWind.showAsDropDown(screenView);
						}
						else
						{						
							if (!searchPopup.isShowing())
							{
								searchPopup.showAsDropDown(searchEditText);
							}						
							searchGrid.setAdapter(searchAdapter);
						}	
						Log.v("FILEAWAY","show popup window tmpSearchList not null "+ tmpSearchList.size());
					}
					else
					{
						Log.v("FILEAWAY","tmpSearchList null");
						// A null result closes the popup and goes home. Going home clears the
						// search text, which posts one more search, and the search text is empty
						// from then on.
						if(searchPopup != null)
						{
							Log.v("FILEAWAY","popupWindow not null");
							searchPopup.dismiss();
							goHome();
						}
						else
						{
							Log.v("FILEAWAY","popupWindow null");
						}
					}						 
				}			
			}			
		};		
		
		searchHandler.postDelayed(searchRunnable,2000);
	}
	
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		
		// Stays true for the four known items so the popup treats them as handled; only the Backup
		// item changes the tab.
		boolean hasActionTriggered = true;
		
		switch(item.getItemId())
		{
		case R.id.menuSnap :
			Toast.makeText(getApplicationContext(), "Snap", Toast.LENGTH_SHORT).show();
			break;
		case R.id.menuImport:
			Toast.makeText(getApplicationContext(), "Import", Toast.LENGTH_SHORT).show();
			break;
		case R.id.menuBackup:
			switchTab("BackupAndRestore");			
			break;
		case R.id.menuShareAll:
			Toast.makeText(getApplicationContext(), "Share", Toast.LENGTH_SHORT).show();
			break;
		default:
			hasActionTriggered = false;
		}
		
		return hasActionTriggered;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		
		// Turns fill off on each animation that ends while this activity is its listener.
		animation.setFillEnabled(false);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v("FILEAWAY", ">>FaHomeNewDesign::onConfigurationChanged, new = " + newConfig.orientation);
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		// Every tab but FaBrowseCards is forced back to portrait. On FaBrowseCards, an empty card
		// list also forces portrait, while turning to landscape with cards opens
		// FaBrowseCardsLandscape. That activity gets the first visible item id and the card list
		// as extras.
		if (!getTabHost().getCurrentTabTag().equals("FaBrowseCards")) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			getCurrentActivity();
			if (FaBrowseCards.isCardListEmpty()) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				int snapItemId = FaBrowseCards.getFirstVisibleItemId();
				Intent landScapeIntent = new Intent(getApplicationContext(), FaBrowseCardsLandscape.class);
				landScapeIntent.putExtra("ItemId", snapItemId);
				landScapeIntent.putExtra("kCurrentItemList", FaBrowseCards.getCardList());
				startActivity(landScapeIntent);
			}
		}
	}	
}
