/*
 * Lists categories as buttons in a dialog. Tapping one records its id, imports the single selected
 * gallery image through the shared FaAppShadow instance, and closes the dialog.
 */
package in.co.lanrano.fileaway;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.FaAppShadow;

public final class CardCategoryAdapter extends BaseAdapter {

  final ImportBusinessCards cards;
  LayoutInflater inflater;

  public CardCategoryAdapter(final ImportBusinessCards cards, Context context) {
    this.cards = cards;
    inflater = LayoutInflater.from(context);
  }

  public final int getCount() {
    // There is one fewer row than categories: with 5 categories, rows use positions 0 to 3.
    return cards.categoryStore.getCategoryCount()-1;
  }

  public final Object getItem(int i) {
    return null;
  }

  public final long getItemId(int i) {
    return 0L;
  }

  public final View getView(final int position, View view, ViewGroup viewgroup) {
    View v = view;
    // Recycled rows are reused, and their text and listener are reset below on every call.
    if(view == null) {
      v = inflater.inflate(R.layout.dialogitem, null);
    }

    Button button = (Button) v.findViewById(R.id.btnForSelectCategory);
    button.setText(cards.categoryStore.getCategoryName(position));

    button.setOnClickListener(new android.view.View.OnClickListener() {
      public final void onClick(View view) {
        // The id is stored in a static field, so the choice is visible to code outside this
        // adapter instance.
        ImportBusinessCards.selectedCategoryId = cards.categoryStore.getCategoryId(position);
        cards.getApplicationContext();
        FaAppShadow.getInstance().importGalleryImage(cards.selectedImagePath, -11);
        // The flag is cleared after the import call so the pending image is not imported again.
        ImportBusinessCards.galleryImportPending = false;
        cards.categoryDialog.dismiss();
        Toast.makeText(cards.getApplicationContext(), "Single image imported successfully...", Toast.LENGTH_SHORT).show();
      }
    });

    return v;
  }

  public final void unregisterDataSetObserver(DataSetObserver observer) {
    // The null check avoids passing null to the base observable, which rejects it.
    if (observer != null)
      super.unregisterDataSetObserver(observer);
  }
}
