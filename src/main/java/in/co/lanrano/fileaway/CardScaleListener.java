/*
 * Tracks a pinch on a card for BrowseCardAdapter. onScale stores the latest scale factor and
 * raises scaling once that factor exceeds 1.1, and onScaleEnd lowers it again. Accepting every
 * begin lets the detector keep sending onScale.
 */
package in.co.lanrano.fileaway;

import android.view.ScaleGestureDetector;

public final class CardScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
     float mScaleFactor;
     final BrowseCardAdapter owner;
     boolean scaling = false;

     public CardScaleListener(BrowseCardAdapter faAdapter) {
          super();
          owner = faAdapter;
     }

	@Override
     public boolean onScale(ScaleGestureDetector detector)
	{
	      mScaleFactor = detector.getScaleFactor();
	      if(mScaleFactor > 1.1 && scaling == false)
	      {
	    	    scaling = true;
	      }
	      return true;
     }
	@Override
     public void onScaleEnd(ScaleGestureDetector detector)
	{
		scaling = false;
	}
     
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		return true;
     }
}
