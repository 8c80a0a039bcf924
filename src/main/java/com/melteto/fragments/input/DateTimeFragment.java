/*
 * Lets the user pick a date and time and reports each change to the host activity. newInstance
 * packs a title string resource, an optional starting date and a caller-chosen code into the
 * arguments. onCreate loads these into a Calendar, and setup binds the date and time pickers to
 * that Calendar. Every picker edit, the current-time button and the done button then send a Date
 * and the code through OnFragmentInteractionListener. The host must implement that interface,
 * because onAttach casts to it and timeChanged calls it on every change.
 */
package com.melteto.fragments.input;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melteto.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DateTimeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DateTimeFragment extends Fragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; every reported value goes through
     * it.
     */
    private OnFragmentInteractionListener mListener;

    private static final String ARG_DATE = "ARG_DATE";

    private static final String ARG_DATE_VARIABLE = "ARG_DATE_VARIABLE";

    private static final String ARG_TITLE = "ARG_TITLE";

    /**
     * String resource id for the heading, passed to TextView.setText(int) rather than shown as a
     * number.
     */
    private int title;

    /**
     * Snapshot of the starting value taken in onCreate; later picker edits change only time.
     */
    private Date originalTime;

    /**
     * Working value shared by both pickers and all listeners; each picker writes only its own
     * fields into it.
     */
    private Calendar time;

    private DatePicker datePicker;

    private TimePicker timePicker;

    /**
     * Code returned with every reported date, so one host can tell several of these fragments
     * apart.
     */
    private int dateVariable;

    public DateTimeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title
     * @param date
     * @param dateVariable code to differentiate from other fragemtns
     * @return A new instance of fragment DateTimeFragment.
     */
    public static DateTimeFragment newInstance(int title, Date date, int dateVariable) {
        DateTimeFragment fragment = new DateTimeFragment();
        Bundle args = new Bundle();

        // Without a date the key is absent, so onCreate keeps the Calendar at the current moment.
        if (date != null)
            args.putSerializable(ARG_DATE, date);

        args.putInt(ARG_TITLE, title);

        args.putInt(ARG_DATE_VARIABLE, dateVariable);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getInt(ARG_TITLE);

            time = Calendar.getInstance();

            Serializable ser;

            // The assignment inside the test reads the argument only once; a missing ARG_DATE
            // leaves time at now.
            if ((ser = getArguments().getSerializable(ARG_DATE)) != null) {
                time.setTime((Date) ser);
            }

            originalTime = time.getTime();

            dateVariable = getArguments().getInt(ARG_DATE_VARIABLE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_date_time, container, false);
        setup(view);
        return view;
    }

    private void setup(View view) {

        ((TextView) view.findViewById(R.id.title_label)).setText(title);

        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);

        // The pickers are filled before either change listener is attached, so showing the
        // starting value does not report it to the host.
        updatePickers();

        // Shows a 12-hour clock with AM/PM, but the listener still receives hourOfDay from 0 to
        // 23, so HOUR_OF_DAY stays correct.
        timePicker.setIs24HourView(false);

        view.findViewById(R.id.set_current_time_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time.setTime(new Date());
                updatePickers();
                // Reports explicitly so the host gets the new value even when the pickers already
                // showed it.
                timeChanged();
            }
        });

        // Reports the value the pickers show.
        view.findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeChanged();
            }
        });

        datePicker.init(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based like Calendar.MONTH, so picking 5 March arrives
                // as month 2 and is stored unchanged.
                time.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                time.set(Calendar.MONTH, month);
                time.set(Calendar.YEAR, year);
                timeChanged();
            }
        });

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute change; seconds and milliseconds stay from the starting
                // value, so 10:15:42 edited to 14:30 becomes 14:30:42.
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                time.set(Calendar.MINUTE, minute);
                timeChanged();
            }
        });

    }

    private void timeChanged() {
        // Calendar.getTime returns a new Date, so the host's copy does not change with later
        // edits.
        mListener.setDateInput(time.getTime(), dateVariable);
    }

    private void updatePickers() {
        datePicker.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        int minute = time.get(Calendar.MINUTE);
        // Takes the hour of day from 0 to 23, matching Calendar.HOUR_OF_DAY even in the 12-hour
        // view.
        timePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(minute);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrowing puts the activity's name in the message, so a host without the interface
            // fails at attach time rather than on the first edit.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the fragment does not keep hold of the detached activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the picked moment and the code given to newInstance on every change.
         */
        void setDateInput(Date date, int dateVariable);
    }
}
