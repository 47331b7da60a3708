/*
 * Turns horizontal flings on the home screen into opening and closing its side menu, and shows a
 * toast instead when storage is unavailable. A right-to-left fling that begins in the right third
 * opens a closed menu; a left-to-right fling that begins in the left third closes an open one.
 */
package in.co.lanrano.fileaway;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.FaAppShadow;

final class FaHomeSwipeListener extends
        GestureDetector.SimpleOnGestureListener {

    FaHomeSwipeListener(FaHomeNewDesign design) {
        this.design = design;
    }

    @Override
    public final boolean onFling(MotionEvent start,
            MotionEvent end, float velocityX, float velocityY) {
        if (!FaAppShadow.getInstance().selectStorage()) {
            Toast.makeText(
                    design.getApplicationContext(),
                    "SD card is unavailable or not mounted.",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (!design.isMenuOpen()) {
                // With screenWidth 1080 the threshold is 1080 − 360 = 720, so the menu opens only
                // for flings that start past x 720 and travel more than 70 px left.
                int threshold = FaAppShadow.getInstance().screenWidth;
                threshold -= FaAppShadow.getInstance().screenWidth / 3;
                float distance;
                if (threshold < start.getX()) {
                    distance = start.getX() - end.getX();
                    System.out.println((new StringBuilder())
                            .append("I M CALLING ")
                            .append(start.getX()).toString());
                    if (distance > 70F)
                        design.showMenu();
                }
            }
            // isMenuOpen is read again here, but a start point past the open threshold is never
            // below a third of the width, so a single fling cannot both open and close the menu. A
            // distance below −70 means the finger moved more than 70 px to the right.
            if (design.isMenuOpen() && FaAppShadow.getInstance().screenWidth / 3 > start.getX()) {
                float distance = start.getX() - end.getX();
                System.out.println((new StringBuilder())
                        .append("swipe menu close ")
                        .append(start.getX()).toString());
                if (distance < -70F)
                    design.hideMenu();
            }
        }
        // The fling is always reported as handled, even when storage is unavailable.
        return true;
    }


    final FaHomeNewDesign design;
}
