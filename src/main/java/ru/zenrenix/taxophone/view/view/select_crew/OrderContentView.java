/*
 * Runs the bottom-sheet content of the crew-selection screen, switching between choosing a crew
 * (swipe pager, list pager, hint text) and showing a created order's details with its editors.
 * init must be called first: it inflates the layout, binds every child view and registers this
 * object as their listener; release later clears those listeners and nulls the fields. currentEdit
 * records which editor is open, with null meaning none and DETAIL meaning the details with no
 * editor. A tap on a detail row sets currentEdit and cross-fades from the details to that editor.
 * The action button then calls onEditComplete, which fades back, and the fade's end action,
 * applyEditChanges, writes the editor's draft into OrderManager and moves currentEdit on.
 * fillContainer is the main refresh: it uses orderState to pick between refreshing the crew list,
 * restoring a created order's crew and showing auto-search text, and reports changes through
 * OrderContentListener.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.fragments.dialogs.PhoneToDialDialog;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.domain.address.AddressSearch;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.BottomSheetState;
import ru.zenrenix.taxophone.view.view.mapmodel.CrewSortOrder;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderProcessStage;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import ru.zenrenix.taxophone.view.view.main_menu.PhoneToDialView;

public class OrderContentView extends BaseViewContainerLayout implements MenuTrackListView.TrackListListener,
        MenuComboAddressesView.Listener, OrderDetailView.Listener,
        CrewTypesPagerView.CrewPagerListener, MenuSelectRequirementsListView.RequirementsListener,
        MenuCommentView.CommentListener, PhoneToDialView.PhoneListener, MenuSelectPreOrderView.PreOrderListener,
        PhoneToDialDialog.PhoneToDialDialogListener, SelectCrewPagerView.PagerListener,
        SelectCrewSwipePagerView.SwipeListener
{

    /**
     * Read once, when the class is first loaded, through the application instance, so that
     * instance must already exist. buildCrewInfoText fills it with the tab, the crew and the list
     * size for a debug log line.
     */
    private static final String CONTENT_INFO_FORMAT = TaxophoneApplication.instance().getString(R.string.select_crew_list_view_tab_content_info);

    /**
     * Length of each half of crossFadeViews. The fade-out and the fade-in start together, so a
     * whole cross-fade takes about 150 ms, and editor end actions such as applyEditChanges run
     * only after that.
     */
    private static final long ANIMATION_DURATION_MS = 150L;

    /**
     * Used only by showCrewPager to fade the list pager in.
     */
    private static final long SHORT_ANIMATION_DURATION_MS = 100L;

    /**
     * Set by markCrewEditPending. showCrewInfo and showSwipePager consume it: they clear it and
     * drop currentEdit to null.
     */
    private boolean crewEditPending;

    /**
     * Set by markSourceEditPending and onRefreshRequested. restoreCreatedOrderCrew consumes it
     * when the order can't be refused and a crew is known.
     */
    private boolean sourceEditPending;

    /**
     * Set by requestEditReset. resetEditIfOrderEnded consumes it and clears currentEdit, but only
     * while a listener is set.
     */
    private boolean resetEditPending;

    /**
     * Only the constructor in this class assigns it (true). onDepartureClick reads it.
     */
    private boolean departureAllowed;

    /**
     * Tab numbers passed to onTabSelected, which maps them to CrewSortOrder. They are boxed
     * Integers compared with equals, so boxing identity has no effect.
     */
    public static final Integer TAB_NEAREST = 0;

    public static final Integer TAB_MOST_RATED = 1;

    public static final Integer TAB_FAVOURITE = 2;

    private SelectCrewSwipePagerView swipePagerView;

    private CrewsPagerPlaceholder crewsPagerPlaceholder;

    private SingleLineViewPlaceholder singleLinePlaceholder;

    private DoubleLineViewPlaceholder doubleLinePlaceholder;

    private ProgressBar orderUpdateProgress;

    private ProgressBar costLoadProgress;

    private TextView preliminaryCostText;

    private ViewGroup rootView;

    private TextView infoMessage;

    private MenuTrackListView trackListView;

    private MenuComboAddressesView addressesView;

    private OrderDetailView orderDetailView;

    private CrewGroupDetailInfoPagerView crewGroupPagerView;

    private ComboCrewInfoView crewInfoView;

    private MenuSelectRequirementsListView requirementsView;

    private MenuCommentView commentView;

    private PhoneToDialView phoneView;

    private SelectCrewPagerView crewPagerView;

    private MenuSelectPreOrderView preOrderView;

    private OrderContentListener listener;

    /**
     * Picks the CrewRepository list that feeds the pagers: NEAREST reads getAvailableCrewsSorted,
     * MOST_RATED reads getAvailableCrewsCopy and FAVOURITE reads getUniqueAvailableCrews. It must
     * not be null, because both readers call equals on it.
     */
    private CrewSortOrder currentTab;

    /**
     * Chooses the branch in updateCrewsTabState and in fillContainer. It starts as
     * SELECTING_AVAILABLE_CREW and changes only through setOrderState.
     */
    private OrderProcessStage orderState;

    /**
     * Sheet state pushed in through setAnimatingContainerState. It drives
     * updateCrewViewsVisibility and getViewToAlphaAnimation. It is null until init runs
     * initAnimatingState.
     */
    private BottomSheetState animatingState;

    /**
     * List last given to the swipe pager by refreshCrewList or restoreCreatedOrderCrew.
     * refreshCrewList compares the next list with it to tell whether the crews changed.
     */
    private List<Crew> crewItems;

    @Keep
    private enum CurrentParamEdit
    {
        DETAIL, ADDRESSES, SUGGESTED, CREW_GROUP, REQUIREMENTS, COMMENT, PHONE, ORDER_TIME
    }

    /**
     * Null means neither details nor editor are in use. DETAIL means the details are shown with no
     * editor open. Each other value names the open editor. Row taps set it;
     * resetEditStateAfterApply, restoreEditingView, showCollapsedState and the pending-flag
     * consumers move it back.
     */
    private CurrentParamEdit currentEdit;

    /**
     * While true, every detail-row tap handler and showSuggestedAddresses return at once, so no
     * editor can open during an order update.
     */
    private boolean orderUpdatedNow;

    /**
     * True once the user picks a crew in the swipe pager (onSelectionChanged). While it is true,
     * refreshCrewList does not replace the choice with the first crew of the list.
     */
    private boolean listItemSelected;

    /**
     * Set by markCrewGroupRefreshPending. onEditComplete refreshes the crew groups only if it is
     * set, then clears it at the end of every call.
     */
    private boolean crewGroupRefreshPending;

    /**
     * Zero means not measured yet. getItemHeight fills it and resetItemHeight zeroes it again.
     * getItemHeightForSelection can overwrite it with the hint's height.
     */
    private int cachedItemHeight;

    /**
     * Point that map search and the suggestions work on. It stays null until onAddStopRequested,
     * onStopCleared, onDepartureClick or onRemoveArrivalClick sets it.
     */
    private AddressSelectionType pointType;

    /**
     * True from the moment map search opens (onBackClick, onMapSearchRequested) until
     * closeSuggestedAddresses. Callers read it through isSuggestionPending.
     */
    private boolean suggestionPending;

    /**
     * While true, onEditComplete only closes the suggestions and returns, without committing
     * anything or fading.
     */
    private boolean suggestedModeActive;

    /**
     * View that restoreEditingView brings back. rememberEditingView sets it; showCrewSelection,
     * showCrewInfoState and showCollapsedState clear it.
     */
    private View editingView;

    /**
     * Shared with crewInfoView and orderDetailView in bindViews so their subscriptions end
     * together when release clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Sets only default state. The child views stay null until init inflates and binds them.
     */
    public OrderContentView(Context context)
    {
        super(context);
        currentTab = CrewSortOrder.NEAREST;
        orderState = OrderProcessStage.SELECTING_AVAILABLE_CREW;

        departureAllowed = true;
    }

    /**
     * Gives the requirements editor a new OrderModel built from the current details. Its edits
     * stay off OrderManager until applyEditChanges commits them. A null check keeps it usable
     * before binding.
     */
    public void setupRequirementsView()
    {
        if (requirementsView != null)
        {
            requirementsView.setListener(this);
            requirementsView.setWorkMode(MenuSelectRequirementsListView.RequirementsWorkMode.CREATED_ORDER);
            final OrderModel updatedOrder = copyCurrentOrder();
            requirementsView.setUpdatedOrder(updatedOrder);
            requirementsView.fillContainer();
        }
    }

    private void setupAddressesView()
    {
        // The suggestions report picks and map-search requests back to this object (onBackClick,
        // onAddressChanged and others).
        addressesView.setListener(this);
        addressesView.setVisibility(GONE);
        addressesView.setWorkMode(MenuComboAddressesView.WorkMode.ORDER_EDIT);
        addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        addressesView.setSearchFieldVisible(false);
        // The saved addresses load at creation, as the main screen's do (MainMenuView.initViews).
        addressesView.refreshSavedAddresses(false);
    }

    private void setupTrackListView()
    {
        // Route taps (address, add stop, remove arrival) come back here through TrackListListener.
        trackListView.setListener(this);
        trackListView.setDisplayType(MenuTrackListView.DisplayType.CREATED_ORDER);
        trackListView.setVisibility(GONE);
    }

    private void bindViews()
    {
        // Every findViewById needs the layout inflated by init first. Otherwise each field stays
        // null.
        rootView = findViewById(R.id.root_view);

        crewsPagerPlaceholder = findViewById(R.id.crews_pager_placeholder);
        singleLinePlaceholder = findViewById(R.id.single_line_placeholder);
        doubleLinePlaceholder = findViewById(R.id.double_line_placeholder);
        swipePagerView = findViewById(R.id.horizontal_swipe_stack_view);

        crewInfoView = findViewById(R.id.available_crews_info_view);
        // Its loads go into the shared disposables, so release ends them with the rest.
        crewInfoView.attachLoadSubscription(disposables);

        infoMessage = findViewById(R.id.info_message);
        orderUpdateProgress = findViewById(R.id.order_update_progress);
        // Both progress bars start GONE. setSwipeEnabled and showCostLoading show them later.
        orderUpdateProgress.setVisibility(GONE);
        costLoadProgress = findViewById(R.id.cost_load_progress);
        costLoadProgress.setVisibility(GONE);
        preliminaryCostText = findViewById(R.id.preliminary_cost_value_text_view);
        // INVISIBLE rather than GONE keeps the cost text's space in the layout before any price is
        // known.
        preliminaryCostText.setVisibility(INVISIBLE);
        crewPagerView = findViewById(R.id.available_crews_pager_view);
        crewPagerView.setListener(this);

        orderDetailView = findViewById(R.id.order_detail_view);
        orderDetailView.setDisposable(disposables);

        trackListView = findViewById(R.id.menu_track_list_view);
        addressesView = findViewById(R.id.suggested_addresses_view);
        crewGroupPagerView = findViewById(R.id.crew_groups_pager_view);
        requirementsView = findViewById(R.id.requirements_view);
        commentView = findViewById(R.id.comment_view);
        phoneView = findViewById(R.id.phone_view);
        preOrderView = findViewById(R.id.pre_order_view);
    }

    /**
     * Returns true only when the current tab's repository list is non-null and not empty. A tab
     * value outside the three known ones leaves the list null, so the result is false.
     */
    private boolean hasCrewsForCurrentTab()
    {
        CrewRepository crewRepo = CrewRepository.getInstance();
        List<Crew> listSource = null;

        if (currentTab.equals(CrewSortOrder.NEAREST))
        {
            listSource = crewRepo.getAvailableCrewsSorted();
        }
        else if (currentTab.equals(CrewSortOrder.MOST_RATED))
        {
            listSource = crewRepo.getAvailableCrewsCopy();
        }
        else if (currentTab.equals(CrewSortOrder.FAVOURITE))
        {
            listSource = crewRepo.getUniqueAvailableCrews();
        }

        return (listSource != null) && (!listSource.isEmpty());
    }

    /**
     * True only for DETAIL and SUGGESTED; null gives false. applyEditChanges calls it before
     * resetting the state. After the suggestions close (SUGGESTED) the action button is enabled
     * with switchTrackListToDetail, and after an address commit (ADDRESSES) it is disabled with no
     * handler.
     */
    private boolean canSelectCrew()
    {
        return currentEdit != null
                && currentEdit != CurrentParamEdit.ADDRESSES
                && currentEdit != CurrentParamEdit.CREW_GROUP
                && currentEdit != CurrentParamEdit.REQUIREMENTS
                && currentEdit != CurrentParamEdit.COMMENT
                && currentEdit != CurrentParamEdit.PHONE
                && currentEdit != CurrentParamEdit.ORDER_TIME;
    }

    /**
     * Acts only while a listener is set. currentEdit becomes ADDRESSES so that the fade handed to
     * closeMapSearch, if it runs after this method, goes from the track list to the detail view
     * and commits the address draft. The order's buttons, hidden while the route was edited, come
     * back under the details, as they do when the route list closes.
     */
    private void closeSuggestedAddresses()
    {
        if (listener != null)
        {
            // animateEditToDetail runs when map search closes. The view it fades from depends on
            // currentEdit at that moment, which is set below.
            listener.closeMapSearch(this::animateEditToDetail);
            listener.setPanelState(true, false);
            // Cleared before the views change, so isSuggestionPending is already false by the time
            // the track list redraws.
            suggestionPending = false;

            if (addressesView != null)
            {
                addressesView.fillContainer();
                addressesView.setVisibility(GONE);
                currentEdit = CurrentParamEdit.ADDRESSES;
            }

            if (trackListView != null)
            {
                trackListView.setVisibility(VISIBLE);
                trackListView.fillContainer();
            }

            // Cleared last, so the next onEditComplete takes the normal commit path.
            suggestedModeActive = false;
        }
    }

    private void sendCrewSwipeEvent()
    {
        // Both analytics helpers send their event name with an empty Bundle.
        Analytics.getInstance().logEvent("on_crew_swipe", new Bundle());
    }

    private void sendCrewSelectFromListEvent()
    {
        Analytics.getInstance().logEvent("on_crew_select_from_list", new Bundle());
    }

    private void setTabTypefaceRegular()
    {
        // Regular weight marks the hint as crew-selection text; setTabTypefaceBold marks
        // order-state text.
        infoMessage.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    /**
     * Click handler of the swipe pager. It acts only when an item is selected, a crew may be
     * chosen (canSelectCrewState: no order, or "driver_refused") and the crew isn't a favourite.
     */
    private void selectCrewFromSwipe(ViewPager viewPager)
    {
        if (swipePagerView != null)
        {
            final Crew selectedCrew = swipePagerView.getSelectedItem();

            OrderManager orderManager = OrderManager.getInstance();
            CrewRepository crewRepository = CrewRepository.getInstance();
            Analytics analytics = Analytics.getInstance();

            if (selectedCrew != null && canSelectCrewState() && !orderManager.isCrewFavourite(selectedCrew))
            {
                // A fresh draft id, then the crew, then the busy flag, and only then
                // fillContainer, so the refresh already sees the new crew in the draft.
                orderManager.generateDraftId();
                orderManager.setOrderCrew(selectedCrew);
                crewRepository.setBusy(true);
                fillContainer();
                if(listener != null)
                {
                    listener.onCrewSelected();
                }
                analytics.setCrewSelectionSource("by_crew_info");
                analytics.trackCrewSelected();
            }
        }
    }

    /**
     * End action of the track-list-to-detail fade. It commits the track-list draft only in
     * ADDRESSES mode. The close button is hidden only for ADDRESSES. The order's buttons, hidden
     * when the route list came back from the addresses, come back under the details, as after Back.
     */
    private void applyEditAndClose()
    {
        if (listener != null)
        {
            if (currentEdit == CurrentParamEdit.ADDRESSES)
            {
                final OrderModel newOrderModel;

                // Commits a new OrderModel built from the track list's draft. A null draft leaves
                // OrderManager's details as they were.
                if (trackListView != null && trackListView.getUpdatedOrder() != null)
                {
                    newOrderModel = new OrderModel(trackListView.getUpdatedOrder());
                    OrderManager.getInstance().setOrderDetails(newOrderModel);
                }
            }

            // The action button is disabled with no handler. The close button shows for every
            // state except ADDRESSES.
            listener.setActionButton(false, null);
            listener.setCloseButtonVisible(currentEdit != CurrentParamEdit.ADDRESSES);
            listener.setPanelState(true, false);
            // The details show again: the state returns to DETAIL, as applyEditChanges leaves it, so
            // the order update's refresh (fillContainer) keeps the crew views hidden above them.
            resetEditStateAfterApply();
        }
    }

    public void setTabTypefaceBold()
    {
        infoMessage.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    private void switchTrackListToDetail()
    {
        // Handler that applyEditChanges binds to the action button after the suggestions close: it
        // fades the route list back to the details.
        crossFadeViews(trackListView, orderDetailView, this::applyEditAndClose);
    }

    /**
     * End action of the editor-to-details fades (through getFinishClickHandler). Each case writes
     * its editor's draft into OrderManager, except SUGGESTED: that case only pushes the
     * suggestions' order into the track list, and the route is committed later in the ADDRESSES
     * pass. A null draft skips the write but not the steps after the switch.
     */
    private void applyEditChanges()
    {
        if (currentEdit != null)
        {
            switch (currentEdit)
            {
                case SUGGESTED:
                    if (trackListView != null && addressesView != null)
                    {
                        // Passed on as it is, not copied, so the track list and the suggestions
                        // then share one OrderModel.
                        final OrderModel newOrderModel = addressesView.getUpdatedOrder();
                        trackListView.setUpdatedOrder(newOrderModel);
                        trackListView.setOrderState(OrderManager.getInstance().getLastOrderStatus());
                        trackListView.fillContainer();
                    }
                    // The crew views the editors left INVISIBLE would lie empty above the route list
                    // and push its last row under Done.
                    hideCrewInfoViews();
                    break;
                case ADDRESSES:
                    if (trackListView.getUpdatedOrder() != null)
                    {
                        final OrderModel draft = new OrderModel(trackListView.getUpdatedOrder());
                        final OrderManager orderManager = OrderManager.getInstance();
                        orderManager.setOrderDetails(draft);

                        // When addresses are a selected requirement, a changed route asks for
                        // payment again and drops the old preliminary cost, which belonged to the
                        // old route.
                        if (orderManager.isRequirementSelected(OrderModel.OrderField.ADDRESSES))
                        {
                            final Order currentOrder = OrderManager.getInstance().getCurrentOrder();
                            if (currentOrder != null)
                            {
                                currentOrder.setPaymentRequested(true);
                                currentOrder.setPreliminaryCost(null);
                            }
                        }
                    }
                    // The details show again, changed or not (Back, or no order update follows): the crew
                    // views the editors left INVISIBLE would lie empty above them.
                    hideCrewInfoViews();
                    break;
                case CREW_GROUP:
                    if (crewGroupPagerView.getUpdatedOrder() != null)
                    {
                        final OrderModel newOrderModel = new OrderModel(crewGroupPagerView.getUpdatedOrder());
                        OrderManager.getInstance().setOrderDetails(newOrderModel);
                    }
                    break;
                case REQUIREMENTS:
                    if (requirementsView.getUpdatedOrder() != null)
                    {
                        // The view's own model is committed without a copy. RequirementsManager
                        // then takes the crew type chosen in it.
                        final OrderModel orderModel = requirementsView.getUpdatedOrder();
                        OrderManager.getInstance().setOrderDetails(orderModel);
                        final CrewType crewType = orderModel.getCrewType();
                        RequirementsManager requirementsManager = RequirementsManager.getInstance();
                        requirementsManager.updateCrewType(crewType);
                    }
                    break;
                case COMMENT:
                    if (commentView.getUpdatedOrder() != null)
                    {
                        final OrderModel orderModel = commentView.getUpdatedOrder();
                        // The comment and phone text are taken from their views at commit time, so
                        // text typed after onEditComplete ran still reaches the order.
                        orderModel.setComment(commentView.getOrderComment());
                        OrderManager.getInstance().setOrderDetails(orderModel);
                    }
                    break;
                case PHONE:
                    if (phoneView.getUpdatedOrder() != null)
                    {
                        final OrderModel orderModel = phoneView.getUpdatedOrder();
                        orderModel.setPhone(phoneView.getPhoneNumber());
                        OrderManager.getInstance().setOrderDetails(orderModel);
                    }
                    break;
                case ORDER_TIME:
                    if (preOrderView.getUpdatedOrder() != null)
                    {
                        final OrderModel newOrderModel = new OrderModel(preOrderView.getUpdatedOrder());
                        OrderManager.getInstance().setOrderDetails(newOrderModel);
                    }
                    break;
            }
        }

        // Runs while currentEdit still names the closed editor, so it acts only after a SUGGESTED
        // close.
        updateSuggestedRouteState();

        if (listener != null)
        {
            // canSelectCrew is evaluated twice, once for the enabled flag and once for the
            // handler. Both reads see the same currentEdit, so a disabled button gets a null
            // handler.
            listener.setActionButton(canSelectCrew(), canSelectCrew() ? this::switchTrackListToDetail : null);
            listener.setCloseButtonVisible(currentEdit == CurrentParamEdit.SUGGESTED);
            // Runs only with a listener. Without one, currentEdit keeps naming the closed editor.
            resetEditStateAfterApply();
        }
    }

    /**
     * End action of the details-to-route fade started by onAddressClick. The panel state is set to
     * false before the route list is built.
     */
    private void startAddressEdit()
    {
        if (listener != null)
        {
            listener.setPanelState(false, false);
        }

        // The track list gets a fresh copy of the details each time, so an edit that was given up
        // earlier leaves nothing behind.
        trackListView.setUpdatedOrder(copyCurrentOrder());
        trackListView.setOrderState(OrderManager.getInstance().getLastOrderStatus());
        trackListView.fillContainer();
        trackListView.setVisibility(VISIBLE);
        // As after the suggestions (applyEditChanges): no empty crew views above the route list.
        hideCrewInfoViews();

        final OrderModel orderModel = OrderManager.getInstance().getOrderDetails();

        if (orderModel != null)
        {
            // -1 is written to OrderManager's own details, not the copy, so no address is marked
            // as being edited when the route opens.
            orderModel.setEditedAddressIndex(-1);
        }

        if (listener != null)
        {
            // The action button finishes through onEditComplete. Dragging is turned off while the
            // route is edited; restoreEditingView turns it on again.
            listener.setActionButton(true, this::onEditComplete);
            listener.setCloseButtonVisible(true);
            // The same label string is used by every editor's action button in this class except
            // the crew-group one.
            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(buttonText);
            listener.showBottomButtons();
            listener.setMainContainerDraggingState(false);
        }
    }

    /**
     * End action of the fade from onPhoneEditClick. The editor works on a copy of the details
     * until the action button commits it.
     */
    private void showPhoneEditor()
    {
        phoneView.setUpdatedOrder(copyCurrentOrder());
        phoneView.update();
        phoneView.setVisibility(VISIBLE);

        if (listener != null)
        {
            listener.setActionButton(true, this::onEditComplete);
            listener.setCloseButtonVisible(true);
            listener.setExtraButtonVisible(false);
            String buttonMsg = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(buttonMsg);
            listener.showBottomButtons();
        }
    }

    private void showCommentEditor()
    {
        commentView.setUpdatedOrder(copyCurrentOrder());
        commentView.fillContainer();
        // The editor views are already VISIBLE from the fade; setting VISIBLE again just matches
        // the other editors' setup.
        commentView.setVisibility(VISIBLE);

        if (listener != null)
        {
            listener.setActionButton(true, this::onEditComplete);
            listener.setCloseButtonVisible(true);
            listener.setExtraButtonVisible(false);
            String buttonMessage = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(buttonMessage);
            listener.showBottomButtons();
        }
    }

    /**
     * If either view is null, nothing is animated and onEnd doesn't run. For example, with
     * currentEdit DETAIL, getViewToHide returns null, so animateEditToDetail does nothing and
     * applyEditChanges is skipped.
     */
    private void crossFadeViews(final View fromView, final View toView, final Runnable onEnd)
    {
        if (fromView == null || toView == null)
        {
            return;
        }

        fromView.animate()
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(ANIMATION_DURATION_MS)
                .withEndAction(() ->
                {
                    // After fading out, the hidden view gets alpha 1 again, so a later plain
                    // setVisibility(VISIBLE) shows it fully opaque.
                    fromView.setVisibility(GONE);
                    fromView.setAlpha(1f);
                })
                .start();

        // Alpha goes to 0 before the view is made visible, so it never appears at full opacity
        // before the fade-in starts.
        toView.setAlpha(0f);
        toView.setVisibility(VISIBLE);
        toView.animate()
                .alpha(1f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(ANIMATION_DURATION_MS)
                .withEndAction(onEnd)
                .start();
    }

    /**
     * SUGGESTED steps back to ADDRESSES, because the route list is still open. The six editors
     * step to DETAIL. DETAIL reaches the default case and returns, so it stays DETAIL. Null skips
     * the switch and becomes DETAIL.
     */
    private void resetEditStateAfterApply()
    {
        CurrentParamEdit nextEdit = CurrentParamEdit.DETAIL;

        if (currentEdit != null)
        {
            switch (currentEdit)
            {
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                case CREW_GROUP:
                case ADDRESSES:
                    nextEdit = CurrentParamEdit.DETAIL;
                    break;
                case SUGGESTED:
                    nextEdit = CurrentParamEdit.ADDRESSES;
                    break;
                default:
                    return;
            }
        }

        currentEdit = nextEdit;
    }

    /**
     * Returns the open editor's view only when the order can still be refused. Otherwise, or with
     * currentEdit null, it returns the details. rememberEditingView and getViewToAlphaAnimation
     * use it.
     */
    private View getCurrentEditView()
    {
        if (currentEdit != null && OrderManager.getInstance().isOrderRefusable())
        {
            switch (currentEdit)
            {
                case REQUIREMENTS:
                    return requirementsView;

                case ADDRESSES:
                    return trackListView;

                case CREW_GROUP:
                    return crewGroupPagerView;

                case SUGGESTED:
                    return addressesView;

                case DETAIL:
                    return orderDetailView;

                case COMMENT:
                    return commentView;

                case PHONE:
                    return phoneView;

                case ORDER_TIME:
                    return preOrderView;
            }
        }

        return orderDetailView;
    }

    /**
     * Every editor-to-details fade in onEditComplete and animateEditToDetail ends with
     * applyEditChanges.
     */
    private Runnable getFinishClickHandler()
    {
        return this::applyEditChanges;
    }

    /**
     * Null for DETAIL and for a null currentEdit. crossFadeViews then skips the fade and its end
     * action.
     */
    private View getViewToHide()
    {
        if (currentEdit != null)
        {
            switch (currentEdit)
            {
                case REQUIREMENTS:
                    return requirementsView;

                case ADDRESSES:
                    return trackListView;

                case CREW_GROUP:
                    return crewGroupPagerView;

                case SUGGESTED:
                    return addressesView;
                case COMMENT:
                    return commentView;
                case PHONE:
                    return phoneView;
                case ORDER_TIME:
                    return preOrderView;
            }
        }

        return null;
    }

    /**
     * SUGGESTED fades back to the route list. Every other value, and null, falls through to the
     * details.
     */
    private View getViewToShow()
    {
        if(currentEdit != null)
        {
            switch (currentEdit)
            {
                case REQUIREMENTS:
                case ADDRESSES:
                case CREW_GROUP:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                    return orderDetailView;

                case SUGGESTED:
                    return trackListView;
            }
        }

        return orderDetailView;
    }

    /**
     * Acts only after the suggestions close. If the route's destination is an empty address, the
     * addresses are replaced by getFilledAddresses' list and the track list is redrawn.
     */
    private void updateSuggestedRouteState()
    {
        if (currentEdit == CurrentParamEdit.SUGGESTED)
        {
            final OrderModel orderModel = OrderManager.getInstance().getOrderDetails();

            if (orderModel != null)
            {
                final AddressBeforeCreating toAddress = orderModel.getDestination();

                if (toAddress != null && toAddress.isEmptyAddress())
                {
                    orderModel.setAddresses(orderModel.getFilledAddresses());
                    trackListView.fillContainer();
                }
            }
        }
    }

    /**
     * End action of the fade from onCrewTypeClick. With no order details, the pager keeps whatever
     * order it had and is still reset and updated.
     */
    private void showCrewGroupEditor()
    {
        OrderModel orderModel = copyCurrentOrder();

        if (orderModel != null)
        {
            crewGroupPagerView.setUpdatedOrder(orderModel);
            crewGroupPagerView.setSelectedCrewType(orderModel.getCrewType());
        }

        crewGroupPagerView.resetPages();
        crewGroupPagerView.update();
        crewGroupPagerView.setVisibility(VISIBLE);

        if (listener != null)
        {
            listener.setActionButton(true, this::onEditComplete);
            listener.setCloseButtonVisible(true);
            // Unlike the other editors, the crew-group editor keeps the extra button and has its
            // own action-button label.
            listener.setExtraButtonVisible(true);
            final String buttonText = getResources().getString(R.string.crew_group_list_select_group_button_msg);
            listener.setActionButtonText(buttonText);
            listener.onCrewGroupEditorShown();
        }
    }

    /**
     * Writes the entered number into OrderManager's details. If it is null, the auth token is
     * used. A number equal to the token gives the same value either way, so in practice the
     * entered number is used whenever it isn't null.
     */
    private void syncPhoneIntoOrder()
    {
        if (phoneView != null)
        {
            String phone = phoneView.getPhoneNumber();
            String authToken = AuthManager.getInstance().getAuthToken();
            final OrderModel orderModel = OrderManager.getInstance().getOrderDetails();

            if (orderModel != null)
            {
                String selectedPhone = phone != null && !phone.equals(authToken)
                        ? phone
                        : authToken;
                orderModel.setPhone(selectedPhone);
            }
        }
    }

    private void setupSwipePagerListener()
    {
        swipePagerView.setListener(this);
        // A tap on the swipe pager picks its current crew through selectCrewFromSwipe.
        swipePagerView.setOnViewPagerClickListener(this::selectCrewFromSwipe);
    }

    /**
     * Sets the crew views for the sheet state. EXPANDED shows the list pager, COLLAPSED shows the
     * hint, SELECTION shows the swipe pager (or the hint when no crews are available), and STATUS
     * shows the crew info. Placeholders are hidden only on the EXPANDED, COLLAPSED and
     * SELECTION-with-crews paths. STATUS, SELECTION without crews, and a null state return before
     * that.
     */
    private void updateCrewViewsVisibility()
    {
        if (animatingState == BottomSheetState.EXPANDED)
        {
            crewPagerView.setVisibility(VISIBLE);
            swipePagerView.setVisibility(GONE);
            crewInfoView.setVisibility(GONE);
            infoMessage.setVisibility(GONE);
        }
        else if (animatingState == BottomSheetState.COLLAPSED)
        {
            crewPagerView.setVisibility(GONE);
            swipePagerView.setVisibility(GONE);
            crewInfoView.setVisibility(GONE);
            infoMessage.setVisibility(VISIBLE);
        }
        else if (animatingState == BottomSheetState.SELECTION)
        {
            if (!OrderManager.getInstance().hasCrewsAvailable())
            {
                crewInfoView.setVisibility(GONE);
                crewPagerView.setVisibility(GONE);
                swipePagerView.setVisibility(GONE);
                infoMessage.setVisibility(VISIBLE);
                return;
            }
            else
            {
                crewPagerView.setVisibility(GONE);
                swipePagerView.setVisibility(VISIBLE);
                infoMessage.setVisibility(GONE);
                crewInfoView.setVisibility(GONE);
            }
        }
        else if (animatingState == BottomSheetState.STATUS)
        {
            crewPagerView.setVisibility(GONE);
            swipePagerView.setVisibility(GONE);
            infoMessage.setVisibility(GONE);
            crewInfoView.setVisibility(VISIBLE);
            return;
        }
        else
        {
            return;
        }

        hidePlaceHolders();
    }

    /**
     * Returns a new OrderModel built from OrderManager's details, or null when there are none. The
     * editors work on this so that Back leaves the stored details as they were.
     */
    private OrderModel copyCurrentOrder()
    {
        OrderModel orderModel = OrderManager.getInstance().getOrderDetails();

        if (orderModel != null)
        {
            return new OrderModel(orderModel);
        }

        return null;
    }

    private void showPreOrderEditor()
    {
        preOrderView.setUpdatedOrder(copyCurrentOrder());
        preOrderView.update();
        preOrderView.setVisibility(VISIBLE);

        if (listener != null)
        {
            listener.setActionButton(true, this::onEditComplete);
            listener.setCloseButtonVisible(true);
            listener.setExtraButtonVisible(false);
            // The time editor also sets the panel state to false, which the phone and comment
            // editors don't do.
            listener.setPanelState(false, false);
            String btnText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(btnText);
        }
    }

    private void hideSwipePagers()
    {
        crewPagerView.setVisibility(GONE);
        swipePagerView.setVisibility(GONE);
    }

    private boolean hasActiveOrderAddress()
    {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        return currentOrder != null && currentOrder.getCrew() != null;
    }

    /**
     * Chooses how the crew area refreshes from orderState. A null orderState, or any value other
     * than the three shown, does nothing.
     */
    private void updateCrewsTabState()
    {
        if (orderState != null)
        {
            switch (orderState)
            {
                case UPDATING_CREATED_ORDER_STATE:
                    hidePlaceholderInfo();
                    restoreCreatedOrderCrew();
                    setTabTypefaceBold();
                    break;
                case ORDER_AUTO_SEARCH:
                    resetEditIfOrderEnded();
                    setAutoSearchText(true);
                    setTabTypefaceBold();
                    break;
                case SELECTING_AVAILABLE_CREW:
                    refreshCrewList();
                    setTabTypefaceRegular();
                    break;
            }
        }
    }

    private void showRequirementsEditor()
    {
        // setActive(true) here is paired with setActive(false) in onEditComplete, on the branch
        // where the crew-group pager fades back to the details.
        requirementsView.setUpdatedOrder(copyCurrentOrder());
        requirementsView.setVisibility(VISIBLE);
        requirementsView.setActive(true);
        requirementsView.fillContainer();

        if (listener != null)
        {
            listener.setActionButton(true, this::onEditComplete);
            listener.setCloseButtonVisible(true);
            listener.setExtraButtonVisible(false);
            String buttonMsg = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(buttonMsg);
        }
    }

    /**
     * Если у заказа закончился жизненный цикл, то нужно выйти из режима подсказки адреса. Равно как и из редактирования.
     */
    private void resetEditIfOrderEnded()
    {
        if (listener != null)
        {
            Order currentOrder = OrderManager.getInstance().getCurrentOrder();
            // Both the ended order and a pending reset request clear currentEdit. The request is
            // consumed either way, and both are ignored while no listener is set.
            if (currentOrder == null || resetEditPending)
            {
                resetEditPending = false;
                currentEdit = null;
            }
        }

        // Placeholders and pagers are hidden whether or not a listener is set.
        hidePlaceHolders();
        hideSwipePagers();
    }

    private String buildCrewInfoText(Crew selectedCrew, List<Crew> listSource)
    {
        return String.format(CONTENT_INFO_FORMAT, currentTab,
                selectedCrew, AppLogger.getInstance().formatListSize(listSource));
    }

    /**
     * End action of the route-to-suggestions fade. The track list is redrawn while hidden so that
     * its draft is current before it is handed to the suggestions as their order.
     */
    private void showAddressSuggestions()
    {
        orderDetailView.setVisibility(GONE);
        trackListView.setVisibility(GONE);
        trackListView.fillContainer();
        addressesView.setUpdatedOrder(trackListView.getUpdatedOrder());
        addressesView.fillContainer();
        addressesView.setVisibility(VISIBLE);

        if (listener != null)
        {
            // The action button is disabled but keeps onEditComplete as its handler, and the host
            // is told the suggestions are up.
            listener.setActionButton(false, this::onEditComplete);
            listener.setCloseButtonVisible(true);
            listener.onSuggestedAddressesShown();
            String buttonMsg = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(buttonMsg);
        }
    }

    /**
     * Picks the draft crew from the current tab's list and syncs the swipe pager. The first crew
     * is auto-picked only when the user hasn't picked one and the list is non-empty, and either a
     * route is set or the last status is "driver_refused". Example: NEAREST with three crews and a
     * route makes the first crew selectedCrew, and it is written to the draft unless it is a
     * favourite. Any other case clears the draft crew.
     */
    private void refreshCrewList()
    {
        OrderManager orderManager = OrderManager.getInstance();
        CrewRepository crewRepository = CrewRepository.getInstance();
        Crew selectedCrew = orderManager.getSelectedCrew();

        if (hasDraftCrew())
        {
            // The pager is shown only if a draft crew already exists. updateCrewViewsVisibility at
            // the end decides the final visibility.
            swipePagerView.setVisibility(VISIBLE);
        }

        crewInfoView.setVisibility(GONE);


        List<Crew> listSource = null;

        if (currentTab.equals(CrewSortOrder.NEAREST))
        {
            listSource = crewRepository.getAvailableCrewsSorted();
        }
        else if (currentTab.equals(CrewSortOrder.MOST_RATED))
        {
            listSource = crewRepository.getAvailableCrewsCopy();
        }
        else if (currentTab.equals(CrewSortOrder.FAVOURITE))
        {
            listSource = crewRepository.getUniqueAvailableCrews();
        }

        if ((!listItemSelected && listSource != null && !listSource.isEmpty() && orderManager.hasRouteSet()) ||
                (!listItemSelected && orderManager.getLastOrderStatus() != null
                        && orderManager.getLastOrderStatus().equals("driver_refused")
                        && listSource != null && !listSource.isEmpty()))
        {
            //при изначальном открытии выбирается первый попавшийся экипаж
            selectedCrew = listSource.get(0);
            //Устанавливаем экипаж в черновик заказа только если он не является избранным
            boolean selectedCrewIsFavourite = orderManager.isCrewFavourite(selectedCrew);
            if (!selectedCrewIsFavourite)
                orderManager.setOrderCrew(selectedCrew);
        }
        else
        {
            orderManager.setOrderCrew(null);
        }

        AppLogger.getInstance().debug(OrderContentView.class, buildCrewInfoText(selectedCrew, listSource));

        //если выбранного экипажа нет в прежнем списке, сообщаем об этом слушателю
        if (crewItems != null && selectedCrew != null && !crewRepository.containsCrew(crewItems, selectedCrew))
        {
            if (!crewItems.isEmpty())
            {
                if (listener != null)
                {
                    listener.onCrewSelectionChanged(selectedCrew);
                }
            }
            else
            {
                if (listener != null)
                {
                    listener.onCrewSelectionChanged(null);
                }
            }
        }

        // The listener gets null here on every call that has a listener. A non-null crew is
        // reported again below only when the pager already has a selection.
        if (listener != null)
        {
            listener.onCrewSelectionChanged(null);
        }

        if (listSource != null)
        {
            // A changed list replaces the pager items and clears the draft crew, even one
            // auto-picked above. The unchanged case keeps both.
            final boolean crewListSame = crewRepository.isSameList(crewItems, listSource);

            if (!crewListSame)
            {
                swipePagerView.setItems(listSource);
                orderManager.setOrderCrew(null);
            }
        }
        else
        {
            // No list for the tab: crewItems is cleared here, and the null is saved again at the
            // end.
            crewItems = null;
            swipePagerView.setItems(null);

            if (listener != null)
            {
                listener.onCrewSelectionChanged(null);
            }
        }

        if (selectedCrew != null)
        {
            //Проверяем нигде ли не выбран экипаж в списке, если не выбран то выбираем его.
            if (swipePagerView.getSelectedItem() == null)
            {
                // With no pager selection, the items are reloaded only when the chosen crew is in
                // the list.
                final Crew armedCrew = crewRepository.findCrew(listSource, selectedCrew);
                if (armedCrew != null)
                {
                    swipePagerView.setItems(listSource);
                }
            }
            else
            {
                // Crews are matched by id, so an equal crew in a new object doesn't move the
                // pager.
                if (swipePagerView.getSelectedItem().getId() != selectedCrew.getId())
                {
                    swipePagerView.setSelectedItem(selectedCrew);
                }

                if (listener != null)
                {
                    listener.onCrewSelectionChanged(selectedCrew);
                }
            }
        }

        // Saved last, so the next call compares against the list shown now.
        crewItems = listSource;
        setDetailClickEnabled(true);

        updateCrewViewsVisibility();
    }

    public void hidePlaceholderInfo()
    {
        infoMessage.setVisibility(GONE);
    }

    /**
     * Used once an order exists. The current order's crew wins over OrderManager's selected crew,
     * and whichever is used becomes a one-item crewItems. The crew info is shown only when no edit
     * state is set.
     */
    private void restoreCreatedOrderCrew()
    {
        final OrderManager orderManager = OrderManager.getInstance();
        final Order currentOrder = orderManager.getCurrentOrder();
        Crew crewWithRoute = currentOrder != null && currentOrder.getCrew() != null ? currentOrder.getCrew() : null;
        final Crew selectedCrew = orderManager.getSelectedCrew();

        if (crewWithRoute != null)
        {
            crewItems = new ArrayList<>();
            crewItems.add(crewWithRoute);
            orderManager.setOrderCrew(crewWithRoute);
            crewInfoView.setContent(currentOrder);
            crewsPagerPlaceholder.setVisibility(GONE);
            singleLinePlaceholder.setVisibility(GONE);
            doubleLinePlaceholder.setVisibility(GONE);
            crewInfoView.fillContainer();

            if (currentEdit == null)
            {
                crewInfoView.setVisibility(VISIBLE);
            }
        }
        else if (selectedCrew != null)
        {
            crewItems = new ArrayList<>();
            crewItems.add(selectedCrew);
            crewInfoView.setContent(currentOrder);
            crewInfoView.fillContainer();

            if (currentEdit == null)
            {
                crewInfoView.setVisibility(VISIBLE);
            }
        }

        if (crewItems != null && !crewItems.isEmpty())
        {
            // The pager gets the one crew even though it is hidden a few lines below, so a later
            // showSwipePager has an item to show.
            swipePagerView.setItems(crewItems);
        }

        OrderManager.getInstance().isOrderRefusable();

        // Detail rows stay tappable only while the order can still be refused.
        setDetailClickEnabled(OrderManager.getInstance().isOrderRefusable());

        swipePagerView.setVisibility(GONE);
        infoMessage.setVisibility(GONE);
        crewPagerView.setVisibility(GONE);
        hideSwipePagers();

        // Example: an order that can't be refused, has a crew and a listener set clears
        // currentEdit here. So does a pending source edit, which is consumed at the same time.
        if (!OrderManager.getInstance().isOrderRefusable()
                && (crewWithRoute != null || selectedCrew != null) && listener != null
                && (hasActiveOrderAddress() || sourceEditPending))
        {
            sourceEditPending = false;
            currentEdit = null;
        }
    }

    /**
     * The cost progress and cost text become GONE here, not INVISIBLE, so they give up their
     * space.
     */
    private void hideAllEditViews()
    {
        trackListView.setVisibility(GONE);
        addressesView.setVisibility(GONE);
        crewGroupPagerView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        costLoadProgress.setVisibility(GONE);
        preliminaryCostText.setVisibility(GONE);
    }

    /**
     * With ADDRESSES it fades the route list into the details, and with SUGGESTED the suggestions
     * into the route list. With DETAIL or null the view to hide is null, so nothing runs.
     */
    private void animateEditToDetail()
    {
        crossFadeViews(getViewToHide(), getViewToShow(), getFinishClickHandler());
    }

    /**
     * When the order reaches one of these states while the crew-group, requirements, comment, time
     * or phone editor is open, the editor fades back to the details without applyEditChanges, so
     * its draft is not committed. currentEdit is not changed here.
     */
    private void handleOrderStateChange()
    {
        final Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        if (currentOrder == null)
        {
            return;
        }

        String state = currentOrder.getState();

        if (state == null || state.isEmpty())
        {
            return;
        }

        switch (state)
        {
            case "client_inside":
            case "waiting_confirm":
            case "driver_refused":
                if (currentEdit == CurrentParamEdit.CREW_GROUP
                        || currentEdit == CurrentParamEdit.REQUIREMENTS
                        || currentEdit == CurrentParamEdit.COMMENT
                        || currentEdit == CurrentParamEdit.ORDER_TIME
                        || currentEdit == CurrentParamEdit.PHONE)
                {
                    // These states also disable the action button and hide the extra button once
                    // the fade ends.
                    crossFadeViews(getViewToHide(), orderDetailView, this::resetActionButtons);
                }
                break;
            case "crew_at_place":
            case "crew_assigned":
                if (currentEdit == CurrentParamEdit.CREW_GROUP
                        || currentEdit == CurrentParamEdit.REQUIREMENTS
                        || currentEdit == CurrentParamEdit.COMMENT
                        || currentEdit == CurrentParamEdit.ORDER_TIME
                        || currentEdit == CurrentParamEdit.PHONE)
                {
                    crossFadeViews(getViewToHide(), orderDetailView, null);
                }
                break;
        }
    }

    /**
     * Takes the keyboard from the comment or phone field when one of those is open, and from this
     * container otherwise. A released comment or phone view makes it return without hiding the
     * keyboard.
     */
    private void hideKeyboardForEdit()
    {
        if (currentEdit == CurrentParamEdit.COMMENT)
        {
            if (commentView == null)
            {
                return;
            }

            hideKeyboard(commentView);
        }
        else if (currentEdit == CurrentParamEdit.PHONE)
        {
            if (phoneView == null)
            {
                return;
            }

            hideKeyboard(phoneView);
        }
        else
        {
            hideKeyboard(this);
        }
    }

    private void hidePlaceHolders()
    {
        crewsPagerPlaceholder.setVisibility(GONE);
        singleLinePlaceholder.setVisibility(GONE);
        doubleLinePlaceholder.setVisibility(GONE);
    }

    public void resetActionButtons()
    {
        if (listener != null)
        {
            listener.setExtraButtonVisible(false);
            listener.setActionButton(false, null);
        }
    }

    /**
     * With force false, nothing happens unless a current order exists. The pre-order text is used
     * when either the current order or the draft is a pre-order, and its time comes from the
     * current order. The minimum height is set only on the auto-search branch.
     */
    private void setAutoSearchText(boolean force)
    {
        final Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        final OrderModel draft = OrderManager.getInstance().getDraft();

        if (currentOrder != null || force)
        {
            if ((currentOrder != null && currentOrder.isPreOrder())
                    || (draft != null && draft.isPreOrder()))
            {
                String pattern = getContext().getString(R.string.pre_order_accepted_message, OrderDateUtils.getOrderTimeText(currentOrder, true));
                infoMessage.setText(pattern);
            }
            else
            {
                infoMessage.setText(R.string.order_list_state_auto_search);
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
            }

            infoMessage.setVisibility(VISIBLE);
        }
    }

    private void initAnimatingState()
    {
        // The repository's default chooses the starting sheet state, COLLAPSED or EXPANDED, before
        // any state is pushed in from outside.
        BottomSheetState nextState = CrewRepository.getInstance().isCollapsedByDefault()
                ? BottomSheetState.COLLAPSED
                : BottomSheetState.EXPANDED;
        setAnimatingContainerState(nextState);
    }

    private void setupCommentView()
    {
        if (commentView != null)
        {
            commentView.setListener(this);
            commentView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void setupCrewGroupView()
    {
        if (crewGroupPagerView != null)
        {
            crewGroupPagerView.setListener(this);
            crewGroupPagerView.setWorkMode(CrewGroupDetailInfoPagerView.WorkMode.ORDER_EDIT);

            // A tab-layout indicator is attached only when this view lives in SelectCrewActivity.
            if (getContext() instanceof SelectCrewActivity)
            {
                final SelectCrewActivity selectCrewActivity = (SelectCrewActivity) getContext();
                crewGroupPagerView.setIndicator(selectCrewActivity.getTabLayout());
            }
        }
    }

    private void setupDetailView()
    {
        orderDetailView.setListener(this);
    }

    private void setupPhoneView()
    {
        if (phoneView != null)
        {
            phoneView.setListener(this);
            // The phone and pre-order editors take MenuCommentView's work mode constant.
            phoneView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void setupPreOrderView()
    {
        if (preOrderView != null)
        {
            preOrderView.setListener(this);
            preOrderView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
            // The time picker is prepared once, here during init, rather than each time the editor
            // opens.
            preOrderView.initPicker();
        }
    }

    /**
     * Finishes the open editor. It records field values into OrderManager's details, then fades
     * the editor out. Saving the editor's draft happens in applyEditChanges when the fade ends,
     * about 150 ms later.
     */
    public void onEditComplete()
    {
        // In suggestions mode it only closes map search and returns, so no editor state is
        // touched.
        if (suggestedModeActive && listener != null)
        {
            closeSuggestedAddresses();
            return;
        }

        hideKeyboardForEdit();

        final OrderModel orderModel = OrderManager.getInstance().getOrderDetails();

        if (listener != null && currentEdit == CurrentParamEdit.CREW_GROUP)
        {
            listener.setExtraButtonVisible(false);

            // Group data is reloaded only after markCrewGroupRefreshPending. The flag is cleared
            // at the end whichever branch ran.
            if (crewGroupRefreshPending && crewGroupPagerView != null)
            {
                crewGroupPagerView.refreshGroups();
            }
        }
        else
        {
            if (currentEdit == CurrentParamEdit.PHONE)
            {
                String phone = phoneView.getPhoneNumber();

                // A non-empty number that fails validation opens a dialog that can't be cancelled
                // and returns, so the phone editor stays open. The dialog only appears when hosted
                // by an AppCompatActivity.
                if (phone != null && !phone.isEmpty() && !AuthManager.getInstance().isValidPhone(phone))
                {
                    if (getContext() instanceof AppCompatActivity)
                    {
                        FragmentActivity activity = (AppCompatActivity) getContext();
                        final PhoneToDialDialog phoneToDialDialog = new PhoneToDialDialog();
                        phoneToDialDialog.setListener(this);
                        phoneToDialDialog.setCancelable(false);
                        phoneToDialDialog.show(activity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                    }
                    return;
                }
                else if (phone == null || phone.isEmpty())
                {
                    if (orderModel != null)
                    {
                        // An empty or null number falls back to the auth token.
                        phone = AuthManager.getInstance().getAuthToken();
                        orderModel.setPhone(phone);
                    }
                }
                else
                {
                    if (orderModel != null)
                    {
                        orderModel.setPhone(phone);
                    }
                }
            }
            else if (currentEdit == CurrentParamEdit.REQUIREMENTS)
            {
                // INVISIBLE keeps the cost line's space while its progress is hidden.
                preliminaryCostText.setVisibility(INVISIBLE);
                costLoadProgress.setVisibility(GONE);
            }
            else if (currentEdit == CurrentParamEdit.COMMENT)
            {
                final String comment = commentView.getOrderComment();

                if (orderModel != null)
                {
                    orderModel.setComment(comment);
                }
            }
            else if (currentEdit == CurrentParamEdit.SUGGESTED)
            {
                if (orderModel != null)
                {
                    // -1 means no address is being edited once the suggestions close.
                    orderModel.setEditedAddressIndex(-1);
                }

                if (listener != null)
                {
                    listener.setMainContainerDraggingState(false);
                    hideKeyboardForEdit();
                }
            }
        }

        // The crew info keeps its space but is hidden during the fade, and the details are filled
        // before they can fade in.
        crewInfoView.setVisibility(INVISIBLE);
        orderDetailView.fillContainer();
        final View viewToShow = getViewToShow();
        final View viewToHide = getViewToHide();
        crossFadeViews(viewToHide, viewToShow, getFinishClickHandler());

        // Follow-up actions depend on the views that were just faded. Example: CREW_GROUP fades
        // its pager into the details, so the panel state is set, the indicator hidden and
        // requirements made inactive. SUGGESTED fades the suggestions into the route list, so
        // onAddressesListShown fires. ADDRESSES hides the route list, so only the panel state is
        // set.
        if (viewToShow instanceof OrderDetailView && viewToHide instanceof CrewGroupDetailInfoPagerView)
        {
            if (listener != null)
            {
                listener.setPanelState(true, false);
                listener.setIndicatorVisible(false);
            }

            requirementsView.setActive(false);
            infoMessage.setVisibility(GONE);
        }
        else
        {
            if (viewToShow instanceof MenuTrackListView && viewToHide instanceof MenuComboAddressesView)
            {
                if (listener != null)
                {
                    listener.onAddressesListShown();
                }
            }
            else if (viewToHide instanceof MenuTrackListView)
            {
                if (listener != null)
                {
                    listener.setPanelState(true, false);
                }
            }
        }

        crewGroupRefreshPending = false;
    }

    /**
     * Opens map search on the current point. closeSuggestedAddresses is the callback for when it
     * closes. suggestedModeActive is set only when a listener exists, but address search activity
     * and analytics are recorded in any case.
     */
    @Override
    public void onBackClick()
    {
        hideKeyboardForEdit();
        currentEdit = CurrentParamEdit.SUGGESTED;
        suggestionPending = true;

        if (listener != null)
        {
            listener.openMapSearch(pointType, addressesView.getUpdatedOrder(), this::closeSuggestedAddresses);
            suggestedModeActive = true;
        }

        AddressSearch.getInstance().setMapSearchActive(true);
        Analytics.getInstance().trackMapSearchOpened();
        Analytics.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    /**
     * Sets up the crew area by order state: "new" shows auto-search text, and "driver_refused"
     * shows the crew info with the order. Any other state, a missing order or a null state changes
     * nothing.
     */
    public void openAddressesEditorState()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order == null)
        {
            return;
        }

        String orderState = order.getState();

        if (orderState == null)
        {
            return;
        }

        switch (orderState)
        {
            case "new":
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                doubleLinePlaceholder.setVisibility(GONE);
                setAutoSearchText(false);
                break;
            case "driver_refused":
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                doubleLinePlaceholder.setVisibility(GONE);
                crewInfoView.setContent(order);
                crewInfoView.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Shows only the swipe pager and hides every editor. editingView is cleared so that
     * restoreEditingView falls back to the details, while currentEdit is kept.
     */
    public void showCrewSelection()
    {
        infoMessage.setVisibility(GONE);
        crewInfoView.setVisibility(GONE);
        crewPagerView.setVisibility(GONE);
        swipePagerView.setVisibility(VISIBLE);
        crewPagerView.setAlpha(1f);
        trackListView.setVisibility(GONE);
        addressesView.setVisibility(GONE);
        crewGroupPagerView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        editingView = null;
    }

    @Override
    public void onDone()
    {
        // onEditComplete hides the keyboard again, so this first call only makes it go sooner.
        hideKeyboardForEdit();
        onEditComplete();
    }

    /**
     * Does nothing unless the draft has a crew. Otherwise it shows only the crew info at full
     * opacity, and resets the pagers' alpha for their next appearance.
     */
    public void showCrewInfoState()
    {
        if (hasDraftCrew())
        {
            infoMessage.setVisibility(GONE);
            crewInfoView.setVisibility(VISIBLE);
            crewInfoView.setAlpha(1f);
            crewPagerView.setVisibility(GONE);
            swipePagerView.setVisibility(GONE);
            swipePagerView.setAlpha(1f);
            crewPagerView.setAlpha(1f);
            orderDetailView.setVisibility(GONE);
            trackListView.setVisibility(GONE);
            addressesView.setVisibility(GONE);
            crewGroupPagerView.setVisibility(GONE);
            requirementsView.setVisibility(GONE);
            commentView.setVisibility(GONE);
            phoneView.setVisibility(GONE);
            preOrderView.setVisibility(GONE);
            editingView = null;
        }
    }

    @Override
    public void resetSelection()
    {

    }

    public boolean isRequirementsEditing()
    {
        return currentEdit != null && currentEdit == CurrentParamEdit.REQUIREMENTS;
    }

    /**
     * Brings back the remembered editor, or the details when none is remembered, and hides the
     * crew views at alpha 0. The details are scrolled to top whenever they aren't the remembered
     * view, so with editingView null they are shown and scrolled. finallyMove also forgets the
     * editor and sets DETAIL. Dragging is switched back on.
     */
    public void restoreEditingView(boolean finallyMove)
    {
        crewInfoView.setVisibility(GONE);
        crewInfoView.setAlpha(0f);
        infoMessage.setVisibility(GONE);
        infoMessage.setAlpha(0f);
        swipePagerView.setVisibility(GONE);
        crewPagerView.setVisibility(GONE);

        if (editingView != null)
        {
            editingView.setVisibility(VISIBLE);
            editingView.setAlpha(1f);
        }
        else
        {
            orderDetailView.setVisibility(VISIBLE);
            orderDetailView.setAlpha(1f);
        }

        if (trackListView != editingView)
        {
            trackListView.setVisibility(GONE);
        }

        if (addressesView != editingView)
        {
            addressesView.setVisibility(GONE);
        }

        if (crewGroupPagerView != editingView)
        {
            crewGroupPagerView.setVisibility(GONE);
        }
        else
        {
            if (listener != null)
            {
                listener.onCrewGroupEditorRestored();
            }
        }

        if (requirementsView != editingView)
        {
            requirementsView.setVisibility(GONE);
        }

        if (commentView != editingView)
        {
            commentView.setVisibility(GONE);
        }

        if (phoneView != editingView)
        {
            phoneView.setVisibility(GONE);
        }

        if (preOrderView != editingView)
        {
            preOrderView.setVisibility(GONE);
        }

        if (orderDetailView != editingView)
        {
            orderDetailView.scrollToTop();
        }

        if (finallyMove)
        {
            editingView = null;
            currentEdit = CurrentParamEdit.DETAIL;
        }

        if (listener != null)
        {
            listener.setMainContainerDraggingState(true);
        }
    }

    public void hideDetailIfSelectingCrew()
    {
        // Only in crew selection are the details and all editors hidden; other stages keep them.
        if (orderState == OrderProcessStage.SELECTING_AVAILABLE_CREW)
        {
            orderDetailView.setVisibility(GONE);
            hideAllEditViews();
        }
    }

    @Override
    public void onFavoriteAddRequested()
    {
        FavoriteAddressActivity.startForResult(getContext());
    }

    public boolean isSuggestionPending()
    {
        return suggestionPending;
    }

    @Override
    public void onAddStopRequested()
    {
        // Stops can be added only while the order can be refused. The suggestions open in STOP
        // mode for the arrival point.
        if (OrderManager.getInstance().isOrderRefusable())
        {
            pointType = AddressSelectionType.ARRIVAL;

            if (addressesView != null)
            {
                addressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
            }

            showSuggestedAddresses();
        }
    }

    public boolean isCrewInfoHidden()
    {
        return crewInfoView.isCrewInfoHidden();
    }

    public boolean isOrderUpdating()
    {
        // Tied to setSwipeEnabled. INVISIBLE counts as updating as well, since only GONE means
        // idle.
        return orderUpdateProgress.getVisibility() != GONE;
    }

    public void rememberEditingView()
    {
        // Only a real editor is remembered. DETAIL and null leave the earlier editingView in
        // place.
        if (isEditing())
        {
            editingView = getCurrentEditView();
        }
    }

    @Override
    public void onDialogHidden()
    {

    }

    public boolean isEditingSuggested()
    {
        return currentEdit != null && currentEdit ==
                CurrentParamEdit.SUGGESTED;
    }

    public boolean hasDraftCrew()
    {
        OrderModel draft = OrderManager.getInstance().getDraft();
        // True only when the draft exists and has a crew. Several show methods use it to pick crew
        // info over the hint.
        return draft != null && draft.getCrew() != null;
    }

    public void onKeyboardShown()
    {

    }

    public boolean isEditingComment()
    {
        return currentEdit != null && currentEdit == CurrentParamEdit.COMMENT;
    }

    public void requestEditReset()
    {
        // The reset takes effect on the next ORDER_AUTO_SEARCH refresh through
        // resetEditIfOrderEnded. The details become editable at once.
        resetEditPending = true;
        orderDetailView.setEditable();
    }

    @Override
    public void onTabSelected(Integer tabNumber)
    {
        // An unknown tab number keeps the old tab but still runs the refresh below.
        if (tabNumber == null)
            return;

        if (tabNumber.equals(TAB_NEAREST))
        {
            currentTab = CrewSortOrder.NEAREST;
        } else if (tabNumber.equals(TAB_MOST_RATED))
        {
            currentTab = CrewSortOrder.MOST_RATED;
        } else if (tabNumber.equals(TAB_FAVOURITE))
        {
            currentTab = CrewSortOrder.FAVOURITE;
        }

        // The draft crew is cleared on a tab change unless auto-pay is on.
        if (!OrderManager.getInstance().isAutoPayEnabled())
        {
            OrderManager.getInstance().setOrderCrew(null);
        }

        // Cleared before the refresh so refreshCrewList may auto-pick the new tab's first crew.
        listItemSelected = false;
        updateCrewsTabState();

        if (listener != null)
        {
            listener.onTabChanged(currentTab);
        }

        // The hint's text and minimum height follow whether the new tab has crews; its visibility
        // is left as it is.
        if (hasCrewsForCurrentTab())
        {
            infoMessage.setText(R.string.select_crew_open_list);
            infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
        } else
        {
            infoMessage.setText(R.string.available_crews_no_available_crews);
            infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
        }

        // A tab change is logged under the swipe event name.
        sendCrewSwipeEvent();
    }

    /**
     * Same entry into map search as onBackClick, but without keyboard handling or analytics,
     * and only when both listener and addressesView exist.
     */
    public void onMapSearchRequested()
    {
        if (listener != null && addressesView != null)
        {
            currentEdit = CurrentParamEdit.SUGGESTED;
            suggestionPending = true;
            listener.openMapSearch(pointType,
                    addressesView.getUpdatedOrder(), this::closeSuggestedAddresses);
            suggestedModeActive = true;
        }
    }

    public boolean isEditingCrewGroup()
    {
        // isEditingCrewGroup and the similar checks below return false for null, so they hold only
        // while that editor is open.
        return currentEdit != null && currentEdit == CurrentParamEdit.CREW_GROUP;
    }

    /**
     * Finishes the crew-group editor through onEditComplete. Any other open editor is left as it
     * is.
     */
    public void closeCrewGroup()
    {
        if (isEditingCrewGroup())
        {
            onEditComplete();
        }
    }

    public void markSourceEditPending()
    {
        // Consumed by restoreCreatedOrderCrew, which then clears currentEdit.
        sourceEditPending = true;
    }

    @Override
    public void onSwipeCompleted()
    {

    }

    public boolean isShowingDetail()
    {
        // False for null, so a fresh view that has never shown the details isn't "showing detail".
        return currentEdit != null && currentEdit == CurrentParamEdit.DETAIL;
    }

    public void hideCrewViews()
    {
        swipePagerView.setVisibility(GONE);
        crewInfoView.setVisibility(GONE);
    }

    public boolean isEditing()
    {
        // Any editor, including SUGGESTED and ADDRESSES. Null and DETAIL give false.
        return currentEdit != null && currentEdit != CurrentParamEdit.DETAIL;
    }

    public void markCrewGroupRefreshPending()
    {
        // onEditComplete reloads the groups on the next crew-group close.
        crewGroupRefreshPending = true;
    }

    public boolean isEditingPhone()
    {
        return currentEdit != null && currentEdit == CurrentParamEdit.PHONE;
    }

    public void markCrewEditPending()
    {
        // Consumed by showCrewInfo or showSwipePager.
        crewEditPending = true;
    }

    public boolean isEditingRequirements()
    {
        return currentEdit != null && currentEdit == CurrentParamEdit.REQUIREMENTS;
    }

    /**
     * Sets the no-crews text and height but leaves visibility alone, unlike showNoCrewsMessage.
     */
    public void showNoCrewsText()
    {
        setTabTypefaceRegular();
        infoMessage.setText(R.string.available_crews_no_available_crews);
        infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
    }

    public void onOrderDetailsChanged()
    {
        if (orderDetailView != null)
        {
            orderDetailView.fillContainer();
        }
    }

    @Override
    public void onRequirementsUpdated()
    {
        if (listener != null)
        {
            // Sends the requirements view's draft to the host while editing. OrderManager receives
            // it only on commit.
            listener.onRequirementsChanged(requirementsView.getUpdatedOrder());
        }
    }

    public boolean isEditNotStarted()
    {
        return currentEdit == null;
    }

    public void refreshCrewInfoState()
    {
        crewInfoView.fillContainer();
    }

    public void onRemoveArrivalClick()
    {
        // Acts only when the order is synced. It switches the suggestions to ARRIVAL and shows
        // them before the fade starts.
        if (OrderManager.getInstance().isOrderSynced())
        {
            pointType = AddressSelectionType.ARRIVAL;
            addressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            addressesView.fillContainer();
            addressesView.setVisibility(VISIBLE);

            if (trackListView != null)
            {
                OrderModel orderModel = trackListView.getUpdatedOrder();

                if (orderModel != null)
                {
                    orderModel.setDestination(null);
                    // The index comes from the count after setDestination(null), minus one. With a
                    // count of 3 the index is 2, the last position.
                    int stops = orderModel.getAddressesCount() - 1;
                    orderModel.setEditedAddressIndex(stops);
                    trackListView.setUpdatedOrder(orderModel);
                    trackListView.setOrderState(OrderManager.getInstance().getLastOrderStatus());
                    showSuggestedAddresses();
                }
            }
        }
    }

    public void clearState()
    {
    }

    public int getCrewInfoHeight()
    {
        if (crewInfoView != null)
        {
            // Returns 0 after release has nulled the view.
            return ViewAnimUtils.measureHeight(crewInfoView);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Row taps share one pattern. They are ignored while the order updates. Crew views go
     * INVISIBLE, keeping their space during the fade. currentEdit is set before the fade so that
     * the end action and getViewToHide see the new editor. The editor's setup runs as the fade's
     * end action.
     */
    @Override
    public void onAddressClick()
    {
        if (orderUpdatedNow) return;

        crewInfoView.setVisibility(INVISIBLE);
        swipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.ADDRESSES;
        addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        crossFadeViews(orderDetailView, trackListView, this::startAddressEdit);
    }

    @Override
    public void onTimeClick()
    {
        if (orderUpdatedNow) return;

        crewInfoView.setVisibility(INVISIBLE);
        swipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.ORDER_TIME;
        crossFadeViews(orderDetailView, preOrderView, this::showPreOrderEditor);
    }

    public void setDetailEditState()
    {
        currentEdit = CurrentParamEdit.DETAIL;
    }

    public void clearEditState()
    {
        currentEdit = null;
    }

    public void showCostLoading(boolean shouldShow)
    {
        // Acts only when calling a driver is enabled. While loading, the text goes INVISIBLE so
        // the row keeps its width.
        if (OrderManager.getInstance().isDriverCallEnabled())
        {
            costLoadProgress.setVisibility(shouldShow ? VISIBLE : GONE);
            preliminaryCostText.setVisibility(shouldShow ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * True while the cost progress shown by showCostLoading is still on screen.
     */
    public boolean isWaitingForCost()
    {
        return costLoadProgress.getVisibility() == VISIBLE;
    }

    public void setDetailClickEnabled(boolean enable)
    {
        // Without a listener, nothing records the change.
        if (listener != null)
        {
            listener.onDetailClickEnabledChanged(enable);
        }
    }

    public void onPanelStateRequested(boolean state, boolean animate)
    {
        if (listener != null)
        {
            listener.setPanelState(state, animate);
        }
    }

    public void hideCrewInfoViews()
    {
        // All four crew views become GONE, so nothing empty sits above the details or the route
        // list.
        infoMessage.setVisibility(GONE);
        crewInfoView.setVisibility(GONE);
        crewPagerView.setVisibility(GONE);
        swipePagerView.setVisibility(GONE);
    }

    @Override
    public void onScrollChanged(boolean canScrollDown, boolean canScrollUp)
    {
        if (listener != null)
        {
            listener.onScrollChanged(canScrollDown, canScrollUp);
        }
    }

    @Override
    public void onCrewTypeClick()
    {
        if (orderUpdatedNow) return;

        crewInfoView.setVisibility(INVISIBLE);
        swipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.CREW_GROUP;
        // The crew-group editor also hides the hint, which the other row taps leave.
        infoMessage.setVisibility(GONE);
        crossFadeViews(orderDetailView, crewGroupPagerView, this::showCrewGroupEditor);
    }

    public void showNoCrewsMessage()
    {
        setTabTypefaceRegular();
        infoMessage.setText(R.string.available_crews_no_available_crews);
        // Unlike showNoCrewsText, this also makes the hint visible.
        infoMessage.setVisibility(VISIBLE);
        infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
    }

    @Override
    public void onItemSelected(OrderScreenState state)
    {

    }

    @Override
    public void onPhoneEditClick()
    {
        if (orderUpdatedNow) return;

        crewInfoView.setVisibility(INVISIBLE);
        swipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.PHONE;
        crossFadeViews(orderDetailView, phoneView, this::showPhoneEditor);
    }

    /**
     * Shows the price for the order's crew type. Example: a non-fixed type costing 350 shows "~"
     * followed by the formatted 350, while a fixed-price type or a zero cost shows no "~". The
     * early returns (no details, no order, no crew type) leave the progress as it was; only the
     * paths that reach the end hide it.
     */
    public void updatePreliminaryCost()
    {
        if (OrderManager.getInstance().isDriverCallEnabled())
        {
            final OrderModel orderModel = OrderManager.getInstance().getOrderDetails();
            final Order currentOrder = OrderManager.getInstance().getCurrentOrder();

            if (orderModel == null || currentOrder == null)
            {
                return;
            }

            final OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            final CrewType crewType = orderModel.getCrewType();

            if (crewType == null) return;

            final OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCostFor(crewType);
            String approxPrice = "";

            if (!crewType.isFixedPrice() && cost.getCost() > 0)
            {
                approxPrice = "~";
            }

            String formatAmount = PaymentManager.getInstance().formatAmount(cost.getCost());
            String priceText = String.format("%1$s%2$s", approxPrice, formatAmount);
            preliminaryCostText.setText(priceText);
            preliminaryCostText.setVisibility(VISIBLE);
        }
        else
        {
            preliminaryCostText.setVisibility(GONE);
        }

        costLoadProgress.setVisibility(GONE);
    }

    public void showPlaceholders(PlaceHoldersType type)
    {
        // PRE_ORDER shows only the double-line placeholder and returns. The other three types end
        // by hiding it.
        switch (type)
        {
            case AUTO_SEARCH:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(VISIBLE);
                break;
            case LIST_CHOICE:
                crewsPagerPlaceholder.setVisibility(VISIBLE);
                singleLinePlaceholder.setVisibility(GONE);
                break;
            case PRE_ORDER:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                doubleLinePlaceholder.setVisibility(VISIBLE);
                return;
            case ORDER_STATE:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                break;
            default:
                return;
        }

        doubleLinePlaceholder.setVisibility(GONE);
    }

    public void onRequirementsLoaded()
    {

    }

    @Override
    public void onSelectionChanged()
    {
        // Set before the refresh so refreshCrewList keeps the user's crew instead of auto-picking
        // the first one.
        listItemSelected = true;

        if (swipePagerView != null)
        {
            final Crew selectedCrew = swipePagerView.getSelectedItem();
            if (selectedCrew != null)
            {
                // The crew enters the draft before fillContainer so that the refresh works from
                // it.
                OrderManager.getInstance().setOrderCrew(selectedCrew);
                fillContainer();
            }
        }
    }

    @Override
    public void fillContainer()
    {
        // The crew area is refreshed first, so the checks below see the draft crew it sets.
        updateCrewsTabState();
        OrderManager orderManager = OrderManager.getInstance();

        // With no crews and a crew choice possible, all crew views and placeholders are hidden.
        if (!OrderManager.getInstance().hasCrewsAvailable() && canSelectCrewState())
        {
            hideCrewInfoViews();
            hidePlaceHolders();
        }

        if (orderManager.getOrderDetails() != null)
        {
            orderDetailView.fillContainer();
        }

        // Closes the suggestions once the order leaves "new" under them. Example: the track list
        // was opened on "new" and the last status is now "crew_assigned", so onEditComplete runs.
        if (currentEdit == CurrentParamEdit.SUGGESTED
                && trackListView.getOrderState() != null
                && trackListView.getOrderState().equals("new")
                && OrderManager.getInstance().getLastOrderStatus() != null
                && !OrderManager.getInstance().getLastOrderStatus().equals("new"))
        {
            onEditComplete();
        }

        //Если заказ не оформлен, то у нас включается режим выбора экипажей
        if (!orderManager.isOrderRefusable() && orderState != OrderProcessStage.ORDER_AUTO_SEARCH)
        {
            if (orderState == OrderProcessStage.SELECTING_AVAILABLE_CREW)
            {
                if (crewPagerView != null)
                {
                    crewPagerView.fillContainer();
                }

                if (swipePagerView != null)
                {
                    swipePagerView.fillContainer();
                }

                if (hasCrewsForCurrentTab())
                {
                    if (animatingState == BottomSheetState.COLLAPSED)
                    {
                        showOpenListMessage();
                    }
                }
                else
                {
                    // The no-crews hint is skipped while the list pager is open.
                    if (crewPagerView.getVisibility() != VISIBLE)
                    {
                        showNoCrewsMessage();
                    }
                }

                return;
            }

            hideDetailAndPlaceholders();
            return;
        }

        // From here on the order exists: the swipe pager goes, the order state is checked for open
        // editors, and detail rows become tappable.
        swipePagerView.setVisibility(GONE);

        handleOrderStateChange();

        setDetailClickEnabled(true);

        if (animatingState == BottomSheetState.SELECTION)
        {
            hideKeyboardForEdit();
        }

        if (orderManager.getSelectedCrew() == null)
        {
            // Without a selected crew the info text shows the auto-search or pre-order message,
            // but only if an order exists.
            setAutoSearchText(false);
        }

        // The pulled-up details keep the crew views hidden, as restoreEditingView left them: an editor's
        // INVISIBLE crew info and this hint would lie empty above the details.
        if (isShowingDetail())
        {
            hideCrewInfoViews();
        }
    }

    public void setInfoText(String text)
    {
        infoMessage.setText(text);
    }

    /**
     * The info message counts as the hint while it is visible.
     */
    public boolean isHintShown()
    {
        return infoMessage.getVisibility() == VISIBLE;
    }

    public void showOpenListMessage()
    {
        setTabTypefaceRegular();
        infoMessage.setText(R.string.select_crew_open_list);
        infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
        infoMessage.setVisibility(VISIBLE);
    }

    /**
     * Same consumption of the pending crew edit as showCrewInfo. The hint and the crew info give
     * way to the pager as the sheet's state has them.
     */
    public void showSwipePager()
    {
        if (listener != null)
        {
            swipePagerView.setVisibility(VISIBLE);
            crewPagerView.setVisibility(GONE);
            // The state decides the final result. For example, in COLLAPSED the swipe pager shown
            // just above becomes GONE again.
            updateCrewViewsVisibility();

            // The repeated listener check is already true inside this block. The pending edit is
            // consumed, or the edit state is cleared when no order exists.
            if (listener != null && (OrderManager.getInstance().getCurrentOrder() == null || crewEditPending))
            {
                crewEditPending = false;
                currentEdit = null;
            }
        }
    }

    /**
     * Passes the top position on through the detail view, as restoreEditingView does.
     */
    public void scrollToTop()
    {
        orderDetailView.scrollToTop();
    }

    public void refreshOrderDetails()
    {
        if (orderDetailView != null)
        {
            orderDetailView.fillContainer();
        }

        if (requirementsView != null)
        {
            requirementsView.fillContainer();
        }
    }

    public boolean canSelectCrewState()
    {
        Order immutableOrder = OrderManager.getInstance().getCurrentOrder();
        // True when no order exists yet or the order's state is "driver_refused", the two cases
        // where a crew may be picked.
        return immutableOrder == null
                || (immutableOrder.getState() != null && immutableOrder.getState().equals("driver_refused"));
    }

    public BottomSheetState getAnimatingState()
    {
        return animatingState;
    }

    public int getInfoTextHeight()
    {
        return ViewAnimUtils.measureHeight(infoMessage);
    }

    public int getItemHeight()
    {
        // Cached after the first call. The list pager's item height is used when positive;
        // otherwise the crew info is measured. If both views are null, the cache stays 0 and the
        // next call tries again.
        if (cachedItemHeight == 0)
        {
            if (crewPagerView != null)
            {
                cachedItemHeight = crewPagerView.getItemHeight();
                if (cachedItemHeight > 0)
                {
                    return cachedItemHeight;
                }
            }

            if (crewInfoView != null)
            {
                cachedItemHeight = ViewAnimUtils.measureHeight(crewInfoView);
            }
        }

        return cachedItemHeight;
    }

    public int getItemHeightForAnimation()
    {
        // Uses the larger of the measured and inner heights. When the crew info is hidden, the
        // photo size and two small margins are added. Example: measured 120, inner 150, photo 64,
        // margins 8 give 150 + 64 + 8 + 8 = 230.
        int h = Math.max(ViewAnimUtils.measureHeight(crewInfoView),
                crewInfoView.getInnerHeight());

        if (isCrewInfoHidden())
        {
            h += (int) getResources().getDimension(R.dimen.driver_photo_size);
            h += (int) getResources().getDimension(R.dimen.small_margin);
            h += (int) getResources().getDimension(R.dimen.small_margin);
        }

        return h;
    }

    public int getItemHeightForSelection()
    {
        // After a driver refusal, the pager's original height is measured once from a new
        // CrewInfoView and returned when the tab has crews. Otherwise the hint's height is
        // returned and cached. In other states it returns the crew info height minus its state
        // view.
        if (OrderManager.getInstance().isDriverRefused())
        {
            if (swipePagerView.getOriginalHeight() == 0)
            {
                CrewInfoView infoView = new CrewInfoView(getContext());
                int measuredHeight = ViewAnimUtils.measureHeight(infoView);
                swipePagerView.setOriginalHeight(measuredHeight);
            }

            if (hasCrewsForCurrentTab())
            {
                return swipePagerView.getOriginalHeight();
            }

            cachedItemHeight = ViewAnimUtils.measureHeight(infoMessage);
            return cachedItemHeight;
        }

        return ViewAnimUtils.measureHeight(crewInfoView)
                - ViewAnimUtils.measureHeight(crewInfoView.getStateView());
    }

    public int getItemHeightForState()
    {
        return ViewAnimUtils.measureHeight(crewInfoView);
    }

    /**
     * Overrides View.getRootView to return the layout's root_view child instead of the top of the
     * window's view hierarchy.
     */
    @Override
    public ViewGroup getRootView()
    {
        return rootView;
    }

    public View getTextInfoView()
    {
        return crewInfoView.getStateView();
    }

    public View getViewToAlphaAnimation()
    {
        // After a driver refusal, the visible crew info or swipe pager is animated. If neither is
        // visible, the choice falls through to the sheet state.
        Order immutableOrder = OrderManager.getInstance().getCurrentOrder();
        if (immutableOrder != null && immutableOrder.getState() != null && immutableOrder.getState().equals("driver_refused"))
        {
            if (crewInfoView.getVisibility() == VISIBLE)
                return crewInfoView;
            else if (swipePagerView.getVisibility() == VISIBLE)
                return swipePagerView;
        }

        if (animatingState == BottomSheetState.EXPANDED)
        {
            // In EXPANDED outside crew selection, the open editor, or the details, is animated. In
            // crew selection the visible pager is used, and null is returned when neither pager
            // shows.
            if (orderState != OrderProcessStage.SELECTING_AVAILABLE_CREW)
            {
                return getCurrentEditView();
            }

            if (crewPagerView.getVisibility() == VISIBLE) return crewPagerView;
            else if (swipePagerView.getVisibility() == VISIBLE) return swipePagerView;
        }
        else if (animatingState == BottomSheetState.SELECTION)
        {
            return swipePagerView;
        }
        else if (animatingState == BottomSheetState.COLLAPSED)
        {
            return infoMessage;
        }

        return null;
    }

    @Override
    public void onUseOwnPhoneClick()
    {
        // The auth token is written straight into OrderManager's details before the editor closes
        // through onEditComplete.
        String authToken = AuthManager.getInstance().getAuthToken();
        final OrderModel updatedOrder = OrderManager.getInstance().getOrderDetails();

        if (updatedOrder != null)
        {
            updatedOrder.setPhone(authToken);
        }

        phoneView.resetPhone();
        onEditComplete();
    }

    @Override
    public void onCommentClick()
    {
        if (orderUpdatedNow) return;

        crewInfoView.setVisibility(INVISIBLE);
        swipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.COMMENT;
        crossFadeViews(orderDetailView, commentView, this::showCommentEditor);
    }

    @Override
    public void onStopCleared()
    {
        // Clearing a stop reopens the suggestions for the arrival point, and only while the order
        // can be refused.
        if (OrderManager.getInstance().isOrderRefusable())
        {
            pointType = AddressSelectionType.ARRIVAL;

            if (addressesView != null)
            {
                addressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            }

            showSuggestedAddresses();
        }
    }

    @Override
    public void onPhoneConfirmed()
    {
        // onEditComplete checks the number again, so a number that is still invalid brings the
        // dialog back.
        syncPhoneIntoOrder();
        hideKeyboardForEdit();
        onEditComplete();
    }

    @Override
    public void setSwipeEnabled(boolean inProgress)
    {
        // The flag drives the order-update progress, which isOrderUpdating reads back.
        orderUpdateProgress.setVisibility(inProgress ? VISIBLE : GONE);
    }

    public void resetItemHeight()
    {
        // The next getItemHeight measures again.
        cachedItemHeight = 0;
    }

    @Override
    public void onSearchQuery(AddressSelectionType type, String query)
    {

    }

    public void refreshCrewInfo()
    {
        crewInfoView.fillContainer();
    }

    @Override
    public void onAddressChanged()
    {
        // The route is redrawn before onEditComplete fades the suggestions away.
        if (trackListView != null)
        {
            trackListView.fillContainer();
        }

        onEditComplete();
    }

    /**
     * Hides the details, every editor, and the cost progress and text. Placeholders are not
     * touched. The extra button is hidden when a listener exists.
     */
    public void hideDetailAndPlaceholders()
    {
        orderDetailView.setVisibility(GONE);
        hideAllEditViews();

        if (listener != null)
        {
            listener.setExtraButtonVisible(false);
        }
    }

    public void onDepartureClick()
    {
        // Acts only when departure editing is allowed and the order can still be refused.
        if (departureAllowed && OrderManager.getInstance().isOrderRefusable())
        {
            pointType = AddressSelectionType.DEPARTURE;

            if (addressesView != null)
            {
                addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
            }

            showSuggestedAddresses();
        }
    }

    @Override
    public void onRequirementsEditClick()
    {
        if (orderUpdatedNow) {
            return;
        }

        crewInfoView.setVisibility(INVISIBLE);
        swipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.REQUIREMENTS;
        infoMessage.setVisibility(GONE);
        // The price is refreshed before the fade so the editor opens with a current cost.
        updatePreliminaryCost();
        crossFadeViews(orderDetailView, requirementsView, this::showRequirementsEditor);
    }

    @Override
    public void onPreOrderCancelled()
    {

    }

    @Override
    public void onOrderChangedByUser()
    {

    }

    /**
     * A tap on the departure point only redraws the track list.
     */
    @Override
    public void refreshList()
    {
        if (trackListView != null)
        {
            trackListView.fillContainer();
        }
    }

    /**
     * A middle stop is picked again from the suggestions, as a new stop is.
     */
    @Override
    public void onStopSelected()
    {
        onAddStopRequested();
    }

    /**
     * The route's "+": the address picked next is added after the last point, as the main
     * screen's route list adds it.
     */
    @Override
    public void onAddAddressClicked()
    {
        // The index equals the address count, one past the last index. With 2 addresses it is 2.
        // The track list must already hold a draft.
        trackListView.getUpdatedOrder().setEditedAddressIndex(trackListView.getUpdatedOrder().getAddressesCount());
        onAddStopRequested();
    }

    /**
     * The suggestions close back to the track list, as the action button closes them.
     */
    @Override
    public void onReturnToTrack()
    {
        onEditComplete();
    }

    @Override
    public void onCommentEditClick()
    {
        onCommentClick();
    }

    /**
     * The created order has no non-city option to edit here.
     */
    @Override
    public void onNonCityClick()
    {

    }

    /**
     * The chosen time is committed by the action button, through onEditComplete.
     */
    @Override
    public void onDataChanged()
    {

    }

    public void hideAllContent()
    {
        hideDetailAndPlaceholders();
        // INVISIBLE keeps the pagers' space while everything else is hidden.
        swipePagerView.setVisibility(INVISIBLE);
        crewPagerView.setVisibility(INVISIBLE);
    }

    public void setAnimatingContainerState(BottomSheetState value)
    {
        // Read by updateCrewViewsVisibility, fillContainer and getViewToAlphaAnimation on their
        // next call; nothing is redrawn here.
        animatingState = value;
    }

    public void setCurrentTabsState(CrewSortOrder value)
    {
        currentTab = value;
    }

    public void setListItemSelected(boolean value)
    {
        listItemSelected = value;
    }

    public void setListener(OrderContentListener listener)
    {
        this.listener = listener;
    }

    public void setMainContainerDraggingState(boolean state)
    {

    }

    public void setOrderState(OrderProcessStage value)
    {
        orderState = value;
    }

    public void setOrderUpdatedNow(boolean value)
    {
        // While true, the detail-row taps and showSuggestedAddresses are ignored.
        orderUpdatedNow = value;
    }

    public void setScreenHeight(int height)
    {
        if (addressesView != null)
        {
            // Passed to the suggestions view, and only after binding.
            addressesView.setScreenHeight(height);
        }
    }

    /**
     * Inflation must come before bindViews, and binding before every setup step, since each one
     * uses the bound fields. Calls that touch child views before init fail on null fields.
     */
    public void init()
    {
        inflate(getContext(), R.layout.layout_select_crew_activity_list_view, this);
        bindViews();
        setupDetailView();
        initAnimatingState();
        setupSwipePagerListener();
        setupTrackListView();
        setupAddressesView();
        setupCrewGroupView();
        setupRequirementsView();
        setupCommentView();
        setupPhoneView();
        setupPreOrderView();
    }

    /**
     * Clears each child's listener and nulls the field, so methods that use those fields without a
     * null check can't run afterwards. CompositeDisposable.clear disposes what it holds but still
     * accepts new disposables.
     */
    public void release()
    {
        if(swipePagerView != null)
        {
            swipePagerView.refreshCrews();
            swipePagerView.setListener(null);
            swipePagerView = null;
        }

        if(crewPagerView != null)
        {
            crewPagerView.refreshItemLayout();
            crewPagerView.setListener(null);
            crewPagerView = null;
        }

        if(crewInfoView != null)
        {
            crewInfoView.releaseSubscriptions();
            crewInfoView = null;
        }

        if(orderDetailView != null)
        {
            orderDetailView.setListener(null);
            orderDetailView.refreshCrewInfo();
            orderDetailView = null;
        }

        if (trackListView != null)
        {
            trackListView.setListener(null);
            trackListView = null;
        }

        if (addressesView != null)
        {
            addressesView.setListener(null);
            addressesView = null;
        }

        if (crewGroupPagerView != null)
        {
            crewGroupPagerView.setListener(null);
            crewGroupPagerView = null;
        }

        if (requirementsView != null)
        {
            requirementsView.setListener(null);
            requirementsView.clearSubscriptions();
            requirementsView = null;
        }

        if (commentView != null)
        {
            commentView.setListener(null);
            commentView = null;
        }

        if (phoneView != null)
        {
            phoneView.setListener(null);
            phoneView = null;
        }

        if (preOrderView != null)
        {
            preOrderView.setListener(null);
            preOrderView.dispose();
            preOrderView = null;
        }

        disposables.clear();
    }

    /**
     * Acts only with a listener. It shows the refreshed crew info in place of both pagers, then
     * consumes a pending crew edit, or clears the edit state when no order exists.
     */
    public void showCrewInfo()
    {
        if (listener != null)
        {
            swipePagerView.setVisibility(GONE);
            crewPagerView.setVisibility(GONE);
            crewInfoView.setVisibility(VISIBLE);
            crewInfoView.fillContainer();

            if (listener != null && (OrderManager.getInstance().getCurrentOrder() == null || crewEditPending))
            {
                crewEditPending = false;
                currentEdit = null;
            }
        }
    }

    public void showCollapsedState()
    {
        // A draft crew shows the crew info. Otherwise the hint shows, with text chosen by last
        // status: "new" gives auto-search text and "driver_refused" with crews gives the open-list
        // text, while other statuses keep the current text.
        if (hasDraftCrew())
        {
            crewInfoView.setVisibility(VISIBLE);
            crewInfoView.setAlpha(1f);
            infoMessage.setVisibility(GONE);
        }
        else
        {
            crewInfoView.setVisibility(GONE);
            infoMessage.setVisibility(VISIBLE);
            infoMessage.setAlpha(1f);
            String orderState = OrderManager.getInstance().getLastOrderStatus();

            if (orderState != null)
            {
                if (orderState.equals("new"))
                {
                    setAutoSearchText(false);
                }
                else if (orderState.equals("driver_refused") && hasCrewsForCurrentTab())
                {
                    showOpenListMessage();
                }
            }
        }

        crewPagerView.setVisibility(GONE);
        swipePagerView.setVisibility(GONE);
        orderDetailView.setVisibility(GONE);
        trackListView.setVisibility(GONE);
        addressesView.setVisibility(GONE);
        crewGroupPagerView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);

        // Both the remembered editor and the edit state are cleared, so currentEdit is null rather
        // than DETAIL.
        editingView = null;
        currentEdit = null;
    }

    public void setPhoneNumber(String phone)
    {
        if (phoneView != null)
        {
            // Updates the phone editor's draft only. OrderManager receives the number on commit.
            OrderModel updatedOrder = phoneView.getUpdatedOrder();

            if (updatedOrder != null)
            {
                updatedOrder.setPhone(phone);
            }

            phoneView.setUpdatedOrder(updatedOrder);
            phoneView.update();
        }
    }

    public void showCrewPager()
    {
        // Only in crew selection with an order that can't yet be refused. The pager fades to alpha
        // 1 over 100 ms, which shows as no fade if its alpha is already 1.
        if (!OrderManager.getInstance().isOrderRefusable() && orderState == OrderProcessStage.SELECTING_AVAILABLE_CREW)
        {
            infoMessage.setVisibility(GONE);
            crewInfoView.setVisibility(GONE);
            swipePagerView.setVisibility(GONE);
            crewPagerView.setVisibility(VISIBLE);
            crewPagerView.animate().alpha(1f).setDuration(SHORT_ANIMATION_DURATION_MS).start();
            infoMessage.setAlpha(1f);
            swipePagerView.setAlpha(1f);
        }
    }

    /**
     * fillContainer() runs with listItemSelected false, so the first crew can be picked again. A new
     * draft id is generated after that.
     */
    @Override
    public void onRefreshRequested()
    {
        listItemSelected = true;
        // The pending source edit is consumed by restoreCreatedOrderCrew once the order exists.
        sourceEditPending = true;
        listItemSelected = false;
        fillContainer();
        OrderManager.getInstance().generateDraftId();

        if (listener != null)
        {
            listener.onCrewSelected();
        }

        sendCrewSelectFromListEvent();
    }

    /**
     * The favourites were changed on their screen (result 457 of startForResult): the suggestions
     * load them again.
     */
    public void refreshSavedAddresses()
    {
        if (addressesView != null)
        {
            addressesView.refreshSavedAddresses(true);
        }
    }

    public void showSuggestedAddresses()
    {
        if (orderUpdatedNow) return;

        crewInfoView.setVisibility(INVISIBLE);
        swipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.SUGGESTED;
        // Fades from the route list to the suggestions. showAddressSuggestions sets them up when
        // the fade ends.
        crossFadeViews(trackListView, addressesView, this::showAddressSuggestions);
    }

    @Keep
    public enum PlaceHoldersType
    {
        LIST_CHOICE,
        PRE_ORDER,
        AUTO_SEARCH,
        ORDER_STATE
    }

    /**
     * Host callbacks. This view drives the action, close and extra buttons, the panel, dragging
     * and map search through them, and reports crew and tab changes.
     */
    public interface OrderContentListener
    {
        void onCrewSelected();

        void setPanelState(boolean changeState, boolean animate);

        /**
         * onObtained is closeSuggestedAddresses in both callers.
         */
        void openMapSearch(AddressSelectionType type, OrderModel currentOrder, Runnable onObtained);

        void onDetailClickEnabledChanged(boolean isEdited);

        void onCrewSelectionChanged(Crew selectedItem);

        void setActionButtonText(String text);

        void showBottomButtons();

        void onSuggestedAddressesShown();

        void setIndicatorVisible(boolean shouldAdd);

        void onCrewGroupEditorShown();

        void setExtraButtonVisible(boolean shouldAdd);

        /**
         * A false flag is passed together with a null handler or an unused one; applyEditChanges
         * passes its handler only when the flag is true.
         */
        void setActionButton(boolean actionEnabled, Runnable onActionClick);

        void onAddressesListShown();

        void onRequirementsChanged(OrderModel model);

        void onCrewGroupEditorRestored();

        void onTabChanged(CrewSortOrder crewSortOrder);

        void setCloseButtonVisible(boolean show);

        /**
         * onClick is animateEditToDetail, which closeSuggestedAddresses passes.
         */
        void closeMapSearch(Runnable onClick);

        void setMainContainerDraggingState(boolean value);

        void onScrollChanged(boolean canScrollDown, boolean canScrollUp);
    }

}
