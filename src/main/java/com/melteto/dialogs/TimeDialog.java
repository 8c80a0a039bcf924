/*
 * Shows a dialog without a title where the user picks roughly when something happened, from radio
 * buttons such as this morning or yesterday evening. When the dialog is created, setup sorts the
 * current hour into one of four six-hour bands, stored in category. It shows only the rows that
 * fit that band and fills the day labels for the older choices. Checking a button stores its
 * label, sets selectedTime to the click moment minus an offset chosen by label and band, and
 * dismisses the dialog. Callers then read getSelectedTime and getSelectedTimeRadio, and a back
 * press leaves selectedTime null.
 */
package com.melteto.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melteto.R;

import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Dialog{

    /**
     * Band of the hour, set in setup: 1 for 0-5, 2 for 6-11, 3 for 12-17, 4 for 18-23. The initial
     * 4 is always overwritten, because the four hour checks in setup cover every hour.
     */
    private int category = 4;
    /**
     * Result handed back to the caller: it starts as now, or as the date passed in, and becomes
     * null on back press.
     */
    private Calendar selectedTime = Calendar.getInstance();
    /**
     * Read only in setup, so the band reflects when the dialog was constructed, while the listener
     * subtracts its offsets from the moment of the click.
     */
    private Calendar rightNow = Calendar.getInstance();
    private LinearLayout time;

    private String selectedTimeRadio;
    private RadioGroup description;
    private RadioButton text_tonight,text_this_afternoon,text_this_morning,text_yesterday_evening;
    private TextView time_tonight,time_this_afternoon,time_this_morning,time_2_6_days,time_7_days;

    public TimeDialog(Context context, Date selectedTime){
        super(context);
        // A null date keeps the current time from the field initializer.
        if(selectedTime != null)
            this.selectedTime.setTime(selectedTime);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_dialog_layout);
        // setup finds its views by id, so the layout must be set first.
        setup();
    }

    // Show the view and the view that follows it in the given layout
    private void setVisibility(View radio, LinearLayout tText){
        radio.setVisibility(View.VISIBLE);
        // The view passed in must not be the last child, since the child at the next index is
        // shown with it.
        tText.getChildAt(tText.indexOfChild(radio) + 1).setVisibility(View.VISIBLE);
    }

    private void setup(){
        time = (LinearLayout) findViewById(R.id.time_dialog_side_text);

        description = (RadioGroup) findViewById(R.id.radio_time_group);
        text_tonight = (RadioButton) findViewById(R.id.time_text_tonight);
        text_this_afternoon = (RadioButton) findViewById(R.id.time_text_this_afternoon);
        text_this_morning = (RadioButton) findViewById(R.id.time_text_this_morning);
        text_yesterday_evening = (RadioButton) findViewById(R.id.time_text_yesterday_evening);

        time_tonight = (TextView) findViewById(R.id.time_tonight);
        time_this_afternoon = (TextView) findViewById(R.id.time_this_afternoon);
        time_this_morning = (TextView) findViewById(R.id.time_this_morning);
        time_2_6_days = (TextView) findViewById(R.id.time_2_6_days);
        time_7_days = (TextView) findViewById(R.id.time_7_days);

        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        int minute = rightNow.get(Calendar.MINUTE);
        // Day offsets: two and six days back make the range label, and seven days back the single
        // label.
        int[] days = new int[]{-2,-6,-7};
        String[] day_date = new String[3];

        for(int i = 0; i < 3; i++){
            day_date[i] = getDayDate(days[i]);
        }
        // The older day comes first, so on a Friday the text is the Saturday label, a dash, then
        // the Wednesday label.
        time_2_6_days.setText(day_date[1]+"-"+day_date[0]);
        time_7_days.setText(day_date[2]);

        // Exactly one hour check matches, and each earlier band shows fewer of today's rows: 18-23
        // shows tonight, afternoon and morning, 12-17 shows afternoon and morning, 6-11 shows only
        // morning, and 0-5 shows none.
        if(hour > 17 && hour <=23){
            setVisibility(text_tonight,description);
            setVisibility(text_this_afternoon,description);
            setVisibility(text_this_morning,description);
            setVisibility(time_tonight,time);
            setVisibility(time_this_afternoon,time);
            setVisibility(time_this_morning,time);
            category = 4;
        }
        if (hour > 11 && hour <=17){
            setVisibility(text_this_afternoon,description);
            setVisibility(text_this_morning,description);
            setVisibility(time_this_afternoon,time);
            setVisibility(time_this_morning,time);
            category = 3;
        }
        if (hour > 5 && hour <=11){
            setVisibility(text_this_morning,description);
            setVisibility(time_this_morning,time);
            // Before noon the yesterday-evening button reads last night, so the listener matches
            // it against last_night instead.
            text_yesterday_evening.setText(R.string.last_night);
            category = 2;
         }
        if (hour >= 0 && hour <=5){
            text_yesterday_evening.setText(R.string.last_night);
            category = 1;
        }

        description.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonID = group.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) findViewById(radioButtonID);
                // Branches are chosen with contains on the visible label, so the order of the
                // tests decides which branch wins when one label includes another tested string.
                String selection = radioButton.getText().toString();
                selectedTimeRadio = selection;
                // All offsets below are subtracted from this click time.
                Date date = new Date();

                // Series of if checks for every possible radiobutton

                if(selection.contains(getContext().getString(R.string.tonight))){
                    selectedTime.setTime(date);
                    dismiss();
                }else if(selection.contains(getContext().getString(R.string.this_afternoon))){
                    // Band 3 keeps now; otherwise 6 hours (21600000 ms) are subtracted, so 20:00
                    // becomes 14:00.
                    if(category == 3){
                        selectedTime.setTime(date);
                    }else{
                        long time_back_1 = date.getTime() - 21600000;
                        selectedTime.setTime(new Date(time_back_1));
                    }
                    dismiss();
                }else if(selection.contains(getContext().getString(R.string.this_morning))){
                    // Band 2 keeps now, band 3 goes back 6 hours, and any other band goes back 12
                    // hours, so 21:00 becomes 09:00.
                    if(category == 2){
                        selectedTime.setTime(date);
                    }else if(category == 3){
                        long time_back_1 = date.getTime() - 21600000;
                        selectedTime.setTime(new Date(time_back_1));
                    }else{
                        long time_back_1 = date.getTime() - 43200000;
                        selectedTime.setTime(new Date(time_back_1));
                    }
                    dismiss();
                }

                // This chain runs even when the chain above matched. Each band step adds 6 hours,
                // so for bands 1 to 4 the time goes back 0, 6, 12 and 18 hours.
                if(selection.contains(getContext().getString(R.string.overnight))){
                    if(category == 1){
                        selectedTime.setTime(date);
                    }else if(category == 2){
                        long time_back_1 = date.getTime() - 21600000;
                        selectedTime.setTime(new Date(time_back_1));
                    }else if(category == 3){
                        long time_back_1 = date.getTime() - 43200000;
                        selectedTime.setTime(new Date(time_back_1));
                    }else{
                        long time_back_1 = date.getTime() - 64800000;
                        selectedTime.setTime(new Date(time_back_1));
                    }
                    dismiss();
                }else if(selection.contains(getContext().getString(R.string.last_night))){
                    // Band 1 goes back 6 hours and other bands go back 12, so 08:00 in band 2
                    // becomes 20:00 the previous day.
                    if(category == 1){
                        long time_back_1 = date.getTime() - 21600000;
                        selectedTime.setTime(new Date(time_back_1));
                    }else{
                        long time_back_1 = date.getTime() - 43200000;
                        selectedTime.setTime(new Date(time_back_1));
                    }
                    dismiss();
                }else if(selection.contains(getContext().getString(R.string.yesterday_evening))){
                    // Band 3 goes back 18 hours and other bands go back 24, so 15:00 becomes 21:00
                    // yesterday.
                    if(category == 3){
                        long time_back_1 = date.getTime() - 64800000;
                        selectedTime.setTime(new Date(time_back_1));
                    }else{
                        long time_back_1 = date.getTime() - 86400000;
                        selectedTime.setTime(new Date(time_back_1));
                    }
                    dismiss();
                }else if(selection.contains(getContext().getString(R.string.yesterday_afternoon))){
                    // Bands 1 to 4 go back 12, 18, 24 and 30 hours, so 03:00 in band 1 becomes
                    // 15:00 yesterday.
                    if(category == 1){
                        long time_back_1 = date.getTime() - 43200000;
                        selectedTime.setTime(new Date(time_back_1));
                    } else if(category == 2){
                        long time_back_1 = date.getTime() - 64800000;
                        selectedTime.setTime(new Date(time_back_1));
                    } else if(category == 3){
                        long time_back_1 = date.getTime() - 86400000;
                        selectedTime.setTime(new Date(time_back_1));
                    }else{
                        long time_back_1 = date.getTime() - 108000000;
                        selectedTime.setTime(new Date(time_back_1));
                    }
                    dismiss();
                }else if(selection.contains(getContext().getString(R.string.yesterday_morning))){
                    // Bands 1 to 4 go back 18, 24, 30 and 36 hours, so 10:00 in band 2 becomes
                    // 10:00 yesterday.
                    if(category == 1){
                        long time_back_1 = date.getTime() - 64800000;
                        selectedTime.setTime(new Date(time_back_1));
                    } else if(category == 2){
                        long time_back_1 = date.getTime() - 86400000;
                        selectedTime.setTime(new Date(time_back_1));
                    } else if(category == 3){
                        long time_back_1 = date.getTime() - 108000000;
                        selectedTime.setTime(new Date(time_back_1));
                    }else{
                        long time_back_1 = date.getTime() - 129600000;
                        selectedTime.setTime(new Date(time_back_1));
                    }
                    dismiss();
                }else if(selection.contains(getContext().getString(R.string.night_before_last))){
                    // Bands 1 to 4 go back 24, 30, 36 and 42 hours.
                    if(category == 1){
                        long time_back_1 = date.getTime() - 86400000;
                        selectedTime.setTime(new Date(time_back_1));
                    } else if(category == 2){
                        long time_back_1 = date.getTime() - 108000000;
                        selectedTime.setTime(new Date(time_back_1));
                    } else if(category == 3){
                        long time_back_1 = date.getTime() - 129600000;
                        selectedTime.setTime(new Date(time_back_1));
                    }else{
                        long time_back_1 = date.getTime() - 151200000;
                        selectedTime.setTime(new Date(time_back_1));
                    }
                    dismiss();
                }else if(selection.contains(getContext().getString(R.string.days_2_6_ago))){
                    // A fixed 48 hours back (172800000 ms) in every band, which is the near end of
                    // the two to six day range.
                    long time_back_2_6 = date.getTime() - 172800000;
                    selectedTime.setTime(new Date(time_back_2_6));
                    dismiss();
                }else if(selection.contains(getContext().getString(R.string.days_7_ago))){
                    // 604800000 ms is exactly seven days, whatever the band.
                    long time_back_7 = date.getTime() - 604800000;
                    selectedTime.setTime(new Date(time_back_7));
                    dismiss();
                }
            }
        });
    }

    /**
     * Builds a short label for today shifted by the given days: the day-of-week name from the
     * resource array, a space, then the day of the month.
     */
    private String getDayDate(int days){
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE,days);
        Date date = calendar.getTime();
        // Date.toString follows the pattern "EEE MMM dd HH:mm:ss zzz yyyy", so index 2 of the
        // split is the two-digit day of the month.
        String[] tp = date.toString().split(" ",4);
        // getDay gives 0 for Sunday through 6 for Saturday, so the array needs seven entries
        // starting with Sunday.
        return getContext().getResources().getStringArray(R.array.day_of_week_short)[date.getDay()] + " " + tp[2];
    }

    /**
     * Returns the field itself, which is null after a back press.
     */
    public Calendar getSelectedTime(){
        return selectedTime;
    }

    public String getSelectedTimeRadio() {
        return selectedTimeRadio;
    }

    @Override
    public void dismiss(){
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Setting the field to null before dismissing lets a caller tell a cancel apart from a
        // choice.
        selectedTime = null;
        dismiss();
    }
}
