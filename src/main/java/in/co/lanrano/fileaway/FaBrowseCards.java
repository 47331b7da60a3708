/*
 * Shows the filed cards stored in the faItems table, either as a searchable list in single pane
 * mode or, in two-pane mode, as a card viewer with category tabs, page navigation, star tagging,
 * delete, PDF and OCR actions. Rows are read through SQLite queries into FaItem objects held in
 * the static cards list, and the list adapter and other screens read that list along with
 * searchResults and tagList. search builds searchResults from cards, from stored tag values and
 * from phone contact names. Both layouts are set up in onResume, and getTags must run before
 * loadCards, sorting and search so that tag matches are current. State is shared through the
 * FaAppShadow singleton: the database, the bundle, savedListPosition and the contact id and name
 * lists.
 */
package in.co.lanrano.fileaway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import in.co.lanrano.fileaway.core.AsyncDrawable;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaItem;
import in.co.lanrano.fileaway.core.PdfCreator;
import in.co.lanrano.fileaway.core.PhotoSaveTask;
import in.co.lanrano.fileaway.core.ThumbnailTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * onCreate finds the two-pane views and creates the card switcher, so those fields stay null in
 * single pane mode. Single pane mode fills cardList, unassignLayout and the counter views in
 * onResume instead.
 */
@SuppressLint("NewApi")
public class FaBrowseCards extends Activity implements OnClickListener,
		OnTouchListener {
	/**
	 * Every FaItem built from faItems rows, kept in the order set by Collections.sort. In two-pane
	 * mode, onResume replaces it with the list passed in the bundle, and a category tab click
	 * reloads it with that category's document heads.
	 */
	public static ArrayList cards = new ArrayList();
	/**
	 * Set in single pane onResume and cleared in onDestroy. The static methods
	 * getFirstVisibleItemId and search go through it.
	 */
	public static ListView cardList;
	static BrowseCardAdapter cardAdapter;
	/**
	 * Written only by loadTaggedItems, with the display name of the last contact it looked up.
	 */
	private static String lastContactName;
	/**
	 * Rebuilt by each non-empty search. loadTaggedItems appends to it, and neither adds an item id
	 * that is already present.
	 */
	static ArrayList searchResults = new ArrayList();
	/**
	 * Filled by getTags. search matches the query against these values.
	 */
	public static ArrayList tagList = new ArrayList();
	/**
	 * The number of faItems rows whose contactid is -99, set by updateUnassignedCounter. When a
	 * search ends, the banner comes back only if this is non-zero.
	 */
	private static int unassignedCount = 0;
	/**
	 * The number of rows linked to a contact. The banner click scrolls the list to this position.
	 */
	static int assignedCount = 0;
	private static LinearLayout unassignLayout;
	/** Cleared by the home screen when its menu opens or it moves to this tab. */
	public static boolean selectionEnabled = true;
	/** The attribute values GridViewPager loads with FaAppShadow.getAttributeValues. */
	public static ArrayList attributeValues;

	/**
	 * Returns the id of the top visible row and saves that position in savedListPosition, which
	 * loadCards later passes to setSelectionFromTop so the list reopens at the same row. Returns 0
	 * when the list shows no cards.
	 */
	public static int getFirstVisibleItemId() {
		// Position 0 is read even when the list is scrolled to the top, so an empty or unbound
		// list falls through to the size check below.
		int ret = 0;
		int idx = cardList.getFirstVisiblePosition();
		// Uses searchResults while a search is active, so the index matches the list the adapter
		// is currently showing.
		ArrayList shown = searching ? searchResults : cards;

		if ((shown != null) && (shown.size() > 0)) {
			FaItem fi = (FaItem) shown.get(idx);
			FaAppShadow.getInstance().savedListPosition = idx;
			ret = fi.id;
		}
		return ret;
	}

	/**
	 * Matches the query case-insensitively against each linked card's sortKey. It then adds the
	 * items behind any matching tag value, and a bare entry for each matching phone contact that
	 * has no card yet, and rebinds the list. Returns the shared searchResults list, or null when
	 * the mode check skips the work. In two-pane mode an empty query returns null and changes
	 * nothing.
	 */
	public static ArrayList search(final String query) {
		ArrayList ret = null;
		// In single pane mode a search needs the adapter, otherwise only a non-empty query runs
		if (FaAppShadow.getInstance().isSinglePaneMode() ? (cardAdapter != null)
				: (query.length() != 0)) {
			if (query.length() != 0) {

				// The unassigned-cards banner is hidden while results are shown and restored in
				// the else branch below.
				if (unassignLayout != null) {
					unassignLayout.setVisibility(View.GONE);
				}
				// Cleared first so that each search starts from an empty result and earlier
				// matches do not pile up.
				searchResults.clear();
				for (int i = 0; i < cards.size(); i++) {
					// Only cards linked to a contact (id other than -99) are matched here.
					// Unlinked cards can still come in through a tag match.
					if ((((FaItem) cards.get(i)).contactId != -99)
							&& (((FaItem) cards.get(i)).sortKey
									.toLowerCase().contains(query
									.toLowerCase()))) {
						searchResults.add(((FaItem) cards.get(i)));
					}

				}
				if (tagList != null) {
					System.out.println("mTagList.size() "
							+ tagList.size());
					// tagList may hold the same value more than once, so one tag can be loaded
					// several times. loadTaggedItems skips ids that are already in the results.
					for (int i = 0; i < tagList.size(); i++) {
						if (tagList.get(i).toString().toLowerCase()
								.contains(query.toLowerCase())) {
							loadTaggedItems(tagList.get(i).toString());
						}

					}
				}

				// The query is lowered, but each stored contact name is compared as it is held in
				// contactNames.
				for (int index = 0; index < FaAppShadow.getInstance().contactNames
						.size(); index++) {
					if (((String) FaAppShadow.getInstance().contactNames.get(index))
							.contains(query.toLowerCase())) {
						// Checks whether some result already belongs to this contact, so a contact
						// that has cards is not listed a second time.
						Boolean isFound = false;
						for (int i = 0; i < searchResults.size(); i++) {
							if (((FaItem) searchResults.get(i)).contactId
									== ((Integer) FaAppShadow.getInstance().contactIds
									.get(index)).intValue()) {
								isFound = true;
							}
						}
						if (isFound == false) {
							// A placeholder item with only contactId and sortKey set. For example,
							// contact "anna" with id 5 and no card, searched with "an", adds an
							// item with contactId 5 and sortKey "anna".
							FaItem contactsByName = new FaItem();
							contactsByName.contactId = (Integer) FaAppShadow
									.getInstance().contactIds.get(index);
							contactsByName.sortKey = (String) FaAppShadow
									.getInstance().contactNames.get(index);
							searchResults.add(contactsByName);
						}

					}
				}
				System.out.println("msearchlist size ==> "
						+ searchResults.size());
				// Marks the search as active, so that refreshCards runs the search again and
				// getFirstVisibleItemId reads searchResults.
				searching = true;
				if (cardAdapter != null) {
					cardAdapter.notifyDataSetChanged();
					cardList.setAdapter(cardAdapter);
				}

			} else {
				searching = false;
				// The banner reappears only when unassigned cards exist and the single-pane layout
				// has been inflated.
				if ((unassignedCount != 0) && (unassignLayout != null)) {
					unassignLayout.setVisibility(View.VISIBLE);
				}
				if (cardAdapter != null) {
					cardAdapter.notifyDataSetChanged();
				}
			}
			// Returned only when the mode check passed. The caller gets the live shared list, not
			// a snapshot.
			ret = searchResults;
		}

		return ret;
	}

	public static boolean isCardListEmpty() {
		boolean ret = false;
		if ((cards == null) || (cards.size() <= 0)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Looks up every attribute row whose value equals tagName, loads the faItems row it points to,
	 * and resolves the linked contact's display name. It then appends the built FaItem to
	 * searchResults unless an item with that id is already there.
	 */
	private static void loadTaggedItems(String tagName) {
		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();

		// Single quotes in the tag are doubled so the value stays a single SQL string literal.
		Cursor curFaAttributeValues = db.query("faattributevalues", null,
				"value ='" + tagName.replace("'", "''") + "'", null, null,
				null, null);
		curFaAttributeValues.moveToFirst();
		while (!curFaAttributeValues.isAfterLast()) {

			int idx = curFaAttributeValues.getColumnIndex("itemid");
			int itemid = curFaAttributeValues.getInt(idx);
			// Attribute rows with itemid 0 point at no item and are skipped.
			if (itemid != 0) {
				Cursor curFaItems = db.query("faItems", new String[] { "_id",
						"categoryid", "contactid", "orientation", "path",
						"camera", "saveitemtime", "bgcancellationstatus", "elderid" },
						("_id =" + itemid),
						null, null, null, null);
				System.out.println("curFaItems.getCount() "
						+ curFaItems.getCount());
				// The item row is read right after moveToFirst, so this step relies on the
				// referenced faItems row existing.
				curFaItems.moveToFirst();

				int contactId = curFaItems.getInt(curFaItems
						.getColumnIndex("contactid"));
				String name = null;
				// Unlinked items (contact id -99) keep a null name and skip the contacts lookup.
				if (contactId != -99) {

					Cursor nameCursor = FaAppShadow.getInstance().getContext()
							.getContentResolver()
							.query(ContactsContract.Contacts.CONTENT_URI,
									new String[] {
											ContactsContract.Contacts.DISPLAY_NAME,
											ContactsContract.Contacts._ID },
									ContactsContract.Contacts._ID + " = "
											+ contactId, null, null);

					// get name of contact
					nameCursor.moveToFirst();
					lastContactName = nameCursor.getString(0);
					name = lastContactName;
					if (nameCursor != null) {
						nameCursor.close();
					}

				}
				// The constructor takes id, path, contact id, orientation, category id, camera,
				// name, background cancellation status, elder id and save time, in the same order
				// used by every other place that builds an FaItem here.
				FaItem taggedItem = new FaItem(curFaItems.getInt(0),
						curFaItems.getString(4), contactId,
						curFaItems.getInt(3), curFaItems.getInt(1),
						(curFaItems.getString(5)).toString(),
						name,
						curFaItems.getInt(7),
						curFaItems.getInt(8),
						(curFaItems.getString(6).toString()));

				if (curFaItems != null)
					curFaItems.close();
				// Items are deduplicated by id, so a document reached through several matching
				// tags appears only once.
				Boolean isFound = false;
				for (int i = 0; i < searchResults.size(); i++) {
					if (((FaItem) searchResults.get(i)).id == taggedItem.id) {
						isFound = true;
						break;
					} else {
						isFound = false;
					}
				}
				if (isFound == false)
					searchResults.add(taggedItem);
			}
			curFaAttributeValues.moveToNext();

		}
		curFaAttributeValues.close();
	}

	/**
	 * Returns the shared list itself, so any changes the caller makes are seen by this activity
	 * and its adapter.
	 */
	public static ArrayList getCardList() {
		return cards;
	}

	/**
	 * Deletes the item's faItems row, its attribute rows and its image file. DeleteCardTask runs
	 * this for every page of a document.
	 */
	static void deleteItem(FaItem item) {
		// The id is passed as a bound argument for both deletes, which remove the item row and
		// then all of its attribute rows.
		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();
		String[] args = { String.valueOf(item.id) };
		db.delete("faItems", "_id = ?", args);
		db.delete("faattributevalues", "itemid = ?", args);
		// A null localPath makes new File throw, and that is caught and logged. A missing file
		// only makes delete return false.
		try {
			File file = new File(item.localPath);
			file.delete();
		} catch (Exception ex) {
			Log.e("FILEAWAY", "file not found ");
		}
	}

	int screenWidth;
	/**
	 * The card takes two thirds of the screen width, with a height of width × 1.41. For a
	 * 1200-pixel screen that gives 800 × 1128.
	 */
	int cardLayoutWidth;
	int cardHeight;

	private LinearLayout categoryLayout;
	private LinearLayout mainLayout;
	private LinearLayout detailLayout;
	private ImageView frontImageView;
	private ImageView backImageView;
	/**
	 * Holds frontImageView and backImageView. displayCard loads the new image into whichever one
	 * is hidden and then flips to it, so the slide animation runs between the two.
	 */
	ImageSwitcher cardSwitcher;

	/**
	 * The pages of the multi-page document on screen, from loadElderCards. currentPage is a
	 * 1-based index into this list.
	 */
	ArrayList pages;
	private int currentPage;
	private Button prevButton;
	private Button nextButton;
	private Button pdfButton;
	private Button deleteButton;
	private Button ocrButton;
	private TextView pageNumberView;
	private TextView filedOnView;
	private TextView fillingNoView;
	private TextView docTypeView;
	private TextView selectedCategoryView;
	/**
	 * When true, two-pane touches on the card images skip the gesture detector. onResume clears it
	 * when it shows the first card.
	 */
	private boolean touchLocked;
	private ImageButton fullscreenButton;
	private ToggleButton starToggle;
	private HorizontalScrollView categoryScroll;
	public TextView unassignedCountView;
	public TextView unassignedMessageView;
	private int tagIndex = 0;

	/**
	 * The card functions dialog (id 201). onPrepareDialog wires its buttons, and
	 * functionClickListener dismisses it after any button click.
	 */
	public Dialog contextDialog;

	// The tag bar views of the row BrowseCardAdapter is binding; its loadRecentTag fills them.
	LinearLayout noTagsLayout;
	LinearLayout recentTagLayout;
	TextView recentTagName;
	TextView recentTagTime;

	/**
	 * -99 is the contact id that marks a card with no linked contact throughout this class and its
	 * queries.
	 */
	private int noContactId = -99;

	/**
	 * Set by the category tab click to the last linked contact it reads.
	 */
	String currentContactId = null;

	public TextView titleView;
	public TextView subtitleView;
	/**
	 * The card or page on screen in two-pane mode. The star toggle, fullscreen, delete, PDF and
	 * OCR buttons all act on it.
	 */
	FaItem currentItem;

	/**
	 * Updated after each load. showNextCard and showPreviousCard display nothing while it is zero.
	 */
	int cardCount = 0;

	int pendingDeletes = 0;

	private GestureDetector fullscreenGestures = null;
	private GestureDetector cardGestures = null;

	Topic categoryTabs;
	/**
	 * Index into cards for the card shown in two-pane mode. Next and previous wrap it around both
	 * ends.
	 */
	int currentIndex = 0;
	/**
	 * The category chosen from the tab bar. It is static so other screens can read the current
	 * selection.
	 */
	public static int selectedCategoryId;

	private int pickedContactId = -99;
	private final CharSequence[] contactOptions = { "Create New Contact",
			"From Phone Book" };

	/**
	 * Request code for the contact picker. onActivityResult also handles request 11 for the
	 * template fragment and pickPhotoRequest for the gallery.
	 */
	private final int pickContactRequest = 1;
	/**
	 * callPending and messagePending remember that a call or message is waiting for a contact to
	 * be chosen. The contact-picked result and the create-contact menu item carry out the pending
	 * action and clear both flags.
	 */
	boolean callPending = false;
	boolean messagePending = false;
	LinearLayout detailPanel;
	LinearLayout rightLayout;
	private Boolean autoAdvance = true;

	/**
	 * The faItems id whose contact is being set or used. It is passed on to updateItemContact and
	 * to the AddContact tab's bundle.
	 */
	int selectedItemId;

	/**
	 * Dialog id for the add-photo dialog, alongside 201 for the card functions dialog, as used in
	 * onCreateDialog and onPrepareDialog.
	 */
	public final int VCDIALOG = 101;
	public Dialog cardDialog;
	private final int pickPhotoRequest = 2;
	private int scrollPosition = 0;
	boolean animateEnabled = true;
	/**
	 * Shown through an AsyncDrawable while ThumbnailTask decodes the real image.
	 */
	private Bitmap placeholderBitmap = null;

	/**
	 * True between a non-empty search and the next empty one.
	 */
	public static Boolean searching = false;

	/**
	 * A star is an attribute row with attributeid 6 for the item. The item counts as starred when
	 * at least one such row exists.
	 */
	private static boolean isItemTagged(FaItem item) {
		boolean isTagged = true;
		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();
		Cursor items = db.query("faattributevalues", null, "itemid = "
				+ item.id + " AND attributeid =6",
				null, null, null, null);
		if (items.getCount() == 0) {
			isTagged = false;
		}
		items.close();
		return isTagged;
	}

	private void loadImage(String uri, ImageView view) {
		// A new ThumbnailTask starts only when cancelPotentialWork returns true. The view then
		// shows the placeholder wrapped in an AsyncDrawable that carries the task.
		if (FaAppShadow.cancelPotentialWork(uri, view)) {
			final ThumbnailTask task = new ThumbnailTask(getResources(),
					view, cardLayoutWidth, cardHeight);
			view.setImageDrawable(new AsyncDrawable(
					getResources(), placeholderBitmap, task));
			task.execute(uri);
		}
	}

	/**
	 * Walks faItems rows with _id at or above currId, in the order the query returns them, and
	 * collects the document's pages. It keeps every row with a positive elderid and the first -21
	 * head, and stops at the second head. Rows with other elder ids, such as -11 single pages, are
	 * skipped. Returns null when no rows match. Example: ids 10(-21), 11(10), 12(11), 13(-11),
	 * 14(-21) with currId 10 give pages 10, 11, 12 and return at 14.
	 */
	private ArrayList loadElderCards(int currId) {
		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();
		ArrayList pages = new ArrayList();
		pages.clear();
		Cursor curFaItems = db.query("faItems", new String[] { "_id",
				"categoryid", "contactid", "orientation", "path", "camera",
				"saveitemtime", "bgcancellationstatus", "elderid" },
				("_id >= " + currId), null, null, null, null);
		if (curFaItems.getCount() == 0) {
			curFaItems.close();
			return null;
		}
		curFaItems.moveToFirst();
		boolean isElderExist = false;
		while (!curFaItems.isAfterLast()) {

			if (curFaItems.getInt(curFaItems
					.getColumnIndex("elderid")) > 0) {
				String contactName;
				int contactId = curFaItems.getInt(2);
				// A contact missing from contactIds is unlinked in the database, and the page gets
				// a "zzz" name built from the save time column.
				if (contactId != -99) {

					if (FaAppShadow.getInstance().contactIds
							.contains(contactId)) {
						contactName = getContactName(contactId);
					} else {
						contactId = -99;
						FaAppShadow.updateItemContact(-99,
								curFaItems.getInt(0));
						contactName = "zzz"
								+ String.valueOf(curFaItems.getInt(6));
					}
				} else {
					contactName = "zzz" + String.valueOf(curFaItems.getInt(6));
				}
				FaItem page = new FaItem(curFaItems.getInt(0),
						curFaItems.getString(4),
						contactId,
						curFaItems.getInt(3), curFaItems.getInt(1),
						(curFaItems.getString(5)).toString(),
						contactName,
						curFaItems.getInt(7), curFaItems.getInt(8),
						(curFaItems.getString(6).toString()));

				Log.v("FATRACE", "---id " + page.id + " eId " + page.elderId);
				pages.add(page);
			} else {
				if (curFaItems.getInt(curFaItems
						.getColumnIndex("elderid")) == -21) {
					// the next multi-page parent starts another document
					if (isElderExist) {
						curFaItems.close();
						return pages;
					}
					String contactName;
					int contactId = curFaItems.getInt(2);
					if (contactId != -99) {

						if (FaAppShadow.getInstance().contactIds
								.contains(contactId)) {
							contactName = getContactName(contactId);
						} else {
							contactId = -99;
							FaAppShadow.updateItemContact(
									-99,
									curFaItems.getInt(0));
							contactName = "zzz"
									+ String.valueOf(curFaItems.getInt(6));
						}
					} else {
						contactName = "zzz"
								+ String.valueOf(curFaItems.getInt(6));
					}
					FaItem page = new FaItem(curFaItems.getInt(0),
							curFaItems.getString(4),
							contactId,
							curFaItems.getInt(3), curFaItems.getInt(1),
							(curFaItems.getString(5)).toString(),
							contactName,
							curFaItems.getInt(7), curFaItems.getInt(8),
							(curFaItems.getString(6).toString()));

					Log.v("FATRACE", "=id " + page.id + " eId " + page.elderId);
					pages.add(page);
					// Marks that the head was seen, so the next -21 row ends this document.
					isElderExist = true;
				}
			}
			curFaItems.moveToNext();
		}
		if (curFaItems != null)
			curFaItems.close();
		return pages;
	}

	/**
	 * Fills the two-pane detail views for one card. A -11 card is a single page with paging
	 * disabled. A -21 card is a document head: it reloads pages and restarts at page 1. Any other
	 * card is a page already chosen by prev or next, so only the page label is rewritten. The
	 * image is loaded into the hidden switcher view.
	 */
	void displayCard(FaItem frontCard) {
		if (currentIndex >= cards.size()) {
			currentIndex = 0;
		}
		if (cards.size() > 0) {
			currentItem = frontCard;

			TemplateFragment fragCard = (TemplateFragment) getFragmentManager()
					.findFragmentById(R.id.frInvoiceDetail);
			if (fragCard != null) {
				fragCard.updateTemplateView(frontCard);
			}
			// Update the texts
			if (isItemTagged(frontCard) == true) {

				if (starToggle.isChecked() == false)
					starToggle.setChecked(true);
			} else {
				if (starToggle.isChecked() == true)
					starToggle.setChecked(false);
			}
			filedOnView.setText("Filed on : " + frontCard.captureTime);

			if (frontCard.elderId == -11) {
				docTypeView.setText("This is a single page document.");
				prevButton.setEnabled(false);
				nextButton.setEnabled(false);

				if (pageNumberView.getVisibility() == View.VISIBLE) {
					pageNumberView.setVisibility(View.GONE);
				}

			} else if (frontCard.elderId == -21) {

				docTypeView.setText("This is a multi page document.");
				prevButton.setEnabled(true);
				nextButton.setEnabled(true);
				prevButton.setTag(frontCard);
				nextButton.setTag(frontCard);
				// Pages are reloaded every time a head is shown, so a page deleted earlier no
				// longer appears.
				pages = loadElderCards(frontCard.id);
				currentPage = 1;
				pageNumberView.setText("Multi-page " + "(Page " + currentPage
						+ " of  " + pages.size() + ")");
				if (pageNumberView.getVisibility() == View.GONE) {
					pageNumberView.setVisibility(View.VISIBLE);
				}
			} else {
				pageNumberView
						.setText("Multi-page " + "(Page " + currentPage + " of  " + pages.size() + ")");
			}

			String imagePath = frontCard.localPath;
			Log.v("FILEAWAY", ">>displayImage:image index : " + currentIndex);
			// Update the image
			if (cardSwitcher.getCurrentView() == frontImageView) {

				loadImage(imagePath, backImageView);

				cardSwitcher.showNext();
				frontImageView.setImageBitmap(null);
			} else {
				loadImage(imagePath, frontImageView);

				cardSwitcher.showPrevious();
				backImageView.setImageBitmap(null);
			}
		}
	}

	/**
	 * Fetches the contact's phone numbers. With one number it opens an sms view. With none it goes
	 * to the AddContact tab carrying ItemId and purposeMessage. With several it opens the contact
	 * so the user can choose.
	 */
	void messageContact(int contactId) {

		String selectedContactId = "" + contactId;
		ArrayList numbers = getPhoneNumbers(selectedContactId);
		// Concatenating onto null yields "null" followed by the number, so message stays null only
		// when the contact has no numbers. That is the case that goes to AddContact.
		String message = null;
		for (int i = 0; i < numbers.size(); i++) {
			message += numbers.get(i);
		}

		if (numbers.size() == 1) {
			String scheme = "sms";
			String number = (String) numbers.get(0);
			Uri uri = Uri.fromParts(scheme, number, null);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}

		if (message == null) {
			Bundle bundle = FaAppShadow.getInstance().getClearedBundle();
			bundle.putInt("ItemId", selectedItemId);
			bundle.putString("purpose", "purposeMessage");
			FaHomeNewDesign.switchTab("AddContact");

		}
		if (numbers.size() > 1) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
					selectedContactId));
			startActivity(i);
		}

	}

	/**
	 * Returns the contact's display name, or null when no contact row has that id.
	 */
	final String getContactName(int contactId) {
		String name = null;

		Cursor nameCursor = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts._ID },
				ContactsContract.Contacts._ID + " = " + contactId, null, null);
		if (nameCursor.moveToFirst()) {

			name = nameCursor.getString(0);
		}
		if (nameCursor != null)
			nameCursor.close();
		return name;
	}

	/**
	 * Rebuilds the tab bar. The category whose id is tabSelected becomes the heading text, and
	 * each other category becomes a clickable tab. The loop covers indexes 0 to count-2.
	 */
	final void buildCategoryTabs(int tabSelected) {

		// Old tabs are removed and the bar scrolled back to the start, so a rebuild never shows
		// stale tabs.
		if (categoryLayout.getChildCount() > 0) {
			categoryLayout.removeAllViews();
			categoryScroll.scrollTo(0, 0);
		}

		categoryTabs = Topic.getInstance();

		for (int i = 0; i < categoryTabs.getCategoryCount() - 1; i++) {
			if (categoryTabs.getCategoryId(i) == tabSelected) {

				selectedCategoryView.setText(categoryTabs.getCategoryName(i));

			} else {

				final int tabCategoryId = categoryTabs.getCategoryId(i);
				final String tabName = categoryTabs.getCategoryName(i);
				LinearLayout tabLayout = new LinearLayout(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				TextView tv = new TextView(this);

				// The TextView id is the category id. The click handler below reads the category
				// at index id - 1, so for id 3 it uses index 2.
				tv.setId(tabCategoryId);
				tv.setLayoutParams(params);
				tv.setText(tabName);
				tv.setTextColor(getResources().getColor(R.color.FABlack));
				tv.setTextSize(18);

				tabLayout.setBackgroundResource(R.drawable.bg_tab);
				tabLayout.setGravity(Gravity.CENTER);
				tabLayout.setClipChildren(true);
				tabLayout.addView(tv);
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selectedCategoryId = categoryTabs.getCategoryId(v
								.getId() - 1);
						// An empty category only shows a toast and leaves cards and the display as
						// they were.
						if (FaAppShadow.getInstance().countItemsInCategory(
								tabCategoryId) == 0) {
							Toast.makeText(
									getApplicationContext(),
									"No items found in "
											+ categoryTabs.getCategoryName(v
													.getId() - 1),
									Toast.LENGTH_SHORT).show();
						} else {
							SQLiteDatabase db = FaAppShadow.getInstance()
									.getDatabase();
							// The category reload keeps only rows with elderid -21 or -11, so each
							// document appears once, as its head, and its other pages are reached
							// with prev and next.
							cards.clear();
							Cursor curFaItems = db.query(
									"faItems",
									new String[] { "_id", "categoryid",
											"contactid", "orientation", "path",
											"camera", "saveitemtime",
											"bgcancellationstatus", "elderid" },
											("categoryid =" + selectedCategoryId + " AND (elderid = -21 OR elderid = -11)"), null, null,
									null, null);
							if (curFaItems.getCount() != 0) {
								curFaItems.moveToFirst();
								int contactId;
								while (!curFaItems.isAfterLast()) {

									contactId = curFaItems.getInt(2);
									String contactName = null;
									if (contactId != -99) {
										currentContactId = contactId + "";
										contactName = getContactName(contactId);
									} else {
										contactName = "zzz"
												+ String.valueOf(curFaItems
														.getInt(6));
									}

									FaItem card = new FaItem(
											curFaItems.getInt(0),
											curFaItems.getString(4),
											contactId,
											curFaItems.getInt(3),
											curFaItems.getInt(1),
											(curFaItems.getString(5)).toString(),
											contactName,
											curFaItems.getInt(7), curFaItems
													.getInt(8), (curFaItems
													.getString(6).toString()));

									cards.add(card);
									cardCount = cards.size();
									curFaItems.moveToNext();
								}

								if (curFaItems != null)
									curFaItems.close();

							} else {
								curFaItems.close();
							}
							// Rebuilding the tabs moves the newly selected category into the
							// heading; the card at currentIndex is then shown, or the first card
							// when that index is past the end (displayCard then resets it to 0).
							if (cards.size() > 0) {
								buildCategoryTabs(selectedCategoryId);

								displayCard((FaItem) cards.get(currentIndex < cards.size() ? currentIndex : 0));
							}
						}
					}
				});

				categoryLayout.addView(tabLayout);
			}

		}

	}

	/**
	 * Works like messageContact. One number places a call with ACTION_CALL on a tel Uri. No
	 * numbers goes to AddContact with purposeCall. Several numbers opens the contact.
	 */
	void callContact(int contactId) {
		String selectedContactId = "" + contactId;
		ArrayList numbers = getPhoneNumbers(selectedContactId);
		String message = null;
		for (int i = 0; i < numbers.size(); i++) {
			message += numbers.get(i);
		}

		if (numbers.size() == 1) {
			String uri = "tel:" + numbers.get(0);
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)));
		}

		if (message == null) {

			Bundle bundle = FaAppShadow.getInstance().getClearedBundle();
			bundle.putInt("ItemId", selectedItemId);
			bundle.putString("purpose", "purposeCall");
			FaHomeNewDesign.switchTab("AddContact");

		}
		if (numbers.size() > 1) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
					selectedContactId));
			startActivity(i);

		}
	}

	/**
	 * Opens the contact of the card that BrowseCardAdapter recorded as FaAppShadow's currentItem.
	 */
	void showContact() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
				"" + FaAppShadow.getInstance().currentItem.contactId));
		startActivity(i);
	}

	/**
	 * Called after a row's discard deleted the card's image file, as the dialog's delete does.
	 */
	void onCardFileDeleted() {
		pendingDeletes = 0;
	}

	/**
	 * DeleteCardTask moves here when the index ran past the end of cards.
	 */
	void moveToLastCard() {
		currentIndex = cards.size() - 1;
	}

	/**
	 * Returns every phone number stored for the contact id, bound as a query argument. The list is
	 * empty when the contact has none.
	 */
	private ArrayList getPhoneNumbers(String id) {
		ArrayList numbers = new ArrayList();

		Cursor phones = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { id }, null);
		while (phones.moveToNext()) {
			int index = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

			String number = phones.getString(index);
			numbers.add(number);
		}
		phones.close();
		return numbers;
	}

	/**
	 * Reloads tagList with the value column of every faattributevalues row that has one (star rows
	 * have none), duplicates included. search relies on it being current.
	 */
	public static void getTags() {
		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();

		tagList.clear();

		Cursor curFaAttribute = db.query("faattributevalues", null, null, null,
				null, null, null);
		if (curFaAttribute.getCount() != 0) {

			curFaAttribute.moveToFirst();
			while (!curFaAttribute.isAfterLast()) {

				int idx = curFaAttribute.getColumnIndex("value");
				String value = curFaAttribute.getString(idx);
				if (value != null)
					tagList.add(value);
				curFaAttribute.moveToNext();

			}
			if (curFaAttribute != null)
				curFaAttribute.close();

		} else {
			curFaAttribute.close();
		}

	}

	/**
	 * The chosen contact arrives in onActivityResult under pickContactRequest.
	 */
	final void pickContact() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, pickContactRequest);
	}

	/**
	 * Reloads cards from every faItems row and restores the list scroll to the row saved in
	 * savedListPosition, 30 pixels below the top of the current first child. Contacts missing from
	 * contactIds are unlinked in the database on the way.
	 */
	private void loadCards() {
		int itemId = 0;
		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();

		cards.clear();

		Cursor curFaItems = db.query("faItems",
				new String[] { "_id", "categoryid", "contactid", "orientation",
						"path", "camera", "saveitemtime",
						"bgcancellationstatus", "elderid" },
						null, null, null, null, null);
		// When faItems is empty, cards stays empty, the adapter is not rebound and the saved
		// position is not restored.
		if (curFaItems.getCount() != 0) {
			curFaItems.moveToFirst();
			int contactId;
			while (!curFaItems.isAfterLast()) {

				contactId = curFaItems.getInt(2);
				String contactName = null;
				if (contactId != -99) {
					if (FaAppShadow.getInstance().contactIds.contains(contactId)) {
						contactName = getContactName(contactId);
					} else {
						// the linked contact no longer exists, unlink it
						contactId = -99;
						itemId = curFaItems.getInt(0);
						FaAppShadow.updateItemContact(-99, itemId);
						contactName = "zzz"
								+ String.valueOf(curFaItems.getInt(6));
						Log.v("FILEAWAY", " contains in contacts "
								+ FaAppShadow.getInstance().contactIds
										.contains(-99));
					}
				} else {
					contactName = "zzz" + String.valueOf(curFaItems.getInt(6));
				}
				FaItem card = new FaItem(curFaItems.getInt(0),
						curFaItems.getString(4),
						contactId,
						curFaItems.getInt(3), curFaItems.getInt(1),
						(curFaItems.getString(5)).toString(),
						contactName,
						curFaItems.getInt(7), curFaItems.getInt(8),
						(curFaItems.getString(6).toString()));

				cards.add(card);

				cardCount = cards.size();

				curFaItems.moveToNext();

			}
			cardList.setAdapter(cardAdapter);

			// The offset comes from the current first child. For example, a child top of -12
			// restores savedListPosition 18 pixels down.
			View v = cardList.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();

			cardList.setSelectionFromTop(FaAppShadow.getInstance().savedListPosition, top+30);
			if (curFaItems != null)
				curFaItems.close();

		} else {
			curFaItems.close();
		}

	}

	/**
	 * Counts rows with contactid -99 and shows the banner with that count, or hides it at zero.
	 * The message text is set only for a count of 1, and other counts keep the text from the
	 * layout.
	 */
	final void updateUnassignedCounter() {
		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();
		Cursor curFaItems = db.query("faItems",
				new String[] { "contactid" }, "contactid = -99", null, null, null, null);
		unassignedCount = curFaItems.getCount();
		if (unassignedCount != 0) {
			if (unassignedCount == 1) {

				unassignedMessageView.setText("card" + ", click here to associate");
			}
			unassignedCountView.setText("" + unassignedCount);
			unassignLayout.setVisibility(View.VISIBLE);
		} else {
			unassignLayout.setVisibility(View.GONE);
		}
		if (curFaItems.isClosed() == false) {
			curFaItems.close();
		}
	}

	/**
	 * Forward motion. New cards slide in from the right and the old card leaves to the left.
	 * showPreviousCard sets the mirrored pair.
	 */
	final void setCardAnimations() {
		Animation in = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_enter_from_right);
		Animation out = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_exit_from_righttoleft);
		cardSwitcher.setInAnimation(in);
		cardSwitcher.setOutAnimation(out);
	}

	/**
	 * Advances with wraparound. For example, with 5 cards, index 4 becomes 5, which resets to 0
	 * with a toast.
	 */
	void showNextCard() {
		currentIndex++;
		if (currentIndex >= cards.size()) {
			Toast.makeText(getApplicationContext(),
					"Reached the end of list. Going back to the first card.",
					Toast.LENGTH_SHORT).show();
			currentIndex = 0;
		}
		setCardAnimations();
		if (cardCount != 0) {
			Log.v("FILEAWAY", "nextitem " + cards.size() + " " + currentIndex);
			displayCard((FaItem) cards.get(currentIndex));
		}
	}

	/**
	 * Tags load first because search matches against tagList. Cards are sorted before the search
	 * or counter update reads them.
	 */
	final void refreshCards() {
		getTags();
		loadCards();
		Collections.sort(cards);
		if (searching == true)
			search(FaHomeNewDesign.searchEditText.getText().toString());
		else {
			updateUnassignedCounter();
		}
	}

	/**
	 * Steps back with wraparound. Going back from index 0 moves to the last card, cards.size() -
	 * 1.
	 */
	void showPreviousCard() {
		currentIndex--;
		if (currentIndex < 0) {
			Toast.makeText(getApplicationContext(),
					"Reached the beginning of list. Going to the last card.",
					Toast.LENGTH_SHORT).show();
			currentIndex = cards.size() - 1;
		}
		Animation in = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_enter_from_left);
		Animation out = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_exit_from_lefttoright);
		cardSwitcher.setInAnimation(in);
		cardSwitcher.setOutAnimation(out);
		if (cardCount != 0) {
			Log.v("FILEAWAY", "previtem " + cards.size() + " currentRecs" + currentIndex
					+ " id" + ((FaItem) cards.get(currentIndex)).id);
			displayCard((FaItem) cards.get(currentIndex));
		}
	}

	/**
	 * Handles three results. A contact picked for selectedItemId is saved to that item, and any
	 * pending call or message runs. A contact for request 11 goes to the template fragment. A
	 * gallery photo is checked against free space and saved by PhotoSaveTask.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		String[] projection = { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME };

		if ((resultCode == RESULT_OK) && (requestCode == pickContactRequest)) {
			Uri contactUri = intent.getData();
			Cursor cursor = getContentResolver().query(contactUri, projection,
					null, null, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				pickedContactId = cursor.getInt(0);

				FaAppShadow.getInstance().updateItemContact(pickedContactId,
						selectedItemId);
				// Both flags are cleared before the action, so only one of the call and message
				// branches runs.
				if (callPending == true) {
					callPending = false;
					messagePending = false;
					callContact(pickedContactId);

				}
				if (messagePending == true) {
					messagePending = false;
					callPending = false;
					messageContact(pickedContactId);

				}
			}
			if (cursor != null)
				cursor.close();
		}
		if ((resultCode == RESULT_OK) && (requestCode == 11)) {
			Uri contactUri = intent.getData();
			Cursor cursor = getContentResolver().query(contactUri, projection,
					null, null, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				int contactId = cursor.getInt(0);

				TemplateFragment fragCard = (TemplateFragment) getFragmentManager()
						.findFragmentById(R.id.frInvoiceDetail);
				fragCard.setContactId(contactId);

			}
			if (cursor != null)
				cursor.close();
		}

		if (requestCode == pickPhotoRequest) {
			if (resultCode == RESULT_OK) {
				if (intent != null) {

					Uri selectedImage = intent.getData();
					FaAppShadow app = FaAppShadow.getInstance();
					FaAppShadow.isSupported();
					// The picked image's Uri is resolved to a file path through the MediaStore
					// DATA column, so its size can be checked.
					Cursor cursor = managedQuery(selectedImage, new String[] { MediaStore.Images.Media.DATA }, null,
							null, null);
					startManagingCursor(cursor);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String filePath = cursor.getString(column_index);
					File imagefile = new File(filePath);

					if (imagefile.length() < app.getAvailableSpace()) {

						// The save runs only in single pane mode. It first marks the app as
						// working.
						if (filePath != null && app.isSinglePaneMode()) {
							app.setWorking(true);
							PhotoSaveTask saveTask = new PhotoSaveTask(filePath);
							saveTask.execute();
						}
					} else {
						Toast.makeText(getApplicationContext(),
								"No more space on disk!",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		FaAppShadow.getInstance().animateView(v);
		switch (v.getId()) {
		case R.id.btnfullscreen:
			Intent i = new Intent(getApplicationContext(), FaFullScreen.class);
			i.putExtra("faitem", currentItem);
			startActivity(i);
			break;
		case R.id.tabBtnPrev:
			// Page navigation wraps within pages. For 3 pages, prev on page 1 goes to page 3 and
			// next on page 3 goes to page 1.
			if (currentPage == 1) {
				currentPage = pages.size();
				currentItem = (FaItem) pages.get(currentPage - 1);
			} else {
				currentPage--;
				currentItem = (FaItem) pages.get(currentPage - 1);
			}
			displayCard(currentItem);
			break;
		case R.id.tabBtnNext:
			if (currentPage == pages.size()) {
				currentPage = 1;
				currentItem = (FaItem) pages.get(currentPage - 1);
			} else {
				currentPage++;
				currentItem = (FaItem) pages.get(currentPage - 1);
			}
			displayCard(currentItem);
			break;

		case R.id.tabBtnDelete:
			// Captured now, because currentItem may change before the dialog is confirmed.
			final FaItem itemToDelete = currentItem;
			AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
			deleteBuilder.setTitle("FileAway");
			deleteBuilder.setMessage("This item will be deleted");
			deleteBuilder.setCancelable(false);
			deleteBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				private final SQLiteDatabase database = FaAppShadow.getInstance().getDatabase();

				public void onClick(DialogInterface dialog, int which) {

					// A -21 head deletes the whole document through DeleteCardTask. A -11 single
					// card is removed from the database, the disk and cards, and the next card is
					// shown, or the grid when none are left. Any other value is a page inside a
					// document.
					if (itemToDelete.elderId == -21) {
						DeleteCardTask delete = new DeleteCardTask(FaBrowseCards.this);
						delete.execute();
					} else if (itemToDelete.elderId == -11) {
						Log.v("FILEAWAYTRACE", "=== -11" + itemToDelete.id
								+ " deleted..");

						int lastRowId = itemToDelete.id;
						SQLiteDatabase db = FaAppShadow.getInstance()
								.getDatabase();
						String whereCondition = "_id = " + lastRowId;
						db.delete("faItems", whereCondition, null);

						String attributeCondition = "itemid = " + lastRowId;
						db.delete("faattributevalues", attributeCondition, null);

						try {
							File file = new File(itemToDelete.localPath);
							file.delete();
						} catch (Exception ex) {
							Log.e("FILEAWAY", "file not found ");
						}
						cards.remove(itemToDelete);
						if (cards.size() == 0) {
							Log.v("FILEAWAY", "zero " + cards.size());
							FaHomeNewDesign.switchTab("GridViewPager");
						} else {
							Log.v("FILEAWAY", "not zero " + cards.size() + " "
									+ currentIndex);
							if (currentIndex >= cards.size()) {
								currentIndex = 0;
							}
							setCardAnimations();
							displayCard((FaItem) cards.get(currentIndex));
						}

					} else {
						Log.v("FILEAWAYTRACE", "=== positive " + itemToDelete.id
								+ " deleted..");

						int lastRowId = itemToDelete.id;
						SQLiteDatabase db = FaAppShadow.getInstance()
								.getDatabase();
						String whereCondition = "_id = " + lastRowId;
						db.delete("faItems", whereCondition, null);

						String attributeCondition = "itemid = " + lastRowId;
						db.delete("faattributevalues", attributeCondition, null);

						try {
							File file = new File(itemToDelete.localPath);
							file.delete();
						} catch (Exception ex) {
							Log.e("FILEAWAY", "file not found ");
						}
						// Deleting a middle page relinks the following page to the page before it.
						// For pages 10, 11, 12, deleting 11 sets 12's elderid to 10 and then shows
						// 12. Deleting the last page shows the first page instead.
						int deletedIndex = pages.indexOf(itemToDelete);
						int pre = deletedIndex - 1;
						FaItem preItem = (FaItem) pages.get(pre);

						FaItem nextItem;
						boolean hasNextPage = true;
						if (deletedIndex + 1 < pages.size()) {
							hasNextPage = true; // there is  more card.
						} else {
							hasNextPage = false; // last  card deleted.
						}
						if (hasNextPage == true) {

							// relink the following page to the page before the deleted one
							nextItem = (FaItem) pages.get(deletedIndex + 1);
							Log.v("FATRACE--", "pre " + preItem.id + " cur "
									+ itemToDelete.id + " next " + nextItem.id);

							ContentValues values = new ContentValues();
							values.put("elderid", preItem.id);

							String where = "_id = " + nextItem.id;
							database.update("faItems", values, where, null);
							setCardAnimations();

							pages.remove(deletedIndex);
							displayCard((FaItem) pages.get(deletedIndex));
						} else {

							setCardAnimations();
							pages.remove(deletedIndex);
							displayCard((FaItem) pages.get(0));
						}
					}
				}
			});
			deleteBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			deleteBuilder.create().show();
			break;
		case R.id.tabBtnPDF:
			final FaItem pdfItem = currentItem;
			AlertDialog.Builder pdfBuilder = new AlertDialog.Builder(this);
			pdfBuilder.setTitle("FileAway");
			pdfBuilder.setMessage("This card will be import in PDF");
			pdfBuilder.setCancelable(false);
			pdfBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The PDF is built from every item FaAppShadow.getItems returns and written to
					// AndroidPdf.pdf at the root of external storage.
					ArrayList pageList = FaAppShadow.getInstance().getItems();
					String path = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/AndroidPdf.pdf";
					PdfCreator pdfCreator = new PdfCreator(path);
					pdfCreator.writePdf(pageList);
				}
			});
			pdfBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			pdfBuilder.create().show();
			break;
		case R.id.tabBtnOCR:
			// Runs OCR on the displayed card's image file, with "en" as the language.
			OcrTask task = new OcrTask(this,getApplicationContext(), currentItem.id,
					currentItem.localPath, "en", "YOUR_OCR_API_KEY");
			task.execute();
			break;
		}

	}

	/**
	 * Only the two-pane layout is built here; single pane mode inflates its layout in onResume.
	 * savedListPosition is reset so a fresh screen starts the list at the top.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.v("FILEAWAY", ">>FaBrowseCards::onCreate");
		FaAppShadow.getInstance().savedListPosition = 0;
		if (FaAppShadow.getInstance().isSinglePaneMode() == false) {

			setContentView(R.layout.custombrowsecardlistfortablet);
			screenWidth = FaAppShadow.getInstance().screenWidth;
			// With a 900-pixel screen, the card area is 600 wide and 846 tall, and the detail
			// panel gets the remaining 300.
			cardLayoutWidth = screenWidth - (screenWidth / 3);
			cardHeight = (int) ((cardLayoutWidth) * 1.41);

			detailLayout = (LinearLayout) findViewById(R.id.LLForRightSideDetail);
			selectedCategoryView = (TextView) findViewById(R.id.txtSelectedCategoryFromScroll);

			categoryScroll = (HorizontalScrollView) findViewById(R.id.hrzScrollForCategory);
			categoryLayout = (LinearLayout) findViewById(R.id.LLForCategoryScroll);

			starToggle = (ToggleButton) findViewById(R.id.toggleStar);
			starToggle
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The star is an attribute row with attributeid 6, stamped with the
							// time. A row is inserted only when none exists and deleted only when
							// one does, so programmatic setChecked calls cause no writes.
							if (isChecked) {
								if (FaBrowseCards.this
										.isItemTagged(currentItem) == false) {
									SQLiteDatabase db = FaAppShadow
											.getInstance().getDatabase();
									SimpleDateFormat formatter = new SimpleDateFormat(
											"dd/MM/yyyy HH:mm:ss");
									Date now = new Date();
									String dateTime = formatter.format(now);

									ContentValues contValues = new ContentValues();
									contValues.put(
											"attributeid",
											6);
									contValues.put("itemid", currentItem.id);
									contValues.put("datetime", dateTime);
									db.insert("faattributevalues", null,
											contValues);
								}

							} else {
								if (FaBrowseCards.this
										.isItemTagged(currentItem) == true) {
									SQLiteDatabase db = FaAppShadow
											.getInstance().getDatabase();
									db.delete("faattributevalues",
											("itemid =" + currentItem.id + " AND attributeid =6"),
											null);

								}

							}
						}

					});

			fullscreenButton = (ImageButton) findViewById(R.id.btnfullscreen);
			fullscreenButton.setOnClickListener(this);

			filedOnView = (TextView) findViewById(R.id.txtFiledOn);
			fillingNoView = (TextView) findViewById(R.id.txtFillingNo);
			docTypeView = (TextView) findViewById(R.id.txtDocType);
			pageNumberView = (TextView) findViewById(R.id.txtPageNumber);

			prevButton = (Button) findViewById(R.id.tabBtnPrev);
			prevButton.setOnClickListener(this);
			nextButton = (Button) findViewById(R.id.tabBtnNext);
			nextButton.setOnClickListener(this);

			placeholderBitmap = FaAppShadow.getInstance().getLoadingBitmap(
					getResources());
			cardSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcherForDocs);
			LayoutParams params = new LayoutParams(cardLayoutWidth, cardHeight);
			frontImageView = new ImageView(this);
			backImageView = new ImageView(this);
			frontImageView.setLayoutParams(params);
			backImageView.setLayoutParams(params);
			frontImageView.setOnTouchListener(this);
			backImageView.setOnTouchListener(this);
			// Two views at indexes 0 and 1 let displayCard load into the hidden one and flip to
			// it.
			cardSwitcher.addView(frontImageView, 0);
			cardSwitcher.addView(backImageView, 1);
			cardSwitcher.setDisplayedChild(0);

			detailLayout.setLayoutParams(new LayoutParams((screenWidth - cardLayoutWidth), LayoutParams.MATCH_PARENT));

			// Flings on the card images go through this detector when touchLocked is false.
			cardGestures = new GestureDetector(new CardFlingListener(this));

			LinearLayout llInvoiceDetail = (LinearLayout) findViewById(R.id.LLForInvoiceDetail);
			LayoutParams invoiceDetailLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 400);
			llInvoiceDetail.setLayoutParams(invoiceDetailLayoutParams);
			deleteButton = (Button) findViewById(R.id.tabBtnDelete);
			deleteButton.setOnClickListener(this);

			pdfButton = (Button) findViewById(R.id.tabBtnPDF);
			pdfButton.setOnClickListener(this);

			ocrButton = (Button) findViewById(R.id.tabBtnOCR);
			ocrButton.setOnClickListener(this);

		}

	}

	/**
	 * Creates the card functions dialog (201) or the add-photo dialog (VCDIALOG). Both fields are
	 * reset first, so only the dialog just created is referenced. onPrepareDialog wires the
	 * buttons.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		System.out.println("onCreateDialog");
		contextDialog = null;
		cardDialog = null;
		Dialog dialog = null;
		switch (id) {
		case 201:
			contextDialog = new Dialog(this);
			contextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			contextDialog.setContentView(R.layout.card_functions_dialog);
			contextDialog.setCancelable(true);
			dialog = contextDialog;
			break;
		case VCDIALOG:
			cardDialog = new Dialog(this);
			cardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			cardDialog.setContentView(R.layout.add_business_card_dialog_for_virtual_card);
			cardDialog.setCancelable(true);
			dialog = cardDialog;
			break;
		default:
			contextDialog = super.onCreateDialog(id);
			dialog = contextDialog;
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.selectcontact, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Drops view and adapter references, including the static cardAdapter and cardList, so the
		// destroyed activity is not reachable through statics.
		super.onDestroy();
		Log.v("FILEAWAY", ">>FaBrowseCards::onDestroy");
		Log.v("FILEAWAY", "onDestroy() ----------- faBrowsecards");
		if (cardAdapter != null) {
			cardAdapter = null;
		}
		if (cardList != null) {
			cardList = null;
		}
		if (cardSwitcher != null) {
			cardSwitcher = null;
		}
		if (frontImageView != null) {
			frontImageView = null;
		}
		if (backImageView != null) {
			backImageView = null;
		}
		if (fullscreenGestures != null) {
			fullscreenGestures = null;
		}
		if (mainLayout != null) {
			mainLayout = null;
		}

	}

	/**
	 * Every key is consumed, since true is returned. Back goes to the grid tab in two-pane mode.
	 * In single pane mode it closes the menu if open, otherwise clears a non-empty search,
	 * otherwise finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (FaAppShadow.getInstance().isSinglePaneMode() == false) {

				FaHomeNewDesign.switchTab("GridViewPager");

			} else if (FaAppShadow.getInstance().isSinglePaneMode() == true) {

				FaHomeNewDesign parent = (FaHomeNewDesign) this.getParent();

				if (parent.isMenuOpen() == true) {
					parent.hideMenu();
				} else {
					if (FaHomeNewDesign.searchEditText.getText().length() == 0) {
						finish();
					} else {
						FaHomeNewDesign.searchEditText.setText("");
						FaHomeNewDesign.searchEditText.clearFocus();
					}
				}
			}

		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itmFromPhone:
			pickContact();
			break;
		// The AddContact purpose comes from the pending flags. It is purposeCall or purposeMessage
		// when a call or message is waiting, and purposeAttach otherwise. The flags are cleared
		// here.
		case R.id.itmCreateNewContact:
			Bundle bundle = FaAppShadow.getInstance().getClearedBundle();
			bundle.putInt("ItemId", selectedItemId);
			if (callPending) {
				callPending = false;
				messagePending = false;
				bundle.putString("purpose", "purposeCall");
				Log.v("FILEAWAY", "mPurposeForAddContact PURPOSE_CALL");

			} else if (messagePending) {
				messagePending = false;
				callPending = false;
				bundle.putString("purpose", "purposeMessage");
			} else {
				bundle.putString("purpose", "purposeAttach");

			}
			FaHomeNewDesign.switchTab("AddContact");
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * While a save or import is busy, it only shows a toast. Otherwise it reloads the cards and
	 * hides the pending-refresh banner.
	 */
	public void onPendingRefreshClick(View view) {
		if (FaAppShadow.getInstance().isBusy() == true) {
			Toast.makeText(getApplicationContext(),
					"Save or import is still in progress. Please try again after sometime.",
					Toast.LENGTH_SHORT).show();
		} else {
			LinearLayout refreshLayout = (LinearLayout) findViewById(R.id.LLForPendingRefresh);
			if (refreshLayout != null) {
				refreshCards();
				refreshLayout.setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		FaItem item = null;
		switch (id) {
		case 201:
			// The dialog's bundle carries the FaItem under "faitem". Each button is tagged with it
			// so functionClickListener knows which card was acted on.
			item = bundle.getParcelable("faitem");
			contextDialog = dialog;
			Button btnCall = (Button) dialog.findViewById(R.id.btn_call);
			Button btnSms = (Button) dialog.findViewById(R.id.btn_sms);
			Button btnDelete = (Button) dialog.findViewById(R.id.btn_delete);
			Button btnShare = (Button) dialog.findViewById(R.id.btn_share);
			Button btnReassign = (Button) dialog.findViewById(R.id.btn_reassign);
			Button btnOcr = (Button) dialog.findViewById(R.id.btn_ocr);
			btnCall.setTag(item);
			btnSms.setTag(item);
			btnDelete.setTag(item);
			btnShare.setTag(item);
			btnReassign.setTag(item);
			btnOcr.setTag(item);
			btnCall.setOnClickListener(functionClickListener);
			btnSms.setOnClickListener(functionClickListener);
			btnDelete.setOnClickListener(functionClickListener);
			btnShare.setOnClickListener(functionClickListener);
			btnReassign.setOnClickListener(functionClickListener);
			btnOcr.setOnClickListener(functionClickListener);
			Button btnDelink = (Button) dialog.findViewById(R.id.btn_delinkcontact);
			// delinking is only offered for cards with a contact
			if (item.contactId != -99) {
				btnDelink.setTag(item);
				btnDelink.setOnClickListener(functionClickListener);
				btnDelink.setVisibility(View.VISIBLE);
			} else {
				btnDelink.setVisibility(View.GONE);
			}
			break;
		case VCDIALOG:
			// Both photo buttons get the item so cameraClickListener can pass on its contact id.
			item = bundle.getParcelable("faitem");
			cardDialog = dialog;
			Button btnCamera = (Button) dialog
					.findViewById(R.id.btn_camera);
			Button btnGallery = (Button) dialog
					.findViewById(R.id.btn_gallery);
			btnCamera.setTag(item);
			btnGallery.setTag(item);
			btnCamera.setOnClickListener(cameraClickListener);
			btnGallery.setOnClickListener(cameraClickListener);
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog, bundle);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v("FILEAWAY", "onRestart ------- faBrowsecards");

	}

	@Override
	protected void onResume() {

		super.onResume();
		Log.v("FILEAWAY", ">>FaBrowseCards::onResume");
		// While saving or importing, no data is loaded. The refresh banner is shown instead, or a
		// toast when the layout has no such banner.
		if (FaAppShadow.getInstance().isBusy() == true) {
			LinearLayout refreshLayout = (LinearLayout) findViewById(R.id.LLForPendingRefresh);
			if (refreshLayout != null) {
				refreshLayout.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(
						getApplicationContext(),
						"Save or import is in progress. Please close the application and try again after sometime.",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			if (FaAppShadow.getInstance().isSinglePaneMode() == false) {
				Bundle bundle = FaAppShadow.getInstance().getBundle();

				// Two-pane mode takes the card list and category id from the shared bundle, builds
				// the tabs and shows the first card.
				if (bundle.getParcelableArrayList("kItemListAsPerCatId") != null) {
					cards = bundle.getParcelableArrayList("kItemListAsPerCatId");
					for (int index = 0; index < cards.size(); index++) {
						Log.v("FATRACE", "id "
								+ ((FaItem) cards.get(index)).id + "  eId "
								+ ((FaItem) cards.get(index)).elderId);
					}

					buildCategoryTabs(bundle.getInt("catId"));

				} else {
					cards = new ArrayList();

				}

				cardCount = cards.size();

				if (cardCount != 0) {
					currentIndex = 0;
					touchLocked = false;
					currentItem = (FaItem) cards.get(currentIndex);

					displayCard(currentItem);
				}
				if (DemoPagerGridFragment.openedBrowse == true) {
					DemoPagerGridFragment.openedBrowse = false;
				}

			} else if (FaAppShadow.getInstance().isSinglePaneMode() == true) {
				Log.v("FILEAWAY", "onResume() ------ faBrowsecards");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				Bundle bundle = FaAppShadow.getInstance().getBundle();

				// When returning from adding a contact, the pending call or message saved in the
				// bundle is carried out once, and restoring is then cleared.
				if (FaAppShadow.getInstance().restoring == true) {
					int savedContactId = bundle.getInt("contactId");
					String purpose = bundle.getString("purpose");

					Log.v("FILEAWAY", "Fabrowsecards purpose " + purpose);
					if (purpose.equals("purposeCall")) {
						callContact(savedContactId);
					} else if (purpose.equals("purposeMessage")) {
						messageContact(savedContactId);
					}
					FaAppShadow.getInstance().restoring = false;
				}

				// The single-pane layout is inflated on every resume, so every view field below is
				// looked up again after the new inflate.
				this.setContentView(R.layout.fabrowsecards);


				cardAdapter = new BrowseCardAdapter(this, getApplicationContext());
				unassignLayout = (LinearLayout) findViewById(R.id.LLForUnassignCounter);
				unassignLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Collections.sort(cards);
						SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();
						Cursor curFaItems = db.query("faItems", new String[] { "contactid" },
								"contactid != -99", null, null, null, null);
						assignedCount = curFaItems.getCount();


						if (curFaItems.isClosed() == false) {
							curFaItems.close();
						}
						// jump to the first unassigned card, which sorts after the assigned ones
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
							cardList.setSelectionFromTop(assignedCount, 0);
						}
					}
				});



				unassignedCountView = (TextView) findViewById(R.id.txtunassigncounter);
				unassignedMessageView = (TextView) findViewById(R.id.txtunassignmsg);
				cardList = (ListView) findViewById(R.id.listforbrowsecards);

				// Reload order matters. Tags come first for search, then cards are loaded and
				// sorted, the counter is updated, and the current search text is applied again.
				getTags();
				loadCards();
				Collections.sort(cards);
				updateUnassignedCounter();

				search(FaHomeNewDesign.searchEditText.getText().toString());
			}

		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each analytics session started here is ended in onStop.
		FlurryAgent.onStartSession(this,
				"YOUR_FLURRY_API_KEY");

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);

	}

	/**
	 * Handles the card functions dialog buttons. Both pending flags are cleared on every click.
	 * Call or sms on an unassigned card sets its flag and opens the options menu, so the contact
	 * chosen there triggers the action. The dialog is dismissed after any button.
	 */
	OnClickListener functionClickListener = new OnClickListener() {
		public void onClick(View v) {
			callPending = false;
			messagePending = false;

			switch (v.getId()) {
			case R.id.btn_call:
				FaItem callItem = (FaItem) v.getTag();
				selectedItemId = callItem.id;
				if (callItem.contactId == -99) {

					callPending = true;
					openOptionsMenu();

				} else {
					callContact(callItem.contactId);

				}
				break;
			case R.id.btn_sms:
				FaItem messageItem = (FaItem) v.getTag();
				selectedItemId = messageItem.id;
				if (messageItem.contactId == -99) {
					messagePending = true;
					openOptionsMenu();

				} else {
					messageContact(messageItem.contactId);

				}
				break;
			case R.id.btn_delete:
				final FaItem item = (FaItem) v.getTag();
				AlertDialog.Builder builder = new AlertDialog.Builder(

				FaBrowseCards.this);
				builder.setTitle("FileAway");
				builder.setMessage("This card will be deleted");
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					private final SQLiteDatabase db = FaAppShadow.getInstance()
							.getDatabase();

					public void onClick(DialogInterface dialog, int which) {

						// Removes the card's faItems row, its attribute rows and its image file,
						// then reloads the list as the row's discard does: a search runs again,
						// otherwise the unassigned counter is updated.
						int lastRowId = item.id;
						String whereCondition = "_id = " + lastRowId;
						db.delete("faItems", whereCondition, null);

						String attributeCondition = "itemid = " + lastRowId;
						db.delete("faattributevalues", attributeCondition, null);

						try {
							File file = new File(item.localPath);
							file.delete();
							pendingDeletes = 0;
						} catch (Exception ex) {
							Log.e("FILEAWAY", "file not found ");
						}

						cards.remove(item);
						cardAdapter.notifyDataSetChanged();
						refreshCards();

					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.create().show();

				break;

			case R.id.btn_delinkcontact:

				final FaItem delinkItem = (FaItem) v.getTag();

				AlertDialog.Builder delinkBuilder = new AlertDialog.Builder(
						FaBrowseCards.this);

				delinkBuilder.setTitle("FileAway");
				delinkBuilder.setMessage("The contact you have associated will be delinked.");
				delinkBuilder.setCancelable(false);
				delinkBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						FaAppShadow.getInstance().updateItemContact(-99, delinkItem.id);
						refreshCards();
					}
				});
				delinkBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				delinkBuilder.create().show();

				break;

			case R.id.btn_share:
				// The card's image file goes out as a file Uri through a chooser, as ExportTask
				// sends its export.
				FaItem shareItem = (FaItem) v.getTag();
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shareItem.localPath)));
				startActivity(Intent.createChooser(shareIntent, "Share card"));
				break;

			case R.id.btn_reassign:
				FaItem reassignItem = (FaItem) v.getTag();
				selectedItemId = reassignItem.id;
				// An unassigned card offers the create-or-pick menu, and a linked card goes
				// straight to the contact picker. The pick result is saved for selectedItemId.
				if (reassignItem.contactId == -99) {
					openOptionsMenu();
				} else {
					pickContact();
				}
				break;
			case R.id.btn_ocr:
				FaItem ocrItem = (FaItem) v.getTag();
				OcrTask task = new OcrTask(FaBrowseCards.this,getApplicationContext(), ocrItem.id, ocrItem.localPath, "en",
						"YOUR_OCR_API_KEY");
				task.execute();
				break;

			}

			contextDialog.dismiss();
		}
	};

	/**
	 * Handles the add-photo dialog. Camera opens CameraMain with the card's contact id, or shows a
	 * toast when there is no camera. Gallery opens the picker under pickPhotoRequest. Both store
	 * the contact id in FaHomeNewDesign.newContactId first.
	 */
	OnClickListener cameraClickListener = new OnClickListener() {
		public void onClick(View v) {
			FaItem item = (FaItem) v.getTag();
			switch (v.getId()) {
			case R.id.btn_camera:
				FaAppShadow app = FaAppShadow.getInstance();
				if (app.hasCamera(getApplicationContext())) {
					Intent intent = new Intent(getApplicationContext(), CameraMain.class);
					FaHomeNewDesign.newContactId = item.contactId;
					intent.putExtra("faContactId",
							item.contactId);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(),
							"You have no camera.", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_gallery:

				final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				FaHomeNewDesign.newContactId = item.contactId;

				startActivityForResult(photoPickerIntent, pickPhotoRequest);

				break;
			default:
				break;
			}

			cardDialog.dismiss();
		}

	};

	/**
	 * Single pane mode uses fullscreenGestures. Two-pane mode uses cardGestures unless touchLocked
	 * is true. Returns true only when the detector reports it did not handle the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;

		if (FaAppShadow.getInstance().isSinglePaneMode()) {
			if (!fullscreenGestures.onTouchEvent(event)) {
				Log.v("faBrowseCards ontouch", "Fling");
				ret = true;
			}
		} else {

			if (touchLocked == false) {
				if (!cardGestures.onTouchEvent(event)) {
					System.out.println("......go onfling method");
					ret = true;
				}
			}
		}
		return ret;
	}
}
