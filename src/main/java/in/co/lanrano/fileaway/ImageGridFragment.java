/*
 * Shows one page of a category grid sized from a given width and column count, and handles taps on
 * its tiles. The sizing constructor derives a square cell width. onSaveInstanceState stores the
 * measures, and onCreate restores them when the system re-creates the fragment, then computes the
 * page size and rounds the start index down to a page boundary. onActivityCreated lays out the
 * grid, loads the distinct category types and binds a GridImageAdapter. Taps are refused while
 * FaAppShadow reports a save or import in progress; otherwise a category with items opens the
 * browse tab and the last tile opens an add-category dialog.
 */
package in.co.lanrano.fileaway;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.FaAppShadow;

import java.util.ArrayList;

public final class ImageGridFragment extends android.support.v4.app.Fragment
{
	public ArrayAdapter<String> typeAdapter;
	int firstImage;
	/**
	 * cellWidth and the gaps come from the sizing constructor or saved state, while noOfRows and
	 * the spacings are read from resources in onCreate.
	 */
	private int gridWidth,noOfRows,noOfCols,hGap,vGap,hSpacing,vSpacing,cellWidth;
	Topic topicList;
	GridImageAdapter gridAdapter;
	int num;

	/**
	 * Static and shared by every instance; set to true when a tap opens the browse tab.
	 */
	public static Boolean openedBrowse = false;

	ArrayList<String> categoryTypes = new ArrayList<String>();

	/**
	 * Tiles per page; -1 until onCreate sets it to rows times columns.
	 */
	int pageSize;
	public Dialog categoryDialog;

	/**
	 * Leaves the grid measures at zero; onCreate fills them from saved state if there is any.
	 */
	public ImageGridFragment()
	{
		firstImage = 0;
		pageSize = -1;
	}

	public ImageGridFragment(int gridWidth, int noOfCols)
	{
		firstImage = 0;
		pageSize = -1;
		this.gridWidth = gridWidth;
		this.noOfCols = noOfCols;
		vGap = 10;
		hGap = 10;
		// Cell width is the column share minus one horizontal gap, e.g. width 720 with 2 columns
		// gives 720/2 - 10 = 350.
		cellWidth = this.gridWidth / this.noOfCols - hGap;
	}

	/**
	 * Returns the number of facategories rows updated for the given _id, 0 when none matches.
	 */
	public static int updateCategory(int id,String categoryName, String categoryUri,String type)
	{
		SQLiteDatabase database = FaAppShadow.getInstance().getDatabase();

		ContentValues values = new ContentValues();
		values.put("category_name", categoryName);
		values.put("category_artwork", categoryUri);
		values.put("category_type", type);
		return database.update("facategories", values, "_id = " + id, null);
	}

	/**
	 * Inserts the "Add Category" placeholder row, with a drawable URI from this package and the
	 * text "null" as its type.
	 */
	public final void insertDefaultCategory()
	{
		SQLiteDatabase database = FaAppShadow.getInstance().getDatabase();

		ContentValues values = new ContentValues();
		values.put("category_name", "Add Category");
		values.put("category_artwork", "android.resource://" + getActivity().getPackageName() + "/" + R.drawable.gui_checkbox_unselected_quotes);
		values.put("category_type","null");
		database.insert("facategories", null, values);

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v("FILEAWAY", ">>GridFragment onCreateView");
		View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
		return v;
	}

	//Fragment lifecycle method: Initialize.
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v("FILEAWAY", ">>GridFragment oncreate");
		Bundle bundle = getArguments();
		// The page number is 1-based for tap indexing, and 0 when there are no arguments.
		num = bundle != null ? bundle.getInt("num"): 0;
		if(bundle != null)
		{
			topicList = (Topic)bundle.getSerializable("topicList");
			firstImage = bundle.getInt("firstImage");

		}
		Resources resources = getActivity().getResources();
		hSpacing = resources.getDimensionPixelSize(R.dimen.image_grid_hspacing);
		vSpacing = resources.getDimensionPixelSize(R.dimen.image_grid_vspacing);
		noOfRows = resources.getInteger(R.integer.grid_num_rows);
		// A fragment that the system re-created through the no-arg constructor takes its grid
		// measures from the saved state.
		if(savedInstanceState != null)
		{
			noOfCols = savedInstanceState.getInt("noOfCols");
			cellWidth = savedInstanceState.getInt("cellWidth");
			hGap = savedInstanceState.getInt("hGap");
			vGap = savedInstanceState.getInt("vGap");
		}
		// Must run after the restore above, so that noOfCols holds the saved column count.
		pageSize = noOfRows*noOfCols;
		// Rounds the start index down to its page start, e.g. 9 with pageSize 4 becomes 8.
		firstImage = (firstImage/pageSize)*pageSize;
		Log.v("FILEAWAY", "noOfCols"+noOfCols+"noOfRows"+noOfRows+"firstImage"+firstImage+"num"+num);

	}

	/**
	 * Saves the measures that the no-arg constructor cannot supply, so onCreate can restore them.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("noOfCols", noOfCols);
		outState.putInt("cellWidth", cellWidth);
		outState.putInt("hGap", hGap);
		outState.putInt("vGap", vGap);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.v("FILEAWAY", ">>GridFragment onActivityCreated");
		FragmentActivity activity = getActivity();

		View v = getView();
		GridView gridView = (GridView)v.findViewById(R.id.gridView);
		gridView.setNumColumns(2);
		// Column width and both gaps use the values from the constructor or saved state.
		gridView.setColumnWidth(cellWidth);
		gridView.setVerticalSpacing(vGap);
		gridView.setHorizontalSpacing(hGap);

		SQLiteDatabase database = FaAppShadow.getInstance().getDatabase();
		categoryTypes.clear();
		// Collects each distinct category_type in first-seen order for the type spinner;
		// categoryTypes is cleared first so re-creation does not duplicate entries.
		Cursor cursor = database.query("facategories",new String[]{"category_type"},null,null,null,null,null);
		if(cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				String s = cursor.getString(0);
				if(!categoryTypes.contains(s))
				{
					categoryTypes.add(s);
				}
				cursor.moveToNext();
			}
			if(cursor != null)
			{
				cursor.close();
			}
		}
		else
			cursor.close();

		typeAdapter = new ArrayAdapter<String>(getActivity(),R.layout.categorytype,categoryTypes);
		if(gridView == null)
		{
			Log.v("FILEAWAY", "Unable to locate the gridview.");
			return;
		}
		// Cell width is passed for both dimensions, so the tiles are square.
		gridAdapter = new GridImageAdapter(activity,topicList,firstImage, pageSize,cellWidth,cellWidth);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new ImageItemClickListener(this));
	}

	final static class ImageAddConfirmListener implements View.OnClickListener
	{
		final ImageItemClickListener listener;

		ImageAddConfirmListener(ImageItemClickListener listener)
		{
			this.listener = listener;
		}

		@Override
		public final void onClick(View v)
		{
			// An empty name shows a toast and keeps the dialog open.
			if(listener.nameField.getText().length() == 0)
				Toast.makeText(listener.fragment.getActivity(), "Please Enter Category Name", Toast.LENGTH_LONG).show();
			else
			{
				// Rewrites the row whose _id equals the category count, the tile that opened this
				// dialog, as the new category; a new placeholder row is inserted afterwards.
				int updated = ImageGridFragment.updateCategory(listener.fragment.topicList.getCategoryCount(), listener.nameField.getText().toString(), "android.resource://" + listener.fragment.getActivity().getPackageName() + "/" + R.drawable.category_default, listener.typeSpinner.getSelectedItem().toString());
				///after insert category, insert into database..
				listener.fragment.insertDefaultCategory();

				if(updated > 0)
					Toast.makeText(listener.fragment.getActivity(), "successfully added", Toast.LENGTH_LONG).show();

				// The pager's static adapter is refreshed before topicList reloads. This page's
				// adapter is notified after the static total is reset from the reloaded list.
				GridViewPager.gridAdapter.refresh(listener.fragment.topicList, listener.fragment.getResources());
				///after category adding
				listener.fragment.topicList.reload();
				GridImageAdapter.totalItems = listener.fragment.topicList.getCategoryCount();
				listener.fragment.gridAdapter.notifyDataSetChanged();

				// Hides the keyboard through the name field's window token before dismissing the
				// dialog.
				InputMethodManager imm = (InputMethodManager)listener.fragment.getActivity().getSystemService(listener.fragment.getActivity().INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(listener.nameField.getWindowToken(), 0);
				listener. fragment.categoryDialog.dismiss();
			}
		}
	}

	/**
	 * Dismisses the add dialog without touching the database.
	 */
	final static class ImageAddCancelListener implements View.OnClickListener
	{
		final ImageItemClickListener listener;

		ImageAddCancelListener(ImageItemClickListener listener)
		{
			this.listener = listener;
		}

		@Override
		public final void onClick(View arg0)
		{
			InputMethodManager imm = (InputMethodManager)listener.fragment.getActivity().getSystemService(listener.fragment.getActivity().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(listener.nameField.getWindowToken(), 0);
			listener.fragment.categoryDialog.dismiss();
		}
	}

	/**
	 * Stores the dialog's name field and type spinner when it opens the dialog, so the confirm and
	 * cancel listeners can read them later.
	 */
	final static class ImageItemClickListener implements android.widget.AdapterView.OnItemClickListener
	{
		final ImageGridFragment fragment;
		SQLiteDatabase database;

		EditText nameField;
		Spinner typeSpinner;

		ImageItemClickListener(ImageGridFragment fragment)
		{
			this.fragment = fragment;
			database = FaAppShadow.getInstance().getDatabase();
		}

		@Override
		public final void onItemClick(AdapterView parent, View v, int position, long id)
		{
			final FaAppShadow instance = FaAppShadow.getInstance();
			// While a save or import runs, a tap only shows a short toast, so no browse or insert
			// can overlap that work.
			if(instance.isBusy()){
				Toast.makeText(fragment.getActivity(),
						"Save or import is still in progress. Please try again after sometime.",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Maps the tap to a list index, e.g. pageSize 4, page 3 and position 2 give 4*2+2 =
			// 10.
			int myPosition = fragment.pageSize*(fragment.num-1)+position;

			Log.v("GridFragment", "myPosition : "+myPosition+"\n"+"mTopicList.getTopicId(myPosition) : "+ fragment.topicList.getCategoryId(myPosition)+"\n"+
							"mTopicList.getTopicTitle(myPosition) : "+ fragment.topicList.getCategoryName(myPosition)+"\n"+
							"mTopicList.getNumTopics() : "+fragment.topicList.getCategoryCount());

			// A category is opened only when its id equals index plus one and it is not the last
			// tile, whose id equals the count.
			if((fragment.topicList.getCategoryId(myPosition) == myPosition+1) && (fragment.topicList.getCategoryId(myPosition)!= fragment.topicList.getCategoryCount()))
			{
				String where = "categoryid =" + (myPosition + 1);

				Cursor cursor = database.query("faItems", null, where, null, null, null, null);

			    // When the category has no faItems rows, a toast names it instead of switching
			    // tabs.
			    if(cursor.getCount() > 0)
					{
						openedBrowse =true;
						// catId and the category's items go into the cleared shared bundle before
						// the switch to the browse tab; the parent activity must be a
						// FaHomeNewDesign.
						Bundle bundle = instance.getClearedBundle();
						bundle.putInt("catId", myPosition + 1);
						bundle.putSerializable("kItemListAsPerCatId", instance.getItemsByCategory(myPosition+1));
						((FaHomeNewDesign) (fragment.getActivity().getParent())).selectTab("FaBrowseCards");
					}
					else
						Toast.makeText(fragment.getActivity(), "No items found in " + fragment.topicList.getCategoryName(myPosition), Toast.LENGTH_SHORT).show();
				cursor.close();
			}
			// Runs after the check above, so the last tile opens the dialog rather than browsing.
			if(fragment.topicList.getCategoryId(myPosition) ==  fragment.topicList.getCategoryCount())
			{
				fragment.categoryDialog = new Dialog(fragment.getActivity());
				fragment.categoryDialog.setContentView(R.layout.add_category_dialog);
				fragment.categoryDialog.setTitle("Add New Category DialogBox");
				fragment.categoryDialog.setCancelable(true);

				typeSpinner = (Spinner)fragment.categoryDialog.findViewById(R.id.spnCategoryType);
				typeSpinner.setAdapter(fragment.typeAdapter);

				nameField = (EditText)fragment.categoryDialog.findViewById(R.id.edtCategoryName);

				Button addBtn = (Button)fragment.categoryDialog.findViewById(R.id.btnCategoryAdd);
				Button cancelBtn = (Button)fragment.categoryDialog.findViewById(R.id.btnCategoryCancel);
				//if decline button is clicked, close the custom dialog
				cancelBtn.setOnClickListener(new ImageAddCancelListener(this));
				addBtn.setOnClickListener(new ImageAddConfirmListener(this));
				fragment.categoryDialog.show();
			}
		}
	}
}
