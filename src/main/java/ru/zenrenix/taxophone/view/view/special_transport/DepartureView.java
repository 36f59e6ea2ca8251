/*
 * First step of a special transport order: it shows the draft order's departure address and the
 * name of the selected work type, each replaced by a hint string when absent. Both values are read
 * fresh from the OrderManager and AppSettings singletons on every fillContainer, so the host must
 * call refresh() after either one changes. Taps on the two rows, and back, are passed as
 * OrderScreenState values to a single DepartureListener.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportCrew;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

/**
 * The first step of a special transport order: where the work is to be done (the order's
 * departure) and the work requested. A tap on the address edits the addresses, a tap on the work
 * opens the request.
 */
public class DepartureView extends BaseViewContainerLayout {

    /**
     * Receives the screen state the user asked for: address editing, the request screen, or
     * NOTHING_SELECTED on back.
     */
    public interface DepartureListener {
        void onItemSelected(OrderScreenState type);
    }

    private TextView addressView;
    private TextView workView;
    private DepartureListener listener;

    public DepartureView(Context context) {
        super(context);
        initView();
    }

    public DepartureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_departure_view, this, true);

        TextView titleView = findViewById(R.id.view_title);
        titleView.setText(R.string.special_transport_departure_title);

        addressView = findViewById(R.id.departure_address);
        workView = findViewById(R.id.departure_work);

        // Both rows go through select, which ignores taps while no listener is set.
        findViewById(R.id.departure_address_clickable).setOnClickListener(view -> select(OrderScreenState.EDITING_ALL_ADDRESS));
        findViewById(R.id.departure_work_clickable).setOnClickListener(view -> select(OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST));
    }

    public void setListener(DepartureListener listener) {
        this.listener = listener;
    }

    /**
     * Fills without checking isViewAttached().
     */
    public void refresh() {
        fillContainer();
    }

    /**
     * Back from this step leaves special transport; true when a listener took it.
     */
    public boolean handleBack() {
        // Returns false, letting the host handle back, when there is no listener or
        // isViewAttached() is false.
        if (listener != null && isViewAttached()) {
            listener.onItemSelected(OrderScreenState.NOTHING_SELECTED);
            return true;
        }
        return false;
    }

    @Override
    protected void fillContainer() {
        // A missing draft, a missing departure and an empty address all lead to the same hint.
        OrderModel draft = OrderManager.getInstance().getDraft();
        AddressBeforeCreating departure = draft != null ? draft.getDeparture() : null;
        if (departure != null && !departure.isEmptyAddress()) {
            addressView.setText(departure.getTitle());
        } else {
            addressView.setText(R.string.special_transport_departure_address_hint);
        }

        // The work type is the crew selected in AppSettings; a null crew and a blank name both
        // show the hint.
        SpecialTransportCrew workType = AppSettings.getInstance().getSelectedCrew();
        if (workType != null && !TextUtils.isEmpty(workType.getName())) {
            workView.setText(workType.getName());
        } else {
            workView.setText(R.string.special_transport_departure_work_hint);
        }
    }

    private void select(OrderScreenState state) {
        if (listener != null) {
            listener.onItemSelected(state);
        }
    }
}
