/*
 * Runs the delete behind a non-cancelable progress dialog. onPreExecute shows it, doInBackground
 * works on the static card list and the activity's pages, and onPostExecute dismisses it and picks
 * the next screen. When no cards remain, the GridViewPager tab opens. Otherwise currentIndex is
 * pulled back to the last card if it now points past the end, and that card is displayed with its
 * animations set.
 */
package in.co.lanrano.fileaway;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaItem;

/**
 * Deletes every page of the document in pages, then removes the card at currentIndex from
 * cards and returns it.
 */
final class DeleteCardTask extends AsyncTask<Object, Object, Object> {
  private ProgressDialog progressDialog;
  final FaBrowseCards browseCards;
  DeleteCardTask(FaBrowseCards faBrowseCard) {
     super();
     this.browseCards = faBrowseCard;
  }

protected void onPreExecute() {
    super.onPreExecute();
    if (progressDialog == null) {
      progressDialog = ProgressDialog.show(browseCards, "FILEAWAY", "Deleting...", true, false);   
    }
  }

  @Override
  protected Object doInBackground(Object... params)
  {
	  	int arraysize = FaBrowseCards.cards.size();
	  	Log.v("FILEAWAY", ">>my array size "+arraysize);
	  	for(int i=0;i<browseCards.pages.size();i++)
	  	{
	  		Log.v("FILEAWAYKALPIT", "for ==="+((FaItem) browseCards.pages.get(i)).id+" deleted..");
	  		FaBrowseCards.deleteItem((FaItem) browseCards.pages.get(i));
	  	}
		
	  	// pages is emptied once each of its items has gone through deleteItem.
	  	browseCards.pages.clear();
	  	
	  	Log.v("FILEAWAY", "======= id"+((FaItem) FaBrowseCards.cards.get(browseCards.currentIndex)).id);
	  	FaItem oldItem = (FaItem) FaBrowseCards.cards.remove(browseCards.currentIndex);
		arraysize = FaBrowseCards.cards.size();
		Log.v("FILEAWAY", "<<my array size "+arraysize);
		
		return oldItem;
  }

  @Override
  protected void onPostExecute(Object result) {
    super.onPostExecute(result);
    
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    if(FaBrowseCards.cards.size() == 0)
    {
    	Log.v("FILEAWAY", "zero "+FaBrowseCards.cards.size());
    	FaHomeNewDesign.switchTab("GridViewPager");
    }
    else
    {
    	Log.v("FILEAWAY", "not zero "+FaBrowseCards.cards.size()+" "+browseCards.currentIndex);
    	// Example: with 3 cards and currentIndex 2, removing one leaves a size of 2. Since 2 >= 2,
    	// moveToLastCard runs before the card is read at currentIndex.
    	if(browseCards.currentIndex >= FaBrowseCards.cards.size())
    	{
    		browseCards.moveToLastCard();
    	}
    	
    	browseCards.setCardAnimations();
    	
    	FaItem item = (FaItem) FaBrowseCards.cards.get(browseCards.currentIndex);
    	
    	browseCards.displayCard(item);
    	
    }
  	}
}
