package in.co.lanrano.fileaway;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaItem;

/**
 * Deletes every queued item in itemsToDelete, then removes the card at currentCardIndex from
 * cardItems and returns it.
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
    // This is a non-cancelable spinner, created once and dismissed in onPostExecute.
    if (progressDialog == null) {
      progressDialog = ProgressDialog.show(browseCards, "FILEAWAY", "Deleting...", true, false);   
    }
  }

  @Override
  protected Object doInBackground(Object... params)
  {
	  	int arraysize = FaBrowseCards.cardItems.size();
	  	Log.v("FILEAWAY", ">>my array size "+arraysize);
	  	for(int i=0;i<browseCards.itemsToDelete.size();i++)
	  	{
	  		Log.v("FILEAWAYKALPIT", "for ==="+browseCards.itemsToDelete.get(i).id+" deleted..");
	  		FaBrowseCards.deleteItem(browseCards.itemsToDelete.get(i));
	  	}
		
	  	browseCards.itemsToDelete.clear();
	  	
	  	Log.v("FILEAWAY", "======= id"+FaBrowseCards.cardItems.get(browseCards.currentCardIndex).id);
	  	FaItem oldItem = FaBrowseCards.cardItems.remove(browseCards.currentCardIndex);
		arraysize = FaBrowseCards.cardItems.size();
		Log.v("FILEAWAY", "<<my array size "+arraysize);
		
		return oldItem;
  }

  @Override
  protected void onPostExecute(Object result) {
    super.onPostExecute((FaItem) result);
    
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    // An empty list returns to GridViewPager instead of showing a card.
    if(FaBrowseCards.cardItems.size() == 0)
    {
    	Log.v("FILEAWAY", "zero "+FaBrowseCards.cardItems.size());
    	FaHomeNewDesign.showScreen("GridViewPager");
    }
    else
    {
    	Log.v("FILEAWAY", "not zero "+FaBrowseCards.cardItems.size()+" "+browseCards.currentCardIndex);
    	// The index is clamped before get. For example, with 3 cards at index 2, one removal
    	// leaves size 2, so the view moves to the last card.
    	if(browseCards.currentCardIndex >= FaBrowseCards.cardItems.size())
    	{
    		browseCards.moveToLastCard();
    	}
    	
    	browseCards.reloadCardView();
    	
    	FaItem item = FaBrowseCards.cardItems.get(browseCards.currentCardIndex);
    	
    	browseCards.showCard(item);
    	
    }
  	}
}
