/*
 * Shows a horizontal list of crew groups or crew types, turns taps into a stored selection, and
 * keeps the list scrolled to the selected entry. A tap passes through onCrewTypeSelected, which
 * checks the selectable and compact-mode flags. applySelectedCrewType then stores the choice
 * through setSelectedCrewType, which also updates order, requirement and analytics state, and then
 * redraws and scrolls the list. Each scroll adds a one-shot scroll listener that pushes the
 * settled position into a subject, and a 250 ms debounce on that subject redraws the adapter.
 * Preliminary cost updates, debounced by 1500 ms, rebuild the list and scroll again. Both Rx
 * streams are subscribed on attach and cleared on detach through one shared CompositeDisposable.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class CrewGroupSelectorView extends BaseViewContainerLayout
    implements CrewTypeAdapter.OnCrewTypeClickListener
{

    /**
     * Lets the owner hear of selection changes, switch user selection off and back on while a
     * special-group switch settles during an order, handle double taps, and learn when setup has
     * finished.
     */
    public interface CrewGroupSelectorListener
    {

        void onSelectionChanged();

        void setSelectableByUser( boolean partialSelectable );

        void onCrewTypeDoubleClicked( CrewType crewType );

        void onInitialized();

    }

    // region Views
    private RecyclerView recyclerView;
    // endregion

    // region Variables
    private Vibrator vibrator;
    /**
     * True while the list is in a non-idle scroll state and for 250 ms after it stops; while it is
     * set, scrollToCrewType still adds a listener but skips the smooth scroll.
     */
    private boolean scrolling;

    private CrewGroupSelectorListener listener;

    /**
     * Holds every Rx subscription of this view; clear() disposes them but keeps the container
     * usable, so the next attach can add fresh ones.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Carries the position the list settled on; only the debounced stream in
     * subscribeToScrollDelay reads it.
     */
    private final PublishSubject<Integer> selectionSubject = PublishSubject.create();

    /**
     * In compact mode, only long-distance types, or types that are neither special, fixed-cost nor
     * custom-arrival, can be picked, and double taps are ignored.
     */
    private boolean partialSelectable;
    /**
     * Gates every tap; it starts false, so taps do nothing until setSelectable(true) is called.
     */
    private boolean selectable;

    private CrewTypeAdapter crewGroupAdapter;
    /**
     * First non-zero height seen in onSizeChanged; updateRootHeight uses it as a floor.
     */
    private int originalHeight;

    // endregion

    // region Constructor

    public CrewGroupSelectorView( Context context )
    {
        super( context );

        initView();
    }

    // endregion

    // region Rx methods

    private void subscribeToSelectionDelay()
    {
        // Preliminary cost info refreshes the list, and null info is ignored in onPreliminaryInfo.
        // Subscribed on every attach, like the scroll delay, because detaching disposes it.
        Disposable disposable = OrderManager.getInstance()
            .getPreliminaryInfoObservable()
            .debounce( 1500, TimeUnit.MILLISECONDS )
            .subscribeOn( Schedulers.io() )
            .observeOn( AndroidSchedulers.mainThread() )
            .subscribe( this::onPreliminaryInfo, AppLogger.getInstance()::logCaughtError );

        disposables.add( disposable );
    }

    /**
     * Only the last position in any 250 ms burst causes a redraw, so several scroll listeners that
     * settle close together lead to one notifyDataSetChanged.
     */
    private void subscribeToScrollDelay()
    {
        Disposable disposable = selectionSubject
            .debounce( 250, TimeUnit.MILLISECONDS )
            .subscribeOn( Schedulers.io() )
            .observeOn( AndroidSchedulers.mainThread() )
            .doOnNext( this::onDelayedScroll )
            .subscribe();

        disposables.add( disposable );
    }
    // endregion

    // region Other methods

    private void selectCurrentCrewType()
    {
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        // With groups in use, a selected non-special super group or long-distance type is looked
        // up through getGroupFor, so the scroll targets the entry returned there rather than the
        // stored type itself.
        if ( OrderManager.getInstance().usesCrewGroups() && currentCrewType != null && !currentCrewType.isSpecialGroup()
            && ( currentCrewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP
            || currentCrewType.isLongDistance() ) )
        {
            currentCrewType = CrewTypeManager.getInstance().getGroupFor( currentCrewType );
        }

        if ( currentCrewType != null )
        {
            scrollToCrewType( currentCrewType );
        }
    }

    /**
     * The scroll and the analytics event use the tapped entry, not the subtype that
     * setSelectedCrewType may resolve it to, because that method reassigns only its own local
     * copy.
     */
    private void applySelectedCrewType( CrewType crewType )
    {
        setSelectedCrewType( crewType );
        crewGroupAdapter.notifyDataSetChanged();
        scrollToCrewType( crewType );
        sendCrewGroupClick( crewType );
    }

    public void sendDoubleClickEvent()
    {
        Analytics.getInstance().logEvent( "on_crew_group_double_click", new Bundle() );
    }

    private void scrollToCrewType( CrewType crewType )
    {
        List<CrewType> workingList = getWorkingList();
        if ( workingList == null || workingList.isEmpty() )
        {
            return;
        }

        // Entries are matched by name, not by identity; with the list [A, B, C] and B, the loop
        // stops at 1, and with D it ends at 3.
        int selectedPos = 0;

        // When no entry matches, the position ends up equal to the list size
        int size = workingList.size();
        for ( ; selectedPos < size; selectedPos++ )
        {
            CrewType type = workingList.get( selectedPos );
            if ( type != null && type.getName().equals( crewType.getName() ) )
            {
                break;
            }
        }

        // A new one-shot listener is added on every call; while scrolling is set, no new scroll
        // starts, so this listener waits for the current scroll to end.
        recyclerView.addOnScrollListener( createScrollListener( selectedPos ) );

        if ( !scrolling )
        {
            recyclerView.smoothScrollToPosition( selectedPos );
        }
    }

    private void vibrate()
    {
        // Returns quietly when the vibrator service is unavailable or the device has no vibrator;
        // otherwise it gives a 75 ms pulse.
        if ( vibrator == null || !vibrator.hasVibrator() )
        {
            return;
        }

        vibrator.vibrate( 75 );
    }

    /**
     * Gives the adapter an empty list when neither groups nor crew types are in use, so it never
     * gets null, and then scrolls back to the stored selection.
     */
    private void refreshAdapter()
    {
        List<CrewType> crewTypes = getWorkingList();
        if ( crewTypes != null )
        {
            crewGroupAdapter.setCrewTypes( crewTypes );
        }
        else
        {
            crewGroupAdapter.setCrewTypes( new ArrayList<>() );
        }

        selectCurrentCrewType();
    }

    private RecyclerView.OnScrollListener createScrollListener( int selectedPos )
    {
        return new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged( RecyclerView recyclerView, int newState )
            {
                super.onScrollStateChanged( recyclerView, newState );

                // 0: the list has stopped scrolling
                if ( newState == 0 )
                {
                    // The listener removes itself, so it handles only one idle event, and
                    // listeners from repeated scroll requests do not pile up.
                    CrewGroupSelectorView.this.recyclerView.removeOnScrollListener( this );
                    selectionSubject.onNext( selectedPos );
                    // Keeps scrolling set for 250 ms more, the same length as the scroll debounce,
                    // so a scroll request made just after the list settles does not start another
                    // smooth scroll.
                    new Handler().postDelayed( () -> scrolling = false, 250 );
                }
                else
                {
                    CrewGroupSelectorView.this.scrolling = true;
                }
            }
        };
    }

    /**
     * Used only when groups are in use. When crew types are off and the group is not special, it
     * picks a member of the group: the stored type if it is a subgroup or long-distance type whose
     * parent name equals the group's name, otherwise the first non-null subtype, otherwise the
     * group itself. Example: if "Comfort+" is stored with parent "Comfort", a tap on "Comfort"
     * keeps "Comfort+".
     */
    private CrewType resolveCrewType( CrewType crewType )
    {
        if ( !OrderManager.getInstance().usesCrewTypes() && !crewType.isSpecialGroup() )
        {
            CrewType savedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if ( savedCrewType != null
                && ( savedCrewType.isSubGroup() || savedCrewType.isLongDistance() )
                && savedCrewType.getParentName() != null
                && savedCrewType.getParentName().equals( crewType.getName() ) )
            {
                crewType = savedCrewType;
            }
            else
            {
                List<CrewType> crewTypeList = CrewTypeManager.getInstance().getSubTypes( crewType );
                if ( !crewTypeList.isEmpty() )
                {
                    CrewType crewTypeFirst = crewTypeList.get( 0 );
                    if ( crewTypeFirst != null )
                    {
                        crewType = crewTypeFirst;
                    }
                }
            }
        }
        return crewType;
    }
    //endregion

    // region Class methods

    private void initView()
    {
        LayoutInflater inflater = LayoutInflater.from( getContext() );
        // Attaches the inflated layout directly to this view, so findViewById below searches its
        // children.
        inflater.inflate( R.layout.layout_menu_select_crew_type_view_new, this,
                          true );

        recyclerView = findViewById( R.id.recycler );

        vibrator = ( Vibrator ) getContext()
            .getSystemService( Context.VIBRATOR_SERVICE );

        setupRecycler();

        if ( listener != null )
        {
            listener.onInitialized();
        }
    }

    private void setupRecycler()
    {
        crewGroupAdapter = new CrewTypeAdapter();

        // Horizontal and not reversed, so position 0 is at the left edge.
        CustomLayoutManager layoutManager = new CustomLayoutManager( getContext(),
                                                                  LinearLayoutManager.HORIZONTAL,
                                                                  false );

        recyclerView.setLayoutManager( layoutManager );
        recyclerView.setAdapter( crewGroupAdapter );

        crewGroupAdapter.setOnCrewTypeClickListener( this );
    }

    // endregion

    // region RxEvents
    private void notifyListenerEnabled() throws Exception
    {
        // Runs 300 ms after a special-group switch made during an order, and turns user selection
        // back on after setSelectableByUser(false).
        listener.setSelectableByUser( true );
    }

    private void onPreliminaryInfo( OrderPreliminaryInfo orderPreliminaryInfo ) throws Exception
    {
        if(orderPreliminaryInfo == null)
        {
            return;
        }

        refreshAdapter();
    }

    /**
     * The position is not used; the whole list is redrawn so it can show the settled selection.
     */
    private void onDelayedScroll( Integer selectedPos ) throws Exception
    {
        crewGroupAdapter.notifyDataSetChanged();
    }

    // endregion

    private void setSelectedCrewType( CrewType crewType )
    {
        // Read before anything is stored, so the old and new types can be compared below.
        CrewType oldActiveCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        if(OrderManager.getInstance().usesCrewGroups())
        {
             crewType = resolveCrewType( crewType );
        }

        // Requirements are reset only when a previous type exists and equals() says it differs
        // from the new one.
        if(oldActiveCrewType != null && crewType != null && !oldActiveCrewType.equals( crewType ))
        {
            RequirementsManager.getInstance().clearRequirements();
            RequirementsManager.getInstance().setRequirements( null );
        }

        if(oldActiveCrewType != null && crewType != null)
        {
            if ( crewType.isSubGroup() && crewType.getParentName() != null && !crewType.getParentName().isEmpty() )
            {
                if ( oldActiveCrewType.isSubGroup()
                    && oldActiveCrewType.getParentName() != null && !oldActiveCrewType.getParentName().isEmpty() )
                {
                    crewType.getParentName().equals( oldActiveCrewType.getParentName() );
                }
            }

        }

        // The choice is stored whether or not a previous type exists.
        if ( crewType != null )
        {
            CrewTypeManager.getInstance()
                .setSelectedCrewType( crewType );
        }

        // Compares ids, unlike the equals() check above, so the analytics flag is set only when
        // the id changes.
        boolean changeShown =
            oldActiveCrewType != null && crewType != null && !oldActiveCrewType.getId().equals( crewType.getId() );

        Analytics.getInstance().setCrewGroupChanged( changeShown );

        AppSettings.getInstance().setSpecialGroupSelected( crewType != null && crewType.isSpecialGroup() );

        if ( oldActiveCrewType != null && crewType != null )
        {
            // Moving between a special and a non-special type marks the cost outdated and resets
            // the order time to now. Moving between special and combined types also marks the
            // tariff outdated.
            if ( oldActiveCrewType.isSpecialGroup() && !crewType.isSpecialGroup() || !oldActiveCrewType.isSpecialGroup() && crewType.isSpecialGroup() )
            {
                OrderManager.getInstance().setCostOutdated( true );

                OrderManager.getInstance().getOrder().setTimeChanged( true );
                OrderManager.getInstance().getOrder().setTime( new Date() );

                if ( oldActiveCrewType.isSpecialGroup() && crewType.isCombined() ||
                    oldActiveCrewType.isCombined() && crewType.isSpecialGroup() )
                {
                    OrderManager.getInstance().setTariffOutdated( true );
                }

                // During an active or pending order, user selection is turned off, and the 300 ms
                // timer turns it back on through notifyListenerEnabled.
                if ( isOrderInProgress()
                    && listener != null )
                {
                    listener.setSelectableByUser( false );

                    final Disposable subscription = Completable.timer( 300, TimeUnit.MILLISECONDS )
                        .subscribeOn( Schedulers.io() )
                        .observeOn( AndroidSchedulers.mainThread() )
                        .subscribe( this::notifyListenerEnabled, AppLogger.getInstance()::logCaughtError );

                    disposables.add( subscription );
                }
            }
            else
            {
                // When neither type is special, or both are, only a change in the extended flag
                // marks the cost outdated.
                if ( oldActiveCrewType.isExtended() && !crewType.isExtended() ||
                    !oldActiveCrewType.isExtended() && crewType.isExtended() )
                {
                    OrderManager.getInstance().setCostOutdated( true );
                }
            }
        }

        // A null type clears the arrival requirement, because this flag is then false.
        boolean arrivalsAllowed = crewType != null && crewType.hasCustomArrival();

        OrderManager.getInstance().setArrivalRequired( arrivalsAllowed );

        // Custom-arrival and fixed-cost types throw away the preliminary cost and the current
        // route.
        if ( arrivalsAllowed || crewType != null && crewType.hasFixedCost() )
        {
            OrderManager.getInstance().resetPreliminaryCost();
            OrderManager.getInstance().getOrder().clearRoute();
        }

        if ( listener != null )
        {
            listener.onSelectionChanged();
        }

    }

    private boolean isOrderInProgress()
    {
        boolean orderActive = OrderManager.getInstance().isOrderActive();
        boolean orderPending = OrderManager.getInstance().isOrderPending();
        return orderActive || orderPending;
    }

    private void sendCrewGroupClick( CrewType crewType )
    {
        Bundle bundle = new Bundle();
        // The name is trimmed, so entries that differ only in outer spaces are logged the same
        // way.
        bundle.putString( "crew_group", crewType.getName().trim() );

        Analytics.getInstance().logEvent( "on_crew_group_click", bundle );
    }

    // region Overrides

    public void onCrewTypeDoubleClick( CrewType crewType )
    {
        // A double tap counts only when selection is on and compact mode is off. With no listener,
        // the analytics event is not sent either.
        if ( !selectable )
        {
            return;
        }

        if ( listener != null && !partialSelectable )
        {
            listener.onCrewTypeDoubleClicked( crewType );
            sendDoubleClickEvent();
        }
    }

    @Override
    public void fillContainer()
    {
        refreshAdapter();
    }

    public int getViewOriginalHeight()
    {
        return originalHeight;
    }

    /**
     * Groups take priority when both modes are on. It returns null when neither is on, and callers
     * treat that as an empty list.
     */
    public List<CrewType> getWorkingList()
    {
        if ( OrderManager.getInstance().usesCrewGroups() )
        {
            return CrewTypeManager.getInstance().getGroups();
        }
        else if ( OrderManager.getInstance().usesCrewTypes() )
        {
            return CrewTypeManager.getInstance().getCrewTypes( true, true );
        }
        else
        {
            return null;
        }
    }

    public void clearSelection()
    {
        crewGroupAdapter.clearSelection();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The preliminary-cost stream is subscribed before the scroll stream, and both are added
        // again on every attach because detaching clears them.
        subscribeToSelectionDelay();
        subscribeToScrollDelay();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Subscriptions are cleared before the superclass detaches, so no pending result reaches a
        // detached view.
        disposeSubscriptions();
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        // Recorded once, at the first size change that gives a non-zero height; later changes keep
        // that value.
        if ( originalHeight == 0 )
        {
            originalHeight = getHeight();
        }
    }

    @Override
    public void onCrewTypeSelected( CrewType crewType )
    {
        if ( !selectable )
        {
            return;
        }

        if(crewType == null)
        {
            return;
        }

        // Outside compact mode, any type passes. In compact mode, a long-distance type passes, and
        // so does a type that is not special, not fixed-cost and not custom-arrival. For example,
        // a fixed-cost type that is not long-distance is ignored in compact mode.
        if ( !partialSelectable ||
            ( crewType.isLongDistance() ||
                !crewType.isSpecialGroup() &&
                    !crewType.hasFixedCost() &&
                    !crewType.hasCustomArrival() ) )
        {
            applySelectedCrewType( crewType );

            // Haptic feedback is given only while attached, so a selection made while detached is
            // silent.
            if ( isAttachedToWindow() )
            {
                vibrate();
            }
        }
    }

    /**
     * The list's report of a tap on the type already selected: its details open.
     */
    @Override
    public void onCrewTypeUnselected( CrewType crewType )
    {
        onCrewTypeDoubleClick( crewType );
    }
    // endregion

    // region Public methods

    public void setListener( CrewGroupSelectorListener listener )
    {
        this.listener = listener;
    }

    public void setPartialSelectable( boolean partialSelectable )
    {
        // The adapter switches layout mode at the same time as the flag that filters taps, so what
        // is shown and what can be picked stay in step.
        crewGroupAdapter.setCompactMode( partialSelectable );
        this.partialSelectable = partialSelectable;
    }

    public void setSelectable( boolean selectable )
    {
        this.selectable = selectable;
    }

    public void disposeSubscriptions()
    {
        disposables.clear();
    }

    public void refreshCrewList()
    {
        refreshAdapter();
    }

    public void updateRootHeight()
    {
        final LinearLayout root = findViewById( R.id.root );

        ViewGroup.LayoutParams params = root.getLayoutParams();
        // Uses the larger of the measured content height and originalHeight, so once
        // originalHeight is recorded the root never drops below it.
        params.height = Math.max( ViewAnimUtils.measureHeight( this ), getViewOriginalHeight() );

        root.setLayoutParams( params );
        root.requestLayout();
    }

    // endregion

}
