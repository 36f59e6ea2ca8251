package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.fragments.dialogs.DateTimePickerDialog;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.order_sync.settings.FeatureFlags;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;

/**
 * Card of the order time: "now" or a pre-order time within TimeLimits. For a new order the time
 * goes into the draft; for a created order (CREATED_ORDER) into its working copy.
 */
public class MenuSelectPreOrderView extends BaseCardView implements DateTimePickerDialog.DateTimePickerListener {

    private static final String PRE_ORDER_PICKER_DIALOG_TAG = "PRE_ORDER_PICKER_DIALOG_TAG";

    private TextView nowView;
    private TextView timeView;

    private DateTimePickerDialog pickerDialog;

    private MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;
    private OrderModel updatedOrder;
    private PreOrderListener listener;

    public MenuSelectPreOrderView(Context context) {
        super(context);
        initView();
    }

    public MenuSelectPreOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_pre_order_view, this, true);

        nowView = findViewById(R.id.pre_order_now);
        timeView = findViewById(R.id.pre_order_time);

        nowView.setOnClickListener(this::onNowClick);
        timeView.setOnClickListener(this::onTimeClick);
    }

    /**
     * The draft for a new order, the working copy for a created one.
     */
    private OrderModel getOrder() {
        if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            return updatedOrder;
        }
        return OrderManager.getInstance().getDraft();
    }

    private void onNowClick(View view) {
        OrderModel order = getOrder();
        if (order == null) {
            return;
        }

        order.setDepartureTime(null);
        update();

        if (listener != null) {
            listener.onPreOrderCancelled();
        }
    }

    /**
     * The picker needs an AppCompatActivity to be shown in; elsewhere the tap does nothing.
     */
    private void onTimeClick(View view) {
        if (!(getContext() instanceof AppCompatActivity)) {
            return;
        }

        initPicker();
        AppCompatActivity activity = (AppCompatActivity) getContext();
        pickerDialog.show(activity.getSupportFragmentManager(), PRE_ORDER_PICKER_DIALOG_TAG, activity);
    }

    /**
     * Prepares the picker to start at the order's time, or at the earliest allowed one for an
     * order without a time.
     */
    public void initPicker() {
        Calendar calendar = TimeLimits.getMinTime();
        OrderModel order = getOrder();
        if (order != null && order.getPreOrderDate() != null) {
            calendar.setTime(order.getPreOrderDate());
        }

        pickerDialog = new DateTimePickerDialog();
        pickerDialog.setListener(this);
        pickerDialog.setTitleRes(R.string.requirements_views_pre_order_title);
        pickerDialog.setTimeSelectionEnabled(true);
        pickerDialog.setCalendar(calendar);
    }

    /**
     * A time outside TimeLimits is moved to the nearest allowed one.
     */
    @Override
    public void onDateSelected(Date date) {
        OrderModel order = getOrder();
        if (order == null || date == null) {
            return;
        }

        Date minDate = TimeLimits.getMinTime().getTime();
        Date maxDate = TimeLimits.getMaxTime(false).getTime();
        if (date.before(minDate)) {
            date = minDate;
        } else if (date.after(maxDate)) {
            date = maxDate;
        }

        order.setDepartureTime(date);
        update();

        if (listener != null) {
            listener.onDataChanged();
        }
    }

    /**
     * Shows the time of the order: "now" marked, or the pre-order time.
     */
    public void update() {
        OrderModel order = getOrder();
        Date date = order != null ? order.getPreOrderDate() : null;

        nowView.setSelected(date == null);
        timeView.setSelected(date != null);
        if (date != null) {
            timeView.setText(ServerClock.getInstance().formatDate(date));
        } else {
            timeView.setText(R.string.pre_order_select_time);
        }
    }

    /**
     * Same as update.
     */
    public void refresh() {
        update();
    }

    @Override
    protected void fillContainer() {
        update();
    }

    /**
     * Closes the picker if it is open.
     */
    public void release() {
        if (pickerDialog != null && pickerDialog.isAdded()) {
            pickerDialog.dismissAllowingStateLoss();
        }
        pickerDialog = null;
    }

    /**
     * Same as release.
     */
    public void dispose() {
        release();
    }

    public OrderModel getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(OrderModel updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(MenuCommentView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setListener(PreOrderListener listener) {
        this.listener = listener;
    }

    /**
     * The allowed pre-order times: from the minimum lead time from now (server clock) up to the
     * number of days ahead the settings allow.
     */
    public static class TimeLimits {

        public static Calendar getMinTime() {
            Calendar calendar = ServerClock.getInstance().getCurrentCalendar(false);
            calendar.add(Calendar.MINUTE, FeatureFlags.getMinTimeLimitForPriorOrder());
            return calendar;
        }

        /**
         * @param local counts from now on the device clock instead of the server's
         */
        public static Calendar getMaxTime(boolean local) {
            Calendar calendar = ServerClock.getInstance().getCurrentCalendar(local);
            calendar.add(Calendar.DAY_OF_MONTH, FeatureFlags.getPriorOrderDaysBeforeLimit());
            return calendar;
        }
    }

    public interface PreOrderListener {
        /**
         * A pre-order time was chosen.
         */
        void onDataChanged();

        /**
         * The order was set back to "now".
         */
        void onPreOrderCancelled();
    }
}
