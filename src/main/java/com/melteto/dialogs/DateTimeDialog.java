/*
 * Lets the user pick a date and a time together and hands the result back as a Calendar, read
 * through getSelectedTime after the dialog closes. The constructors seed selectedTime and the
 * optional bounds, setup loads them into the date and time pickers, and dismiss copies the pickers
 * back, clamping to minDate. Closing with back sets selectedTime to null. The set-current button
 * returns the present moment without reading the pickers.
 */
package com.melteto.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.melteto.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimeDialog extends Dialog {

	private Calendar selectedTime;
	/**
	 * When true, dismiss leaves selectedTime as it is instead of reading the pickers.
	 */
	private boolean ignorePicked = false;
    private Date maxDate;
    private Date minDate;
    private boolean restrictToNow = false;

	public DateTimeDialog(Context context, Date selectedDateTime, Date minimumDateTime, Date maximumDateTime, boolean restrictToNow) {
		super(context);

        selectedTime = Calendar.getInstance();
        this.restrictToNow = restrictToNow;
        this.minDate = minimumDateTime;
        this.maxDate = maximumDateTime;

		if(selectedDateTime != null) {
			selectedTime.setTime(selectedDateTime);
		}

        // Keep the selected time within the maximum date
        if(maxDate != null && selectedTime.getTime().after(maxDate)) {
            selectedTime.setTime(maxDate);
        }
	}

    /**
     * Unlike the first constructor, these two leave maxDate null and do not clamp the starting
     * value.
     */
    public DateTimeDialog(Context context, Date selectedDateTime, Date minimumDateTime, boolean restrictToNow) {
        super(context);
        selectedTime = Calendar.getInstance();
        this.restrictToNow = restrictToNow;
        this.minDate = minimumDateTime;
        if(selectedDateTime != null) {
            selectedTime.setTime(selectedDateTime);
        }
    }

    public DateTimeDialog(Context context, Date selectedDateTime, boolean restrictToNow) {
        super(context);
        selectedTime = Calendar.getInstance();
        this.restrictToNow = restrictToNow;
        if(selectedDateTime != null) {
            selectedTime.setTime(selectedDateTime);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.date_time_layout);

		setup();
	}

	private void setup()
	{
		DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
		TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);
		datePicker.updateDate(
                selectedTime.get(Calendar.YEAR),
                selectedTime.get(Calendar.MONTH),
				selectedTime.get(Calendar.DATE)
        );

		// Hours come from HOUR_OF_DAY (0 to 23), so the 12-hour display set next still shows the
		// same time.
		timePicker.setCurrentHour(selectedTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(selectedTime.get(Calendar.MINUTE));
		timePicker.setIs24HourView(false);

        // The date picker's upper limit ends up as maxDate when one is given, and as the current
        // time in every other case, whether or not restrictToNow is set. The time picker has no
        // limit.
        long currentDate = 0;

        if(restrictToNow) {
            currentDate = Calendar.getInstance().getTimeInMillis();
        }

        if(maxDate != null) {
            currentDate = maxDate.getTime();
        }

        // Without a limit the current date is used as the maximum
        if(currentDate==0) {
            currentDate = new Date().getTime();
        }
		datePicker.setMaxDate(currentDate);

        // Only the date picker is limited here; earlier times on the minimum day are caught in
        // dismiss.
        if(minDate != null) {
            datePicker.setMinDate(minDate.getTime());
        }


		Button setCurrent = (Button) findViewById(R.id.set_current_time_btn);
		setCurrent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedTime.setTime(new Date());
				ignorePicked = true;
				dismiss();
			}
		});

		Button done = (Button) findViewById(R.id.done_btn);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ignorePicked = false;
				dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// A null selection reports that the dialog closed without a choice. super.dismiss skips
		// the picker read in dismiss, which would fail on the null Calendar.
		selectedTime = null;

		super.dismiss();
	}

	/**
	 * Merges the picked day, month, year, hour and minute into selectedTime, so seconds and
	 * milliseconds stay from the starting value. A result before minDate is replaced by minDate
	 * itself: picking 08:00 on the minimum day when minDate is 09:30 that day returns 09:30.
	 */
	@Override
	public void dismiss() {
		if (!ignorePicked) {
			DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
			TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);

			selectedTime.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
			selectedTime.set(Calendar.MONTH, datePicker.getMonth());
			selectedTime.set(Calendar.YEAR, datePicker.getYear());

			selectedTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			selectedTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());

			// Keep the selected time within the minimum date
			if(minDate != null && selectedTime.getTime().before(minDate)) {
				selectedTime.setTime(minDate);
			}
		}

		super.dismiss();
	}

	/**
	 * Returns the live Calendar, which is null after a back press.
	 */
	public Calendar getSelectedTime() {
		return selectedTime;
	}

	public void setSelectedTime(Calendar selectedTime) {
		this.selectedTime = selectedTime;
	}



}
