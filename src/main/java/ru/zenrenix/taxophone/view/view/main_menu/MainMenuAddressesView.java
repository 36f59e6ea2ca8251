/*
 * Shows the departure address row and, when the order has arrival addresses, the arrival rows,
 * switching between a 60 dp collapsed height and a 120 dp expanded height. Taps on the departure
 * row and events from the arrival rows are forwarded to an AddressesViewListener. In
 * adjustAddressesHeight, the listener also runs the animated expand or collapse, and the finish
 * callback it gets attaches or detaches this view as the arrival listener. displayingType stays
 * null until setDisplayingType runs, and showLoadingIndicator reads it.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressTarget;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressType;

public class MainMenuAddressesView extends BaseViewContainerLayout
    implements ArrivalAddressViews.ArrivalListener
{

    /**
     * May be null; every call through it is checked first.
     */
    private AddressesViewListener          listener;

    private AddressView                    departureAddressView;
    private ArrivalAddressViews            arrivalAddressViews;
    private LinearLayout                   addressesContainer;

    /**
     * The address the user is currently choosing; it decides which row shows the loading
     * indicator.
     */
    private AddressTarget                  displayingType;

    public MainMenuAddressesView( Context context )
    {
        super( context );

        initViews();
    }

    // region PrivateMethods

    private void updateDepartureView( boolean isEditable )
    {
        departureAddressView.fillContainer();
    }

    /**
     * Sets the container, this view and the parent ViewGroup to 60 dp, and hides the arrival rows.
     * It also detaches this view from them, so hidden rows send no events.
     */
    private void collapseAddressesView()
    {
        if ( arrivalAddressViews != null )
        {
            arrivalAddressViews.setVisibility( View.GONE );
            arrivalAddressViews.setListener( null );
        }
        int newHeight = ScreenUtils.dpToPx( 60 );
        if ( addressesContainer != null )
        {
            ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
            params.height = newHeight;
            addressesContainer.setLayoutParams( params );
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if ( params != null ){
            params.height = newHeight;
            setLayoutParams( params );
            requestLayout();
        }

        // Unlike expansion, the parent is resized here without checking the listener.
        ViewParent viewParent = getParent();
        if ( viewParent instanceof ViewGroup )
        {
            ViewGroup viewGroup = ( ViewGroup ) viewParent;
            ViewGroup.LayoutParams newParams = viewGroup.getLayoutParams();
            if ( newParams != null )
            {
                newParams.height = newHeight;
                viewGroup.setLayoutParams( newParams );
                viewGroup.requestLayout();
            }
        }
    }

    private void initViews()
    {
        LayoutInflater layoutInflater = LayoutInflater.from( getContext() );
        View rootView = layoutInflater.inflate( R.layout.layout_main_activity_menu_select_addresses_view, this, true );

        addressesContainer = rootView.findViewById( R.id.addresses );

        departureAddressView = rootView.findViewById( R.id.departure_address_view );
        // Marked as departure before the first fill, so the row is filled as the departure
        // address.
        departureAddressView.setDisplayingType( AddressType.DEPARTURE );
        arrivalAddressViews = rootView.findViewById( R.id.arrival_address_views );

        updateDepartureView( true );

        setClickListeners();
        // Sets the starting 60 or 120 dp state from whether the order already has arrival
        // addresses.
        refreshLayoutState();
    }

    private void setClickListeners()
    {
        departureAddressView.setOnAddressClickListener( v -> {
            onDepartureAddressClick( v );
        } );

        departureAddressView.setOnEntranceClickListener( v -> onEntranceClick( v ) );
    }

    /**
     * Clears any arrival row selection so only departure is being edited, then asks the listener
     * to open departure editing and logs the event.
     */
    private void onDepartureAddressClick( View view )
    {
        updateDepartureView( true );

        arrivalAddressViews.deselectAll();

        if ( listener != null )
        {
            listener.onDepartureRequested();
        }

        Analytics.getInstance().logEvent( "on_departure_edit", new Bundle() );
    }

    private void onEntranceClick( View view )
    {
        if ( listener != null )
        {
            listener.onEntranceRequested();
        }
    }

    private void attachArrivalListener()
    {
        arrivalAddressViews.setListener( this );
    }

    private void detachArrivalListener()
    {
        arrivalAddressViews.setListener( null );
    }

    /**
     * Needs an active order and a type that is not long-distance. After that, any one of these is
     * enough: custom arrival, fixed cost while groups are in use, or arrival both enabled and
     * allowed in settings. Example: an active order, no selected type, and arrival enabled and
     * allowed gives true.
     */
    private boolean shouldShowArrivalAddresses()
    {
        AppSettings appSettings = AppSettings.getInstance();
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean hasCustomArrival = currentCrewType != null && currentCrewType.hasCustomArrival();
        boolean hasFixedCost = currentCrewType != null && currentCrewType.hasFixedCost()
            && OrderManager.getInstance().usesCrewGroups();
        boolean purelyLongDistance = currentCrewType != null && currentCrewType.isLongDistance();

        return OrderManager.getInstance().isOrderActive()
            && !purelyLongDistance
            && ( hasCustomArrival
            || hasFixedCost
            || appSettings.isArrivalEnabled() && appSettings.isArrivalAllowed() );
    }

    private void expandAddressesView()
    {
        if ( arrivalAddressViews != null )
        {
            arrivalAddressViews.setListener( this );
            arrivalAddressViews.setVisibility( View.VISIBLE );
        }
        if ( addressesContainer != null )
        {
            ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
            params.height = ScreenUtils.dpToPx( 120 );
            addressesContainer.setLayoutParams( params );
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if ( params != null ){
            params.height = ScreenUtils.dpToPx( 120 );
            setLayoutParams( params );
            requestLayout();
        }

        // This view and the container grow either way, but the parent grows only when a listener
        // reports that arrival is visible.
        if (listener == null || !listener.isArrivalVisible()) return;
        ViewParent viewParent = getParent();
        if ( viewParent instanceof ViewGroup )
        {
            ViewGroup viewGroup = ( ViewGroup ) viewParent;
            ViewGroup.LayoutParams newParams = viewGroup.getLayoutParams();
            if ( newParams != null )
            {
                newParams.height = ScreenUtils.dpToPx( 120 );
                viewGroup.setLayoutParams( newParams );
                viewGroup.requestLayout();
            }
        }
    }

    // endregion

    // region OverriddenMethods

    @Override
    public void onStopAdded()
    {
        if ( listener != null )
        {
            listener.onAddressesRequested();
        }
    }

    @Override
    public void onEditRequested()
    {
        if ( listener != null )
        {
            listener.onArrivalRequested();
        }
    }

    @Override
    public void fillContainer()
    {
        // Heights are set even while detached; the row contents are filled only while attached.
        if ( OrderManager.getInstance().hasArrivalAddresses() )
        {
            expandAddressesView();
        }
        else
        {
            collapseAddressesView();
        }

        if ( !isViewAttached() )
        {
            return;
        }

        if ( arrivalAddressViews != null )
        {
            arrivalAddressViews.fillContainer();
        }
        if ( departureAddressView != null )
        {
            departureAddressView.fillContainer();
        }

        if ( departureAddressView != null && arrivalAddressViews != null )
        {
            // A zero measured height means the row has not been laid out yet, so the dp heights
            // set above are kept. Otherwise the container is one row tall, or two with arrivals: a
            // 48 px row gives 96 px.
            int height = departureAddressView.getMeasuredHeight();
            if ( height == 0 )
            {
                return;
            }
            if ( addressesContainer != null )
            {
                ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
                params.height = OrderManager.getInstance().hasArrivalAddresses() ? height * 2 : height;
                addressesContainer.setLayoutParams( params );
                addressesContainer.requestLayout();
            }
        }
    }

    // endregion

    // region PublicMethods

    public interface AddressesViewListener
    {

        void onAddressesRequested();

        void onArrivalRequested();

        void onEntranceRequested();

        void onAddressesClosed();

        boolean isArrivalVisible();

        void onDepartureRequested();

        /**
         * Animates growth from the old to the new collapsed height and calls animationCallback
         * when it ends.
         */
        void onExpandAddresses( View arrivalAddresses, View addressesContainer, View departureAddress, View [] stopAddresses,
                                int oldCollapsedHeight, int newCollapsedHeight, PropertyAnimator.FinishCallback animationCallback );

        void onAddressesCancelled();

        /**
         * Animates down to collapsedHeight and calls finishCallback when it ends.
         */
        void onCollapseAddresses( View arrivalAddress, View addressesContainer, View departureAddress,
                                  View[] dividers, int collapsedHeight, PropertyAnimator.FinishCallback finishCallback );
    }

    /**
     * Makes the same height choice as fillContainer, but does not refill the rows.
     */
    public void refreshLayoutState()
    {
        if ( OrderManager.getInstance().hasArrivalAddresses() )
        {
            expandAddressesView();
        }
        else
        {
            collapseAddressesView();
        }
    }

    public void showLoadingIndicator( boolean loading )
    {
        // The departure target shows the indicator on the departure row; every other target uses
        // the arrival rows.
        if ( displayingType.equals( AddressTarget.SELECTING_DEPARTURE_ADDRESS ) )
        {
            departureAddressView.setLoadingIndicator( loading );
        }
        else
        {
            arrivalAddressViews.setLoadingIndicator( loading );
        }
    }

    @Override
    public void onEditArrival()
    {
        updateDepartureView( false );

        if ( listener != null )
        {
            listener.onAddressesClosed();
        }
    }

    public void setDisplayingType( AddressTarget type )
    {
        displayingType = type;

        switch ( type )
        {
            case SELECTING_DEPARTURE_ADDRESS:
                // Saved-address picks are routed to departure, and any arrival row selection is
                // cleared.
                SavedAddressesProvider.getInstance().setListener( AddressSelectionType.DEPARTURE );
                updateDepartureView( true );

                arrivalAddressViews.deselectAll();
                break;
            case SELECTING_ARRIVAL_ADDRESS:
                SavedAddressesProvider.getInstance().setListener( AddressSelectionType.ARRIVAL );
                updateDepartureView( false );

                // Makes sure one arrival row is selected, so there is something to fill.
                arrivalAddressViews.selectFirstIfNone();
                break;
            default:
                // Other targets only store the type; the departure indicator is left as it is.
                return;
        }

        // Switching between departure and arrival always turns off the departure row's loading
        // indicator.
        departureAddressView.setLoadingIndicator( false );
    }

    public void setListener( AddressesViewListener listener )
    {
        this.listener = listener;
    }

    /**
     * While selection is off, a tap on the departure row does nothing.
     */
    public void setSelectionEnabled( boolean selectionEnabled )
    {
        departureAddressView.setOnAddressClickListener( selectionEnabled ? this::onDepartureAddressClick : null );
    }

    @Override
    public void onAddressesChanged()
    {
        // Reported by the arrival rows, and passed on to the listener as a cancellation.
        updateDepartureView( false );

        if ( listener != null )
        {
            listener.onAddressesCancelled();
        }
    }

    public void refreshDepartureAddress()
    {
        if ( departureAddressView != null )
        {
            departureAddressView.fillContainer();
        }
    }

    /**
     * Animates only when the measured height disagrees with the order: below 120 dp with arrivals
     * it expands, above 60 dp without them it collapses. The arrival listener is attached only in
     * the expand finish callback, after the animation ends. Without a listener, a needed expansion
     * does nothing.
     */
    public void adjustAddressesHeight()
    {
        if ( OrderManager.getInstance().hasArrivalAddresses() )
        {
            if ( getMeasuredHeight() < ScreenUtils.dpToPx( 120 ) )
            {
                if ( listener != null )
                {
                    listener.onExpandAddresses( arrivalAddressViews, addressesContainer, this, departureAddressView.getDividers(),
                                            ScreenUtils.dpToPx( 60 ), ScreenUtils.dpToPx( 120 ),
                                            this::attachArrivalListener );
                }
            }
        }
        else
        {
            if ( getMeasuredHeight() > ScreenUtils.dpToPx( 60 ) && listener != null )
            {
                // The collapse is animated only when arrival rows would otherwise be shown;
                // otherwise the view snaps to 60 dp at once.
                if ( shouldShowArrivalAddresses() )
                {
                    listener.onCollapseAddresses( arrivalAddressViews, addressesContainer, this, departureAddressView.getDividers(),
                                              ScreenUtils.dpToPx( 60 ), this::detachArrivalListener );
                }
                else
                {
                    collapseAddressesView();
                }
            }
        }
    }

    // endregion

}
