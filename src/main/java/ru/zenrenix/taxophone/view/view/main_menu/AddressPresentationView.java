/*
 * Abstract base for a main-menu view that shows one address of a trip, as departure, stop or
 * arrival. It holds the state its subclasses share: the child views, the address role, the stop
 * index, the work mode and three address sources (an address item, an initial address before
 * creating, and a selected address). Subclasses fill the layout, build the title and refresh the
 * address. Changing interactability immediately triggers their update hook.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.address.models.Address;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressItem;

public abstract class AddressPresentationView extends BaseViewContainerLayout {
    protected View contentView;
    protected TextView titleView;
    protected TextView subtitleView;
    protected ImageView iconView;

    /**
     * Changed only through setInteractable, which then calls updateInteractableState.
     */
    protected boolean interactable;
    /**
     * Set to true on every attach to the window, so a false value stored before attaching does not
     * survive.
     */
    protected boolean focusable;

    protected AddressType addressType = AddressType.NONE;
    /**
     * Used only as the format argument of the stop label.
     */
    protected int stopIndex;

    protected MenuComboAddressesView.WorkMode workMode = MenuComboAddressesView.WorkMode.USUAL;
    protected AddressItem address;
    protected AddressBeforeCreating initialAddress;
    protected Address selectedAddress;

    public AddressPresentationView(Context context) {
        super(context);
    }

    public AddressPresentationView(Context context,
                                   AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public abstract void fillContainer();

    /**
     * Resets only the three address sources; address type, stop index and work mode are kept.
     */
    public void clearAddresses() {
        address = null;
        initialAddress = null;
        selectedAddress = null;
    }

    // While editing an order, the order's own crew type decides; otherwise the manager's current state does.
    protected boolean isCrewTypeAllowed() {
        if (workMode == MenuComboAddressesView.WorkMode.ORDER_EDIT) {
            OrderModel order = OrderManager.getInstance().getOrderDetails();
            if (order != null) {
                // A null crew type id is mapped to -1 rather than unboxed, so an order without a
                // crew type falls through to the manager's current-state check.
                final int crewTypeId = order.getCrewTypeId() != null ? order.getCrewTypeId() : -1;
                if (crewTypeId != -1) {
                    CrewType orderCrewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
                    // Once the order names a crew type, a type the manager does not know yields
                    // false instead of falling back to the current state.
                    return orderCrewType != null && orderCrewType.isAllowed();
                }
            }
        }

        return CrewTypeManager.getInstance().isCurrentCrewTypeAllowed();
    }

    public abstract String getAddressTitle();

    /**
     * The selected crew type delivers goods; no selected crew type counts as not.
     */
    protected boolean isDeliveryMode() {
        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return selectedCrewType != null && selectedCrewType.isDelivery();
    }

    protected String getStopTypeString() {
        // For stopIndex 2, the label's format placeholder receives 2.
        return String.format(getResources().getString(R.string.stop_address_label), stopIndex);
    }

    protected abstract void updateInteractableState();

    public abstract void refreshAddress();

    /**
     * Only swaps DEPARTURE and ARRIVAL; STOP and NONE are left unchanged.
     */
    public void swapAddressType() {
        if (addressType == AddressType.DEPARTURE) {
            addressType = AddressType.ARRIVAL;
        } else if (addressType == AddressType.ARRIVAL) {
            addressType = AddressType.DEPARTURE;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        focusable = true;
    }

    public void setAddress(AddressItem address) {
        this.address = address;
    }

    public void setAddressType(AddressType addressType) { this.addressType = addressType; }

    @Override
    public void setFocusable(boolean focusable) {
        // Only records the flag and does not call the View implementation, so the view's own focus
        // handling is not changed here.
        this.focusable = focusable;
    }

    public void setInitialAddress(AddressBeforeCreating initialAddress) {
        this.initialAddress = initialAddress;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
        // The field is assigned first so the subclass hook sees the new value.
        updateInteractableState();
    }

    public void setSelectedAddress(Address address) {
        this.selectedAddress = address;
    }

    public void setStopIndex(int stopIndex) { this.stopIndex = stopIndex; }

    public void setSubtitle(String subtitle) {
        // subtitleView must already be assigned, or this call throws NullPointerException.
        subtitleView.setText(subtitle);
    }

    public void setWorkMode(MenuComboAddressesView.WorkMode workMode) {
        this.workMode = workMode;
    }

    @Keep
    public enum AddressType {
        DEPARTURE,
        STOP,
        ARRIVAL,
        NONE
    }
}
