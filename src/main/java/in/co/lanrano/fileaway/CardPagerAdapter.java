package in.co.lanrano.fileaway;

import android.content.res.Resources;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * Pager adapter with a single page showing the whole card list as a grid.
 */
public final class CardPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    final GridViewPager pager;
    int cardSize;
    ArrayList cards;

    public CardPagerAdapter(GridViewPager gridviewpager, android.support.v4.app.FragmentManager fm, int i, ArrayList arraylist) {
        super(fm);
    	pager = gridviewpager;
        cardSize = i;
        cards = arraylist;
    }

	@Override
	public Fragment getItem(int arg0) {
        Resources res = pager.getResources();
		int bigtumSize = res.getDimensionPixelSize(R.dimen.image_thumbnail_size);
		int bigtumSize2 = res.getDimensionPixelSize(R.dimen.image_thumbnail_size);
		int spacing = res.getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		int spacing2 = res.getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        StarredImageGridFragment fragment = new StarredImageGridFragment(res, cardSize,
                "card", cards);
        return fragment;
	}

    @Override
    public int getCount() {
        return 1;
    }
}
