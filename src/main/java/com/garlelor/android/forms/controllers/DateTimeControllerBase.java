/*
 * Shared controller for Date and DateTime answers. It shows a date button, a time button or both,
 * and edits one Date value through the platform picker dialogs. Subclasses choose the buttons with
 * showDate/showTime and give read and write access through getAnswerValue/setAnswerValue. A click
 * opens a picker seeded from the stored value. The onDateSet or onTimeSet callback then changes
 * only its own fields of that value and writes it back. Subclasses refresh the button labels with
 * updateDate/updateTime.
 */
package com.garlelor.android.forms.controllers;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.ui.FormTrackingActivity;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for the date and time question controllers, which knows
 * how to create a view with a date or time button, and show the corresponding
 * dialog.
 */
abstract class DateTimeControllerBase extends QuestionController
    implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener
{
    protected Button dateButton;
    protected Button timeButton;

    protected DateTimeControllerBase(Answer answer)
    {
        super(answer);
    }

    @Override
    public View createView(FormTrackingActivity activity)
    {
        Utils.assertTrue(activity != null);
        View answerView;
        answerView = View.inflate(activity, R.layout.date_time_answer_view, null);
        dateButton = (Button)answerView.findViewById(R.id.DateAnswerButton);
        if (showDate())
        {
            // updateDate asserts that showDate is true, so it is only called inside this branch.
            updateDate();
            dateButton.setOnClickListener(this);
        }
        else
        {
            // A hidden button still exists and still gets enabled or disabled by updateReadonly.
            dateButton.setVisibility(View.GONE);
        }
        timeButton = (Button)answerView.findViewById(R.id.TimeAnswerButton);
        if (showTime())
        {
            updateTime();            
            timeButton.setOnClickListener(this);
        }
        else
        {
            timeButton.setVisibility(View.GONE);
        }
        return createView(activity, answerView);
    }

    /**
     * Subclasses must return fixed values from these, because the create, refresh and callback
     * code all read them separately.
     */
    protected abstract boolean showDate();
    protected abstract boolean showTime();
    protected abstract Date getAnswerValue();
    protected abstract void setAnswerValue(Date value);

    public void onClick(View v)
    {
        Calendar calendar = Calendar.getInstance();
        Date answerValue = getAnswerValue();
        // With no answer yet, the picker opens at the current date and time.
        calendar.setTime(answerValue == null ? new Date() : answerValue);
        if (v == dateButton)
        {
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH and the DatePickerDialog month argument both count from zero, so no
            // adjustment is needed.
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = new DatePickerDialog(activity, this, year, month, day);
            dialog.show();
        }
        else if (v == timeButton)
        {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            boolean is24Hour = DateFormat.is24HourFormat(activity);
            TimePickerDialog dialog = new TimePickerDialog(activity, this, hour, minute, is24Hour);
            dialog.show();
        }
        else
        {
            // This controller is the click listener only for its own two buttons, so any other
            // view is an error.
            Utils.assertError();
        }
    }

    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        Calendar calendar = Calendar.getInstance();
        Date answerValue = getAnswerValue();
        if (answerValue == null)
        {
            // The fallback base keeps the untouched fields sensible. A date-and-time answer takes
            // the current time of day, including seconds and milliseconds. A date-only answer
            // takes its time fields from the fixed epoch instant, so they do not depend on when
            // the user picked the date.
            answerValue = showTime() ? new Date() : new Date(0);
        }
        calendar.setTime(answerValue);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // Writing through setAnswerValue changes the answer. The subclass's answerChanged then
        // relabels the buttons.
        setAnswerValue(calendar.getTime());
    }
    
    public void onTimeSet(TimePicker view, int hour, int minute)
    {
        Calendar calendar = Calendar.getInstance();
        Date answerValue = getAnswerValue();
        if (answerValue == null)
        {
            // Same fallback the other way round: a time-only answer takes its date from the epoch,
            // and a date-and-time answer takes today's date.
            answerValue = showDate() ? new Date() : new Date(0);
        }
        calendar.setTime(answerValue);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        setAnswerValue(calendar.getTime());
    }

    protected void updateReadonly(boolean readonly)
    {
        // Both buttons are toggled, even one hidden in createView.
        dateButton.setEnabled(!readonly);
        timeButton.setEnabled(!readonly);
    }

    protected void updateDate()
    {
        Utils.assertTrue(showDate());
        Date date = getAnswerValue();
        if (date != null)
        {
            // MEDIUM style in the default locale.
            java.text.DateFormat format = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
            String formatted = format.format(date);
            dateButton.setText(formatted);
        }
        else
        {
            dateButton.setText(R.string.date_answer_empty);
        }
    }

    protected void updateTime()
    {
        Utils.assertTrue(showTime());
        Date time = getAnswerValue();
        if (time != null)
        {
            // SHORT style, which shows hours and minutes only. Seconds kept in the value are not
            // shown.
            java.text.DateFormat format = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
            String formatted = format.format(time);
            timeButton.setText(formatted);
        }
        else
        {
            timeButton.setText(R.string.time_answer_empty);
        }
    }
}
