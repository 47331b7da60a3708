/*
 * Builds one row per tag for the tag lookup screen, showing the tag's date and name, with edit and
 * delete buttons wired back to the LookUpTags screen. Listeners are reattached on every bind and
 * capture the row's position, so a recycled row acts on the tag it currently shows. The row count
 * follows tagValues alone.
 */
package in.co.lanrano.fileaway;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Tag rows built from tagValues, tagDates and tagIds, which must stay aligned by index.
 */
public final class TagListAdapter extends BaseAdapter {

  final LookUpTags tags;
  boolean enabled;
  LayoutInflater inflater;

  public TagListAdapter(final LookUpTags lookuptags, Context c) {
    tags = lookuptags;
    enabled = true;
    inflater = LayoutInflater.from(c);
  }

  public final int getCount() {
    // Because only tagValues is counted, tagDates and tagIds need at least as many entries, or
    // getView throws for the extra rows.
    return tags.tagValues.size();
  }

  public final Object getItem(int i) {
    return null;
  }

  public final long getItemId(int i) {
    return 0L;
  }

  public final View getView(final int position, View view, ViewGroup viewgroup) {
    View v = view;
    if(view==null) {
      v = inflater.inflate(R.layout.customlistview, null);
    }
    TextView txtTagDate = (TextView) v.findViewById(R.id.txtTagDate);
    TextView txtTagName = (TextView) v.findViewById(R.id.txtTagName);

    txtTagDate.setText((CharSequence) tags.tagDates.get(position));
    txtTagName.setText((CharSequence) tags.tagValues.get(position));

    ImageButton ibtnEdit = (ImageButton) v.findViewById(R.id.editImage);
    ImageButton ibtnDel = (ImageButton) v.findViewById(R.id.delImage);
    // The edit button is hidden, but its listener is still attached below.
    ibtnEdit.setVisibility(View.INVISIBLE);

    ibtnEdit.setOnClickListener(new android.view.View.OnClickListener() {
      public final void onClick(View view) {
        tags.tagEditor.setVisibility(1);
        // The name is appended, so any text already in the editor stays in front of it.
        tags.tagEditor.append((CharSequence) tags.tagValues.get(position));
        tags.selectedTagName = (String) tags.tagValues.get(position);
        // The selected name and id are recorded before the dialog opens, so the dialog can act on
        // this tag.
        tags.selectedTagId = (Integer) tags.tagIds.get(position);

        tags.getApplicationContext();
        ((InputMethodManager) tags.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        tags.showEditTagNameDialog();
      }
    });

    ibtnDel.setOnClickListener(new android.view.View.OnClickListener() {
      public final void onClick(View view) {
        // Deletion is by id, looked up from this row's position when tapped.
        tags.deleteTag((Integer)tags.tagIds.get(position));
      }
    });

    return v;
  }
}
