/*
 * Builds an editable detail form for one item from database tables. The item's category picks its
 * templates, each template adds attribute rows, and each row gets a name label, an EDIT button and
 * a value view. An attribute's type number becomes the id of both its button and its value view,
 * and its attribute id becomes their tag. onClick dispatches on the id and remembers the tag in
 * selectedAttributeId. Text values are saved when the keyboard reports Done, and dates and
 * contacts when setDate or setContactId is called. Every save inserts a value row if none exists
 * for the attribute and item, and updates it otherwise.
 */
package in.co.lanrano.fileaway;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaItem;
import in.co.lanrano.fileaway.core.TemplateAttribute;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TemplateFragment extends Fragment implements View.OnClickListener,
		TextView.OnEditorActionListener {
	private LinearLayout templateContainer;
	/**
	 * TemplateAttribute entries for the current item's category, cleared and refilled by
	 * loadTemplates on each updateTemplateView.
	 */
	private ArrayList templates = new ArrayList();
	private FaItem currentItem;
	/**
	 * Attribute id taken from the last pressed EDIT button; every later view update and save
	 * targets it.
	 */
	private int selectedAttributeId;
	private TextView selectedTextView;
	private EditText selectedEditText;
	private final int requestCode = 101;

	/**
	 * Sets only the left and top margins, leaving right and bottom at 0. For example,
	 * createMarginParams(20, 5) gives margins of 20, 5, 0 and 0 pixels.
	 */
	private static LinearLayout.LayoutParams createMarginParams(int sides,
			int topbottom) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		params.setMargins(sides, topbottom, 0, 0);

		return params;
	}

	/**
	 * Label views show the attribute's name from faattributes, or null text when no row matches.
	 * Value views show the stored value for currentItem, with the attribute's type as their id and
	 * its attribute id as their tag, so updateViewText can find them. Value views need currentItem
	 * set beforehand.
	 */
	private TextView createAttributeView(int attributeId, boolean isLabelView) {
		TextView view = new TextView(getActivity());
		String s;

		if (isLabelView) {
			SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();

			Cursor cr = db.query("faattributes",
					new String[] { "name" }, "_id =" + attributeId, null, null,
					null, null);
			cr.moveToFirst();

			if (cr.getCount() > 0) {
				s = cr.getString(cr.getColumnIndex("name"));
			} else {
				s = null;
			}
			cr.close();
			view.setText(s);
			view.setTextSize(20);
			view.setTextColor(Color.WHITE);

		} else {
			s = getAttributeValue(attributeId, currentItem.id);
			view.setText(s);
			view.setId(getAttributeType(attributeId));
			view.setTag(attributeId);
			view.setTextSize(18);
			view.setLayoutParams(createMarginParams(20, 5));
		}
		return view;
	}

	/**
	 * Returns 0 when faattributes has no row for the id. That matches none of the METHOD_
	 * constants, so clicking such an attribute's button does nothing.
	 */
	private static int getAttributeType(int attributeId) {
		int attributeType = 0;

		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();
		Cursor cr = db.query("faattributes",
				new String[] { "type" }, "_id =" + attributeId, null, null,
				null, null);
		cr.moveToFirst();

		// Find type
		if (cr.getCount() > 0) {
			attributeType = cr.getInt(cr.getColumnIndex("type"));
		}
		cr.close();

		return attributeType;
	}

	/**
	 * Returns null when no value row exists for the attribute and item, and callers rely on that
	 * null to choose insert over update. For contact-type attributes the stored text is a contact
	 * id, which is parsed and turned into a display name. A non-numeric stored value there throws
	 * NumberFormatException.
	 */
	private static String getAttributeValue(int attributeId, int itemId) {
		String s = null;

		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();
		Cursor cr = db.query("faattributevalues", null,
				"attributeid =" + attributeId + " AND itemid =" + itemId, null,
				null, null, null);
		cr.moveToFirst();

		if (cr.getCount() > 0) {
			int attributeType = getAttributeType(attributeId);
			if (attributeType == TemplateFragment.METHOD_SELECT_CONTACT) {
				int contactId = Integer.parseInt(cr.getString(cr
						.getColumnIndex("value")));
				s = FaAppShadow.getInstance().getContactName(contactId);
			} else {
				s = cr.getString(cr.getColumnIndex("value"));
			}
		}
		cr.close();

		return s;

	}

	/**
	 * Always inserts a new row, stamped with the local time formatted as day/month/year and
	 * 24-hour time. Callers check for an existing row first, since a second insert for the same
	 * pair would add another row.
	 */
	private static void saveAttributeValue(int attributeId, int itemId,
			String value) {
		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"dd/MM/yyyy HH:mm:ss");
		String now = simpleDateFormat.format(new Date());

		ContentValues values = new ContentValues();
		values.put("attributeid", attributeId);
		values.put("itemid", itemId);
		values.put("value", value);
		values.put("datetime", now);

		db.insert("faattributevalues", null, values);
	}

	/**
	 * Overwrites value on every row matching the attribute and item and returns how many rows
	 * changed. The datetime column keeps its old stamp.
	 */
	private static int updateAttributeValue(int attributeId, int itemId,
			String value) {
		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();

		ContentValues values = new ContentValues();
		values.put("value", value);
		return db.update("faattributevalues", values,
				"attributeid = " + attributeId + " AND itemid = " + itemId,
				null);
	}

	/**
	 * Appends one TemplateAttribute per matching fatemplates row without clearing the list, so the
	 * attributes of several templates in one category build up in a single list. On an empty
	 * cursor moveToFirst leaves it after the last row, so the loop does not run.
	 */
	private void loadTemplateAttributes(int templateId) {
		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();

		Cursor cr = db.query("fatemplates", null, "_id ="
				+ templateId, null, null, null, null);
		cr.moveToFirst();

		int id, attrId, dispOrder, editable;

		while (!cr.isAfterLast()) {
			id = cr.getInt(cr.getColumnIndex("_id"));
			attrId = cr.getInt(cr.getColumnIndex("attributeid"));
			dispOrder = cr.getInt(cr.getColumnIndex("displayorder"));
			editable = cr.getInt(cr.getColumnIndex("editable"));

			// Add to list
			TemplateAttribute tmpAttr = new TemplateAttribute(id, attrId,
					dispOrder, editable);
			templates.add(tmpAttr);
			cr.moveToNext();
		}

		if (cr != null) {
			cr.close();
		}
	}

	/**
	 * Clears the list first, then loads every template linked to the category in
	 * facategorytemplates, in cursor order. A category with no links leaves the list empty and the
	 * form blank.
	 */
	private void loadTemplates(int categoryId) {
		templates.clear();
		SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();
		Cursor cr = db.query("facategorytemplates",
				new String[] { "templateid" }, "categoryid =" + categoryId,
				null, null, null, null);
		cr.moveToFirst();

		while ((!cr.isAfterLast())) {
			// Load the attributes of each template of the category
			loadTemplateAttributes(cr.getInt(cr.getColumnIndex("templateid")));
			cr.moveToNext();
		}

		if (cr != null) {
			cr.close();
		}
	}

	/**
	 * Walks the view tree looking for the view tagged with viewId. Exact class checks mean a
	 * Button, itself a TextView subclass, is neither matched nor descended into. A null text (an
	 * EDIT click) leaves a TextView's value as it is.
	 */
	private void updateViewText(ViewGroup parent, int viewId, String text) {
		int count = parent.getChildCount();

		for (int i = 0; i < count; i++) {
			final View child = parent.getChildAt(i);

			if (child.getClass() == TextView.class) {
				if (child.getTag() != null && text != null) {
					if ((Integer) child.getTag() == viewId) {
						selectedTextView = (TextView) child;
						selectedTextView.setText("" + text);
					}
				}
			} else if (child.getClass() == EditText.class) {
				if (child.getTag() != null) {
					if ((Integer) child.getTag() == viewId) {
						selectedEditText = (EditText) child;
						selectedEditText.setEnabled(true);
						selectedEditText.setOnEditorActionListener(this);
					}
				}
				// Stop scanning this group at the first EditText
				break;
			} else if (child instanceof ViewGroup) {
				// for layouts
				updateViewText((ViewGroup) child, viewId, text);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v("FILEAWAY", ">>onCreateView fragment");
		return inflater.inflate(R.layout.frinvoicedetailscrollview, null);
	}

	/**
	 * The previous item's rows are removed before the container is looked up again from the
	 * activity. This needs the fragment attached and its layout inflated. currentItem is set
	 * before the loop because the value views read it.
	 */
	public void updateTemplateView(FaItem item) {
		Log.v("FILEAWAY", ">>updateTemplateView catId " + item.categoryId
				+ " itemId " + item.id);
		// Remove all views added previously
		if (templateContainer != null) {
			if (templateContainer.getChildCount() > 0) {
				templateContainer.removeAllViews();
			}
		}

		templateContainer = (LinearLayout) getActivity().findViewById(
				R.id.llForScrollViewInvoiceDetail);

		currentItem = item;

		loadTemplates(item.categoryId);

		// Create all the views
		Log.v("FILEAWAY", "mTemplateList size" + templates.size());
		for (int j = 0; j < templates.size(); j++) {
			addTemplateView(templateContainer,
					(TemplateAttribute) templates.get(j));
		}
	}

	/**
	 * Each attribute becomes a vertical block. It holds a relative row, with the name label
	 * centred vertically and the EDIT button at the top right, and a value view below it. Only an
	 * editable attribute of the plain edit type gets an EditText; every other case gets a
	 * read-only TextView.
	 */
	private void addTemplateView(LinearLayout templateContainer,
			TemplateAttribute tmpAttr) {
		// Create a new layout for each view
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setLayoutParams(createMarginParams(10, 10));

		TextView createdView;
		RelativeLayout viewWithButton;
		RelativeLayout.LayoutParams layoutParams;

		viewWithButton = new RelativeLayout(getActivity());
		viewWithButton.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		createdView = createAttributeView(tmpAttr.attributeId, true);
		viewWithButton.addView(createdView, layoutParams);

		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		int attrType = getAttributeType(tmpAttr.attributeId);

		Button editButton = new Button(getActivity());
		editButton.setText("EDIT");
		// The button's id is the attribute's type, which onClick switches on; its tag carries the
		// attribute id into selectedAttributeId.
		editButton.setId(attrType);
		editButton.setTag(tmpAttr.attributeId);
		editButton.setTextColor(Color.WHITE);
		editButton.setBackground(getResources().getDrawable(
				in.co.lanrano.fileaway.R.drawable.btn_common));
		editButton.setOnClickListener(this);

		viewWithButton.addView(editButton, layoutParams);

		view.addView(viewWithButton);

		if (tmpAttr.editable == ATTRIBUTE_TYPE_EDITABLE) {
			int editAttrType = getAttributeType(tmpAttr.attributeId);
			if (editAttrType == METHOD_EDIT) {
				int attrId = tmpAttr.attributeId;
				String s = getAttributeValue(attrId, currentItem.id);
				// Create EditText
				EditText edit = (EditText) View.inflate(getActivity(),
						R.layout.editview_template, null);
				edit.setText(s);
				edit.setId(getAttributeType(attrId));
				edit.setTag(attrId);
				edit.setTextSize(18);
				// Starts disabled; updateViewText enables it and attaches this fragment as its
				// editor listener when EDIT is pressed.
				edit.setEnabled(false);
				view.addView(edit);
			} else {
				view.addView(createAttributeView(tmpAttr.attributeId, false));
			}
		} else {
			view.addView(createAttributeView(tmpAttr.attributeId, false));
		}

		templateContainer.addView(view);
	}

	/**
	 * Type numbers stored in the faattributes type column, reused as view ids for click dispatch.
	 */
	private static final int METHOD_EDIT = 10, METHOD_SELECT_DATE = 30,
			METHOD_SELECT_CONTACT = 20;
	/**
	 * Value of the fatemplates editable column that marks an attribute as editable.
	 */
	private static final int ATTRIBUTE_TYPE_EDITABLE = 1;

	@Override
	public void onClick(View view) {
		// Only a button press changes the selection and re-arms onEditorAction, so each EDIT press
		// allows one more save.
		if (view instanceof Button) {
			selectedAttributeId = (Integer) view.getTag();
			editPending = false;
		}

		switch (view.getId()) {
		case METHOD_EDIT:
			// A null text makes updateViewText enable the matching EditText while leaving every
			// TextView's text as it is.
			updateViewText(templateContainer, selectedAttributeId, null);
			break;
		case METHOD_SELECT_DATE:
			DatePickerFragment newFragment = new DatePickerFragment();
			FragmentManager fragmentManager = getFragmentManager();
			newFragment.show(fragmentManager, "DatePicker");
			break;
		case METHOD_SELECT_CONTACT:
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);

			// Launched from the host activity with request code 11, so the pick result goes to the
			// activity's onActivityResult and not to this fragment.
			getActivity().startActivityForResult(contactPickerIntent, 11);
			break;
		}

	}

	/**
	 * Shows the date on the matching value view, then inserts or updates the stored value for
	 * currentItem.
	 */
	public void setDate(String date) {
		Log.v("FILEAWAY", "populateSetDate " + date);
		updateViewText(templateContainer, selectedAttributeId, date);

		if (getAttributeValue(selectedAttributeId, currentItem.id) == null) {
			saveAttributeValue(selectedAttributeId, currentItem.id, date);
		} else {
			updateAttributeValue(selectedAttributeId, currentItem.id, date);
		}

	}

	/**
	 * Stores the contact id as decimal text; contact 42, for example, is saved as "42", which
	 * getAttributeValue later parses back into a name. The contact is also linked to the item
	 * through FaAppShadow.
	 */
	public void setContactId(int id) {
		Log.v("FILEAWAY", "set contact id " + id + "  " + currentItem.sortKey);
		updateViewText(templateContainer, selectedAttributeId, FaAppShadow.getInstance().getContactName(id));

		FaAppShadow.getInstance();
		FaAppShadow.updateItemContact(id, currentItem.id);

		if (getAttributeValue(selectedAttributeId, currentItem.id) == null) {
			saveAttributeValue(selectedAttributeId, currentItem.id,
					String.valueOf(id));
		} else {
			updateAttributeValue(selectedAttributeId, currentItem.id,
					String.valueOf(id));
		}
	}

	/**
	 * Set by the first editor action after an EDIT press and cleared by the next button press, so
	 * repeated editor actions save at most once per press.
	 */
	private boolean editPending;

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean actionHandled = false;

		// While an edit is pending, every action returns false, even a second Done.
		if (editPending) {
			Log.v("FILEAWAY", "Double fire occured. Silently returning");
		} else {
			editPending = true;
			Toast.makeText(getActivity(), "" + actionId, Toast.LENGTH_SHORT)
					.show();
			// IME_NULL, such as Enter on a hardware keyboard, and the on-screen keyboard's Done
			// save and lock the field. Other actions are reported as unhandled.
			if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
				// Hide keyboard
				FaAppShadow.getInstance().hideKeyboardDelayed(view);

				Log.v("FILEAWAY", "attrid " + selectedAttributeId + " itemid "
						+ currentItem.id);
				
				// Saves the text of selectedEditText, the field enabled by the last EDIT press,
				// not the view passed in. Whether to insert or update depends on whether a value
				// already exists.
				String attrVal = getAttributeValue(selectedAttributeId,
						currentItem.id);
				Log.v("FILEAWAY", "prev attrVal " + attrVal);
				if (attrVal == null) {
					// insert new record
					saveAttributeValue(selectedAttributeId, currentItem.id,
							selectedEditText.getText().toString());
					Log.v("FILEAWAY", "insert new record");
				} else {
					// update row
					updateAttributeValue(selectedAttributeId, currentItem.id,
							selectedEditText.getText().toString());
					Log.v("FILEAWAY", "update record");
				}

				// Disabling the field locks it until EDIT is pressed again, which is also what
				// re-arms editPending.
				selectedEditText.setEnabled(false);
				actionHandled = true;
			} else
				actionHandled = false;
		}
		return actionHandled;

	}
}
