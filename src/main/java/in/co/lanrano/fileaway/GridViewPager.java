/*
 * Browse screen where three clickable layouts, All, Starred and Recents, act as tabs over one
 * ViewPager. onCreate builds the Topic, publishes it via Topic.setInstance, binds the views and
 * builds the grid adapter. onResume attaches that adapter only when FaAppShadow is not busy, else
 * it shows a pending panel or a toast. onClick restyles the tabs and swaps the pager's adapter.
 * gridAdapter is static, so it is shared by every instance and replaced whenever one is rebuilt.
 */
package in.co.lanrano.fileaway;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.FaAppShadow;

import java.util.ArrayList;

public class GridViewPager extends FragmentActivity implements View.OnClickListener 
{
	private Topic topic;
	public static GridPagerAdapter gridAdapter;
	ViewPager pager;
	
	 int selectedIndex = 0;
	 int selectedOffset = 0;
	
	private ArrayList cachedItems = new ArrayList();


	LinearLayout browseAllLayout, browseStarredLayout, browseRecentsLayout;
	TextView browseAllLabel, browseStarredLabel, browseRecentsLabel;
	TextView browseAllUnderline, browseStarredUnderline, browseRecentsUnderline;
	@Override
	public void onClick(View v) 
	{
		// The selected tab gets the darker gray (222) and a visible underline; the other two get
		// 236 and an invisible underline.
		switch (v.getId())
		{
			case R.id.LLForBrowseAll:
			{
				
				browseAllLayout.setBackgroundColor(Color.rgb(222, 222, 222));
				browseStarredLayout.setBackgroundColor(Color.rgb(236, 236, 236));
				browseRecentsLayout.setBackgroundColor(Color.rgb(236, 236, 236));
				browseAllUnderline.setVisibility(View.VISIBLE);
				browseStarredUnderline.setVisibility(View.INVISIBLE);
				browseRecentsUnderline.setVisibility(View.INVISIBLE);
	
				// Rebuilt with the pager's measured width at click time, not the screenWidth - 50
				// estimate used in onCreate.
				gridAdapter = new GridPagerAdapter(this, this.getSupportFragmentManager(), topic, getResources(), pager.getWidth());
				pager.setAdapter(gridAdapter);

				break;
				
			}
			case R.id.LLForBrowseStarred:
			{
				
				browseStarredLayout.setBackgroundColor(Color.rgb(222, 222, 222));
				browseAllLayout.setBackgroundColor(Color.rgb(236, 236, 236));
				browseRecentsLayout.setBackgroundColor(Color.rgb(236, 236, 236));
				browseStarredUnderline.setVisibility(View.VISIBLE);
				browseAllUnderline.setVisibility(View.INVISIBLE);
				browseRecentsUnderline.setVisibility(View.INVISIBLE);
				
				// Clears the current pages before the adapter is replaced.
				if(pager.getChildCount() > 0)
					pager.removeAllViews();
				
				ArrayList contactItems = FaAppShadow.getInstance().getContactItems();
				
				// With no contact list, only the toast is shown and no new adapter is set.
				if(contactItems!=null)
				{
					CardPagerAdapter starredAdapter = new CardPagerAdapter(this, this.getSupportFragmentManager(), pager.getWidth(), contactItems);
					pager.setAdapter(starredAdapter);
				}	
				else
					Toast.makeText(getApplicationContext(), "No Starred items", Toast.LENGTH_SHORT).show();

				break;
			}
			// Recents only restyles the tabs; the pager keeps whatever it was showing.
			case R.id.LLForBrowseRecents:
			{
				
				browseRecentsLayout.setBackgroundColor(Color.rgb(222, 222, 222));
				browseStarredLayout.setBackgroundColor(Color.rgb(236, 236, 236));
				browseAllLayout.setBackgroundColor(Color.rgb(236, 236, 236));
				browseRecentsUnderline.setVisibility(View.VISIBLE);
				browseStarredUnderline.setVisibility(View.INVISIBLE);
				browseAllUnderline.setVisibility(View.INVISIBLE);
				
				break;
			}


			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo_pager);
		Log.v("FILEAWAY",">>GridViewPager::onCreate");
		String startText = this.getResources().getString(R.string.sample_topic_text);
		topic = new Topic(startText);
		// Makes this topic reachable through Topic for other code that needs it.
		Topic.setInstance(topic);
		
		browseAllLayout = (LinearLayout)findViewById(R.id.LLForBrowseAll);
		browseStarredLayout= (LinearLayout) findViewById(R.id.LLForBrowseStarred);
		browseRecentsLayout = (LinearLayout) findViewById(R.id.LLForBrowseRecents);
		
		browseAllLabel= (TextView) findViewById(R.id.txtBrowseAll);
		browseAllUnderline= (TextView) findViewById(R.id.txtBrowseAllUnderLine);
		browseStarredLabel= (TextView) findViewById(R.id.txtBrowseStarred);
		browseStarredUnderline= (TextView) findViewById(R.id.txtBrowseStarredUnderLine);
		browseRecentsLabel= (TextView) findViewById(R.id.txtBrowseRecents);
		browseRecentsUnderline= (TextView) findViewById(R.id.txtBrowseRecentsUnderLine);
		
		browseAllLayout.setOnClickListener(this);
		browseStarredLayout.setOnClickListener(this);
		browseRecentsLayout.setOnClickListener(this);

		pager = (ViewPager) findViewById(R.id.pager);
		int paddingAndMargin = 50;
		// With a screen width of 800 this gives 750. The adapter is only created here; onResume
		// attaches it.
		int resultantScreenLength = FaAppShadow.getInstance().screenWidth - paddingAndMargin;
		
		gridAdapter = new GridPagerAdapter(this, this.getSupportFragmentManager(), topic, getResources(), resultantScreenLength);
		
	}

	/**
	 * Hides the pending panel only when FaAppShadow is no longer busy; otherwise the panel stays
	 * and a toast asks to retry. The grid is not attached here but on the next onResume.
	 */
	public void onPendingRefreshClick1(View sender)
	{
		FaAppShadow app = FaAppShadow.getInstance();
		
		if(app.isBusy())
		{
			Toast.makeText(this.getApplicationContext(), 
						   "Save or import is still in progress. Please try again after sometime.", 
						   Toast.LENGTH_SHORT).show();
		}
		else
		{
			LinearLayout pendingPanel = (LinearLayout)findViewById(R.id.LLForPendingRefreshTablet);
			if(pendingPanel != null)
				pendingPanel.setVisibility(View.GONE);			
		}

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.v("FILEAWAY",">>GridViewPager::onResume");
		FaAppShadow app = FaAppShadow.getInstance();
		// While busy, the pending panel is shown; layouts without that panel get a toast instead.
		if(app.isBusy())
		{            
			LinearLayout pendingPanel = (LinearLayout)findViewById(R.id.LLForPendingRefreshTablet);
			if(pendingPanel != null)
				pendingPanel.setVisibility(View.VISIBLE);
			else
				Toast.makeText(this.getApplicationContext(), 
			   			   	   "Save or import is in progress. Please close the application and try again after sometime.", 
					   		   Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Each non-busy resume reloads the attribute values and resets to the All tab with the
			// grid adapter, replacing any starred view chosen before.
			FaBrowseCards.attributeValues = FaAppShadow.getAttributeValues();

			browseAllLayout.setBackgroundColor(Color.rgb(222, 222, 222));
			browseStarredLayout.setBackgroundColor(Color.rgb(236, 236, 236));
			browseRecentsLayout.setBackgroundColor(Color.rgb(236, 236, 236));
			browseAllUnderline.setVisibility(View.VISIBLE);
			browseStarredUnderline.setVisibility(View.INVISIBLE);
			browseRecentsUnderline.setVisibility(View.INVISIBLE);
			pager.setAdapter(gridAdapter);
		}
	}
}
