/*
 * Turns a horizontal fling on the landscape card screen into a step through the cards, wrapping at
 * both ends with a toast. Each step sets slide animations on imageSwitcher that match the
 * direction. It then shows the no-cards screen when itemCount is 0, or calls updateScreen
 * otherwise. Flings of 20 pixels or less change nothing, and onFling always returns false.
 */
package in.co.lanrano.fileaway;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

final class LandscapeFlingListener extends GestureDetector.SimpleOnGestureListener {
	final FaBrowseCardsLandscape landscapeCards;

	LandscapeFlingListener(FaBrowseCardsLandscape landscapeCard) {
		super();
		this.landscapeCards = landscapeCard;
	}
	
	 @Override
     public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

              // A leftward drag moves forward. For example, with itemCount 5 and currentIndex 4,
              // the index becomes 5, which is not below itemCount, so it wraps to 0. The
              // animations are set on imageSwitcher before the screen is updated.
              if(e1.getX() - e2.getX() > 20){
            	  
            	  
            	  landscapeCards.currentIndex++;
                  if(landscapeCards.currentIndex >= landscapeCards.itemCount)
                  {
                        Toast.makeText(landscapeCards.getApplicationContext(), "Reached the end of list. Going back to the first card.", Toast.LENGTH_SHORT).show();
                        landscapeCards.currentIndex = 0;
                  }
                  
                  Animation slideEnterFromRight = AnimationUtils.loadAnimation(landscapeCards.getApplicationContext(), R.anim.slide_enter_from_right);
                  Animation slideExitFromRightToLeft = AnimationUtils.loadAnimation(landscapeCards.getApplicationContext(), R.anim.slide_exit_from_righttoleft);
                  
                  landscapeCards.imageSwitcher.setInAnimation(slideEnterFromRight);
                  landscapeCards.imageSwitcher.setOutAnimation(slideExitFromRightToLeft);
                  
                  if(landscapeCards.itemCount == 0)
                  {
                        FaBrowseCardsLandscape.showNoCards();
                  }
                  else
                  {
                        landscapeCards.updateScreen();
                  }
            	  
            	  
              }else if(e1.getX() - e2.getX() < -20 ){
            	  
            	  // Going back wraps to itemList.size()-1, while the forward wrap compares with
            	  // itemCount, so the two must describe the same list. With itemCount 0, a forward
            	  // fling leaves currentIndex at 0, and a backward one sets it from itemList
            	  // before showNoCards runs.
            	  landscapeCards.currentIndex--;
                  if(landscapeCards.currentIndex < 0)
                  {
                        Toast.makeText(landscapeCards.getApplicationContext(), "Reached the beginning of list. Going to the last card.", Toast.LENGTH_SHORT).show();
                        landscapeCards.currentIndex = landscapeCards.itemList.size()-1;
                  }
                  
                  Animation slideEnterFromLeft = AnimationUtils.loadAnimation(landscapeCards.getApplicationContext(), R.anim.slide_enter_from_left);
                  Animation slideExitFromLeftToRight = AnimationUtils.loadAnimation(landscapeCards.getApplicationContext(), R.anim.slide_exit_from_lefttoright);
                  
                  landscapeCards.imageSwitcher.setInAnimation(slideEnterFromLeft);
                  landscapeCards.imageSwitcher.setOutAnimation(slideExitFromLeftToRight);
                  
                  if(landscapeCards.itemCount == 0)
                  {
                        FaBrowseCardsLandscape.showNoCards();
                  }
                  else
                  {
                        landscapeCards.updateScreen();
                  }

              } 
              return false;
     }

}
