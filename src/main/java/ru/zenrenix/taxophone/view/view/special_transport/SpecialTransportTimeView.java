/*
 * Shows and edits the start and finish times of one special transport item. After
 * setTransportItem, fillContainer copies the item's dates into startTime and finishTime. Missing
 * dates fall back to defaults built from the draft order's departure time and the selected work
 * type's duration, and each label is coloured by whether it equals its default. Tapping a row
 * records the edited field in selectedTimeField and opens the shared date-time picker.
 * onDateSelected then checks the picked date against the work window and either stores it or shows
 * an error dialog. Edited values reach the item only through saveTimes, which
 * tryOpenTransportSelection calls before handing control to the listener.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.fragments.dialogs.DateTimePickerDialog;
import ru.zenrenix.taxophone.fragments.dialogs.IncorrectDateTimeDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportCrew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

public class SpecialTransportTimeView extends BaseViewContainerLayout implements DateTimePickerDialog.DateTimePickerListener {

    /**
     * Which time the picker is editing. isDefaultTime, isDateInRange and onDateSelected all branch
     * on it, so it must be set before any of them runs.
     */
    private enum TimeField {
        START,
        FINISH
    }

    protected Listener listener;

    /**
     * Working copies of the item's dates. The picker edits them, and only saveTimes writes them
     * back to transportItem. Both are null until initTimes runs with an item set.
     */
    private Date startTime;
    private Date finishTime;
    /**
     * Created once in initViews and reused for both fields; onDetachedFromWindow dismisses it if
     * it is showing.
     */
    private DateTimePickerDialog timePickerDialog;
    private IncorrectDateTimeDialog incorrectDateDialog;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView titleView;
    private SpecialTransportItem transportItem;
    /**
     * Null until fillContainer or a row click sets it, and fillContainer leaves it at FINISH.
     */
    private TimeField selectedTimeField;


    /**
     * The layout and both dialogs are created here, but clicks and fillContainer do nothing useful
     * until setTransportItem has been called.
     */
    public SpecialTransportTimeView(Context context) {
        super(context);
        initViews();
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The new item is not drawn until fillContainer or refreshContent runs.
     */
    public void setTransportItem(SpecialTransportItem transportItem) {
        this.transportItem = transportItem;
    }

    /**
     * Redraws the times of the current transport item.
     */
    public void refreshContent() {
        fillContainer();
    }

    public boolean tryOpenTransportSelection() {
        if (listener != null && isViewAttached()) {
            // Leaving the times keeps them on the item.
            if (transportItem != null) {
                saveTimes();
            }
            listener.onItemSelected(OrderScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called when the view is left for the transport selection. Requires transportItem to be set. applyStartTime may fill finishDate with a default, but
     * applyFinishTime then overwrites it, so the item ends up with both fields taken from this
     * view.
     */
    public void saveTimes() {
        applyStartTime(startTime);
        applyFinishTime(finishTime);
    }


    @Override
    protected void fillContainer() {
        updateTitle();
        initTimes();

        // isDefaultTime reads selectedTimeField, so the field is switched before each label's
        // colour is computed. Example: departure 10:00 and a 4-hour work type give a default
        // window of 10:00–14:00. A start of 10:00 matches its default and gets the accent colour,
        // while a finish of 13:00 differs from 14:00 and gets the title colour.
        selectedTimeField = TimeField.START;
        setTextColorRes(startTimeView, isDefaultTime(startTime) ? R.color.secondary_accent_color : R.color.toolbar_title_text_color);

        selectedTimeField = TimeField.FINISH;
        setTextColorRes(endTimeView, isDefaultTime(finishTime) ? R.color.secondary_accent_color : R.color.toolbar_title_text_color);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both dialogs are dismissed when the view leaves the window, so neither stays on screen
        // for a detached view.
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }

        if (incorrectDateDialog != null && incorrectDateDialog.isShowing()) {
            incorrectDateDialog.dismiss();
        }

        super.onDetachedFromWindow();
    }


    private void initTimes() {
        // Without an item there is nothing to read, so the labels keep their previous text.
        if (transportItem == null) {
            return;
        }

        // Both working copies are reloaded from the item, which discards any picks not yet written
        // by saveTimes.
        resetStartTime();
        resetFinishTime();

        updateTimeLabels();
    }


    @Override
    public void onDateSelected(Date date) {
        if (transportItem == null) {
            return;
        }

        // A null date is ignored without changing anything.
        if (date == null) {
            return;
        }

        date = normalizeDate(date);

        if (selectedTimeField == TimeField.START) {
            if (isDateInRange(date)) {
                setStartTimeField(date);
                AppSettings.getInstance().setWorkTimeChanged(true);

                // The colour is recomputed from the accepted date, so picking the default value
                // again restores the accent colour.
                setTextColorRes(startTimeView, isDefaultTime(date) ? R.color.secondary_accent_color : R.color.toolbar_title_text_color);
                updateTimeLabels();
            } else {
                setTextColorRes(startTimeView, R.color.secondary_accent_color);
                showIncorrectDateDialog();
            }
        } else if (selectedTimeField == TimeField.FINISH) {
            if (isDateInRange(date)) {
                setFinishTimeField(date);
                AppSettings.getInstance().setWorkTimeChanged(true);

                setTextColorRes(endTimeView, isDefaultTime(date) ? R.color.secondary_accent_color : R.color.toolbar_title_text_color);
                updateTimeLabels();
            } else {
                setTextColorRes(endTimeView, R.color.secondary_accent_color);
                showIncorrectDateDialog();
            }
        }
    }


    private void showTimePicker(Calendar calendar) {
        // The picker is a fragment dialog, so it is shown only when the context is an
        // AppCompatActivity that can supply a fragment manager. Otherwise the tap has no effect.
        if (getContext() instanceof AppCompatActivity && timePickerDialog != null) {
            FragmentActivity activity = (AppCompatActivity) getContext();

            timePickerDialog.setCalendar(calendar);
            timePickerDialog.setTimeSelectionEnabled(true);


            // Prevents showing the same dialog instance again while it is already added or
            // visible.
            if (!timePickerDialog.isAdded() && !timePickerDialog.isShowing()) {
                timePickerDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
            }
        }

    }

    private void showIncorrectDateDialog() {
        // Same rule as showTimePicker: the dialog needs an AppCompatActivity context, and a dialog
        // that is already added is not shown twice.
        if (getContext() instanceof AppCompatActivity && incorrectDateDialog != null) {
            FragmentActivity activity = (AppCompatActivity) getContext();

            if (incorrectDateDialog != null) {
                if (!incorrectDateDialog.isAdded() && !incorrectDateDialog.isShowing()) {
                    incorrectDateDialog.show(activity.getSupportFragmentManager(), "INCORRECT_DATE_TIME_DIALOG_DIALOG_TAG");
                }
            }
        }

    }

    /**
     * Writes the finish date. If the item has no start yet, the default start is filled in: the
     * draft departure time, or the current time when there is no draft.
     */
    private void applyFinishTime(Date date) {
        transportItem.finishDate = date;
        if (transportItem.startDate == null) {
            transportItem.startDate = getWorkStartDate();
        }
    }

    /**
     * Writes the start date and fills an empty finish date with the default work finish. saveTimes
     * then overwrites that finish date.
     */
    private void applyStartTime(Date date) {
        transportItem.startDate = date;
        if (transportItem.finishDate == null) {
            transportItem.finishDate = getWorkFinishDate();
        }
    }

    private void updateTitle() {
        if (transportItem != null) {
            titleView.setText(transportItem.transportType.getName());
        }
    }

    // Converts the date into the time zone of the current order, if there is one.
    private Date convertDate(Date date) {
        OrderModel order = OrderManager.getInstance().getDraft();
        if (order != null) {
            ServerClock serverClock = ServerClock.getInstance();

            Calendar calendar = serverClock.toTimeZoneCalendar(date, order.getTimeZone());
            return calendar.getTime();
        }

        return date;
    }

    private Date normalizeDate(Date date) {
        ServerClock serverClock = ServerClock.getInstance();
        return serverClock.normalizeDate(date);
    }

    /**
     * Picks the time the finish picker opens on. It uses the item's saved finish date if set, not
     * the unsaved finishTime. Otherwise it uses the draft departure plus the work type's hours, or
     * the current time. Item and order dates first pass through convertDate. Example: departure
     * 09:00 and a 6-hour work type open the picker at 15:00.
     */
    private Calendar getFinishCalendar() {
        if (transportItem == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(Calendar.getInstance().getTime());

            return calendar;
        }

        if (transportItem.finishDate != null) {
            Date finishDate = convertDate(transportItem.finishDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(finishDate);

            return calendar;
        }

        OrderModel order = OrderManager.getInstance().getDraft();
        SpecialTransportCrew selectedWorkType = AppSettings.getInstance().getSelectedWorkType();

        // Both the draft order and a selected work type are needed to build the default finish; if
        // either is missing, the current time is used.
        if (order != null && selectedWorkType != null) {
            Date date = convertDate(order.getDepartureTime());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.HOUR, selectedWorkType.getDurationHours());

            return calendar;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(Calendar.getInstance().getTime());

            return calendar;
        }
    }

    /**
     * Same order of choices as getFinishCalendar without the duration: the saved start date, then
     * the draft departure, then the current time.
     */
    private Calendar getStartCalendar() {
        if (transportItem == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(Calendar.getInstance().getTime());

            return calendar;
        }

        if (transportItem.startDate != null) {
            Date startDate = convertDate(transportItem.startDate);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            return calendar;
        }

        OrderModel order = OrderManager.getInstance().getDraft();

        if (order != null) {
            Date date = convertDate(order.getDepartureTime());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            return calendar;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(Calendar.getInstance().getTime());

            return calendar;
        }
    }

    /**
     * Default finish is the default start plus the selected work type's duration in hours, for
     * example 10:00 plus 8 gives 18:00. With no work type selected, it equals the start. The
     * window is then empty and isDateInRange rejects every date.
     */
    private Date getWorkFinishDate() {
        Date date;
        SpecialTransportCrew selectedWorkType = AppSettings.getInstance().getSelectedWorkType();

        if (selectedWorkType != null) {
            date = getWorkStartDate();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.HOUR, selectedWorkType.getDurationHours());

            date = calendar.getTime();
        } else {
            date = getWorkStartDate();
        }

        return date;
    }

    /**
     * Each call without a draft returns a new current time. The default therefore moves with the
     * clock, and the exact comparison in isDefaultTime depends on the millisecond.
     */
    private Date getWorkStartDate() {
        OrderModel order = OrderManager.getInstance().getDraft();

        if (order != null) {
            return order.getDepartureTime();
        } else {
            return new Date();
        }
    }

    private void initViews() {
        // The layout must be inflated first, because the steps below look up its child views.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_set_time, this, true);
        titleView  = findViewById(R.id.view_title);
        startTimeView  = findViewById(R.id.start_time_value);
        endTimeView = findViewById(R.id.end_time_value);

        setIcons();
        setLabels();
        setClickListeners();
        initTimePickerDialog();
        initIncorrectDateDialog();
    }

    private void setClickListeners() {
        findViewById(R.id.start_time_clickable).setOnClickListener(this::onStartTimeClick);
        findViewById(R.id.end_time_clickable).setOnClickListener(this::onFinishTimeClick);
    }

    private void initTimePickerDialog() {
        if (timePickerDialog == null) {
            timePickerDialog = new DateTimePickerDialog();
            // Registering this view is how picked dates reach onDateSelected.
            timePickerDialog.setListener(this);
        }
    }

    private void setLabels() {
        TextView labelView = findViewById(R.id.start_time_label);
        labelView.setText(R.string.sp_trans_time_group_start_time);

        labelView = findViewById(R.id.end_time_label);
        labelView.setText(R.string.sp_trans_time_group_finish_time);
    }

    private void setIcons() {
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_options_more, R.color.accent);

        ImageView imageView = findViewById(R.id.start_time_icon);
        imageView.setImageDrawable(drawable);

        imageView = findViewById(R.id.end_time_icon);
        imageView.setImageDrawable(drawable);
    }

    private void initIncorrectDateDialog() {
        if (incorrectDateDialog == null) {
            incorrectDateDialog = new IncorrectDateTimeDialog();
            // Not cancelable, so back presses and outside taps do not close it.
            incorrectDateDialog.setCancelable(false);
        }
    }

    // Whether the date equals the default work start or finish for the selected field.
    private boolean isDefaultTime(Date date) {
        if (transportItem != null) {
            if (selectedTimeField == TimeField.START) {
                Date workStartDate = getWorkStartDate();
                return date.compareTo(workStartDate) == 0;
            } else if (selectedTimeField == TimeField.FINISH){
                Date workFinishDate = getWorkFinishDate();
                return date.compareTo(workFinishDate) == 0;
            }
        }

        return false;
    }

    /**
     * The window is closed only on its own field's side. A start may equal the window start but
     * must come before the finish. A finish may equal the window finish but must come after the
     * start. Example window 10:00–14:00: start 10:00 is accepted and start 14:00 rejected, finish
     * 14:00 is accepted and finish 10:00 rejected. Both checks use the default window, not the
     * other working copy.
     */
    private boolean isDateInRange(Date date) {
        if (transportItem != null) {
            if (selectedTimeField == TimeField.START) {
                Date workStartDate = getWorkStartDate();
                Date workFinishDate = getWorkFinishDate();

                return date.compareTo(workStartDate) >= 0 && date.compareTo(workFinishDate) < 0;
            } else if (selectedTimeField == TimeField.FINISH){
                Date workStartDate = getWorkStartDate();
                Date workFinishDate = getWorkFinishDate();

                return date.compareTo(workFinishDate) <= 0 && date.compareTo(workStartDate) > 0;
            }
        }

        return false;
    }


    private void onStartTimeClick(View view) {
        if (transportItem != null) {
            // The field is recorded before the picker opens so that onDateSelected updates the
            // start time.
            selectedTimeField = TimeField.START;

            timePickerDialog.setTitleRes(R.string.sp_trans_time_group_start_time);
            showTimePicker(getStartCalendar());
        }
    }

    private void onFinishTimeClick(View view) {
        if (transportItem != null) {
            // The field is recorded before the picker opens so that onDateSelected updates the
            // finish time.
            selectedTimeField = TimeField.FINISH;

            timePickerDialog.setTitleRes(R.string.sp_trans_time_group_finish_time);
            showTimePicker(getFinishCalendar());
        }
    }

    private void setTextColorRes(TextView textView, int colorRes) {
        textView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    private void updateTimeLabels() {
        // Labels show the times converted to the draft order's time zone; the stored working
        // copies stay unconverted.
        startTimeView.setText(OrderDateUtils.formatDateTime(convertDate(startTime)));

        endTimeView.setText(OrderDateUtils.formatDateTime(convertDate(finishTime)));
    }

    private void setFinishTimeField(Date date) {
        finishTime = date;
    }

    private void setStartTimeField(Date date) {
        startTime = date;
    }

    private void resetFinishTime() {
        if (transportItem.finishDate == null) {
            finishTime = getWorkFinishDate();
        } else {
            finishTime = transportItem.finishDate;
        }
    }

    private void resetStartTime() {
        if (transportItem.startDate == null) {
            startTime = getWorkStartDate();
        } else {
            startTime = transportItem.startDate;
        }
    }


    /**
     * Receives the screen state this view asks to switch to.
     */
    public interface Listener {
        void onItemSelected(OrderScreenState type);
    }
}
