/*
 * Builds each row of the card list and handles every tap, long press and pinch on it. getView
 * inflates a row once, sizes its image to the screen width and wires the child views to this
 * adapter. On every call it stores the row's FaItem in the tags, starts a ThumbnailTask when
 * needed, and fills in the contact label and latest tag. The tag-bar views are held in single
 * fields of FaBrowseCards, so loadRecentTag writes into whichever row getView pointed them at
 * last. onClick dispatches on view id: to the tag lookup tab, to the contact actions, or to a
 * confirmed delete that removes the database rows, the file and the list entry.
 */
package in.co.lanrano.fileaway;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.co.lanrano.fileaway.core.AsyncDrawable;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaItem;
import in.co.lanrano.fileaway.core.ThumbnailTask;

import java.io.File;

/**
 * Feeds the card list from the static lists in FaBrowseCards: searchResults while searching is
 * on, cards otherwise. One instance is the click and touch listener for every card's child
 * views, so each handler reads its FaItem from the view's tag.
 */
public final class BrowseCardAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener{

	/**
	 * Activity whose static lists, dialogs, tag-bar fields and contact actions every handler here
	 * uses.
	 */
	final FaBrowseCards browseCards;
	/**
	 * Taken once when the adapter is built. Only the delete confirmations use it, while
	 * loadRecentTag asks FaAppShadow for the database again.
	 */
	SQLiteDatabase database = FaAppShadow.getInstance().getDatabase();
	/**
	 * Placed in each AsyncDrawable alongside its thumbnail task, and loaded once in the
	 * constructor.
	 */
	private Bitmap placeholderBitmap = null;
	/**
	 * Replaced on every inflation in getView, so all rows feed their touches to the detector made
	 * for the most recently inflated row.
	 */
	ScaleGestureDetector scaleDetector;
	/**
	 * List position of the row whose image got the last accepted two-finger touch, set in onTouch.
	 */
	int currentPosition;
	/**
	 * Item of the last image that received a second finger on a different view than the one before
	 * it.
	 */
	FaItem selectedItem;
	/**
	 * True when onTouch may accept a new two-finger touch. It drops to false on acceptance and
	 * comes back only when the same view gets a second finger twice in a row.
	 */
	boolean touchIdle = true;
	/**
	 * The views given to the last two second-finger touches. onTouch compares them to tell a new
	 * card from a repeated one.
	 */
	View currentView;
	View previousView;
	LayoutInflater inflater;
	// The row's quick actions, handled in onClick like the tag bar.
	private static final int[] quickActionIds = { R.id.btnCardCall, R.id.btnCardSms, R.id.LLForCardSms,
			R.id.btnCardDiscard, R.id.LLForCardDiscard };
	
	/**
	 * The context supplies the inflater, and the activity supplies the resources for the
	 * placeholder bitmap.
	 */
	public BrowseCardAdapter(FaBrowseCards activity,Context context){
		super();
		browseCards = activity;
		inflater = LayoutInflater.from(context);
		placeholderBitmap = FaAppShadow.getInstance().getLoadingBitmap(activity.getResources());
	}
	
	
	/**
	 * A null cards list counts as zero cards.
	 */
	@Override
	public int getCount() {
		int count;
		if(FaBrowseCards.searching == true)
		{
			Log.v("FILEAWAY", "from search getcount " + FaBrowseCards.searchResults.size());
			count = FaBrowseCards.searchResults.size() ;
		}
		else
		{
			count = (FaBrowseCards.cards == null) ? 0 : FaBrowseCards.cards.size() ;
		}
		return count;
	}
	
	@Override
	public Object getItem(int arg0) {
		// Always null, as getItemId is always 0. Handlers get the FaItem from view tags instead.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View cardView, ViewGroup parent) {
		
		ImageView imageView;
		TextView addToContact;
		ImageButton tagBtn;
		EditText edTextVwTags;
		LinearLayout llForCardTagBar;
		
		// Listeners and the image size are set only on a fresh inflation. A recycled row already
		// has them, so the else branch just looks up its views.
		if(cardView==null) {
			
    		Log.v("FILEAWAY", "Inflating for position: "+position);
    		cardView = inflater.inflate(R.layout.customlistforbrowsecard_testing, null);
    		
    		RelativeLayout.LayoutParams imageLayoutParams;
    		imageView = (ImageView)cardView.findViewById(R.id.imgCard);
    		// The image width is the screen width less 6, and the height is width / 1.66,
    		// truncated. For example, a screenWidth of 726 gives 720 by 433.
    		int screenwidth = (FaAppShadow.getInstance().screenWidth) - 6;
    		imageLayoutParams= new RelativeLayout.LayoutParams(screenwidth, (int) (screenwidth/ 1.66));
    		imageView.setLayoutParams(imageLayoutParams);
    		imageView.setOnClickListener(BrowseCardAdapter.this);
  
    		scaleDetector = new ScaleGestureDetector(browseCards.getApplicationContext(), new CardScaleListener(BrowseCardAdapter.this));
    		imageView.setOnTouchListener(BrowseCardAdapter.this);
    		imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// While searching, a card with an empty localPath does not open dialog 201,
					// but outside search every card does. Returning true consumes the long press
					// either way.
					if(FaBrowseCards.searching == false || ((FaItem) v.getTag()).localPath.length() != 0 )
					{
	                FaItem item = (FaItem) v.getTag();
	                Bundle b = new Bundle();
	        		b.putParcelable("faitem", item);
	        		browseCards.contextDialog = null;
	        		browseCards.showDialog(201, b);
					}
					return true;
				}
			});
            addToContact = (TextView)cardView.findViewById(R.id.txtAddToContact);
            addToContact.setOnClickListener(BrowseCardAdapter.this);
            tagBtn = (ImageButton)cardView.findViewById(R.id.btnCardTag);
            llForCardTagBar = (LinearLayout)cardView.findViewById(R.id.LLForCardTagBar);
            edTextVwTags = (EditText)cardView.findViewById(R.id.edtTag);
            
            tagBtn.setOnClickListener(BrowseCardAdapter.this);
            llForCardTagBar.setOnClickListener(BrowseCardAdapter.this);
            edTextVwTags.setOnClickListener(BrowseCardAdapter.this);
            for(int quickActionId : quickActionIds)
            {
            	cardView.findViewById(quickActionId).setOnClickListener(BrowseCardAdapter.this);
            }
            
            // The row itself gets no click listener, so only its child views react to taps.
            cardView.setOnClickListener(null);
		}
		else
		{
			imageView = (ImageView)cardView.findViewById(R.id.imgCard);
    		// Clears the previous card's image from the recycled row before the new item is bound.
    		imageView.setImageBitmap(null);
    		addToContact = (TextView)cardView.findViewById(R.id.txtAddToContact);
            tagBtn = (ImageButton)cardView.findViewById(R.id.btnCardTag);
            llForCardTagBar = (LinearLayout)cardView.findViewById(R.id.LLForCardTagBar);
            edTextVwTags = (EditText)cardView.findViewById(R.id.edtTag);
		}
		
		
		FaItem item;
		
		// position is read from the same list getCount counted, chosen by the same searching flag,
		// so the two must stay in step.
		if(FaBrowseCards.searching == true)
		{
			item = (FaItem)FaBrowseCards.searchResults.get(position);
		}
		else
		{
			item = (FaItem)FaBrowseCards.cards.get(position);
		}
		String path = item.localPath;
		
		// A new ThumbnailTask starts only when cancelPotentialWork returns true for this path and
		// view. The AsyncDrawable ties the placeholder to the task, and execute loads the path in
		// the background at the image size computed above.
		if(FaAppShadow.cancelPotentialWork(path, imageView))
		{
			int screenwidth = (FaAppShadow.getInstance().screenWidth) - 6;
			ThumbnailTask imageTask = new ThumbnailTask(browseCards.getResources(), imageView, screenwidth, (int) (screenwidth/ 1.66));
			final AsyncDrawable asyncDrawable =
	        new AsyncDrawable(browseCards.getResources(), placeholderBitmap, imageTask);
			imageView.setImageDrawable(asyncDrawable);
			imageTask.execute(path);
			
		}
		// Every clickable child carries this same FaItem in its tag, and onClick, onTouch and the
		// long-press listener read it back from there.
		imageView.setTag(item);
	
		// An empty localPath disables the contact label and, further down, hides the tag bar.
		if(item.localPath.length() == 0)
		{
			addToContact.setEnabled(false);
		}
		else
		{
			addToContact.setEnabled(true);
		}
		
		addToContact.setTag(item);
		
		// A contactId of -99 selects the red "+ Add Contact" label. Any other value shows sortKey
		// in black.
		if(item.contactId != -99)
		{
			addToContact.setText(""+item.sortKey);
			addToContact.setTextColor(Color.BLACK);
		}
		else
		{
			addToContact.setText("+ Add Contact");
			addToContact.setTextColor(Color.RED);
		}
		
		tagBtn.setTag(item);
		llForCardTagBar.setTag(item);
		edTextVwTags.setTag(item);
		for(int quickActionId : quickActionIds)
		{
			cardView.findViewById(quickActionId).setTag(item);
		}
	
		if(item.localPath.length() == 0)
		{
			llForCardTagBar.setVisibility(View.GONE);
		}
		else
		{
			llForCardTagBar.setVisibility(View.VISIBLE);
		
			// The activity's tag-bar fields are pointed at this row's views before loadRecentTag
			// writes through them. Those fields hold one row at a time, so this order must be
			// kept.
			browseCards.noTagsLayout = (LinearLayout)cardView.findViewById(R.id.LLForNoTags);
			browseCards.recentTagLayout = (LinearLayout)cardView.findViewById(R.id.LLForRecentTag);
			browseCards.recentTagName = (TextView)cardView.findViewById(R.id.txtForRecentTagName);
			browseCards.recentTagTime = (TextView)cardView.findViewById(R.id.txtForRecentTagTime);
			
			loadRecentTag(item.id);
		}
	
		return cardView;
	}
	
	/**
	 * Shows the value and datetime of the item's attribute-1 rows in the tag bar, or the no-tags
	 * layout when there are none. It relies on getView having set the activity's tag-bar fields to
	 * the current row first.
	 */
	private void loadRecentTag(int itemId) {
		
		Cursor tagCursor = FaAppShadow.getInstance().
								getDatabase().query("faattributevalues",null,"itemid = "+itemId+" AND attributeid=1",null, null, null, null);
		if(tagCursor.moveToFirst())
		{
				String tagName = null, tagTime = null;
				
				LinearLayout.LayoutParams param_x = new LinearLayout.LayoutParams(
					    2, LayoutParams.FILL_PARENT);
				param_x.setMargins(10, 10, 10, 10);
				
				LinearLayout.LayoutParams param_tv = new LinearLayout.LayoutParams(
					    LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				param_tv.setMargins(10, 10, 0, 10);
				
				// the last matching row is the most recent tag
				while(!tagCursor.isAfterLast())
				{
					tagName = tagCursor.getString(tagCursor.getColumnIndex("value"));
					tagTime = tagCursor.getString(tagCursor.getColumnIndex("datetime"));
					tagCursor.moveToNext();
				}
				browseCards.noTagsLayout.setVisibility(View.GONE);
				browseCards.recentTagLayout.setVisibility(View.VISIBLE);
				
				browseCards.recentTagName.setText(tagName+"");
				browseCards.recentTagTime.setText(tagTime+"");
			}
			else
			{
				browseCards.recentTagLayout.setVisibility(View.GONE);
				browseCards.noTagsLayout.setVisibility(View.VISIBLE);
			}

		// The cursor is closed on both paths, after the views have been updated.
		if(tagCursor!=null)
		{
			tagCursor.close();
		}
	}
	

	/**
	 * This handler is shared by every clickable card view, and the FaItem comes from the view tag.
	 * The current item and its list position (as savedListPosition) are recorded before dispatch.
	 */
	@Override
	public void onClick(View v) {
		
		 final FaItem item = (FaItem)v.getTag();
		 int currentCardPosition = FaBrowseCards.cards.indexOf(item);
		 FaAppShadow.getInstance().savedListPosition = FaBrowseCards.cardList.getPositionForView(v);
		 
		 FaAppShadow.getInstance().currentItem = item;
		 
		 final int contactId = item.contactId;
      
		 // Each case handles one child view id. The image and all three tag-bar views lead to the
		 // LookUpTags tab when the card has a localPath.
		 switch(v.getId())
		 {
		 case R.id.imgCard:
			 		if(item.localPath.length() == 0)
				 	{
				 		Log.v("FILEAWAY", "card clicked , contactId "+contactId);
				 		// Empty-path cards reset savedListPosition to 0 before opening dialog 101.
				 		FaAppShadow.getInstance().savedListPosition = 0;
						Bundle b = new Bundle();
						b.putParcelable("faitem", item);
						browseCards.cardDialog = null;
						
						browseCards.showDialog(browseCards.VCDIALOG, b);
				 	}
				 	else
					{
				 			// The cleared shared bundle carries ItemId, the attribute count as
				 			// tag_count, and kAttr_id 1 to the LookUpTags tab. The three tag-bar
				 			// cases below fill it the same way.
				 			Bundle faHandler = FaAppShadow.getInstance().getClearedBundle();
							
							faHandler.putInt("ItemId",item.id);
							int numberOfTags = FaAppShadow.getInstance().countItemAttributes(item.id);
							faHandler.putInt("tag_count", numberOfTags);
							faHandler.putInt("kAttr_id", 1);
							
							
							FaHomeNewDesign.switchTab("LookUpTags"); 
					}
				break;
			
		case R.id.LLForCardTagBar :
					if(item.localPath.length() == 0)
					{
					 		Log.v("FILEAWAY", "card clicked");
					}
					else
					{
								FaItem tagItem = (FaItem)v.getTag();
								Bundle faHandler = FaAppShadow.getInstance().getClearedBundle();
								faHandler.putInt("ItemId",tagItem.id);
								
								int numberOfTags = FaAppShadow.getInstance().countItemAttributes(tagItem.id);
								faHandler.putInt("tag_count", numberOfTags);
								faHandler.putInt("kAttr_id", 1);
								FaHomeNewDesign.switchTab("LookUpTags");
					}
					break;
		 
		case R.id.btnCardTag :
					if(item.localPath.length() == 0)
					{
					 		Log.v("FILEAWAY", "card clicked");
					}
					else
					{
								 FaItem tagItem = (FaItem)v.getTag();
								 		Bundle faHandler = FaAppShadow.getInstance().getClearedBundle();
										faHandler.putInt("ItemId",tagItem.id);
										int numberOfTags = FaAppShadow.getInstance().countItemAttributes(tagItem.id);
										faHandler.putInt("tag_count", numberOfTags);
										faHandler.putInt("kAttr_id", 1);
										FaHomeNewDesign.switchTab("LookUpTags");
					}
					break;
					
		case R.id.edtTag :
					if(item.localPath.length() == 0)
					{
							Log.v("FILEAWAY", "card clicked");
					}
					else
					{
								 FaItem tagItem = (FaItem)v.getTag();
								 		Bundle faHandler = FaAppShadow.getInstance().getClearedBundle();
										faHandler.putInt("ItemId",tagItem.id);
										int numberOfTags = FaAppShadow.getInstance().countItemAttributes(tagItem.id);
										faHandler.putInt("tag_count", numberOfTags);
										faHandler.putInt("kAttr_id", 1);
										FaHomeNewDesign.switchTab("LookUpTags");
					}
					break;
		 
		case R.id.txtAddToContact:
					browseCards.selectedItemId = item.id;
					// A contactId of -99 opens the options menu, and any other value opens the
					// linked contact.
					if(item.contactId == -99)
					{
						 browseCards.openOptionsMenu();
					}
					else
					{
						browseCards.showContact();
					}
					break;
					
		case R.id.btnCardCall:
					browseCards.selectedItemId = item.id;
 					// With contactId -99, callPending is raised before the options menu opens;
 					// otherwise callContact gets the id directly. Both SMS cases below do the same
 					// with messagePending and messageContact.
 					if(item.contactId == -99)
 					{
 						browseCards.callPending = true;
 						browseCards.openOptionsMenu();
 					}
 					else
 					{
 						browseCards.callContact(item.contactId);
 					}
					break;
		case R.id.btnCardSms:
					browseCards.selectedItemId = item.id;
					if(item.contactId == -99)
					{
						browseCards.messagePending = true;
						browseCards.openOptionsMenu();
					}
					else
					{
						browseCards.messageContact(item.contactId);
					}
					break;
		// The SMS bar behaves exactly like the SMS button.
		case R.id.LLForCardSms:
					browseCards.selectedItemId = item.id;
					if(item.contactId == -99)
					{	
						browseCards.messagePending = true;
						browseCards.openOptionsMenu();
					}
					else
					{
						browseCards.messageContact(item.contactId);
					}
					break;
		case R.id.btnCardDiscard:
						AlertDialog.Builder discardBtnAlertDialog = new AlertDialog.Builder(browseCards);
				        
						discardBtnAlertDialog.setTitle("Delete card");
						discardBtnAlertDialog.setMessage("This card will be deleted");
						// With setCancelable(false), back presses and outside taps do not close
						// the dialog, so only OK or Cancel can.
						discardBtnAlertDialog.setCancelable(false);
						
						discardBtnAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
					        	
					        	// On OK the card's row and its tag rows go first, then the file, then the
					        	// in-memory list and views.
					        	database.delete("faItems", "_id = "+item.id,null);
					        	database.delete("faattributevalues", "itemid = ?", new String[] { String.valueOf(item.id) });
								
					          			
								// File.delete reports failure by returning false rather than
								// throwing, so onCardFileDeleted runs whether or not the file
								// existed. The catch is reached only on an exception, such as a
								// null localPath.
								try
								{
									File file = new File(item.localPath);
									file.delete();
									browseCards.onCardFileDeleted();
								}
								catch(Exception ex)
								{
									Log.e("FILEAWAY","file not found ");
								}
							
								// remove drops the entry from cards by FaItem equality.
								// notifyDataSetChanged then rebuilds the visible rows, and
								// refreshCards updates the activity.
								FaBrowseCards.cards.remove(item);
								
								FaBrowseCards.cardAdapter.notifyDataSetChanged();
								
								browseCards.refreshCards();
					        }
					    });
						
						discardBtnAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
					            dialog.cancel();
					        }
					    });
						
						discardBtnAlertDialog.create().show();  
						break;
						
		case R.id.LLForCardDiscard:
			
					// Same confirm-and-delete flow as the discard button: both database deletions,
					// then the file, then the list and views.
					AlertDialog.Builder discardBarAlertDialog = new AlertDialog.Builder(browseCards);
				        
						discardBarAlertDialog.setTitle("Delete card");
						discardBarAlertDialog.setMessage("This card will be deleted");
						discardBarAlertDialog.setCancelable(false);
						
						discardBarAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
					        	
					        	database.delete("faItems", "_id = "+item.id,null);
					        	database.delete("faattributevalues", "itemid = ?", new String[] { String.valueOf(item.id) });
								
					          			
								try
								{
									File file = new File(item.localPath);
									file.delete();
									browseCards.onCardFileDeleted();
								}
								catch(Exception ex)
								{
									Log.e("FILEAWAY","file not found ");
								}
							
								FaBrowseCards.cards.remove(item);
								
								FaBrowseCards.cardAdapter.notifyDataSetChanged();
								
								browseCards.refreshCards();
					        }
					    });
						
						discardBarAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
					            dialog.cancel();
					        }
					    });
						
						discardBarAlertDialog.create().show();  
		 }
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Only the images of cards with a non-empty localPath feed the scale detector. Every other
		// touch returns false and is left to the click and long-press listeners.
		FaItem item = (FaItem)v.getTag();
		
		if(item.localPath.length() != 0)
		{
			final int action = event.getAction();
		     
			if(scaleDetector.onTouchEvent(event) == true)
		     {
		           // Example: a second finger on card A with previousView null makes A current,
		           // and A differs from null. If touchIdle is true, A's position is saved,
		           // touchIdle becomes false and the touch is consumed. A second finger on A again
		           // finds A equal to previousView, so touchIdle returns to true.
		           if(action == MotionEvent.ACTION_POINTER_2_DOWN)
		           {
		                 previousView = currentView;
		                 currentView = v;
		                 
		                 if(!currentView.equals(previousView))
		                 {
		                       selectedItem = (FaItem)v.getTag();
		                       
		                       if(touchIdle == true)
		                       {
		                             currentPosition = FaBrowseCards.cardList.getPositionForView(v);
		                             Log.v("FILEAWAY","currentFaItemPosition "+currentPosition);
		                             touchIdle = false;  
		                             return true;
		                       }
		                       else
		                       {
		                             return false;
		                       }
		                 }
		                 touchIdle = true;
		           }
		     }
		}
		
		return false;
		
		
	}
	
	 @Override 
	 public void unregisterDataSetObserver (DataSetObserver observer) {  
	     // Null observers are skipped, because the base observable rejects them with an
	     // IllegalArgumentException.
	     if (observer != null) {  
	         super.unregisterDataSetObserver(observer);  
	     }  
	 }  
}
