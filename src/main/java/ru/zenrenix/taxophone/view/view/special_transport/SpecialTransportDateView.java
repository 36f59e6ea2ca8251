/*
 * Builds one row per SpecialTransportItem of the request type selected in AppSettings. Each row
 * shows the transport type name and a start–finish window, and a tap on it hands the item to
 * MainMenuActions and switches to SELECTING_WORK_TIME. Rows are rebuilt from scratch on every
 * fillContainer, and an empty list shows the empty text instead. Back returns to
 * SELECTING_SPECIAL_TRANSPORT_REQUEST through the same actions.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuActions;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

/**
 * The special transport available for the request, with the time window each vehicle works in.
 * A tap on a vehicle opens its time window.
 */
public class SpecialTransportDateView extends BaseViewContainerLayout {

    private LinearLayout itemsList;
    private TextView emptyView;
    /**
     * Without actions, row taps and back do nothing, and back returns false.
     */
    private MainMenuActions actions;

    public SpecialTransportDateView(Context context) {
        super(context);
        initView();
    }

    public SpecialTransportDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setListener(MainMenuActions actions) {
        this.actions = actions;
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_vehicles, this, true);

        TextView titleView = findViewById(R.id.view_title);
        titleView.setText(R.string.special_transport_available_title);

        itemsList = findViewById(R.id.vehicles_list);
        emptyView = findViewById(R.id.vehicles_empty);
    }

    @Override
    protected void fillContainer() {
        SpecialTransportInfo info = AppSettings.getInstance().getSelectedRequestType();
        List<SpecialTransportItem> items = info != null ? info.getItems() : new ArrayList<>();

        // Clearing first keeps repeated fills from adding duplicate rows.
        itemsList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (SpecialTransportItem item : items) {
            // Inflated without attaching so that the row uses the list's layout params; it is then
            // added explicitly below.
            View row = inflater.inflate(R.layout.list_item_special_transport_vehicle, itemsList, false);
            TextView nameView = row.findViewById(R.id.vehicle_name);
            TextView timeView = row.findViewById(R.id.vehicle_time);
            // An item without a transport type gets a blank name.
            nameView.setText(item.transportType != null ? item.transportType.getName() : null);
            timeView.setText(formatWindow(getContext(), item));
            // Each lambda captures its own item, so a tap opens the vehicle of that row.
            row.setOnClickListener(view -> openWindow(item));
            itemsList.addView(row);
        }
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openWindow(SpecialTransportItem item) {
        if (actions != null) {
            // The item is set before the state changes, so the time screen can read the chosen
            // vehicle.
            actions.setSpecialTransport(item);
            actions.setScreenState(OrderScreenState.SELECTING_WORK_TIME);
        }
    }

    /**
     * Back from the vehicles leads to the request card they were chosen for.
     */
    public boolean handleBack() {
        // Needs actions and isViewAttached(); otherwise false leaves back to the host.
        if (actions != null && isViewAttached()) {
            actions.setScreenState(OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    /**
     * "start – finish" of the vehicle's work, or null when it has no window yet.
     */
    static String formatWindow(Context context, SpecialTransportItem item) {
        // Both ends are required. A window with only a start or only a finish shows no time at
        // all.
        if (item.startDate == null || item.finishDate == null) {
            return null;
        }
        return context.getString(R.string.special_transport_vehicle_window,
                OrderDateUtils.formatDateSlashTime(item.startDate),
                OrderDateUtils.formatDateSlashTime(item.finishDate));
    }
}
