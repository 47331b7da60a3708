package in.co.lanrano.fileaway;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Pager adapter that splits the topic's categories into pages of rows times columns, one
 * ImageGridFragment per page.
 */
public final  class GridPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
{
   private Topic topics ;
    private int itemsPerPage = 0, pageCount = 0, rows = 0;
    final GridViewPager pager;
    public GridPagerAdapter(GridViewPager pg, android.support.v4.app.FragmentManager fm, Topic topicList, Resources resources, int rows)
    {
        super(fm);
        this.pager = pg;
        Log.v("FILEAWAY", ">>MyAdapter");
        this.rows = rows;
        setup2(topicList, resources);
    }
    
    @Override
    public final Fragment getItem(int i)
    {
        Log.v("FILEAWAY", ">>MyAdapter getItem() -- page no. " + i);
        Bundle args = new Bundle();
        // num is one-based; firstImage is the index of the page's first category.
        args.putInt("num", i + 1);
        args.putInt("firstImage", itemsPerPage * i);
        int x = itemsPerPage;
        // The last page holds the remainder: 10 categories at 6 per page leaves 4 on page 2. An
        // exact multiple keeps a full last page.
        if(i == pageCount-1) 
        {
            int y = topics.getCategoryCount()%itemsPerPage;
            if(y > 0)
                x = y;
        }
        args.putInt("imageCount", x);
        args.putSerializable("topicList", Topic.getInstance());
        
        pager.getResources().getInteger(R.integer.grid_num_rows);
        int columns = pager.getResources().getInteger(R.integer.grid_num_cols);
        ImageGridFragment f = new ImageGridFragment(rows,columns);
        f.setArguments(args);
        return f;
    }
    
    /**
     * Recounts the pages after a category was added, then tells the pager.
     */
    public final void refresh(Topic topicList, Resources resources)
    {
        setup2(topicList, resources);
        notifyDataSetChanged();
    }

    final void setup2(Topic topicList, Resources resource)
    {
        int nrows;
        int ncolums;
        topics = topicList;
        if((topicList != null) && (resource != null) )
        {
            // The topic is reloaded before counting, so the page count matches the current
            // categories.
            topics.reload();
            int noItems = topicList.getCategoryCount();
            nrows = resource.getInteger(R.integer.grid_num_rows);
            ncolums = resource.getInteger(R.integer.grid_num_cols);
            int i = nrows * ncolums;
            final int j = (noItems / i);
            // Rounds up: 10 categories in a 2x3 grid give 1 full page plus 1, so 2 pages.
            pageCount = (noItems % i) == 0 ? j : j + 1;
            itemsPerPage = i;
            Log.v("FILEAWAY",">>setup() -- Total items : "+noItems);
        }  else  {
            // Without a topic or resources, it falls back to a fixed 4 pages of 4.
            itemsPerPage = 4;
            pageCount = 4;
        } 

        Log.v("FILEAWAY", ">>setup() Num fragments, topics per page: " + pageCount + " " + itemsPerPage);
    }

    @Override
    public final int getCount()
    {
            return pageCount;
    }
}
