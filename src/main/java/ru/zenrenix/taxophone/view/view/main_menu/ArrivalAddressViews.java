/*
 * Shows the order's arrival address as a single AddressView row inside addressesLayout, and turns
 * taps on that row into order edits, stop additions and confirmed deletions. Every action reads
 * and writes the shared OrderManager singleton (the order, its stop limit and the selected stop
 * index), then calls fillContainer. fillContainer clears the row and builds it again from that
 * state, so this view keeps no address data of its own. The order's isCreated() flag, read when
 * the row is built, decides whether a tap edits here or only raises onEditRequested. setListener
 * should run before the row is shown, because the delete, add and stop-added paths call the
 * listener directly.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.DeleteConfirmationDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressType;

public class ArrivalAddressViews extends BaseViewContainerLayout implements DeleteConfirmationDialog.Listener {

    /**
     * Set by a tap on the add-stop control and cleared by the next addAddressView call, which then
     * reports onStopAdded to the listener once.
     */
    private boolean addingAddress;

    private LinearLayout addressesLayout;

    private ArrivalListener listener;

    public ArrivalAddressViews(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateLayout();
    }

    /**
     * Rebuilds the list from the current order; only the last address, at index getStopLimit()
     * - 1 (the arrival, given or not), gets a view. Stops disabled hides the whole list.
     */
    private void rebuildAddresses() {
        // Clearing first means a rebuild always starts from an empty layout, so at most one row
        // exists. resetViewState then restores the wrap-content height, full visibility and full
        // alpha left over from earlier changes.
        addressesLayout.removeAllViews();
        resetViewState();

        int count = OrderManager.getInstance().getStopLimit();

        boolean stopsDisabled = AppSettings.getInstance().isStopsDisabled();
        if (!stopsDisabled) {
            addressesLayout.setVisibility(View.VISIBLE);
            // With a stop limit of 3, the row is built for index 2.
            int id = count - 1;
            addAddressView(id);
        } else {
            addressesLayout.setVisibility(View.GONE);
        }
    }

    private void addAddressView(final int id) {
        final AddressView addressView = new AddressView(getContext());
        addressView.setDisplayingType(AddressType.ARRIVAL);
        addressView.setArrivalIndex(id);

        // This value is captured once per row, so the lambdas below keep it until the next
        // rebuild. For a created order, the address, entrance, delete and add taps all go to
        // onEditRequested instead of editing here.
        final boolean interactable = OrderManager.getInstance().getOrder().isCreated();

        addressView.setOnAddressClickListener(v -> onAddressClick(id, interactable, v));
        addressView.setOnEntranceClickListener(v -> onEntranceClick(interactable, v));
        addressView.setDeleteAddressClickListener(v -> onDeleteAddressClick(interactable, id, v));
        addressView.setOnAddAddressClickListener(v -> onAddAddressClick(interactable, v));
        addressesLayout.addView(addressView);

        // Only the row built by onAddAddressClick reports onStopAdded. The rebuild that
        // fillContainer runs right after finds the flag already cleared.
        if (addingAddress) {
            addingAddress = false;
            listener.onStopAdded();
        }
    }

    private void inflateLayout() {
        // The layout is attached to this view itself (attachToRoot is true), and the addresses
        // container is looked up inside it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_arrival_address_views, this, true);
        addressesLayout = view.findViewById(R.id.arrival_addresses_layout);
    }

    /**
     * The selected stop index doubles as the index of the highlighted row; setLoadingIndicator maps it to
     * a child index.
     */
    private void onAddressClick(int id, boolean orderEditAvailable, View view) {
        OrderManager.getInstance().setSelectedStopIndex(id);
        if (listener != null) {
            if (orderEditAvailable) {
                listener.onEditRequested();
            } else {
                listener.onEditArrival();
                // The analytics event is logged only on this path, the direct edit of an order
                // that is not yet created.
                Analytics.getInstance().logEvent("on_arrival_edit", new Bundle());
            }
        }
    }

    private void onEntranceClick(boolean orderEditAvailable, View view) {
        // For an order that is not yet created, the entrance tap is ignored.
        if (listener != null && orderEditAvailable) {
            listener.onEditRequested();
        }
    }

    private void onDeleteAddressClick(boolean orderEditAvailable, int id, View view) {
        if (orderEditAvailable) {
            listener.onEditRequested();
        } else {
            // The index travels in the dialog arguments under ARRIVAL_ADDRESS_DELETE_INDEX. This
            // view is set as the dialog's Listener, and onAddressDeleted below is that interface's
            // method.
            DeleteConfirmationDialog dialog = new DeleteConfirmationDialog();
            dialog.setListener(this);

            Bundle arguments = new Bundle();
            arguments.putInt("ARRIVAL_ADDRESS_DELETE_INDEX", id);
            dialog.setArguments(arguments);

            // The Context must be a FragmentActivity; otherwise the cast throws
            // ClassCastException.
            dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
        }
    }

    private void onAddAddressClick(boolean orderEditAvailable, View view) {
        if (orderEditAvailable) {
            listener.onEditRequested();
            Analytics.getInstance().logEvent("on_stops_edit", new Bundle());
        } else {
            // The flag is set before addAddressView runs, so that call reports onStopAdded.
            addingAddress = true;
            // Hides the add control that was tapped.
            view.setVisibility(View.GONE);
            // A null entry is appended as the new, still empty stop. With 2 addresses the count
            // becomes 3, so index 2 is selected and gets a row. fillContainer then replaces that
            // row with one built for getStopLimit() - 1.
            OrderManager.getInstance().getOrder().addAddress(null);
            int count = OrderManager.getInstance().getOrder().getAddressCount();
            OrderManager.getInstance().setSelectedStopIndex(count - 1);
            addAddressView(count - 1);
            fillContainer();

            Analytics.getInstance().trackStopAdded();
            Analytics.getInstance().logEvent("on_stop_add", new Bundle());
        }
    }

    private void resetViewState() {
        ViewAnimUtils.setWrapContentHeight(this);
        ViewAnimUtils.setWrapContentHeight(addressesLayout);

        // Each property is written only when it differs from the target value.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        if (getAlpha() != 1.0f) {
            setAlpha(1.0f);
        }
        if (addressesLayout.getVisibility() != View.VISIBLE) {
            addressesLayout.setVisibility(View.VISIBLE);
        }
        if (addressesLayout.getAlpha() != 1.0f) {
            addressesLayout.setAlpha(1.0f);
        }
    }

    @Override
    public void onAddressDeleted(int deletedIndex) {
        // After removal, a deleted last address moves the selection to the new last index. With 4
        // addresses, deleting index 3 leaves 3, and the selection becomes 2. Any other deletion
        // keeps the deleted index selected.
        OrderModel order = OrderManager.getInstance().getOrder();
        order.removeAddress(deletedIndex);

        int size = order.getAddresses().size();
        if (deletedIndex >= size - 1) {
            OrderManager.getInstance().setSelectedStopIndex(OrderManager.getInstance().getStopLimit() - 1);
        } else {
            OrderManager.getInstance().setSelectedStopIndex(deletedIndex);
        }

        if (listener != null) {
            listener.onAddressesChanged();
        }

        Analytics.getInstance().logEvent("on_arrival_remove", new Bundle());
        fillContainer();
        Analytics.getInstance().trackStopRemoved();
    }

    @Override
    public void fillContainer() {
        // Does nothing until isViewAttached() reports true, so calls made before attachment build
        // no row.
        if (isViewAttached()) {
            rebuildAddresses();
        }
    }

    public void deselectAll() {
        // -1 means no selection; setLoadingIndicator and selectFirstIfNone treat any negative
        // index that way. The cast of each child to AddressView holds because addAddressView is
        // the only code here that adds children.
        OrderManager.getInstance().setSelectedStopIndex(-1);
        for (int i = 0; i < addressesLayout.getChildCount(); i++) {
            AddressView addressView = (AddressView) addressesLayout.getChildAt(i);
            addressView.fillContainer();
        }
    }

    public void selectFirstIfNone() {
        // Only a negative index counts as no selection. In that case index 0 is selected and the
        // row is rebuilt.
        if (OrderManager.getInstance().getSelectedStopIndex() < 0) {
            OrderManager.getInstance().setSelectedStopIndex(0);
            addressesLayout.getChildAt(0);
            fillContainer();
        }
    }

    public void setListener(ArrivalListener listener) {
        this.listener = listener;
    }

    public void setLoadingIndicator(boolean isLoading) {
        // A negative index means no selection, and nothing changes.
        int selectedIndex = OrderManager.getInstance().getSelectedStopIndex();
        if (selectedIndex >= 0) {
            // The first child holds index getStopLimit() - 1; getChildAt returns null for an index
            // outside the children, so an out-of-range selection does nothing.
            int childIndex = selectedIndex - (OrderManager.getInstance().getStopLimit() - 1);
            AddressView addressView = (AddressView) addressesLayout.getChildAt(childIndex);
            if (addressView != null) {
                addressView.setLoadingIndicator(isLoading);
            }
        }
    }

    /**
     * Callbacks raised by the row. onEditRequested follows taps on a created order, and
     * onEditArrival follows address taps otherwise. onAddressesChanged follows a deletion, and
     * onStopAdded follows the building of a new stop row.
     */
    public interface ArrivalListener {
        void onEditRequested();

        void onEditArrival();

        void onAddressesChanged();

        void onStopAdded();
    }
}
