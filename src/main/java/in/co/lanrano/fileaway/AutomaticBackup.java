/*
 * Lets the user schedule a repeating backup, either local or to Dropbox, by picking a time and a
 * repeat interval, and registers the alarm with AlarmManager. Tapping the clock text opens a time
 * picker whose result lands in pickedHour/pickedMinute and sets timeSet. The Set button wipes the
 * old schedule for the selected destination, saves the picked time, reloads it through FaPrefs,
 * checks it for clashes, then calls scheduleAlarm, which stores the date, interval and predicted
 * next run. The Dropbox schedule lives under "db"-prefixed keys and the local one under unprefixed
 * keys, and each destination has its own broadcast receiver. Clear cancels that receiver's alarm
 * and zeroes every key for the selected destination.
 */
package in.co.lanrano.fileaway;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaPrefs;
import in.co.lanrano.fileaway.core.PauseResumeHelper;
import in.co.lanrano.fileaway.core.ScreenInitHelper;

import java.util.Calendar;

public class AutomaticBackup extends Activity implements View.OnClickListener {

	private PendingIntent alarmIntent = null;
	private AlarmManager alarmManager = null;
	int pickedHour = -1, pickedMinute = 0;	// -1: no time picked since the last Set
	private TextView timeText = null;
	/**
	 * True once a time has been picked or a saved non-midnight time restored; scheduleAlarm
	 * refuses to schedule while it is false and clears it after a successful schedule.
	 */
	boolean timeSet = false;
	/**
	 * Device time captured in onCreate; it is the picker's fallback start time and the reference
	 * point for the delay in scheduleAlarm.
	 */
	static int defaultHour = 0, defaultMinute = 0;
	private RadioButton everyDayRadio = null;
	private RadioButton everyWeekRadio = null;
	private RadioButton selectedDaysRadio = null;
	private RadioButton fileawayRadio = null;
	private RadioButton dropboxRadio = null;

	private AlertDialog.Builder dialogBuilder = null;
	/**
	 * Tab names handed to FaHomeNewDesign.switchTab when Back is pressed.
	 */
	private final String homeTabName = "GridViewPager";
	private final String restoreTabName = "BackupAndRestore";
	
	/**
	 * Reloads the selected destination's saved schedule from the "faGlobal" preferences into the
	 * radios and the clock text. Interval 0 (nothing saved) or 1 checks every day, 7 every week
	 * and 15 selected days; any other value leaves the radios as they are.
	 */
	private void restoreScheduleState() {
		Context context = getApplicationContext();
		SharedPreferences sharedPrefs = context.getSharedPreferences("faGlobal", MODE_PRIVATE);
		int hour = 0, minute = 0, interval = 0;
		if (dropboxRadio.isChecked()) {
			hour = sharedPrefs.getInt("dbHour", 0);
			minute = sharedPrefs.getInt("dbMinute", 0);
			interval = sharedPrefs.getInt("dbInterval", 0);
			if (interval == 1 || interval == 0)
				everyDayRadio.setChecked(true);
			else if (interval == 7)
				everyWeekRadio.setChecked(true);
			else if (interval == 15)
				selectedDaysRadio.setChecked(true);
			// A stored 0:00 counts as "no schedule" and shows the placeholder, so midnight is
			// never displayed as a saved time.
			if (hour == 0 && minute == 0)
				timeText.setText("HH:MM AM");
			else {
				showTime(hour, minute);
				timeSet = true;
			}
		}
		else if (fileawayRadio.isChecked()) {
			hour = sharedPrefs.getInt("Hour", 0);
			minute = sharedPrefs.getInt("Minute", 0);
			interval = sharedPrefs.getInt("Interval", 0);
			if (interval == 1 || interval == 0)
				everyDayRadio.setChecked(true);
			else if (interval == 7)
				everyWeekRadio.setChecked(true);
			else if (interval == 15)
				selectedDaysRadio.setChecked(true);
			if (hour == 0 && minute == 0)
				timeText.setText("HH:MM AM");
			else {
				showTime(hour, minute);
				timeSet = true;
			}
		}
	}
	
	/**
	 * The parameters hide the fields of the same name; onClick passes the time reloaded from
	 * preferences.
	 */
	private void scheduleAlarm(int pickedHour, int pickedMinute) {
		
		Context context = getApplicationContext();
		if (timeSet) {	//if time is set by user, responsible for creating alarm accordingly
			if(fileawayRadio.isChecked()) {
				// Milliseconds from the time the screen opened to the picked time, negative when
				// the picked time is earlier in the day. For example, opened at 14:00 with 08:30
				// picked: (8-14)*3600000 + (30-0)*60000 = -19800000, so a daily alarm starts
				// tomorrow.
				long delay = ((pickedHour - defaultHour) * 60 * 60 * 1000) + ((pickedMinute - defaultMinute) * 60 * 1000);
				Calendar cal = Calendar.getInstance();
				// The same request code and receiver give a matching PendingIntent, so the cancel
				// below removes any earlier alarm for this destination before the new one is set.
				alarmIntent = PendingIntent.getBroadcast(context, 0,
					new Intent(context, FaBroadcastReceiver.class), 0);
				cal.set(Calendar.HOUR_OF_DAY, pickedHour);
				cal.set(Calendar.MINUTE, pickedMinute);
				cal.set(Calendar.SECOND, 0);
				// Records today's date, because no day shift has been applied to cal yet; the
				// month is Calendar's zero-based value.
				FaPrefs.saveInt("Date", cal.get(Calendar.DATE), context);
				FaPrefs.saveInt("Month", cal.get(Calendar.MONTH), context);
				FaPrefs.saveInt("Year", cal.get(Calendar.YEAR), context);
				if (everyDayRadio.isChecked()) {
					FaPrefs.saveInt("Interval", 1, context);
					if (delay < 0)		//will set to same time after one day, as expected
						cal.add(Calendar.DAY_OF_YEAR, 1);
					alarmManager.cancel(alarmIntent);	//to avoid creating alarm if one already set
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
					savePredictedDate(1, pickedHour, pickedMinute);
				}
				else if(everyWeekRadio.isChecked()) {
					FaPrefs.saveInt("Interval", 7, context);
					// A weekly first run is always 7 days after today at the chosen time, even
					// when that time has not yet passed today.
					cal.add(Calendar.DAY_OF_YEAR, 7);	//will trigger alarm on the next same day;
					alarmManager.cancel(alarmIntent);	//to cancel already running alarms
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY*7, alarmIntent);
					savePredictedDate(7, pickedHour, pickedMinute);
				}
				else if(selectedDaysRadio.isChecked()) {
					FaPrefs.saveInt("Interval", 15, context);
					// The same applies to the 15-day interval: the first run is 15 days after
					// today.
					cal.add(Calendar.DAY_OF_YEAR, 15);	//first alarm 15 days from now
					alarmManager.cancel(alarmIntent);	//to cancel already running alarms
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY*15, alarmIntent);
					savePredictedDate(15, pickedHour, pickedMinute);
				}
			}
			else if (dropboxRadio.isChecked()) {
				// Same computation and branch layout as the local case, but with the Dropbox
				// receiver and the "db" keys.
				long delay = ((pickedHour - defaultHour) * 60 * 60 * 1000) + ((pickedMinute - defaultMinute) * 60 * 1000);
				Calendar cal = Calendar.getInstance();
				alarmIntent = PendingIntent.getBroadcast(context, 0,
					new Intent(context, FaBroadcastReceiverForDropbox.class), 0);
				cal.set(Calendar.HOUR_OF_DAY, pickedHour);
				cal.set(Calendar.MINUTE, pickedMinute);
				cal.set(Calendar.SECOND, 0);
				FaPrefs.saveInt("dbDate", cal.get(Calendar.DATE), context);
				FaPrefs.saveInt("dbMonth", cal.get(Calendar.MONTH), context);
				FaPrefs.saveInt("dbYear", cal.get(Calendar.YEAR), context);
				if (everyDayRadio.isChecked()) {
					FaPrefs.saveInt("dbInterval", 1, context);
					if (delay < 0)		//will set to same time after one day, as expected
						cal.add(Calendar.DAY_OF_YEAR, 1);
					alarmManager.cancel(alarmIntent);	//to avoid creating alarm if one already set
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
					savePredictedDate(1, pickedHour, pickedMinute);
				}
				else if(everyWeekRadio.isChecked()) {
					FaPrefs.saveInt("dbInterval", 7, context);
					cal.add(Calendar.DAY_OF_YEAR, 7);	//will trigger alarm on the next same day;
					alarmManager.cancel(alarmIntent);	//to cancel already running alarms
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY*7, alarmIntent);
					savePredictedDate(7, pickedHour, pickedMinute);
				}
				else if(selectedDaysRadio.isChecked()) {
					FaPrefs.saveInt("dbInterval", 15, context);
					cal.add(Calendar.DAY_OF_YEAR, 15);	//first alarm 15 days from now
					alarmManager.cancel(alarmIntent);	//to cancel already running alarms
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY*15, alarmIntent);
					savePredictedDate(15, pickedHour, pickedMinute);
				}
			}
			// Cleared so that pressing Set again without a new pick shows the "set time first"
			// prompt.
			timeSet = false;
			showMessage("Schedule set successfully!");
		}
		else {
			showMessage("Please set time first before you save.");
		}
		
	}

	/**
	 * Stores the predicted next run as the current date plus interval days, with the chosen hour
	 * and minute. It is worked out from now, not from the alarm's calendar. For example, daily at
	 * 23:00 set at 10:00 predicts tomorrow.
	 */
	private void savePredictedDate (int interval, int hour, int minute) {
		Context context = getApplicationContext();
		Calendar cal = Calendar.getInstance();
		if (fileawayRadio.isChecked()) {
			cal.add(Calendar.DAY_OF_YEAR, interval);
			FaPrefs.saveInt("predictDate", cal.get(Calendar.DATE), context);
			FaPrefs.saveInt("predictMonth", cal.get(Calendar.MONTH), context);
			FaPrefs.saveInt("predictYear", cal.get(Calendar.YEAR), context);
			FaPrefs.saveInt("predictHour", hour, context);
			FaPrefs.saveInt("predictMinute", minute, context);
		}
		else if (dropboxRadio.isChecked()) {
			cal.add(Calendar.DAY_OF_YEAR, interval);
			FaPrefs.saveInt("dbPredictDate", cal.get(Calendar.DATE), context);
			FaPrefs.saveInt("dbPredictMonth", cal.get(Calendar.MONTH), context);
			FaPrefs.saveInt("dbPredictYear", cal.get(Calendar.YEAR), context);
			FaPrefs.saveInt("dbPredictHour", hour, context);
			FaPrefs.saveInt("dbPredictMinute", minute, context);
		}
	}
	
	/**
	 * Reuses the single builder; each show() builds and displays a new dialog with the latest
	 * message.
	 */
	private void showMessage(String message) {
		dialogBuilder.setTitle("FileAway");
		dialogBuilder.setMessage(message);
		dialogBuilder.setNeutralButton("Ok",null);
		dialogBuilder.show();
	}

	//Method to display the clock value in the main screen
	final void showTime(int hour, int min) {
		// Turns a 24-hour value into zero-padded 12-hour text. For example, 15:05 gives "03:05
		// PM", 12:30 stays "12:30 PM" and 0:07 gives "00:07 AM".
		String am_pm = "";
		if (hour < 12)
			am_pm = "AM";
		else
			am_pm = "PM";
		if (hour > 12)
			hour = hour - 12;
		String hour_digit = String.valueOf(hour);
		String min_digit = String.valueOf(min);
		int length_hr = hour_digit.length();
		int length_min = min_digit.length();
		if (length_hr == 1)
			hour_digit = "0" + hour;
		if (length_min == 1)
			min_digit = "0" + min;
		String setTime = hour_digit + ":" + min_digit + " " + am_pm;
		timeText.setText(setTime);
	}

	/**
	 * Dispatches Set, Clear, the two destination radios, and every other registered view, which is
	 * only the clock text and opens the picker.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnScheduleBackupSet:
			Context con = getApplicationContext();
			// Runs only when a time was picked since the last Set. It cancels and zeroes the
			// current schedule for the selected destination, then saves the picked time and resets
			// the pick markers.
			if (pickedHour != -1) {
				Log.v("Time", pickedHour + " " + pickedMinute);
				Context context = getApplicationContext();
				if (fileawayRadio.isChecked()) {
					alarmIntent = PendingIntent.getBroadcast(context, 0,
							new Intent(context, FaBroadcastReceiver.class), 0);
					alarmManager.cancel(alarmIntent);	//To clear the previously scheduled backup
					FaPrefs.saveInt("Hour", 0, context);	//To reset the existing schedule
					FaPrefs.saveInt("Minute", 0, context);
					FaPrefs.saveInt("Date", 0, context);
					FaPrefs.saveInt("Month", 0, context);
					FaPrefs.saveInt("Year", 0, context);
					FaPrefs.saveInt("Interval", 0, context);
					FaPrefs.saveInt("predictHour", 0, context);
					FaPrefs.saveInt("predictMinute", 0, context);
					FaPrefs.saveInt("predictDate", 0, context);
					FaPrefs.saveInt("predictMonth", 0, context);
					FaPrefs.saveInt("predictYear", 0, context);
				}
				else if (dropboxRadio.isChecked()) {
					alarmIntent = PendingIntent.getBroadcast(context, 0,
							new Intent(context, FaBroadcastReceiverForDropbox.class), 0);
					alarmManager.cancel(alarmIntent);	//To avoid creating alarm if one already set
					FaPrefs.saveInt("dbHour", 0, context);	//To reset the existing schedule
					FaPrefs.saveInt("dbMinute", 0, context);
					FaPrefs.saveInt("dbDate", 0, context);
					FaPrefs.saveInt("dbMonth", 0, context);
					FaPrefs.saveInt("dbYear", 0, context);
					FaPrefs.saveInt("dbInterval", 0, context);
					FaPrefs.saveInt("dbPredictHour", 0, context);
					FaPrefs.saveInt("dbPredictMinute", 0, context);
					FaPrefs.saveInt("dbPredictDate", 0, context);
					FaPrefs.saveInt("dbPredictMonth", 0, context);
					FaPrefs.saveInt("dbPredictYear", 0, context);
				}
				// The newly picked time becomes the saved schedule time, which is reloaded below
				// and used for scheduling.
				if (fileawayRadio.isChecked()) {
					FaPrefs.saveInt("Hour", pickedHour, con);
					FaPrefs.saveInt("Minute", pickedMinute, con);
					pickedMinute = 0;
					pickedHour = -1;
				}
				else if (dropboxRadio.isChecked()) {
					FaPrefs.saveInt("dbHour", pickedHour, con);
					FaPrefs.saveInt("dbMinute", pickedMinute, con);
					pickedMinute = 0;
					pickedHour = -1;
				}
			}
			Log.v("Time", pickedHour + " " + pickedMinute);
			if (fileawayRadio.isChecked()) {
				Log.v("FilewAway Time", pickedHour + " " + pickedMinute);
				// Element 0 is the hour and element 1 the minute. Element 5 of the other
				// destination's array must be nonzero before a matching time counts as a clash.
				int []fileAwayTime = FaPrefs.loadTimes(con);
				int []dropboxTime = FaPrefs.loadDbTimes(con);
				Calendar cal = Calendar.getInstance();
				int currentHour = cal.get(Calendar.HOUR_OF_DAY);
				int currentMinute = cal.get(Calendar.MINUTE);
				Log.v("FileAway Time pref", fileAwayTime[0] + " " + fileAwayTime[1]);
				//Need to check with current time
				//Only if the current time matches with chosen time to backup, the dialog will pop up
				if (currentHour == fileAwayTime[0] && currentMinute == fileAwayTime[1])
					showMessage("Schedule already set on same time!");
				else {
					// If both destinations hold the same hour and minute, the local schedule is
					// not set.
					if (dropboxTime[5] != 0 && fileAwayTime[0] == dropboxTime[0] && fileAwayTime[1] == dropboxTime[1]) {	//check with schedule set in
						//the other option
						showMessage("Schedule already set on same time in Dropbox backup!");
					}
					else
						scheduleAlarm(fileAwayTime[0], fileAwayTime[1]);
				}
			}
			else if (dropboxRadio.isChecked()) {
				Log.v("Dropbox Time", pickedHour + " " + pickedMinute);
				// Mirrors the local branch with the two arrays swapped.
				int []dropboxTime = FaPrefs.loadDbTimes(con);
				int []fileAwayTime = FaPrefs.loadTimes(con);
				Log.v("Dropbox Time pref", dropboxTime[0] + " " + dropboxTime[1]);
				Calendar cal = Calendar.getInstance();
				int currentHour = cal.get(Calendar.HOUR_OF_DAY);
				int currentMinute = cal.get(Calendar.MINUTE);
				//Need to check with current time
				//Only if the current time matches with chosen time to backup, the dialog will pop up
				if (currentHour == dropboxTime[0] && currentMinute == dropboxTime[1])
					showMessage("Schedule already set on same time!");
				else {
					if (fileAwayTime[5] != 0 && dropboxTime[0] == fileAwayTime[0] && dropboxTime[1] == fileAwayTime[1]) {	//check with schedule set in
																		//the other option
						showMessage("Schedule already set on same time in Local backup!");
					}
					else
						scheduleAlarm(dropboxTime[0], dropboxTime[1]);
				}
			}
			break;
		// Resets the screen to its empty state, cancels the selected destination's alarm and
		// zeroes all of its schedule and prediction keys.
		case R.id.btnScheduleBackupClear:
			Context contx = getApplicationContext();

			timeText.setText("HH:MM AM");
			everyDayRadio.setChecked(true);
			timeSet = false;
			if (fileawayRadio.isChecked()) {
				alarmIntent = PendingIntent.getBroadcast(contx, 0, new Intent(
						contx, FaBroadcastReceiver.class), 0);
				alarmManager.cancel(alarmIntent);
				FaPrefs.saveInt("Hour", 0, contx);
				FaPrefs.saveInt("Minute", 0, contx);
				FaPrefs.saveInt("Date", 0, contx);
				FaPrefs.saveInt("Month", 0, contx);
				FaPrefs.saveInt("Year", 0, contx);
				FaPrefs.saveInt("Interval", 0, contx);
				FaPrefs.saveInt("predictHour", 0, contx);
				FaPrefs.saveInt("predictMinute", 0, contx);
				FaPrefs.saveInt("predictDate", 0, contx);
				FaPrefs.saveInt("predictMonth", 0, contx);
				FaPrefs.saveInt("predictYear", 0, contx);
			}
			else if (dropboxRadio.isChecked()) {
				alarmIntent = PendingIntent.getBroadcast(contx, 0, new Intent(
						contx, FaBroadcastReceiverForDropbox.class), 0);
				alarmManager.cancel(alarmIntent);
				FaPrefs.saveInt("dbHour", 0, contx);
				FaPrefs.saveInt("dbMinute", 0, contx);
				FaPrefs.saveInt("dbDate", 0, contx);
				FaPrefs.saveInt("dbMonth", 0, contx);
				FaPrefs.saveInt("dbYear", 0, contx);
				FaPrefs.saveInt("dbInterval", 0, contx);
				FaPrefs.saveInt("dbPredictHour", 0, contx);
				FaPrefs.saveInt("dbPredictMinute", 0, contx);
				FaPrefs.saveInt("dbPredictDate", 0, contx);
				FaPrefs.saveInt("dbPredictMonth", 0, contx);
				FaPrefs.saveInt("dbPredictYear", 0, contx);
			}
			break;
		// Switching destination shows that destination's own saved schedule.
		case R.id.rbFileaway:
			restoreScheduleState();
			break;
		case R.id.rbDropbox:
			restoreScheduleState();
			break;
		// showDialog calls onCreateDialog only the first time for an id, so later openings reuse
		// that dialog and the start time it was built with.
		default:
			showDialog(0);
			break;
		}
	}
	//This handles time set action
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		// Keeps the picked time in memory only; it reaches preferences when Set is pressed.
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			pickedHour = hour;
			pickedMinute = minute;
			timeSet = true;
			showTime(pickedHour, pickedMinute);
		}
	};
	/**
	 * Wires the views and listeners, captures the device time and shows the saved local schedule.
	 * The unprefixed keys are read whichever destination the layout checks first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.automaticbackup);
		overridePendingTransition(R.anim.slide_enter_from_right, R.anim.slide_exit_from_righttoleft);		
		everyDayRadio = (RadioButton)findViewById(R.id.rdEveryDay);
		everyWeekRadio = (RadioButton)findViewById(R.id.rdEveryWeek);
		selectedDaysRadio = (RadioButton)findViewById(R.id.rdSelectedDays);
		fileawayRadio = (RadioButton)findViewById(R.id.rbFileaway);
		dropboxRadio = (RadioButton)findViewById(R.id.rbDropbox);

		Button btnSet = (Button) findViewById(R.id.btnScheduleBackupSet);
		Button btnClear = (Button) findViewById(R.id.btnScheduleBackupClear);

		timeText = (TextView) findViewById(R.id.tvSetClock);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		dialogBuilder = new AlertDialog.Builder(this);
		btnSet.setOnClickListener(this);
		btnClear.setOnClickListener(this);
		dropboxRadio.setOnClickListener(this);
		fileawayRadio.setOnClickListener(this);
		timeText.setOnClickListener(this);
		//Getting the current time set on device
		Calendar calendar = Calendar.getInstance();
		defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
		defaultMinute = calendar.get(Calendar.MINUTE);
////////Code to restore saved alarm time from shared pref
		SharedPreferences sharedPrefs = getSharedPreferences("faGlobal", MODE_PRIVATE);
		int hour = 0, minute = 0, interval = 0;
		hour = sharedPrefs.getInt("Hour", 0);
		minute = sharedPrefs.getInt("Minute", 0);
		interval = sharedPrefs.getInt("Interval", 0);
		if (interval == 1 || interval == 0)
			everyDayRadio.setChecked(true);
		else if (interval == 7)
			everyWeekRadio.setChecked(true);
		else if (interval == 15)
			selectedDaysRadio.setChecked(true);
		// A saved 0:00 means nothing is saved, so the placeholder from the layout stays.
		if (hour == 0 && minute == 0)
			;//do nothing
		else {
			showTime(hour, minute);
			timeSet = true;
		}
		new ScreenInitHelper();

	}

	//creating dialog for Time picker
	@Override
	protected Dialog onCreateDialog(int id) {
		// The picker starts at the selected destination's saved time, or at the time captured in
		// onCreate when the saved value is 0:00; the false argument asks for a 12-hour clock.
		Dialog dialog = null;
		Context context = getApplicationContext();
		switch(id) {
		case 0:
			int hour = 0, minute = 0;
			if (fileawayRadio.isChecked()) {
				int []fileAwayTime = FaPrefs.loadTimes(context);
				if (fileAwayTime[0] == 0 && fileAwayTime[1] == 0) {
					hour = defaultHour;
					minute = defaultMinute;
				}
				else {
					hour = fileAwayTime[0];
					minute = fileAwayTime[1];
				}
			}
			else if (dropboxRadio.isChecked()) {
				int []dropboxTime = FaPrefs.loadDbTimes(context);
				if (dropboxTime[0] == 0 && dropboxTime[1] == 0) {
					hour = defaultHour;
					minute = defaultMinute;
				}
				else {
					hour = dropboxTime[0];
					minute = dropboxTime[1];
				}
			}
			else {
				hour = 0;
				minute = 0;
			}
			dialog = new TimePickerDialog (this, timeSetListener, hour, minute, false);
			return dialog;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back is always consumed. In multi-pane mode it switches to the home tab. In single-pane mode
	 * it goes back inside the parent if possible, and otherwise switches to the restore tab; the
	 * labelled break skips that switch.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			navigate: {
				if (!FaAppShadow.getInstance().isSinglePaneMode())
					FaHomeNewDesign.switchTab(homeTabName);
				else if (FaAppShadow.getInstance().isSinglePaneMode()) {
					FaHomeNewDesign home = ((FaHomeNewDesign)getParent());
					if (home.canGoBack()) {
						home.goBack();
						break navigate;
					}
					FaHomeNewDesign.switchTab(restoreTabName);
				}
			}
			// Marks this as in-app navigation, so the pause and resume handlers below skip the
			// PauseResumeHelper path once.
			FaAppShadow.getInstance().notifyEnabled = true;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The helper path runs only when the pause did not come from the Back handling above.
		if (FaAppShadow.getInstance().notifyEnabled == false) {
			new PauseResumeHelper();
			FaAppShadow shadow = FaAppShadow.getInstance();
			shadow.getCurrentTimeString();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Consumes the flag set on Back, so that one resume skips the helper; any other resume
		// turns autoCompress on and runs it.
		if (FaAppShadow.getInstance().notifyEnabled == true) {
			FaAppShadow.getInstance().notifyEnabled = false;
			FaAppShadow.getInstance().autoCompress = false;
		}
		else {
			FaAppShadow.getInstance().autoCompress = true;
		}
		if (FaAppShadow.getInstance().autoCompress == true) {
			new PauseResumeHelper();
			FaAppShadow shadow = FaAppShadow.getInstance();
			shadow.getCurrentTimeString();
		}
	}
}
