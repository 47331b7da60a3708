/*
 * Opens a date picker on today's date and passes the chosen date, formatted for the device, to the
 * TemplateFragment in the frInvoiceDetail container.
 */
package in.co.lanrano.fileaway;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	/**
	 * Never reset, so each fragment instance passes on at most one date.
	 */
	boolean dateSetFired=false;
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months count from zero, which is what DatePickerDialog expects.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), this, year, month, day);
	}
	
	@Override
	public final void onDateSet(DatePicker view, int year, int month, int day)
	{
		if(dateSetFired==true) //guards against onDateSet being called twice
		{ //This stops two executions of the function body
			Log.v("FILEAWAY","Double fire occured. Silently returning");
			return;
		}
		else
			dateSetFired=true;
		
		// The month arrives zero-based and GregorianCalendar also takes it zero-based, so no
		// adjustment is needed.
		final GregorianCalendar date = new GregorianCalendar(year, month, day);
        // Formatted with the device's short date pattern, so the text set on the template follows
        // the user's locale.
        String dateString = DateFormat.getDateFormat(getActivity()).format(date.getTime());
        TemplateFragment tempFrag = (TemplateFragment)getFragmentManager().findFragmentById(R.id.frInvoiceDetail);
        tempFrag.setDate(dateString);
	}	
}
