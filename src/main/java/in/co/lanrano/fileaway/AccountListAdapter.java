/*
 * Feeds a list view one row per account by reading two parallel lists held on the owning backup
 * screen. The row count comes from the name list, and each row shows the type and the name found
 * at the same position. Rows are inflated once and reused whenever the list passes back an
 * existing view.
 */
package in.co.lanrano.fileaway;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

final class AccountListAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	final BackupAndRestoreNewDesign design;

	public AccountListAdapter(BackupAndRestoreNewDesign activity, Context context) {
		design = activity;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// accountTypes must hold at least as many entries as accountNames, or getView fails when
		// it indexes the type list at the same position.
		return design.accountNames.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(
					in.co.lanrano.fileaway.R.layout.listview_for_accounts, null);
		}

		TextView txtAccType = (TextView) convertView
				.findViewById(in.co.lanrano.fileaway.R.id.txtAccType);

		TextView txtAccName = (TextView) convertView
				.findViewById(in.co.lanrano.fileaway.R.id.txtAccName);

		txtAccType.setText((CharSequence) design.accountTypes.get(position));
		txtAccName.setText((CharSequence) design.accountNames.get(position));
		return convertView;
	}

}
