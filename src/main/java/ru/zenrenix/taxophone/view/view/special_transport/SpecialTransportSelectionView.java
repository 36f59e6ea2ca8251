/*
 * Shows the vehicles of the selected special transport request as rows. Each row has a name and a
 * time window that starts hidden, and at most one window is open at a time. fillContainer rebuilds
 * the rows from the request type selected in AppSettings. toggle opens a row's window after
 * closing any other, and handleBack closes the open one. The openDetail field is the state these
 * share: it holds the visible time view, or null when none is shown.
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
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * The vehicles offered for the special transport request. A tap on a vehicle opens its time
 * window under it; back closes the open one.
 */
public class SpecialTransportSelectionView extends BaseViewContainerLayout {

    private LinearLayout itemsList;
    private TextView emptyView;
    /**
     * The time view now shown, or null. It is reset on every refill because the rows that held it
     * are discarded.
     */
    private View openDetail;

    public SpecialTransportSelectionView(Context context) {
        super(context);
        initView();
    }

    public SpecialTransportSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Inflating with attachToRoot true puts the layout's children into this container, so the
     * findViewById lookups below find them. Both constructors run this.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_vehicles, this, true);

        TextView titleView = findViewById(R.id.view_title);
        titleView.setText(R.string.special_transport_selection_title);

        itemsList = findViewById(R.id.vehicles_list);
        emptyView = findViewById(R.id.vehicles_empty);
    }

    /**
     * True when an open vehicle was closed.
     */
    public boolean handleBack() {
        // Only one window can be open, so hiding it and clearing the field is all that back has to
        // undo.
        if (openDetail != null) {
            openDetail.setVisibility(GONE);
            openDetail = null;
            return true;
        }
        return false;
    }

    @Override
    protected void fillContainer() {
        // With no selected request type the list stays empty, and only the empty notice is shown.
        SpecialTransportInfo info = AppSettings.getInstance().getSelectedRequestType();
        List<SpecialTransportItem> items = info != null ? info.getItems() : new ArrayList<>();

        // Cleared before the old rows go, so a later back press never hides a view from a
        // discarded row.
        openDetail = null;
        itemsList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (SpecialTransportItem item : items) {
            View row = inflater.inflate(R.layout.list_item_special_transport_vehicle, itemsList, false);
            TextView nameView = row.findViewById(R.id.vehicle_name);
            TextView timeView = row.findViewById(R.id.vehicle_time);
            // A missing transport type leaves the name blank rather than failing.
            nameView.setText(item.transportType != null ? item.transportType.getName() : null);
            timeView.setText(SpecialTransportDateView.formatWindow(getContext(), item));
            timeView.setVisibility(GONE);
            // Each listener captures its own row's timeView, so a tap opens only that row's
            // window.
            row.setOnClickListener(view -> toggle(timeView));
            itemsList.addView(row);
        }
        // For example, zero items shows the empty notice, and three items hide it.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Example with rows A and B: tapping A opens A; tapping B hides A and shows B; tapping B again
     * hides B and leaves openDetail null.
     */
    private void toggle(View detail) {
        if (openDetail == detail) {
            handleBack();
            return;
        }
        handleBack();
        detail.setVisibility(VISIBLE);
        openDetail = detail;
    }
}
