/*
 * Loads the category ids and names from the facategories table into two lists that stay in step by
 * index, so the same index gives a category's id and its name. A static instance is shared through
 * getInstance, which creates it on first use, and setInstance replaces it. reload empties and
 * refills the lists from the shared database. getCategoryArtwork is a separate static lookup of
 * one category's artwork by name.
 */
package in.co.lanrano.fileaway;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import in.co.lanrano.fileaway.core.FaAppShadow;

import java.io.Serializable;
import java.util.ArrayList;

public final class Topic implements Serializable {
  /**
   * Shared by getInstance and setInstance; created on first getInstance call with a null topic
   * text.
   */
  public static Topic instance = null;
	
  private ArrayList categoryIds;
  private ArrayList categoryNames;
  String topicText;

  public Topic(String name)
  {
    topicText = "Topic text goes here.";
    categoryIds = new ArrayList();
    categoryNames = new ArrayList();
    // The name argument replaces the default text just set, so a null name leaves topicText null.
    topicText = name;

    reload();
  }

  public static Topic getInstance()
  {
    if (instance == null)
    {
      instance = new Topic(null);
    }
    return instance;
  }

  /**
   * Returns the category_artwork of the last row whose category_name equals category, or null when
   * no row matches.
   */
  public static String getCategoryArtwork(String category) {
    SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();

    String[] selection = {
      "category_artwork"
    };

    String selClause = "category_name =?";

    Cursor c = db.query("facategories", selection, selClause,
    new String[] { String.valueOf(category) }, null, null, null);
    c.moveToFirst();
    String artwork = null;
    while (!c.isAfterLast()) {
      artwork = c.getString(0);

      c.moveToNext();
    }
    if (c != null) {
      c.close();
    }
    return artwork;
  }

  public static void setInstance(Topic topic) {
    instance = topic;
  }

  public final int getCategoryId(int index) {
    // Indexes at or past the end give 0 instead of throwing; a negative index still throws.
    if (index >= categoryIds.size())
      return 0;
    else {
      return ((Integer) categoryIds.get(index)).intValue();
    }
  }

  public final int getCategoryCount()
  {
    // Names and ids are added together in reload, so this count also fits categoryIds.
    return categoryNames.size();
  }

  public final String getCategoryName(int index)
  {
    if (index >= categoryNames.size())
      return null;
    else {
      return (String) categoryNames.get(index);
    }
  }

  /**
   * Both lists are cleared first, so after this call they hold only the rows currently in
   * facategories, in the order the query returns them.
   */
  public final void reload() {
    int catId = 0;
    String catName = null;

    SQLiteDatabase db = FaAppShadow.getInstance().getDatabase();

    categoryIds.clear();
    categoryNames.clear();

    String[] columns = {
      BaseColumns._ID, "category_name", "category_artwork"
    };

    Cursor cursor = db.query("facategories", columns, null, null, null, null, null);

    // An empty table leaves both lists empty; the cursor is closed on both branches.
    if (cursor.getCount() != 0)
    {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        catName = cursor.getString(cursor.getColumnIndex("category_name"));
        categoryNames.add(catName);

        catId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        categoryIds.add(Integer.valueOf(catId));

        cursor.moveToNext();
      }

      if (cursor != null)
        cursor.close();
    } else {
      cursor.close();
    }
  }
}
