package ru.zenrenix.taxophone.view.view.main_menu;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import g.c.w.b;

import java.util.List;
import java.util.Queue;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.analytics.Analytics;
import ru.zenrenix.taxophone.domain.crew_types.CrewTypeManager;
import ru.zenrenix.taxophone.domain.data.checks.Checks;
import ru.zenrenix.taxophone.domain.items.ItemsManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.domain.refresh.RefreshManager;
import ru.zenrenix.taxophone.domain.state.StateManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.ui.dialogs.PhoneToDialDialog;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.steps.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsRunner;
import ru.zenrenix.taxophone.utils.animation_utils.transitions.PanelTransitionAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;
import ru.zenrenix.taxophone.view.view.special_transport.AddingSpecialTransportView;
import ru.zenrenix.taxophone.view.view.special_transport.BottomSheetView;
import ru.zenrenix.taxophone.view.view.special_transport.DepartureView;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportTimeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportWorkTypesView;

/**
 * Hosts the main menu bottom panel and listens to its child views. Each screen switch puts one
 * child into main_view_container and then re-attaches mainContainer to the drag animator.
 */
public class MainMenuView extends BaseViewContainerLayout implements MainMenuAddressesView.AddressesViewListener, MainMenuTabsView.Listener,
	CrewGroupSelectorView.CrewGroupSelectorListener, PaymentOptionsMenuView.PaymentOptionsMenuListener, MenuRequirementsTabsView.Listener,
	SuggestedAddressesView.SelectionListener, SpecialTransportRequestView.SpecialTransportRequestListener, DepartureView.Listener, SpecialTransportWorkTypesView.Listener,
	CrewTypesPagerView.CrewPagerListener, ru.zenrenix.taxophone.view.view.main_menu.PagerView.Listener, MenuSelectRequirementsListView.RequirementsListener,
	MenuSelectPreOrderView.PreOrderListener, PaymentMenuView.TabActionListener, MenuRequirementAdditionalView.Listener, MenuCommentView.CommentListener,
	MenuTrackListView.TrackListListener, PhoneToDialDialog.PhoneToDialDialogListener, PhoneToDialView.PhoneListener, OrdersListView.OrdersListListener,
	CrewGroupDetailView.Listener, SpecialTransportTimeView.Listener, BottomSheetView.Listener, SelectCrewMenuView.SelectCrewListener, MenuBonusView.BonusListener,
	CodeInputView.Listener, MainMenuListener, MenuPreScreenView.Listener, MenuComboAddressesView.Listener, EntranceCommentView.EntranceCommentListener {
	private CrewGroupDetailInfoPagerView crewGroupDetailPager;
	private PagerView pagerView;
	private PaymentMenuView crewTypesView;
	private MenuRequirementAdditionalView preOrderView;
	private MenuCommentView commentView;
	private PhoneToDialView phoneToDialView;
	private MenuTrackListView trackListView;
	private CodeInputView codeInputView;
	private MenuBonusView bonusView;
	private MenuPreScreenView preScreenView;
	private TabLayout tabLayout;
	private MenuComboAddressesView comboAddressesView;
	private EntranceCommentView driverOfferView;
	private TouchGestureDetector contentView;
	private MainMenuDragAnimator dragAnimator;
	private PanelTransitionAnimator animationQueueFactory;
	private StepsRunner queueAnimator;
	private MenuStateActions stateActions;
	private ScreenActions queueActions;
	private MenuListener listener;
	private OrderFlowStep displayingType;
	private boolean trackListPending;
	private boolean isCrewDetailPending;
	/**
	 * The previous step, consulted by showMainAddresses and clearBottomSheet to choose how to
	 * leave it.
	 */
	private OrderFlowStep lastDisplayingType;
	private ViewGroup mainViewContainer;
	private boolean addFromTrackPending;
	private ViewGroup backgroundContainer;
	private TouchGestureDetector.GestureDirection animationCallback;
	private boolean isAnimating;
	private InterceptableFrameLayout mainContainer;
	private ViewGroup topContainer;
	private ViewGroup bottomContainer;
	private MainMenuAddressesView crewSelectView;
	private MainMenuTabsView bottomView;
	private SelectCrewMenuView crewView;
	private CrewGroupSelectorView crewTypesView2;
	private CrewGroupDetailView crewDetailView;
	private SpecialTransportRequestView addressSelectView;
	private boolean isDrawerOpened;
	private DepartureView departureView;
	private boolean isDragging;
	private SpecialTransportWorkTypesView addressListView;
	private OrdersListView crewListView;
	private AddingSpecialTransportView addingSpecialTransportView;
	private BottomSheetView orderView;
	private SpecialTransportTimeView timeView;
	private final g.c.f0.a<Integer> heightSubject = g.c.f0.a.i0();
	private int crewTypesViewHeight = -1;
	private boolean animationEnabled = true;
	private boolean draggingLeft = false;
	private boolean draggingRight = false;

	@Override
	public void setSpecialTransport(final SpecialTransportItem item) {
		orderView.setTransportItem(item);
	}

	@Override
	public void onInit() {}

	/**
	 * The drag bounds are updated even with no listener set. Only the height work below depends on
	 * a listener.
	 */
	@Override
	public void onHeightChanged(final int sheetHeight) {
		dragAnimator.setMainScreenHeight(getTargetMainScreenHeight());
		dragAnimator.setExpandedHeight(getMenuExpandedHeight());
		if (listener != null) {
			// The container tag records the sheet height only on the pre-screen step.
			if (displayingType == OrderFlowStep.PRE_SCREEN) {
				setViewTag(sheetHeight, mainContainer);
			}

			// Posted, so the detail height is applied after the current layout pass rather than
			// during it.
			preScreenView.post(() -> setDetailViewHeight(sheetHeight));
		}
	}

	/**
	 * Broader than isAddressSelectionStep. A panel dragged to the bottom position counts as
	 * selecting an address whatever the step.
	 */
	public boolean isSelectingAddress() {
		return displayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS ||
			displayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS ||
			dragAnimator.getPositionState() == BaseDragAnimator.PanelPosition.BOTTOM_POSITION;
	}

	@Override
	public void onHidden() {}

	public boolean isAddressSelectionStep() {
		return displayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS ||
			displayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS;
	}

	/**
	 * Each factory returns a callback that runs when a panel animation finishes. It swaps the main
	 * container's content and re-attaches the drag content at the top position.
	 */
	private class MainMenuTransitions {
		private PropertyAnimator.FinishCallback createMainScreenAction() {
			return this::showCrewTypesScreen;
		}

		private PropertyAnimator.FinishCallback createTariffAction() {
			return this::showPreScreen;
		}

		private PropertyAnimator.FinishCallback createBonusAction() {
			return this::showAddressScreen;
		}

		private PropertyAnimator.FinishCallback createDriverAction() {
			return this::showTransportScreen;
		}

		private void showCrewTypesScreen() {
			replaceContainerView(R.id.main_view_container, addingSpecialTransportView);
			setWhiteBackground();

			// With one crew type or none, the pager has nothing to switch between.
			List<CrewType> filteredCrewTypes = CrewTypeManager.getInstance().getCrewTypes(false);

			// The pager is only useful when there is more than one crew type to switch between
			setPagerVisibility((filteredCrewTypes == null || filteredCrewTypes.size() <= 1) ? View.GONE : View.VISIBLE);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}

		private void showPreScreen() {
			replaceContainerView(R.id.main_view_container, departureView);
			setTransparentBackground();

			setPagerVisibility(View.GONE);
			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}

		private void showAddressScreen() {
			replaceContainerView(R.id.main_view_container, addressSelectView);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}

		private void showTransportScreen() {
			replaceContainerView(R.id.main_view_container, orderView);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}
	}

	private class CrewSelectActions {
		private PropertyAnimator.FinishCallback createCrewSelectAction() {
			return this::showCrewSelect;
		}

		private PropertyAnimator.FinishCallback createRequirementsAction(final OrderFlowStep orderStep, int requirementItem) {
			return () -> showRequirements(requirementItem, orderStep);
		}

		private void showCrewSelect() {
			hideKeyboard(MainMenuView.this);

			// A panel the user dragged to the bottom stays there. Any other position snaps back to
			// main.
			if (dragAnimator.getPositionState() != BaseDragAnimator.PanelPosition.BOTTOM_POSITION) {
				dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);
			}

			dragAnimator.attachContentView(mainContainer);

			replaceContainerView(R.id.main_view_container, crewSelectView);

			// The crew types container is filled only when the transition factory reports it
			// visible. Otherwise it keeps whatever it held.
			if (animationQueueFactory.isCrewTypeVisible()) {
				replaceContainerView(R.id.crew_types_view_container, crewTypesView2);
			}

			// Both drag direction flags go back to false once the crew select screen is in place.
			draggingLeft = false;
			draggingRight = false;
		}

		private void showRequirements(int requirementItem, OrderFlowStep orderStep) {
			replaceContainerView(R.id.main_view_container, pagerView);

			pagerView.setSelectedPage(requirementItem);
			ViewAnimUtils.setWrapContentHeight(topContainer);
			crewTypesView.fillContainer();

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);

			// Only these two steps fire an opened callback. Any other step just shows the pager on
			// the given page.
			if (orderStep == OrderFlowStep.SELECTING_REQUIREMENTS) {
				onRequirementsOpened();
			} else if (orderStep == OrderFlowStep.SELECTING_PAYMENT_OPTIONS) {
				onPaymentOptionsOpened();
			}
		}
	}

	private class ScreenActions {
		private void showPreOrderPreScreenAction() {
			replaceContainerView(R.id.main_view_container, preOrderView);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}

		private void showComboAddresses() {
			replaceContainerView(R.id.main_view_container, comboAddressesView);
			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}

		private void showSelectCrew() {
			replaceContainerView(R.id.main_view_container, crewView);

			// Logged with an empty bundle each time this screen is shown.
			Analytics.getInstance().logEvent("on_main_select_crew_screen_open", new Bundle());

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}

		private void showCrewDetail() {
			hideKeyboard(MainMenuView.this);
			final BaseViewContainerLayout detailView = getCrewGroupDetailView();
			replaceContainerView(R.id.main_view_container, detailView);

			// The background follows the type returned by getCrewGroupDetailView. Any other type
			// leaves the background as it was.
			if (detailView instanceof CrewGroupDetailView) {
				setDefaultBackground();
			} else if (detailView instanceof CrewGroupDetailInfoPagerView) {
				setWhiteBackground();
			}

			if (dragAnimator.getPositionState() != BaseDragAnimator.PanelPosition.BOTTOM_POSITION) {
				dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);
			}

			dragAnimator.attachContentView(mainContainer);
		}

		/**
		 * Leaves the main container's content untouched and only restores the panel position. The
		 * crew type change is reported only when a listener is set.
		 */
		private void resetToMain() {
			hideKeyboard(MainMenuView.this);

			if (dragAnimator.getPositionState() != BaseDragAnimator.PanelPosition.BOTTOM_POSITION) {
				dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);
			}

			dragAnimator.attachContentView(mainContainer);

			if (listener != null) {
				listener.onCrewTypeChanged();
			}

			draggingLeft = false;
			draggingRight = false;
		}

		/**
		 * Same as showRequirements, except that it empties the crew types container instead of
		 * filling the payment menu.
		 */
		private void showRequirementsWithPage(int requirementItem, OrderFlowStep orderStep) {
			replaceContainerView(R.id.main_view_container, pagerView);

			pagerView.setSelectedPage(requirementItem);
			clearContainer(R.id.crew_types_view_container);
			ViewAnimUtils.setWrapContentHeight(topContainer);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);

			if (orderStep == OrderFlowStep.SELECTING_REQUIREMENTS) {
				onRequirementsOpened();
			} else if (orderStep == OrderFlowStep.SELECTING_PAYMENT_OPTIONS) {
				onPaymentOptionsOpened();
			}
		}

		/**
		 * The time view turns off dragging of the main container. The driver offer and track list
		 * screens below do the same.
		 */
		private void showDriverScreen() {
			replaceContainerView(R.id.main_view_container, timeView);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
			setMainContainerDraggingState(false);
		}

		private PropertyAnimator.FinishCallback createUpdateAction() {
			return () -> showDriverOffer();
		}

		private PropertyAnimator.FinishCallback createTrackAction() {
			return () -> showTrackList();
		}

		private PropertyAnimator.FinishCallback createViewAction(View view) {
			return () -> showView(view);
		}

		private PropertyAnimator.FinishCallback createPaymentAction() {
			return () -> showPreOrderPreScreenAction();
		}

		private PropertyAnimator.FinishCallback createComboAction() {
			return () -> showComboAddresses();
		}

		private PropertyAnimator.FinishCallback createSelectCrewAction() {
			return this::showSelectCrew;
		}

		private PropertyAnimator.FinishCallback createCrewDetailAction() {
			return this::showCrewDetail;
		}

		private PropertyAnimator.FinishCallback createResetAction() {
			return () -> resetToMain();
		}

		private PropertyAnimator.FinishCallback createRequirementsWithPageAction(OrderFlowStep orderStep, int requirementItem) {
			return () -> showRequirementsWithPage(requirementItem, orderStep);
		}

		private PropertyAnimator.FinishCallback createDriverAction() {
			return () -> showDriverScreen();
		}

		private void showDriverOffer() {
			replaceContainerView(R.id.main_view_container, driverOfferView);
			replaceContainerView(R.id.main_view_container, driverOfferView);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
			setMainContainerDraggingState(false);

			// isDragging must be read before it is cleared below, or the entrance field would
			// never get focus.
			if (isDragging) {
				driverOfferView.focusEntranceViewLater();
			}

			bottomView.fillContainer();
			isDragging = false;
		}

		private void showTrackList() {
			replaceContainerView(R.id.main_view_container, trackListView);

			trackListView.fillContainer();
			setPagerVisibility(View.GONE);

			Analytics.getInstance().logTrackListOpened();

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
			setMainContainerDraggingState(false);
			// Cleared only once the track list is actually on screen.
			trackListPending = false;
		}

		private void showView(final View view) {
			replaceContainerView(R.id.main_view_container, view);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}
	}

	/**
	 * Refreshes menu views after their data sources emit, keeping the subscriptions in the given container.
	 */
	private static class ViewRefresher {
		/**
		 * Owned by the caller. Every subscription made here is added to it, so disposing it
		 * cancels all refreshes together.
		 */
		final g.c.w.a disposables;

		public ViewRefresher(g.c.w.a disposables) {
			this.disposables = disposables;
		}

		private void refreshPagerOnLoaded(PagerView pager) {
			b disposable = StateManager.getInstance().observeLoaded().A(value -> value).S(io.reactivex.android.b.a.a()).W(value -> {
				// The pager was captured at subscribe time. A null pager leaves the subscription
				// in place but makes each emission do nothing.
				if (pager != null) {
					pager.refreshPages();
				}
			}, throwable -> AppLogger.getInstance().logError(throwable));
			disposables.b(disposable);
		}

		private void refreshPagerOnUpdated(PagerView pager) {
			b disposable = StateManager.getInstance().observeUpdated().A(value -> value).S(io.reactivex.android.b.a.a()).W(value -> {
				if (pager != null) {
					pager.refreshPages();
				}
			}, throwable -> AppLogger.getInstance().logError(throwable));
			disposables.b(disposable);
		}

		private void refreshPagerOnItems(PagerView pager) {
			b disposable = ItemsManager.getInstance().observeItems().A(Checks::isNotEmpty)
				.T(io.reactivex.android.b.a.a()).h0(items -> {
				if (pager != null) {
					pager.refreshPages();
				}
			}, throwable -> AppLogger.getInstance().logError(throwable));
			disposables.b(disposable);
		}

		/**
		 * Each view is checked on its own, so callers may pass null for any view they do not want
		 * refreshed.
		 */
		private void refreshViewsOnRefresh(PagerView pager, MainMenuTabsView tabsView, CrewGroupSelectorView crewGroupSelector, PaymentMenuView paymentMenu) {
			b disposable = RefreshManager.getInstance().refresh().N().s(io.reactivex.android.b.a.a()).z(() -> {
				if (pager != null) {
					pager.refreshPages();
				}
				if (tabsView != null) {
					tabsView.fillContainer();
				}
				if (crewGroupSelector != null) {
					crewGroupSelector.fillContainer();
				}
				if (paymentMenu != null) {
					paymentMenu.fillContainer();
				}
			}, throwable -> AppLogger.getInstance().logError(throwable));
			disposables.b(disposable);
		}
	}

	private class MenuStateActions {
		private void showBackground() {
			backgroundContainer.setVisibility(View.VISIBLE);
			backgroundContainer.setAlpha(1f);
		}

		private void hideAdditionalGroup() {
			bottomView.getAdditionalGroup().setVisibility(View.GONE);
		}

		/**
		 * A pre-order always starts from reset tabs.
		 */
		private void showBottomView() {
			if (OrderManager.getInstance().isPreOrder()) {
				bottomView.resetTabs();
			}

			// Attached hidden so that the following transition can fade it in
			if (!containsView(R.id.bottom_view_container, bottomView)) {
				replaceContainerView(R.id.bottom_view_container, bottomView);
				bottomView.setAlpha(0.0f);
				bottomView.setVisibility(View.GONE);
			}
		}

		private void hidePreOrderView() {
			crewTypesView.setVisibility(View.GONE);
		}

		private void showCrewTypesView() {
			clearContainer(R.id.crew_types_view_container);
			ViewAnimUtils.setWrapContentHeight(topContainer);
			ViewAnimUtils.setWrapContentHeight(bottomContainer);

			bottomView.setVisibility(View.VISIBLE);

			bottomView.getAdditionalGroup().setVisibility(View.GONE);
		}

		private void refreshBottomView() {
			bottomView.resetTabs();
			bottomView.setTabsEnabled(true);
		}

		/**
		 * The pager stays hidden while crew group detail is enabled.
		 */
		private void showPagerIfIdle() {
			if (!isCrewGroupDetailEnabled()) {
				setPagerVisibility(View.VISIBLE);
			}
		}

		private void collapseAdditionalGroup() {
			bottomView.getAdditionalGroup().setVisibility(View.GONE);
		}

		/**
		 * Empties the drag content container and returns both containers to wrap-content height
		 * before hiding the addresses view.
		 */
		private void clearBottomPanel() {
			mainContainer.removeAllViews();

			ViewAnimUtils.setWrapContentHeight(topContainer);
			ViewAnimUtils.setWrapContentHeight(bottomContainer);

			hideAddressesView();
		}

		private void hidePreOrderViewAfterClear() {
			crewTypesView.setVisibility(View.GONE);
		}

		private void showCrewSelectView() {
			crewTypesView2.setVisibility(View.VISIBLE);
			bottomView.setVisibility(View.VISIBLE);

			replaceContainerView(R.id.main_view_container, crewSelectView);
			if (animationQueueFactory.isCrewTypeVisible()) {
				replaceContainerView(R.id.crew_types_view_container, crewTypesView2);
			}

			if (!containsView(R.id.bottom_view_container, bottomView)) {
				replaceContainerView(R.id.bottom_view_container, bottomView);
			}
		}

		/**
		 * Alpha is zeroed whether or not the view was already attached, so the next fade always
		 * starts from fully transparent.
		 */
		private void prepareCrewTypesView() {
			crewTypesView2.setAlpha(0.0f);
			if (!containsView(R.id.crew_types_view_container, crewTypesView2)) {
				replaceContainerView(R.id.crew_types_view_container, crewTypesView2);
			}

			bottomView.setAlpha(0.0f);
			if (!containsView(R.id.bottom_view_container, bottomView)) {
				replaceContainerView(R.id.bottom_view_container, bottomView);
			}
		}

		private void hideBackground() {
			backgroundContainer.setVisibility(View.GONE);
		}

		/**
		 * Does nothing while the panel sits at the bottom position. The collapse is also skipped
		 * when combo addresses already fill the main container, so that screen is never collapsed
		 * from under the user.
		 */
		private void collapseToMain() {
			if (dragAnimator.getPositionState() != BaseDragAnimator.PanelPosition.BOTTOM_POSITION) {
				setTransparentBackground();
				hideAddressesView();

				hideKeyboard(MainMenuView.this);

				if (!containsView(R.id.main_view_container, comboAddressesView)) {
					MainMenuDragAnimator animator = dragAnimator;

					animator.setState(BaseDragAnimator.State.COLLAPSE);
					// The addresses view comes back only when the collapse transition finishes,
					// not at once.
					animator.startTransition(() -> showAddressesView());
				}
			}
		}

		/**
		 * Unlike collapseToMain, this always moves the panel to the main position, even from the
		 * bottom. With animation, the combo view is attached by the finish callback once both
		 * queued stages have run.
		 */
		private void showMainAddresses() {
			setTransparentBackground();
			hideAddressesView();

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);

			if (!containsView(R.id.main_view_container, comboAddressesView)) {
				if (shouldAnimate()) {
					Queue<AnimationStep> step1Animation = animationQueueFactory.getTransitions(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED, () -> hideCrewTypesAndBottomViewsAlt(),
						() -> showBackground());

					Queue<AnimationStep> step2Animation;
					// Coming from NOTHING_SELECTED, the second stage is a fade in, with the
					// additional group hidden first. Any other previous step uses the default
					// transitions.
					if (lastDisplayingType == OrderFlowStep.NOTHING_SELECTED) {
						hideAdditionalGroupAlpha();
						step2Animation = animationQueueFactory.buildAlphaTransitions(true, null);
					} else {
						step2Animation = animationQueueFactory.buildDefaultTransitions();
					}

					queueAnimator.start(step1Animation,
						step2Animation, queueActions.createComboAction());

				} else {
					replaceContainerView(R.id.main_view_container, comboAddressesView);
				}
			}
		}

		/**
		 * The addresses view is hidden only when leaving the crew type step. The additional group
		 * is restored only if the transition factory reports it visible.
		 */
		private void clearBottomSheet() {
			mainContainer.removeAllViews();
			ViewAnimUtils.setWrapContentHeight(topContainer);
			ViewAnimUtils.setWrapContentHeight(bottomContainer);

			if (lastDisplayingType == OrderFlowStep.SELECTING_CREW_TYPE) {
				hideAddressesView();
			}

			if (animationQueueFactory.isAdditionalGroupVisible()) {
				bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Three outcomes. If the detail view is already attached, the pager is shown only when
		 * there are crew types to show. The animated path returns early and leaves the pager to
		 * showPagerIfIdle after the fade. Without animation, the pager is hidden only when
		 * coordinate tracking is on and there are no crew types to show.
		 */
		private void showCrewDetailOrPager() {
			refreshTabs();

			OrderManager orderManager = OrderManager.getInstance();
			CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

			if (containsView(R.id.main_view_container, getCrewGroupDetailView())) {
				if (!crewTypeManager.hasCrewTypesToShow()) {
					return;
				}

			} else {
				if (shouldAnimate()) {
					hideAdditionalGroupAlpha();

					Queue<AnimationStep> step1Animation = animationQueueFactory
						.getTransitions(OrderFlowStep.SELECTING_CREW_TYPE, () -> showBottomView(), () -> showCrewTypesView());

					Queue<AnimationStep> step2Animation = animationQueueFactory
						.buildAlphaTransitions(true, () -> showPagerIfIdle());

					queueAnimator.start(step1Animation,
						step2Animation, queueActions.createCrewDetailAction());

					// Returning here matters: falling through to the final setPagerVisibility
					// would show the pager before the queued animation had run.
					return;
				} else {
					replaceContainerView(R.id.main_view_container, getCrewGroupDetailView());
					if (orderManager.isCoordinateTracking() && !crewTypeManager.hasCrewTypesToShow()) {
						setPagerVisibility(View.GONE);
						return;
					}
				}

			}

			setPagerVisibility(View.VISIBLE);
		}
	}
}
