/*
 * Date picker with an optional time picker, configured through setters before showing.
 * onViewCreated reads every setting once, initialising both pickers from calendar and showing the
 * time picker only when enabled. While dataLoaded is false it shows the progress view and disables
 * OK. OK passes the result of getSelectedDate to the listener; that method merges the pickers into
 * a copy of calendar.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;

/**
 * Picks a date, and the time of day too when time selection is enabled; without it the time of
 * day of the initial calendar is kept. While the data the choice depends on is still loading, a
 * progress bar shows and OK is disabled.
 */
public class DateTimePickerDialog extends BaseDialogFragment {

    public interface DateTimePickerListener {
        void onDateSelected(Date date);
    }

    private DateTimePickerListener listener;
    /**
     * Defaults to the current moment at construction, so a dialog shown without setCalendar starts
     * at now.
     */
    private Calendar calendar = Calendar.getInstance();
    private boolean dataLoaded = true;
    private boolean timeSelectionEnabled;
    private int titleRes;

    public void setListener(DateTimePickerListener listener) {
        this.listener = listener;
    }

    /**
     * The date and time the pickers start at.
     */
    public void setCalendar(Calendar calendar) {
        // The reference is stored, not copied. getSelectedDate clones it before writing, so the
        // caller's calendar is never modified by a selection.
        this.calendar = calendar;
    }

    /**
     * The same as setCalendar.
     */
    public void setInitialDate(Calendar calendar) {
        setCalendar(calendar);
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    public void setTimeSelectionEnabled(boolean timeSelectionEnabled) {
        this.timeSelectionEnabled = timeSelectionEnabled;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_date_time_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a title resource the layout's default title stays.
        if (titleRes != 0) {
            TextView titleView = view.findViewById(R.id.dialog_title);
            titleView.setText(titleRes);
        }

        DatePicker datePicker = view.findViewById(R.id.dialog_date_picker);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        TimePicker timePicker = view.findViewById(R.id.dialog_time_picker);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setVisibility(timeSelectionEnabled ? View.VISIBLE : View.GONE);

        // dataLoaded is read only here. Calling setDataLoaded after the view exists does not
        // change the progress view or the button.
        view.findViewById(R.id.dialog_progress).setVisibility(dataLoaded ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.dialog_positive_button).setEnabled(dataLoaded);

        setButtonAction(view, R.id.dialog_negative_button, null);
        setButtonAction(view, R.id.dialog_positive_button,
                () -> listener.onDateSelected(getSelectedDate(datePicker, timePicker)));
    }

    /**
     * Clones calendar so the time zone and every unpicked field carry over. Year, month and day
     * come from the DatePicker; both it and Calendar use zero-based months, so they pass straight
     * through. Example: initial time 14:37:12.500 with the time picker disabled keeps 14:37:12.500
     * on the picked day. With it enabled and set to 09:15, the result is 09:15:00.000, because
     * seconds and milliseconds are zeroed only in that branch.
     */
    private Date getSelectedDate(DatePicker datePicker, TimePicker timePicker) {
        Calendar selected = (Calendar) calendar.clone();
        selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        if (timeSelectionEnabled) {
            selected.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            selected.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            selected.set(Calendar.SECOND, 0);
            selected.set(Calendar.MILLISECOND, 0);
        }
        return selected.getTime();
    }
}
