/*
 * Lets the user browse a tree of FileNode folders and import the images of a chosen folder through
 * FileAwayImportImageService. onCreate starts AnalyzeAlbumsTask on the external storage root and
 * wires the back button and progress views; list clicks and the back button move between folders
 * through showFolder. confirmFolderImport records the path and opens dialog 101, where the
 * checkbox recounts images with countImages and Yes either opens a category chooser or, in
 * single-pane mode, starts the service. Progress lives in the FaAppShadow singleton, which the Yes
 * handler resets and startProgressPolling reads every 500 ms until onDestroy stops it.
 */
package in.co.lanrano.fileaway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FileNode;

import java.io.File;
import java.util.ArrayList;

public class ImportAlbums extends Activity implements AdapterView.OnItemClickListener {

	private final String browseTag = "FaBrowseCards";

	Runnable pollRunnable;
    Handler handler;
    private boolean destroyed = false ;
    private int selectedIndex = 0;
    public Dialog dialog;
    TextView foundCountText;
    private LinearLayout statusLayout;
    CheckBox includeSubDirCheck;
    String currentFolderPath;
    ArrayList<String> selectedPaths;
    File storageDir;
    AlertDialog alertDialog;
    AlertDialog.Builder dialogBuilder;
    private ArrayList albumList, folderList;
	DirectoryAdapter albumAdapter;
	CategoryAdapter categoryAdapter;
	Topic categoryStore;
	ListView listView;
	View importButton;
	/**
	 * Static, so every instance of the activity shares it; set true when the category chooser
	 * opens and false after a single-pane import starts.
	 */
	public static Boolean categoryDialogOpen=false;
	AnimationDrawable progressAnimation;
	static ProgressDialog progressDialog;
	ImageView progressImage;
	FileNode currentFolder;
	Button  rowImportButton, backButton;
	public static int importCategoryId;
	/**
	 * Static; assigned in onCreate and shown together as "imported / total" in the status row.
	 */
	public static TextView importedCountText, totalCountText;

	/**
	 * Running total: countImages only ever adds to it, so every caller resets it to 0 before
	 * counting.
	 */
	int foundImageCount = 0;

    // Adds the number of .jpg/.jpeg files in dirPath to foundImageCount, descending into visible subfolders if asked.
    final int countImages(String dirPath, boolean includeSubDir) {

        // listFiles gives null when the path is not a readable directory; the method then returns
        // the current total unchanged.
        File[] files = new File(dirPath).listFiles();

        if(files != null){
            for(int i=0; i<files.length; i++) {
                if (files[i].isFile()) {
                    // Lowercased so that upper-case extensions match too, e.g. "IMG_1.JPG" becomes
                    // "img_1.jpg" and is counted, while ".png" files are not.
                    String item = files[i].toString().toLowerCase();
                    if(item.endsWith(".jpeg") || item.endsWith(".jpg")) {
                        foundImageCount++;
                    }
                }
                else if (files[i].isDirectory() && !files[i].isHidden()) {
                    // Hidden folders are skipped even when subfolders are included; the recursive
                    // call adds to the same field, so its return value is not needed.
                    if(includeSubDir) countImages(files[i].toString(), true);
                }
            }
        }
        // Returns the shared field, not this folder's own count: 3 images here plus 2 in a
        // subfolder return 5.
        return foundImageCount;
    }

    // Selects the folder for import and opens the confirmation dialog.
    final void confirmFolderImport(ViewGroup group, FileNode folder) {
        // A folder without a path leaves the selection and dialog untouched.
        currentFolderPath = folder.getPath();
        if(currentFolderPath != null) {
            // The selection holds only this one folder.
            selectedPaths.clear();
            selectedPaths.add(currentFolderPath);
            foundImageCount = 0;
            // The first count comes from the FileNode itself; the checkbox in dialog 101
            // recomputes it from disk.
            foundImageCount = folder.getCount();
            if(foundCountText != null)
                foundCountText.setText(foundImageCount + " Images Found");
            if(totalCountText != null)
                totalCountText.setText(" / " + foundImageCount);
            // Taken from the tapped row; updateImportState and the Yes handler cast it to Button,
            // so it must be set before an import starts.
            importButton = group.findViewById(R.id.butForImport);
            // onCreateDialog builds dialog 101 only once and the activity reuses it, which is why
            // the header text is refreshed above rather than there.
            showDialog(101);
        }
    }

	/**
	 * Makes the node current, reloads the adapter from it and shows the back button only when the
	 * node has a parent.
	 */
	final void showFolder(FileNode currentFolder) {
        this.currentFolder = currentFolder;

        albumAdapter.setItems(currentFolder);
        if(currentFolder.getParent() != null) {
        	backButton.setVisibility(View.VISIBLE);
        	backButton.setEnabled(true);
        } else {
        	backButton.setVisibility(View.INVISIBLE);
        }

        albumAdapter.notifyDataSetChanged();
    }

	@SuppressWarnings("deprecation")
	public final void updateImportState() {
		if( FaAppShadow.getInstance().working ) {
			backButton.setVisibility(View.INVISIBLE);
			statusLayout.setVisibility(View.VISIBLE);
			progressImage.setVisibility(View.VISIBLE);
			progressAnimation.start();
		} else {
			// currentFolder stays null until the first showFolder call.
			if(currentFolder!=null) {
		        if(currentFolder.getParent() != null) {
		        	backButton.setVisibility(View.VISIBLE);
		        }
		    }
			statusLayout.setVisibility(View.INVISIBLE);
			progressImage.setVisibility(View.INVISIBLE);
			progressAnimation.stop();
			((Button)importButton).setText("Import");
            // Undoes the setViewGroupEnabled(listView, false) made when the import was started from
            // the Yes button.
            FaAppShadow.getInstance().setViewGroupEnabled(listView, true);
		}
	}

	/**
	 * The Handler and its self-rescheduling runnable are created only on the first call, on the
	 * calling thread, which is the UI thread when started from the Yes button.
	 */
	public final void startProgressPolling() {
		if(handler == null) {
			handler = new Handler();
	    	pollRunnable = new Runnable() {
	    		public final void run() {
	    			if(FaAppShadow.getInstance().working) {
	    				System.out.println("import start");
	    			}
	    			updateImportState();
	    			// Shows the shared albumImportCount, which the Yes handler resets to 0
	    			// when an import starts.
	    			importedCountText.setText(""+FaAppShadow.getInstance().albumImportCount);
	    			// Reschedules itself, so once started it polls every 500 ms until onDestroy removes it.
	    			handler.postDelayed(this, 500);
				}
			};
		}
		handler.postDelayed(pollRunnable, 500);
	}

	// Polls the shared flags until the import service reports that it has finished.
	public final void waitForMultipleImport() {
		// Runs off the UI thread and touches no views, only the shared flags, checking them every
		// 100 ms.
		new Thread(new Runnable() {
			    public final void run()
			      {
			        while (true) {
			        	if (!FaAppShadow.getInstance().importStarted) {
			        		FaAppShadow.getInstance().importStarted = true;
	                  	 	try {
								Thread.sleep(100);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
	                	}

			        	// Consumes the finished flag by clearing it, so the next import waits for
			        	// its own finish signal.
			        	if (FaAppShadow.getInstance().importFinished) {
		                  	FaAppShadow.getInstance().importFinished = false;
		                  	Log.v("FILEAWAY ","Multiple importing finished");
		                  	break;
			            }

	                  	try {
	        				Thread.sleep(100);
	        			} catch (Exception e1) {
	        				e1.printStackTrace();
	        			}
			        }
			      }
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.importalbums);

        overridePendingTransition(R.anim.slide_enter_from_right, R.anim.slide_exit_from_righttoleft);
		FaAppShadow.getInstance().hasIdentity = true;

        // The category store is only needed in multi-pane mode, where Yes opens the category
        // chooser.
        if (!FaAppShadow.getInstance().isSinglePaneMode())
            categoryStore = Topic.getInstance();

		albumList = new ArrayList();
        folderList = new ArrayList();
        selectedPaths =  new ArrayList();


        // finish() does not return, so the rest of onCreate still runs; the second check below
        // then shows the toast instead of starting the analysis.
        if (FaAppShadow.getInstance().selectStorage() == false)
        {
        	finish();
        }

        FaAppShadow app = FaAppShadow.getInstance();
        String parentPath = Environment.getExternalStorageDirectory().toString();

		if (FaAppShadow.getInstance().selectStorage())  {
			// Analysis starts at the external storage root.
			new AnalyzeAlbumsTask(this).execute(new String[] { parentPath });
		}
		else {
			Toast.makeText(getApplicationContext(), "SDCARD NOT FOUND", Toast.LENGTH_SHORT).show();

		}

		app.notifyEnabled = true;
		app.autoCompress = true;

		statusLayout = (LinearLayout)findViewById(R.id.LLForImporterStatus);
		importedCountText = (TextView)findViewById(R.id.txtImporetedImageCount);
		totalCountText = (TextView)findViewById(R.id.txtTotalImageCount);
		backButton = (Button) findViewById(R.id.butBack);

		// Moves up one level; at the root, or before any folder is shown, a click does nothing.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(currentFolder != null) {
					FileNode parentFolder = currentFolder.getParent();
				    if(parentFolder != null) {
				    	showFolder(parentFolder);
				    }
				}
			}
		});

		progressImage = (ImageView)findViewById(R.id.progressbarForMultipleImport);
		// The view's background must be an AnimationDrawable or this cast throws.
		progressAnimation =(AnimationDrawable)progressImage.getBackground();

		System.out.println("ON CREATE FILE AWAY PROCESSBAER");
	}

    @Override
    protected Dialog onCreateDialog(int id) {
    	Log.v("FileAway", ">>onCreateDialog");
            // Only id 101, the import confirmation, is built here; other ids go to the default.
            switch (id) {
                case 101:

                    dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialogforimportmultiple);
                    dialog.setCancelable(true);

                    // foundCountText is only set here, so before the first showDialog(101) it is
                    // null, hence the null check in confirmFolderImport.
                    foundCountText = (TextView)dialog.findViewById(R.id.txtHeaderForImportMultiple);
                    foundCountText.setText(foundImageCount + " Images Found");

                    final Button yesButton = (Button)dialog.findViewById(R.id.btnYes);
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override

                        public void onClick(View v){

                            // In multi-pane mode Yes only opens the category chooser, whose item
                            // clicks do nothing here; no import starts in this branch.
                            if (!FaAppShadow.getInstance().isSinglePaneMode()) {

                            	categoryDialogOpen = true;

                            	 categoryAdapter = new CategoryAdapter(ImportAlbums.this, getApplicationContext());

                                    dialogBuilder   = new AlertDialog.Builder(ImportAlbums.this);
                                    dialogBuilder.setCancelable(false);
                                            dialogBuilder.setTitle("Select Categories");
                                            dialogBuilder.setIcon(R.drawable.add_button);
                                     dialogBuilder.setAdapter(categoryAdapter, new DialogInterface.OnClickListener() {
                            	         public void onClick(DialogInterface dialog, int which) {
                            	         }
                                	    });
                         alertDialog = dialogBuilder.create();
                     alertDialog.show();

                            } else if (FaAppShadow.getInstance().isSinglePaneMode()) {
                            	 // Counters are reset before the service starts so the status row
                            	 // begins at "0 / total".
                            	 FileAwayImportImageService.importedCount = 0;
                                 FaAppShadow.getInstance().working = true;
                                 FaAppShadow.getInstance().albumImportCount = 0;
                     			((Button)importButton).setText("Importing..");
                     			// The list is disabled so the folder cannot be changed during the
                     			// import; updateImportState re-enables it once working clears.
                     			FaAppShadow.getInstance().setViewGroupEnabled(listView, false);
                     			startProgressPolling();
                            Intent i = new Intent(ImportAlbums.this, FileAwayImportImageService.class);
                            // These extra keys are the names the service reads the folders and the
                            // subfolder option under.
                            i.putStringArrayListExtra("mArrayForCheckBoxPath", selectedPaths);
                            i.putExtra("includeSubDir", includeSubDirCheck.isChecked());
                            startService(i);
                            selectedPaths.clear();
                            waitForMultipleImport();
                            categoryDialogOpen=false;
                            }
                            // The confirmation dialog closes in both branches.
                            dialog.cancel();
                           } // end of onclick btnYes
                        });

                    Button noButton = (Button)dialog.findViewById(R.id.btnNo);
                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.cancel();
                        }
                    });


                    // Checked counts the folder and all visible subfolders; unchecked counts only
                    // the folder's own files, e.g. 4 top-level and 6 nested images give 10 and 4.
                    includeSubDirCheck = (CheckBox)dialog.findViewById(R.id.chkForSubFolder);
                    includeSubDirCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
							// Reset first because countImages adds to the existing total.
							foundImageCount = 0;
							if(isChecked)
                            {
                                countImages(currentFolderPath, true);
                                foundCountText.setText(foundImageCount + " Images Found");
                                if(totalCountText != null)
                                	totalCountText.setText(" / " + foundImageCount);

                            }
                            else
                            {
                                countImages(currentFolderPath, false);
                                foundCountText.setText(foundImageCount + " Images Found");
                                if(totalCountText != null)
                                	totalCountText.setText(" / " + foundImageCount);
                            }
						}
					});

                 return dialog;
                default:
                    return super.onCreateDialog(id);
            }
                }

	@Override
	protected void onDestroy() {
        System.out.println("DESTROY THREAD");
		destroyed = true;
		// Removing the callback ends the self-rescheduling poll; the handler is still null if no
		// import was ever started.
		if (handler != null)
			handler.removeCallbacks(pollRunnable);
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> l, View v, int position, long id) {

	    Log.v("FILEAWAY", ">>ImportAlbums::onItemClick");
        // Adapter items are FileNode folders, so a tap opens that folder.
        showFolder((FileNode)l.getAdapter().getItem(position));
	}

    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        // The back key is always reported handled, so the activity's default back behaviour never
        // runs.
        if (keyCode  == KeyEvent.KEYCODE_BACK){
            boolean handled = false;
            // Multi-pane mode returns to the GridViewPager tab.
            if (!FaAppShadow.getInstance().isSinglePaneMode()) {
                handled = true;
                FaHomeNewDesign.switchTab("GridViewPager");

            } else {
                FaHomeNewDesign p = null;
                // getParent() is the hosting activity; it is non-null only when this activity is
                // embedded, and then its own history is used before switching tabs.
                p = (FaHomeNewDesign)getParent();
                if(p != null && p.canGoBack())
                {
                    p.goBack();
                }
                else{
                    FaHomeNewDesign.switchTab("ImportBusinessCards");
                }
                handled = true;

            }
            return handled;

        }
        else{
            // Other keys are left to default handling.
            return false;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
