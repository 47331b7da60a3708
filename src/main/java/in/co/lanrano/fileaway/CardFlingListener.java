/*
 * Turns a horizontal fling of more than 20 pixels into card navigation: a leftward drag shows the
 * next card and a rightward one the previous card. Shorter flings do nothing, and onFling always
 * returns false.
 */
package in.co.lanrano.fileaway;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class CardFlingListener extends GestureDetector.SimpleOnGestureListener{
	final FaBrowseCards browseCards;

	CardFlingListener(FaBrowseCards browsecards) {
		super();
		this.browseCards =browsecards;
	}
	
	 @Override
     public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

              if(e1.getX() - e2.getX() > 20){
            	  browseCards.showNextCard();
              }else if(e1.getX() - e2.getX() < -20 ){
            	  browseCards.showPreviousCard();
              } return false;
     }
	
}
