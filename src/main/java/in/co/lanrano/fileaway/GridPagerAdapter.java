/*
 * Splits the Topic's categories into pages of rows times columns, read from resources, and builds
 * one ImageGridFragment per page. Each fragment's arguments give its 1-based page number, first
 * category index and category count. setup derives the page count and page size. refresh reruns
 * setup and then calls notifyDataSetChanged, so the pager asks getCount again.
 */
package in.co.lanrano.fileaway;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

public final  class GridPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
{
   private Topic topics ;
    private int itemsPerPage = 0, pageCount = 0, gridWidth = 0;
    final GridViewPager pager;
    public GridPagerAdapter(GridViewPager pager, android.support.v4.app.FragmentManager fm, Topic topicList, Resources resources, int gridWidth)
    {
        super(fm);
        this.pager = pager;
        Log.v("FILEAWAY", ">>MyAdapter");
        this.gridWidth = gridWidth;
        setup(topicList, resources);
    }
    
    @Override
    public final Fragment getItem(int i)
    {
        Log.v("FILEAWAY", ">>MyAdapter getItem() -- page no. " + i);
        Bundle args = new Bundle();
        args.putInt("num", i + 1);
        args.putInt("firstImage", itemsPerPage * i);
        int imageCount = itemsPerPage;
        // Only the last page can be short: 10 categories at 4 per page give 3 pages, and page 2
        // gets 10 % 4 = 2 images starting at index 8. A remainder of 0 keeps the page full.
        if(i == pageCount-1) 
        {
            int remainder = topics.getCategoryCount()%itemsPerPage;
            if(remainder > 0)
                imageCount = remainder;
        }
        args.putInt("imageCount", imageCount);
        // Each page gets the Topic singleton rather than the topics field.
        args.putSerializable("topicList", Topic.getInstance());
        
        pager.getResources().getInteger(R.integer.grid_num_rows);
        int columns = pager.getResources().getInteger(R.integer.grid_num_cols);
        ImageGridFragment f = new ImageGridFragment(gridWidth,columns);
        f.setArguments(args);
        return f;
    }
    
    /**
     * Recounts the pages after a category was added, then tells the pager.
     */
    public final void refresh(Topic topicList, Resources resources)
    {
        setup(topicList, resources);
        notifyDataSetChanged();
    }

    final void setup(Topic topicList, Resources resource)
    {
        int nrows;
        int ncolumns;
        topics = topicList;
        if((topicList != null) && (resource != null) )
        {
            topics.reload();
            int noItems = topicList.getCategoryCount();
            nrows = resource.getInteger(R.integer.grid_num_rows);
            ncolumns = resource.getInteger(R.integer.grid_num_cols);
            int perPage = nrows * ncolumns;
            final int fullPages = (noItems / perPage);
            // Rounds up so that a partial page gets a page of its own; 8 items at 4 per page give
            // exactly 2 pages.
            pageCount = (noItems % perPage) == 0 ? fullPages : fullPages + 1;
            itemsPerPage = perPage;
            Log.v("FILEAWAY",">>setup() -- Total items : "+noItems);
        }  else  {
            // Without a Topic or resources the pager still reports 4 pages of 4.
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
