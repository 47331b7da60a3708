/*
 * Supplies a view pager with exactly one page: a grid fragment built from the pager's resources,
 * the display width given at construction, the fixed "card" label and the shared card list passed
 * in.
 */
package in.co.lanrano.fileaway;

import android.content.res.Resources;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public final class CardPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    final GridViewPager pager;
    int displayWidth;
    ArrayList cards;

    public CardPagerAdapter(GridViewPager pager, android.support.v4.app.FragmentManager fm, int displayWidth, ArrayList cards) {
        super(fm);
    	this.pager = pager;
        this.displayWidth = displayWidth;
        this.cards = cards;
    }

	@Override
	public Fragment getItem(int position) {
        Resources res = pager.getResources();
		int bigtumSize = res.getDimensionPixelSize(R.dimen.image_thumbnail_size);
		int bigtumSize2 = res.getDimensionPixelSize(R.dimen.image_thumbnail_size);
		int spacing = res.getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		int spacing2 = res.getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        return new StarredImageGridFragment(res, displayWidth,
                "card", cards);
	}

    @Override
    public int getCount() {
        // The count is fixed at one, so the pager only asks getItem for position 0, and getItem
        // never reads its position argument.
        return 1;
    }
}
