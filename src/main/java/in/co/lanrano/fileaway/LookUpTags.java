/*
 * Shows one stored item as a card image with its list of tags, and lets the user add, rename and
 * delete those tags. onResume takes the item id, tag count and attribute id from the bundle that
 * FaAppShadow holds. It then sizes and fills the card image and calls loadTags, which reads the
 * item's faattributevalues rows into tagValues, tagDates and tagIds and attaches a new
 * TagListAdapter. Saving, renaming and deleting a tag each write to the database and then call
 * loadTags again. The shared notifyEnabled flag is set by onKeyDown and read by onPause and
 * onResume, which decide from it whether to create an FaAlarm.
 */
package in.co.lanrano.fileaway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.FaAlarm;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaWorker;

import java.util.ArrayList;
import java.util.Hashtable;

public class LookUpTags extends Activity implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Three filter labels; filterHints keeps one hint per label, in the same order.
	 */
	private String[] filterOptions = { "ALL", "Having Card",
			"Not Having Card" };
	private String[] filterHints = {
			"Showing all contacts. Tap here to filter.",
			"Showing only the contacts that have a card. Tap here to see all contacts.",
			"Showing only the contacts that have no card. Tap here to see all contacts." };
	private BitmapFactory.Options decodeOptions = null;
	private ArrayList contactIds = new ArrayList();
	private ArrayList contactNames = new ArrayList();
	/**
	 * -99 is the same value onResume treats as "no linked contact".
	 */
	private int contactId = -99;
	private String selectedName;
	public Bundle args;

	/**
	 * Rebuilds the three tag lists for one item and replaces the list's adapter, so callers only
	 * need to call this after any database change. The local tagCount hides the field of the same
	 * name, so the field keeps the bundle's tag_count.
	 */
	final void loadTags(int inItemId) {
		SQLiteDatabase faDb = FaAppShadow.getInstance().getDatabase();
		int tagCount;
		Cursor cr;
		ListView l;

		l = (ListView) findViewById(R.id.lstTag);
		tagValues = new ArrayList();
		tagDates = new ArrayList();
		tagIds = new ArrayList();

		// Keyed by tag text, so two rows with the same text share one entry and the later put
		// wins.
		Hashtable idByValue = new Hashtable();
		cr = faDb.query("faattributevalues", null, "itemid =" + inItemId
				+ " AND attributeid = 1", null, null, null, null);

		// The cursor is walked from last row to first, so tagValues is in reverse query order.
		// With no rows, moveToLast fails and the cursor stays before the first row, so the loop
		// body never runs.
		for (cr.moveToLast(); !cr.isBeforeFirst(); cr.moveToPrevious()) {
			String s = cr.getString(cr.getColumnIndex("value"));
			tagValues.add(s);
			String date = cr.getString(cr.getColumnIndex("datetime"));
			tagDates.add(date);
			idByValue.put(s, cr.getInt(cr.getColumnIndex("_id")));

		}
		cr.close();
		tagCount = tagValues.size();
		// Every value was put into idByValue, so tagIds gets exactly one id per entry in tagValues.
		// Example: values "a","b","a" give ids 7, 4, 7 when row 7 is nearer the front of the
		// cursor than the other "a".
		for (int j = 0; j < tagCount; j++) {
			if (idByValue.containsKey(tagValues.get(j))) {
				tagIds.add(idByValue.get(tagValues.get(j)));
			}
		}
		// Created only after the lists are filled, so the adapter sees the new data.
		TagListAdapter adapter = new TagListAdapter(this, this);
		l.setAdapter(adapter);
	}

	/**
	 * Deletes a tag of the current item and reloads the tag list.
	 * 
	 * @param tagId
	 *            The row id of the tag to be deleted.
	 */
	public final void deleteTag(int tagId) {
		SQLiteDatabase database = FaAppShadow.getInstance().getDatabase();

		int i = 0;

		// Matching on itemId as well means a row id that belongs to another item deletes nothing
		// and causes no reload.
		i = database.delete("faattributevalues", "itemid =" + itemId
				+ " AND _id =" + tagId, null);
		if (i != 0) {
			loadTags(itemId);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		}
	}

	/**
	 * Asks for a new name for the selected tag, stores it in its faattributevalues row and reloads
	 * the tag list.
	 */
	final void showEditTagNameDialog() {
		// Prefilled from selectedTagName; selectedTagName and selectedTagId must already be set
		// for the chosen tag before this is called.
		final EditText nameEditor = new EditText(this);
		nameEditor.setSingleLine(true);
		nameEditor.setText(selectedTagName);
		dialog = new AlertDialog.Builder(this).setTitle("Edit Tag").setView(nameEditor)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface d, int which) {
						ContentValues values = new ContentValues();
						// The row is matched on _id alone, and the trimmed text is stored.
						values.put("value", nameEditor.getText().toString().trim());
						FaAppShadow.getInstance().getDatabase().update("faattributevalues",
								values, "_id = ?", new String[] { String.valueOf(selectedTagId) });
						loadTags(itemId);
					}
				}).setNegativeButton("Cancel", null).create();
		dialog.show();
	}

	ListView tagList;
	int itemId;
	int tagCount;
	int attrId;
	EditText tagEditor;
	String selectedTagName;
	int selectedTagId;
	int spare;
	ArrayList tagValues;
	ArrayList tagDates;
	ArrayList tagIds;
	Hashtable tagMap;
	Hashtable tagIndex;
	public Dialog dialog;
	ArrayList labels = new ArrayList();
	ArrayList extraItems = new ArrayList();
	private final String browseTag = "FaBrowseCards";
	String lastQuery = null;

	/**
	 * Returns column 6 of the matching faItems row. If no row matches, the result is null, which
	 * makes onResume skip loadTags. If several rows match, the last one wins.
	 */
	private static String getItemPath(int inItemId) {
		String filePath = null;
		Cursor cursor = FaAppShadow.getInstance().getDatabase()
				.query("faItems", null, "_id =" + inItemId, null, null, null,
						null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			filePath = cursor.getString(6);
		}
		cursor.close();

		return filePath;
	}

	/**
	 * Selects the third saveTag argument when a tag is entered.
	 */
	int filterMode = 1;

	/**
	 * Field initialisers run when the activity is constructed, so FaAppShadow's screenWidth must
	 * already be set. Example: width 720 gives cardWidth 700 and cardHeight (int)(700/1.66) = 421.
	 */
	int cardWidth = FaAppShadow.getInstance().screenWidth-20;
	int cardHeight = (int) (cardWidth / 1.66);

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("FILEAWAY", ">>LookupTags::onCreate");

		setContentView(R.layout.lookuptags);
		overridePendingTransition(R.anim.slide_enter_from_right,
				R.anim.slide_exit_from_righttoleft);
		System.out.println("ON CREATE CALLED");
		tagList = (ListView) findViewById(R.id.lstTag);

		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The list sits above the tag editor, with a top margin of half the card height, e.g. 210
		// for a 421-pixel card.
		params.setMargins(0,  cardHeight/2, 0, 0);
		params.addRule(RelativeLayout.ABOVE, R.id.edtTag);
		tagList.setLayoutParams(params);
		
		tagEditor = (EditText) findViewById(R.id.edtTag);

		FaAppShadow.getInstance().getDatabase();

		new FaWorker();

		// Returning false lets the editor's default handling of the action still run.
		tagEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public final boolean onEditorAction(TextView textview, int actionId,
					KeyEvent keyevent) {

				// Other editor actions are ignored.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					ListView l = (ListView) findViewById(R.id.lstTag);
					l.setVisibility(View.VISIBLE);
					// Only the third saveTag argument differs between the two branches: 1 when
					// filterMode is 1, otherwise 2.
					if (filterMode == 1) {
						FaAppShadow.getInstance().saveTag(
								tagEditor.getText().toString().trim(), itemId,
								1, attrId);
						loadTags(itemId);
					} else {
						FaAppShadow.getInstance().saveTag(
								tagEditor.getText().toString().trim(), itemId,
								2, attrId);
						loadTags(itemId);
					}
					// After saving, the editor is cleared and refocused and the list scrolls back
					// to its first row.
					tagEditor.setText("");
					tagEditor.requestFocus();
					l.setSelectionFromTop(0, 0);
				}

				return false;
			}
		});
	}

	protected void onDestroy() {
		Log.v("FILEAWAY", ">>LookupTags::onDestroy");
		if (filterOptions != null)
			filterOptions = null;
		if (filterHints != null)
			filterHints = null;
		if (decodeOptions != null)
			decodeOptions = null;
		if (labels != null)
			labels = null;
		if (dialog != null)
			dialog = null;
		if (contactNames != null)
			contactNames = null;
		if (tagMap != null)
			tagMap.clear();
		if (tagIndex != null)
			tagIndex.clear();
		super.onDestroy();
	}

	/**
	 * Position indexes contactIds and contactNames together; the lookup is skipped, with a toast,
	 * when faItems has no rows.
	 */
	public void onItemClick(AdapterView adapterview, View view, int position, long l) {
		Cursor cursor;

		cursor = FaAppShadow.getInstance().getDatabase().query("faItems",
				new String[] { "_id" }, null, null, null, null, null);
		if (cursor.getCount() <= 0) {
			Toast.makeText(getApplicationContext(), "NO RECS IN FAITEM",
					Toast.LENGTH_SHORT).show();
			cursor.close();
			return;
		}
		cursor.close();
		contactId = (Integer) contactIds.get(position);
		selectedName = (String) contactNames.get(position);

		Cursor reusablePhoneCursor = getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						(new StringBuilder("contact_id = ")).append(contactId)
								.toString(), null, null);
		// Each phone number of the contact is read in turn.
		while (reusablePhoneCursor.moveToNext()) {
			reusablePhoneCursor
					.getString(reusablePhoneCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		}
		reusablePhoneCursor.close();
	}

	/**
	 * Call back function to handle the different keys.
	 * 
	 * @param keycode
	 *            Key pressed by the user
	 * @param event
	 *            The key event
	 * @return true for Back, else the default handling's result
	 */
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			/* If back key is pressed . handle this */
			if (!FaAppShadow.getInstance().isSinglePaneMode()) {
				FaHomeNewDesign.switchTab("GridViewPager");
			}
			else if (FaAppShadow.getInstance().isSinglePaneMode()) {
				FaHomeNewDesign parent = (FaHomeNewDesign) getParent();
				if (parent.canGoBack()) {
					parent.goBack();
				} else {
					((FaHomeNewDesign) getParent()).selectTab("FaBrowseCards");
				}

			}

		}
		// Set on every key press; the next onResume sees it, clears it and turns autoCompress off.
		FaAppShadow.getInstance().notifyEnabled = true;
		// Back is always reported as handled; other keys get the default result.
		return keycode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keycode, event);
	}

	protected void onPause() {
		super.onPause();

		// An FaAlarm is created only when no key press has set notifyEnabled since the last
		// resume.
		if (!FaAppShadow.getInstance().notifyEnabled) {
			System.out.println(FaAppShadow.getInstance().getCurrentTimeString());
			new FaAlarm();
			FaAppShadow.getInstance().getCurrentTimeString();
		}

	}

	protected void onResume() {
		super.onResume();

		Log.v("FILEAWAY", ">>LookUpTags::onResume");
		Cursor cursor;
		int linkedContactId;

		// With no bundle, none of the item setup below runs and only the notifyEnabled and
		// autoCompress handling happens.
		args = FaAppShadow.getInstance().getBundle();
		if (args != null) {
			itemId = args.getInt("ItemId");
			tagCount = args.getInt("tag_count");
			attrId = args.getInt("kAttr_id");
			Log.v("FILEAWAY", ">>LookUpTags::item id = "
					+ itemId + " tag count = " + tagCount);

			String srcPath = getItemPath(itemId);

			// The card container and the image get the same card size.
			RelativeLayout aRL = (RelativeLayout) findViewById(R.id.RLForCard);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					cardWidth, cardHeight);
			aRL.setLayoutParams(layoutParams);

			ImageView aImgCard = (ImageView) findViewById(R.id.imgCard);
			System.out.println("actualCardWidth"+cardWidth+"actualCardHeight"+cardHeight);
			layoutParams = new RelativeLayout.LayoutParams(
					cardWidth, cardHeight);
			
			
			aImgCard.setLayoutParams(layoutParams);

			Bitmap tempBmp = FaAppShadow.decodeSampledBitmap(getResources(),
					srcPath, cardWidth,cardHeight);

			// When decoding fails, for example because the path is null, the loading bitmap is
			// shown instead.
			if (tempBmp != null) {
				aImgCard.setImageBitmap(tempBmp);
			} else {
				tempBmp = FaAppShadow.getInstance()
						.getLoadingBitmap(getResources());
				aImgCard.setImageBitmap(tempBmp);
			}

			/* If the item path is valid */
			if (srcPath != null) {
				loadTags(itemId);
			}

			SQLiteDatabase sqldb = FaAppShadow.getInstance().getDatabase();
			Cursor cur = sqldb.query("faItems", null, "_id =" + itemId, null,
					null, null, null);
			cur.moveToFirst();
			// Column 2 of the item row holds the linked contact id; -99 means none.
			linkedContactId = cur.getInt(2);
			cur.close();
			String sortOrder = null;
			String selectionArgs[] = null;
			if (linkedContactId != -99) {

				/* Get contact name */

				cursor = getContentResolver().query(
						android.provider.ContactsContract.Contacts.CONTENT_URI,
						(new String[] { "display_name", "_id" }), "_id" + " = "
								+ linkedContactId, selectionArgs, sortOrder);
				// A linked contact that no longer exists has no row to read.
				if (cursor.moveToFirst()) {
					String Name = cursor.getString(0);
				}
				cursor.close();
			}

			/* Focus the tag editor after a short delay */
			Handler worker;
			// The editor is focused after a 100 ms delay.
			worker = new Handler();
			worker.postDelayed(new Runnable() {

				public final void run() {
					tagEditor.requestFocus();
					// The keyboard toggle only happens for an item that had no tags.
					if (tagCount <= 0) {
						LookUpTags editor = LookUpTags.this;
						getApplicationContext();
						InputMethodManager keyboard = (InputMethodManager) editor
								.getSystemService(INPUT_METHOD_SERVICE);
						keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}
			}, 100);

		}
		// A key press before this resume turns autoCompress off once; otherwise autoCompress is
		// turned on and an FaAlarm is created.
		if (FaAppShadow.getInstance().notifyEnabled) {
			FaAppShadow.getInstance().notifyEnabled = false;
			FaAppShadow.getInstance().autoCompress = false;
		} else {
			FaAppShadow.getInstance().autoCompress = true;
		}
		if (FaAppShadow.getInstance().autoCompress) {
			new FaAlarm();
			FaAppShadow.getInstance().getCurrentTimeString();
		}

	}

}
