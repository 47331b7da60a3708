/*
 * Reads and writes integers in the private "faGlobal" preferences file; each of the two loaders
 * returns six stored values as one array.
 */
package in.co.lanrano.fileaway.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class FaPrefs {

	public static void saveInt(String key, int val, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("faGlobal", Context.MODE_PRIVATE).edit();
		editor.putInt(key, val);
		// commit() writes synchronously before returning, so a load right after this sees the
		// value.
		editor.commit();
	}

	public static int[] loadTimes(Context context) {
		// The slots hold Hour, Minute, Date, Month, Year and Interval in that order; a key that
		// was never saved reads as 0.
		int[] result = new int[6];
		SharedPreferences prefs = context.getSharedPreferences("faGlobal", Context.MODE_PRIVATE);
		result[0] = prefs.getInt("Hour", 0);
		result[1] = prefs.getInt("Minute", 0);
		result[2] = prefs.getInt("Date", 0);
		result[3] = prefs.getInt("Month", 0);
		result[4] = prefs.getInt("Year", 0);
		result[5] = prefs.getInt("Interval", 0);
		return result;
	}

	public static int[] loadDbTimes(Context context) {
		// Same layout as loadTimes, read from the keys that carry the db prefix.
		int[] result = new int[6];
		SharedPreferences prefs = context.getSharedPreferences("faGlobal", Context.MODE_PRIVATE);
		result[0] = prefs.getInt("dbHour", 0);
		result[1] = prefs.getInt("dbMinute", 0);
		result[2] = prefs.getInt("dbDate", 0);
		result[3] = prefs.getInt("dbMonth", 0);
		result[4] = prefs.getInt("dbYear", 0);
		result[5] = prefs.getInt("dbInterval", 0);
		return result;
	}
}
