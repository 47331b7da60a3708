/*
 * Shows the children of one scanned FileNode as rows, each with the folder name and an import
 * control. Each row's cell layout is tagged with its node. Both click handlers read that tag back
 * through the view tree, so a tap acts on the row's current node even after recycling. Tapping a
 * name opens the folder if it has children and otherwise asks to import it. The import button
 * always asks to import.
 */
package in.co.lanrano.fileaway;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import in.co.lanrano.fileaway.core.FileNode;

final class DirectoryAdapter extends BaseAdapter {
	private boolean hasSelection;
	private FileNode items;
	final ImportAlbums albums;
	Context context;

	public DirectoryAdapter(ImportAlbums importAlbums, Context c, String path) {
		albums = importAlbums;
		// Constructing the adapter sets the screen's storage directory from the path as a side
		// effect.
		importAlbums.storageDir = new File(path);
		context = c;
	}

	/**
	 * This must be called before the list asks for rows, since getCount and getItem read this
	 * node.
	 */
	public final void setItems(FileNode items) {
		this.items = items;
	}

	public final boolean areAllItemsEnabled() {
		return true;
	}

	public final int getCount() {
		return items.getChildCount();
	}

	public final Object getItem(int i) {
		return items.getChild(i);
	}

	public final long getItemId(int i) {
		return i;
	}

	public final View getView(final int position, View view, ViewGroup viewgroup) {
		View v = view;
		if (v == null)
			v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cust_view, null);

		// Every row built overwrites albums.rowImportButton, so it holds the last row's button.
		albums.rowImportButton = (Button)v.findViewById(R.id.butForImport);
		LinearLayout llForImport = (LinearLayout)v.findViewById(R.id.llForImport);
		LinearLayout llForDirectoryName = (LinearLayout)v.findViewById(R.id.llForDirectoryName);
		v.findViewById(R.id.imgFolderFile);
		TextView txtViewForDirectoryName = (TextView)v.findViewById(R.id.txtViewForDirectoryName);
		FileNode data = (FileNode)getItem(position);

		LinearLayout cellLayout = (LinearLayout)v.findViewById(R.id.LLForListViewCell);
		// The click handlers read this tag, so it is refreshed every time a row is bound.
		cellLayout.setTag(data);

		txtViewForDirectoryName.setText(data.getName());

		// Hide first because recycled rows keep the state of the row they last showed.
		llForImport.setVisibility(View.INVISIBLE);
		llForDirectoryName.setEnabled(true);
		// The import control shows only for nodes whose count is above zero.
		if(data.getCount() > 0)
		{
			llForImport.setVisibility(View.VISIBLE);
			hasSelection = true;
		}
		if(data.getChildCount() > 0)
		{
			llForDirectoryName.setEnabled(true);
		}

		albums.rowImportButton.setOnClickListener(new android.view.View.OnClickListener() {
			public final void onClick(View view) {
				Log.v("FILEAWAY",">>mBtnForImport.setOnClickListener:onClick");
				// The view two levels up from the button must be the tagged cell layout, so
				// changing the row layout's nesting breaks this lookup.
				ViewGroup vgForSelectedCount = (ViewGroup)view.getParent().getParent();
				FileNode tagObj = (FileNode)vgForSelectedCount.getTag();
				albums.confirmFolderImport(vgForSelectedCount, tagObj);
			}
		});

		llForDirectoryName.setOnClickListener(new android.view.View.OnClickListener() {
			public final void onClick(View view) {
				Log.v("FILEAWAY",">>LLForDirectoryName.setOnClickListener:onClick");
				// The view one level up from the name layout is the tagged cell.
				ViewGroup vgForSelectedCount = (ViewGroup)view.getParent();
				FileNode tagObj = (FileNode)vgForSelectedCount.getTag();
				// Leaf folders, which have no children, go straight to import confirmation.
				if(tagObj.getChildCount() <= 0) {
					albums.confirmFolderImport(vgForSelectedCount, tagObj);
				} else {
					albums.showFolder(tagObj);
				}
			}
		});

		return v;
	}
}
