/*
 * Shows the user's order history and lets them open an item's details, chat or track map, refresh
 * or remove it, or turn it into a new order draft (departure, arrival, repeat, reverse-and-repeat)
 * before closing the screen. History data lives in the OrderDataManager and OrderManager
 * singletons. RxJava chains do their work on the io scheduler and deliver results on the main
 * thread, and every disposable goes into one CompositeDisposable that onStop clears. An action on
 * an item whose details are not loaded yet goes through loadAndPerform, which fetches state, track
 * and crew and then runs the same handler again through performDetailsAction. loadHistory,
 * loadAndPerform, onRefresh and loadTrackThenCallback store themselves in pendingLoad so that
 * onRestart can rerun a load that onStop cancelled.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.core.history.OrderDataManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.OrderHistoryChatFragment;
import ru.zenrenix.taxophone.fragments.OrderHistoryDetailFragment;
import ru.zenrenix.taxophone.fragments.OrderTrackFragment;
import ru.zenrenix.taxophone.fragments.OrdersListFragment;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderCache;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity2;
import ru.zenrenix.taxophone.view.adapters.OrdersHistoryAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

public class OrdersHistoryActivity
		extends BaseActivity2
		implements OrderHistoryDetailFragment.DetailsListener, OrdersListFragment.Listener {
	/**
	 * Set by start and consumed at most once by closeAndReturn, which nulls it afterwards. The
	 * field is static, so it outlives this activity instance until it is consumed or replaced by
	 * the next start call.
	 */
	private static Callback pendingCallback;
	private TopBarView topBarView;
	/**
	 * The fragments are created lazily on first use and reused for later items; each showFragment
	 * call puts the same instance back into fragments_container.
	 */
	private OrdersListFragment ordersListFragment;
	private OrderHistoryDetailFragment orderInfoFragment;
	private OrderHistoryChatFragment orderChatFragment;
	private OrderTrackFragment orderTrackFragment;
	/**
	 * A second track fragment, opened from the chat's driver-coordinates request; unlike
	 * orderTrackFragment it is never given the ORDERS_HISTORY markers type.
	 */
	private OrderTrackFragment driverCoordsFragment;

	/**
	 * Shared with orderInfoFragment through setSubscriptions, so its subscriptions are cancelled
	 * together with this activity's in onStop. clear() cancels without disposing the container,
	 * which keeps it usable for loads that onRestart starts again.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * The load still running, if any. onStop cancels it with the other disposables, and onRestart
	 * starts it again.
	 */
	private Runnable pendingLoad;

	/**
	 * Открывает активность истории заказов
	 *
	 * @param context  Контекст
	 * @param callback Колбек
	 */
	public static void start(Context context, Callback callback) {
		// The callback cannot travel in the Intent, so it is parked in the static field for the
		// new instance to reach through closeAndReturn.
		Intent intent = new Intent(context, OrdersHistoryActivity.class);
		context.startActivity(intent);

		pendingCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_history);
		setupTopBar();

		// The history is loaded only here; if onStop cuts the load short, onRestart reruns it
		// through pendingLoad.
		loadHistory();
	}

	@Override
	protected void onDestroy() {
		// Releases the history data held by OrderManager once this screen is gone for good.
		OrderManager.getInstance().releaseHistoryData();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Registered in onResume and unregistered here, so the connection callbacks below arrive
		// only while the screen is in the foreground.
		unregisterConnectionReceiver();

		super.onPause();
	}

	@Override
	protected void onConnectionRestored() {
		// Both connection callbacks check the dialog's state first, so repeated events neither
		// stack dialogs nor hide one that is not shown.
		if (isConnectionDialogShown()) {
			hideConnectionDialog();
		}
	}

	@Override
	protected void onConnectionLost() {
		if (!isConnectionDialogShown()) {
			showConnectionDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerConnectionReceiver();

		logScreenOpened();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Non-null only while a load has started and none of its result or error handlers has run
		// yet. onStop has cancelled that subscription, so it is started again. Example: the user
		// leaves during loadHistory, onStop clears disposables, and on return loadHistory runs
		// again.
		if (pendingLoad != null) {
			pendingLoad.run();
		}
	}

	@Override
	public void onStop() {
		if (!disposables.isDisposed()) {
			disposables.clear();
		}

		// Drops the item selected for details, chat or track while the screen is not visible.
		OrderDataManager.getInstance().setCurrentItem(null);

		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// The platform fragment manager is checked first. With exactly one support back-stack
		// entry, the activity clears OrderDataManager's data and finishes instead of popping it.
		// With zero or more than one entry, the default handling applies.
		if (getFragmentManager().getBackStackEntryCount() > 1) {
			getFragmentManager().popBackStackImmediate();
		} else {
			int count = getSupportFragmentManager().getBackStackEntryCount();

			if (count == 1) {
				OrderDataManager.getInstance().clear();

				finish();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onDetailsShown(OrdersHistoryItem historyItem) {
		// formatOrderTitle may return null, in which case the top bar gets a null subtitle.
		String title = formatOrderTitle(historyItem);
		topBarView.setTitleAndSubtitle(getString(R.string.activity_orders_history_title_detail_view), title);
		topBarView.fillContainer();
	}

	@Override
	public void onTitleReset() {
		topBarView.setTitleAndSubtitle(getString(R.string.activity_orders_history_title_list_view), null);
		topBarView.fillContainer();
	}

	@Override
	public void onAddressRequested(OrdersHistoryItem historyItem) {
		// A null item is ignored. Without loaded details, the spinner is shown and loadAndPerform
		// fetches them; performDetailsAction then calls this method again with SHOW_ORDER_INFO,
		// and the detail fragment is shown only once isDetailsLoaded is true.
		if (historyItem != null) {
			if (historyItem.isDetailsLoaded()) {
				OrderDataManager.getInstance().setCurrentItem(historyItem);
				// Created once and wired to this listener and to the shared disposables; later
				// calls only swap the displayed item.
				if (orderInfoFragment == null) {
					orderInfoFragment = new OrderHistoryDetailFragment();
					orderInfoFragment.setListener(this);
					orderInfoFragment.setSubscriptions(disposables);
				}

				orderInfoFragment.setOrdersHistoryItem(historyItem);
				setProgressVisible(false);
				showFragment(R.id.fragments_container, orderInfoFragment, true);

				logDetailEvent();
			} else {
				setProgressVisible(true);

				loadAndPerform(historyItem, DetailsAction.SHOW_ORDER_INFO);
			}
		}
	}

	@Override
	public void onCrewDetailsRequested(final OrdersHistoryItem item) {
		logRemoveEvent();
		OrderDataManager orderDataManager = OrderDataManager.getInstance();

		// Deletes the order, then the item from storage, then its assigned crew from storage, all
		// on io. The Boolean from the last step reaches onRemoveConfirmed, which updates the list;
		// any failure goes to showCancelError. This chain does not set pendingLoad, so onRestart
		// does not rerun it after onStop.
		Disposable d = orderDataManager.deleteOrder(item).subscribeOn(Schedulers.io())
				.andThen(orderDataManager.deleteFromStorage(item)).flatMap(
						v -> orderDataManager.deleteFromStorage(item.getAssignedCrew()))
				.observeOn(AndroidSchedulers.mainThread()).subscribe(
						v -> onRemoveConfirmed(item, v),
						error -> showCancelError(error));
		disposables.add(d);
	}

	@Override
	public void onCancelRequested(final OrdersHistoryItem item) {
		if (item != null) {
			if (item.isDetailsLoaded()) {
				// When needsOrderUpdate is false, only a warning toast is shown and the draft is
				// left untouched; the same guard appears in the other draft-building handlers.
				if (OrderManager.getInstance().needsOrderUpdate()) {
					// Read before the draft is changed. A true result also resets AppConfig's
					// state inside hasActiveOrder, and it later decides whether closeAndReturn
					// opens MainActivity.
					boolean hasActiveOrder = hasActiveOrder();
					AddressAfterCreating sourceAddress = item.getDepartureAddress();
					// A history item without a departure address ends the action silently, with no
					// toast.
					if (sourceAddress == null) {
						return;
					}

					String streetOriginal = sourceAddress.getStreet();

					// Everything from the first '*' on is cut off the street
					if (streetOriginal.contains("*")) {
						int index = streetOriginal.indexOf("*");
						if (index != -1) {
							streetOriginal = streetOriginal.substring(0, index);
							sourceAddress.setStreet(streetOriginal);
						}
					}

					// Goes ahead when the manager accepts unrecognized departures or the address
					// itself is recognized; otherwise a toast names the unrecognized departure
					// address.
					if (OrderDataManager.getInstance().isUnrecognizedDepartureAllowed() || sourceAddress.isRecognized()) {
						AddressBeforeCreating address = new AddressBeforeCreating(sourceAddress);

						// The address comment is split by the manager, and only a result of
						// exactly three parts is used, in the order passengers, children, baggage.
						// Example: parts "2", "1", "bag" set 2 passengers if passenger counting is
						// enabled, 1 child if child counting is enabled, and baggage "bag" if
						// either is enabled.
						String streetWithO = address.getComment();

						if (streetWithO != null && !streetWithO.isEmpty()) {
							String[] strings = OrderDataManager.getInstance().splitComment(streetWithO);
							if (strings != null && strings.length == 3) {
								String passengers = strings[0];
								String children = strings[1];
								String baggages = strings[2];
								if (NumberUtils.isNumber(passengers)) {
									if (OrderManager.getInstance().isPassengerCountEnabled()) {
										address.setPassengerCount(passengers);
									}
								}

								if (NumberUtils.isNumber(children)) {
									if (OrderManager.getInstance().isChildCountEnabled()) {
										address.setChildCount(children);
									}
								}

								// Baggage is copied when either counter is enabled, and it needs
								// no numeric check.
								if (baggages != null && !baggages.isEmpty()) {
									if (OrderManager.getInstance().isPassengerCountEnabled() ||
											OrderManager.getInstance().isChildCountEnabled()) {
										address.setBaggage(baggages);
									}
								}
							}
						}

						// Clears any preliminary info, puts the same address in as both
						// destination stop and departure, switches address selection to departure
						// and clears the arrival before the screen closes.
						OrderManager.getInstance().setPreliminaryInfo(null);
						OrderManager.getInstance().setDestinationStop(address);
						OrderManager.getInstance().setDeparture(address);
						SavedAddressesProvider.getInstance().setListener(
								AddressSelectionType.DEPARTURE);
						OrderManager.getInstance().setArrival(null);
						// Starts a server clock sync in the background; only its errors are used,
						// and they are logged.
						loadOrdersForSelection();
						SavedAddressesProvider.getInstance().setViewCallback(
								OrderFlowStep.SELECTING_DEPARTURE_ADDRESS);
						logDepartureEvent();

						closeAndReturn(hasActiveOrder);
					} else {
						String message = formatUnrecognizedAddress(R.string.departure_address);

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.orders_max_limit_warning,
							Toast.LENGTH_LONG).show();
				}
			} else {
				loadAndPerform(item, DetailsAction.INSERT_DEPARTURE);
			}
		}
	}

	@Override
	public void onShareRequested(final OrdersHistoryItem item) {
		if (item != null) {
			if (item.isDetailsLoaded()) {
				if (OrderManager.getInstance().needsOrderUpdate()) {
					boolean hasActiveOrder = hasActiveOrder();
					// false means neither the track flag for addresses nor the order time is
					// restored, unlike onRepeatOrder.
					prepareOrderForRepeat(item, false);

					SavedAddressesProvider.getInstance().setListener(
							AddressSelectionType.DEPARTURE);
					loadOrdersForSelection();
					SavedAddressesProvider.getInstance().setViewCallback(
							OrderFlowStep.SELECTING_DEPARTURE_ADDRESS);

					closeAndReturn(hasActiveOrder);
					logReverseEvent();
				} else {
					Toast.makeText(this, R.string.orders_max_limit_warning,
							Toast.LENGTH_LONG).show();
				}
			} else {
				loadAndPerform(item, DetailsAction.REVERSE_AND_REPEAT_ORDER);
			}
		}
	}

	@Override
	public void onRepeatOrder(final OrdersHistoryItem item) {
		if (item != null) {
			if (item.isDetailsLoaded()) {
				if (OrderManager.getInstance().needsOrderUpdate()) {
					boolean hasActiveOrder = hasActiveOrder();
					// true restores the addresses with the track flag and also restores the order
					// time.
					prepareOrderForRepeat(item, true);

					SavedAddressesProvider.getInstance().setListener(
							AddressSelectionType.DEPARTURE);
					loadOrdersForSelection();
					SavedAddressesProvider.getInstance().setViewCallback(
							OrderFlowStep.SELECTING_DEPARTURE_ADDRESS);

					closeAndReturn(hasActiveOrder);
				} else {
					Toast.makeText(this, R.string.orders_max_limit_warning,
							Toast.LENGTH_LONG).show();
				}
			} else {
				loadAndPerform(item, DetailsAction.REPEAT_ORDER);
			}
		}
	}

	@Override
	public void onRefresh(final OrdersHistoryItem item) {
		// Removes the item and its crew from storage, then requests fresh state and saves the
		// cached crew. It reloads the state by id if it came back empty and always reloads the
		// track, because force is true. It then merges the state into the item, drops the cache
		// entries, resolves and completes the crew, and on the main thread rebuilds the list
		// through onOrderRepeated.
		pendingLoad = () -> onRefresh(item);
		OrderDataManager orderDataManager = OrderDataManager.getInstance();

		Disposable d = orderDataManager.deleteFromStorage(item).subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io()).flatMap(
						v -> orderDataManager.deleteFromStorage(item.getAssignedCrew()))
				.flatMap(v -> orderDataManager.requestOrderState(item)).flatMap(
						this::saveCrewFromState).flatMap(
						v -> ensureOrderState(item, v)).flatMap(
						v -> fetchOrderTrackForced(item, v)).flatMap(
						v -> orderDataManager.mergeOrderState(v, item)).doOnSuccess(
						v -> {
							// The crew entry is dropped before the item's, and refreshItem then
							// runs on the merged item, all still on the io scheduler.
							orderDataManager.removeFromCache(item.getAssignedCrew());
							orderDataManager.removeFromCache(item);
							orderDataManager.refreshItem(item);
						}).flatMap(
						this::resolveCrew)
				.flatMap(
						this::fetchCrewIfMissing).doOnSuccess(
						orderDataManager::saveCrew)
				.observeOn(AndroidSchedulers.mainThread()).subscribe(
						crew -> onOrderRepeated(item, crew),
						error -> onOrderRepeatError(
								error));
		disposables.add(d);
	}

	@Override
	public void onFeedbackRequested(OrdersHistoryItem historyItem) {
		// The progress indicator follows the chat's loading callbacks. onError returns false for
		// every error, and the open, read and close notifications are ignored.
		ChatView.ChatViewListener listener = new ChatView.ChatViewListener() {
			@Override
			public void onLoadingFinished() {
				setProgressVisible(false);
			}

			@Override
			public boolean onError(Throwable error) {
				return false;
			}

			@Override
			public void onDriverCoordsRequested(MarkersDisplayType markersType) {
				if (driverCoordsFragment == null) {
					driverCoordsFragment = new OrderTrackFragment();
				}

				// The item is looked up by id in the manager's list; when no item matches, the
				// current item is set to null before the track is shown.
				OrdersHistoryItem item = findOrderById(historyItem.getOrderId());
				OrderDataManager.getInstance().setCurrentItem(item);

				showFragment(R.id.fragments_container, driverCoordsFragment, true);

				driverCoordsFragment.showTrack();

				showDriverCoordsTopBar();
			}

			@Override
			public void onLoadingStarted() {
				setProgressVisible(true);
			}

			@Override
			public void onChatOpened() {
			}

			@Override
			public void onMessagesRead() {
			}

			@Override
			public void onChatClosed() {
			}
		};

		if (orderChatFragment == null) {
			orderChatFragment = new OrderHistoryChatFragment();
		}

		showChatTopBar();

		// May be null when the id is not positive or no listed item matches.
		OrdersHistoryItem chatHistoryItem = findOrderById(historyItem.getOrderId());
		orderChatFragment.setHistoryItem(chatHistoryItem);
		orderChatFragment.setListener(listener);

		// Stays visible until the chat listener reports onLoadingFinished.
		setProgressVisible(true);
		showFragment(R.id.fragments_container, orderChatFragment, true);
	}

	/**
	 * Stops the pending rerun, hides the spinner, logs the error and shows the same toast as
	 * showCancelError.
	 */
	public void onTrackError(Throwable error) {
		pendingLoad = null;
		setProgressVisible(false);

		AppLogger.getInstance().logCaughtError(error);
		Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Loads the track on io. On success, onTrackLoaded attaches it to the matching history item,
	 * makes that item current and then calls the callback on the main thread.
	 */
	public void loadTrackThenCallback(long orderId, final Callback callback) {
		pendingLoad = () -> loadTrackThenCallback(orderId, callback);
		Disposable disposable = OrderManager.getInstance().loadOrderTrack(orderId).subscribeOn(
				Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(
						track -> onTrackLoaded(orderId, callback, track), error -> onTrackError(error));
		disposables.add(disposable);
	}

	/**
	 * The track fragment is shown at once with the spinner. A cached, non-empty track is displayed
	 * immediately; otherwise the track is loaded and onTrackFragmentReady draws it and hides the
	 * spinner.
	 */
	@Override
	public void onMapClicked(OrdersHistoryItem historyItem) {
		if (orderTrackFragment == null) {
			orderTrackFragment = new OrderTrackFragment();
			orderTrackFragment.setMarkersType(MarkersDisplayType.ORDERS_HISTORY);
		}

		showTrackHeader();
		setProgressVisible(true);
		showFragment(R.id.fragments_container, orderTrackFragment, true);

		long orderId = historyItem.getOrderId();
		OrdersHistoryItem item = findOrderById(orderId);

		if (item != null && item.getOrderTrack() != null && !item.getOrderTrack().isEmpty()) {
			setProgressVisible(false);

			OrderDataManager.getInstance().setCurrentItem(item);
			orderTrackFragment.showTrack();
		} else {
			loadTrackThenCallback(historyItem.getOrderId(), this::onTrackFragmentReady);
		}

		Analytics.getInstance().logTrackOpened();
	}

	private void onTopBarBack(View view) {
		onBackPressed();
	}

	/**
	 * Takes the named resource string, turns newlines into spaces and lower-cases it in the
	 * default locale, then inserts it into the unrecognized_address format string.
	 */
	private String formatUnrecognizedAddress(@StringRes int res) {
		Resources resources = getResources();
		String addrUnrecognized = resources.getString(
				R.string.unrecognized_address);
		String addrOfWhat = resources.getString(res).replaceAll("\\n", " ").toLowerCase();
		return String.format(addrUnrecognized, addrOfWhat);
	}

	private void onTrackFragmentReady() {
		orderTrackFragment.showTrack();

		setProgressVisible(false);
	}

	/**
	 * The crew argument is unused; the refreshed item goes back into the list as an update.
	 */
	private void onOrderRepeated(OrdersHistoryItem item, Crew crew) throws Exception {
		pendingLoad = null;
		applyHistoryChange(item, HistoryChangeType.UPDATING);
	}

	private void onOrderRepeatError(Throwable error) throws Exception {
		if (orderInfoFragment != null) {
			orderInfoFragment.hideRefreshIndicator();
		}

		showCancelError(error);
	}

	/**
	 * Builds a Crew from the state's crew id. If the manager does not hold it, the crew is loaded
	 * from CrewRepository; otherwise the Crew just built is passed on.
	 */
	private Single<Crew> resolveCrew(OrderStateData orderStateData) {
		Crew crew = new Crew(orderStateData.getCrewId());

		OrderDataManager orderDataManager = OrderDataManager.getInstance();
		if (!orderDataManager.containsCrew(crew)) {
			return CrewRepository.getInstance().loadCrew(new Crew(orderStateData.getCrewId()));
		} else {
			return Single.just(crew);
		}
	}

	/**
	 * Loads crew details only when the manager still lacks the crew; otherwise it passes the crew
	 * on unchanged.
	 */
	private Single<Crew> fetchCrewIfMissing(Crew crew) {
		OrderDataManager orderDataManager = OrderDataManager.getInstance();
		if (!orderDataManager.containsCrew(crew)) {
			return CrewRepository.getInstance().loadCrewDetails(crew);
		} else {
			return Single.just(crew);
		}
	}

	/**
	 * Sets the track on the first listed item with this id and returns that item. It returns null
	 * for a non-positive id, a null or empty list, or no match.
	 */
	private OrdersHistoryItem attachTrackToOrder(ArrayList<MapGeoPosition> track, long orderId) {
		if (orderId > 0) {
			List<OrdersHistoryItem> orderList = OrderDataManager.getInstance().getHistoryItems();

			if (orderList != null && !orderList.isEmpty()) {
				for (OrdersHistoryItem item : orderList) {
					if (item != null && item.getOrderId() == orderId) {
						item.setOrderTrack(track);
						return item;
					}
				}
			}
		}

		return null;
	}

	/**
	 * The track is loaded when force is set or when both the state and the item lack one. A
	 * non-empty state track is kept as it is. Otherwise the item's track is copied into the state.
	 * Example: an empty state track, an item track of 40 points and force false give a state with
	 * those 40 points and no request. A null state or item yields a new empty OrderStateData.
	 */
	private Single<OrderStateData> fetchOrderTrack(
			OrderStateData state, OrdersHistoryItem historyItem, boolean force) {
		if (state != null && historyItem != null) {
			ArrayList<MapGeoPosition> tmp = state.getTrack();
			ArrayList<MapGeoPosition> src = historyItem.getOrderTrack();
			if (((tmp == null || tmp.isEmpty()) &&
					(src == null || src.isEmpty())) || force) {
				return OrderManager.getInstance().loadTrackForState(state);
			} else if (tmp != null && !tmp.isEmpty()) {
				return Single.just(state);
			} else if (src != null && !src.isEmpty()) {
				state.setTrack(src);

				return Single.just(state);
			}
		}

		return Single.just(new OrderStateData());
	}

	/**
	 * An order id of 0 marks a state that was not filled in, so the state is requested again using
	 * the item's id as a string.
	 */
	private Single<OrderStateData> ensureOrderStateLoaded(OrderStateData state, OrdersHistoryItem item) {
		if (state.getOrderId() == 0) {
			String itemId = String.valueOf(item.getOrderId());

			return OrderManager.getInstance().loadOrderState(itemId);
		}

		return Single.just(state);
	}

	/**
	 * Registers itself as the pending load. It requests the item's state, saves the cached crew
	 * and reloads the state if it is empty. It fills the track only when one is missing, merges
	 * the result into the item, refreshes it, then resolves and completes the crew before running
	 * the action on the main thread.
	 */
	private void loadAndPerform(final OrdersHistoryItem item, final DetailsAction action) {
		pendingLoad = () -> loadAndPerform(item, action);
		OrderDataManager orderDataManager = OrderDataManager.getInstance();

		Disposable d = orderDataManager.requestOrderState(item).subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.flatMap((state) -> this.saveCrewFromState(state))
				.flatMap(state -> this.ensureOrderStateForInsert(item, state))
				.flatMap(state -> this.fetchTrackForInsert(item, state))
				.flatMap(state -> orderDataManager.mergeOrderState(state, item))
				.doOnSuccess(state -> orderDataManager.refreshItem(item))
				.flatMap((state) -> this.resolveCrew(state))
				.flatMap((crew) -> this.fetchCrewIfMissing(crew))
				.doOnSuccess(orderDataManager::saveCrew)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						v -> this.performDetailsAction(item, action, v),
						error -> showCancelError(error));
		disposables.add(d);
	}

	/**
	 * Clears the pending rerun, then runs the original handler again, but only if the item's
	 * details are now loaded; otherwise nothing happens. INSERT_ARRIVAL also needs isOrderSynced
	 * to be true.
	 */
	private void performDetailsAction(OrdersHistoryItem item, DetailsAction action, Crew crew)
			throws Exception {
		pendingLoad = null;
		if (item.isDetailsLoaded()) {
			switch (action) {
				case INSERT_DEPARTURE:
					onCancelRequested(item);
					break;
				case INSERT_ARRIVAL:
					if (OrderManager.getInstance().isOrderSynced()) {
						onHistoryItemDeleted(item);
					}
					break;
				case REPEAT_ORDER:
					onRepeatOrder(item);
					break;
				case REVERSE_AND_REPEAT_ORDER:
					onShareRequested(item);
					break;
				case SHOW_ORDER_INFO:
					OrderDataManager.getInstance().setCurrentItem(item);
					onAddressRequested(item);
					break;
			}
		}
	}

	/**
	 * Runs the stored callback once and clears it, opens MainActivity only when an active order
	 * existed, and then finishes this activity.
	 */
	private void closeAndReturn(boolean hasActiveOrder) {
		if (pendingCallback != null) {
			pendingCallback.onDone();
			pendingCallback = null;
		}

		if (hasActiveOrder) {
			MainActivity.start4(this);
		}

		finish();
	}

	/**
	 * Skipped entirely if the layout has no top bar; the other top-bar methods use topBarView
	 * without such a check.
	 */
	private void setupTopBar() {
		topBarView = findViewById(R.id.top_bar_view);
		if (topBarView != null) {
			topBarView.setTitle(getString(
					R.string.activity_orders_history_title_list_view));
			topBarView.applyLargeTitleStyle();
			topBarView.setClickListener(this::onTopBarBack);
			topBarView.setBackButtonVisibility(true, false);
			topBarView.setShouldShowTitle(true);
			topBarView.setBackgroundType(MarkerColor.WHITE);
			topBarView.setBackBackgroundType(MarkerColor.WHITE);
			topBarView.fillContainer();
		}
	}

	/**
	 * Resets departure confirmation, then restores addresses, tariff, services, comment, payment
	 * type and car class from the item into the draft; the order time is restored only when
	 * withTrack is true.
	 */
	private void prepareOrderForRepeat(OrdersHistoryItem item, boolean withTrack) {
		AppSettings.getInstance().setDepartureConfirmed(false);

		OrderDataManager orderDataManager = OrderDataManager.getInstance();
		orderDataManager.restoreAddresses(item, withTrack);
		orderDataManager.restoreTariff(item);
		orderDataManager.restoreServices(item);
		orderDataManager.restoreComment(item);
		orderDataManager.restorePaymentType(item);
		orderDataManager.restoreCarClass(item);

		if (withTrack) {
			orderDataManager.restoreOrderTime(item);
		}
	}

	/**
	 * Shared error handler for the loading and removal chains: it stops the pending rerun, hides
	 * the spinner, logs the error and shows a short toast.
	 */
	private void showCancelError(Throwable error) {
		pendingLoad = null;
		setProgressVisible(false);
		AppLogger.getInstance().logCaughtError(error);
		Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The confirmed value is ignored; the item is removed from the list whatever it holds.
	 */
	private void onRemoveConfirmed(OrdersHistoryItem item, Boolean confirmed) throws Exception {
		applyHistoryChange(item, HistoryChangeType.REMOVING);
	}

	private void showOrdersList() {
		if (ordersListFragment == null) {
			ordersListFragment = new OrdersListFragment();
			ordersListFragment.setListener(this);
		}
		showFragment(R.id.fragments_container, ordersListFragment, true);
	}

	/**
	 * Returns the first non-null item with this id, or null for a non-positive id, a null or empty
	 * list, or no match.
	 */
	private OrdersHistoryItem findOrderById(long orderId) {
		if (orderId <= 0) {
			return null;
		}

		List<OrdersHistoryItem> historyItems = OrderDataManager.getInstance().getHistoryItems();
		if (historyItems == null || historyItems.isEmpty()) {
			return null;
		}

		for (OrdersHistoryItem item : historyItems) {
			if (item != null && item.getOrderId() == orderId) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Matches by order id rather than by object identity and returns -1 for a null item, a null
	 * list or no match.
	 */
	private int indexOfOrder(OrdersHistoryItem historyItem) {
		if (historyItem == null) {
			return -1;
		}

		List<OrdersHistoryItem> historyItems = OrderDataManager.getInstance().getHistoryItems();
		if (historyItems == null) {
			return -1;
		}

		int count = historyItems.size();
		for (int i = 0; i < count; i++) {
			OrdersHistoryItem item = historyItems.get(i);
			if (item.getOrderId() == historyItem.getOrderId()) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Used both for an empty result and for a failed load, so the user sees the same message in
	 * both cases.
	 */
	private void showEmptyHistory() {
		TextView historyEmpty = findViewById(R.id.history_empty);
		historyEmpty.setVisibility(View.VISIBLE);
		historyEmpty.setText(R.string.activity_address_history_empty_msg);
	}

	/**
	 * GONE, not INVISIBLE, so the indicator takes no layout space while hidden.
	 */
	public void setProgressVisible(boolean visible) {
		findViewById(R.id.download_progress).setVisibility(
				visible ? View.VISIBLE : View.GONE);
	}

	private void showTrackHeader() {
		topBarView.setTitleAndSubtitle(getString(
				R.string.order_history_view_track), null);
		topBarView.fillContainer();
	}

	public void showChatTopBar() {
		topBarView.setTitleAndSubtitle(getString(
				R.string.order_history_view_chat), null);
		topBarView.fillContainer();
	}

	public void showDriverCoordsTopBar() {
		topBarView.setTitleAndSubtitle(getString(
				R.string.chat_msg_driver_coords_header), null);
		topBarView.fillContainer();
	}

	/**
	 * Checks OrderCache for a current order and, as a side effect, resets AppConfig's state
	 * whenever one exists.
	 */
	private boolean hasActiveOrder() {
		boolean active = OrderCache.getInstance().getCurrentOrder() != null;
		if (active) {
			AppConfig config = AppConfig.getInstance();
			config.resetState();
		}

		return active;
	}

	/**
	 * Each of these analytics helpers logs one fixed event name with an empty Bundle.
	 */
	private void logRemoveEvent() {
		Analytics analytics = Analytics.getInstance();
		analytics.logEvent("on_orders_history_remove",
				new Bundle());
	}

	private void logDetailEvent() {
		Analytics analytics = Analytics.getInstance();
		analytics.logEvent("on_orders_history_detail",
				new Bundle());
	}

	private void logArrivalEvent() {
		Analytics analytics = Analytics.getInstance();
		analytics.logEvent("on_orders_history_arrival",
				new Bundle());
	}

	private void logDepartureEvent() {
		Analytics analytics = Analytics.getInstance();
		analytics.logEvent("on_orders_history_departure",
				new Bundle());
	}

	private void logReverseEvent() {
		Analytics analytics = Analytics.getInstance();
		analytics.logEvent("on_orders_history_reverse",
				new Bundle());
	}

	/**
	 * Adds the item's arrival address to the draft as a destination, clears the arrival, switches
	 * selection to the arrival step and closes the screen. A missing arrival address ends the
	 * action silently; an unrecognized one that the manager does not allow produces a toast
	 * instead.
	 */
	@Override
	public void onHistoryItemDeleted(OrdersHistoryItem historyItem) {
		if (historyItem != null) {
			if (historyItem.isDetailsLoaded()) {
				if (OrderManager.getInstance().needsOrderUpdate()) {
					boolean hasActiveOrder = hasActiveOrder();
					AddressAfterCreating sourceAddress = historyItem.getArrivalAddress();
					if (sourceAddress == null) {
						return;
					}

					if (OrderDataManager.getInstance().isUnrecognizedArrivalAllowed() || sourceAddress.isRecognized()) {
						AddressBeforeCreating address = new AddressBeforeCreating(sourceAddress);
						OrderManager.getInstance().setPreliminaryInfo(null);
						OrderManager.getInstance().getDraft().addDestination(address);
						SavedAddressesProvider.getInstance().setListener(
								AddressSelectionType.ARRIVAL);
						OrderManager.getInstance().setArrival(null);
						SavedAddressesProvider.getInstance().setViewCallback(
								OrderFlowStep.SELECTING_ARRIVAL_ADDRESS);
						logArrivalEvent();

						closeAndReturn(hasActiveOrder);
					} else {
						String message = formatUnrecognizedAddress(R.string.arrival_address);

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.orders_max_limit_warning,
							Toast.LENGTH_LONG).show();
				}
			} else {
				loadAndPerform(historyItem, DetailsAction.INSERT_ARRIVAL);
			}
		}
	}

	/**
	 * For a filled state (order id not 0), it saves the manager's cached crew for the state's crew
	 * id; the state itself always passes through unchanged.
	 */
	private Single<OrderStateData> saveCrewFromState(OrderStateData orderStateData) {
		OrderDataManager orderDataManager = OrderDataManager.getInstance();

		if (orderStateData.getOrderId() != 0) {
			Crew crewFromState = new Crew(orderStateData.getCrewId());

			orderDataManager.saveCrew(orderDataManager.getCachedCrew(crewFromState));
		}

		return Single.just(orderStateData);
	}

	/**
	 * Swaps the argument order so the loadAndPerform chain can pass the item and the state to
	 * ensureOrderStateLoaded.
	 */
	private Single<OrderStateData> ensureOrderStateForInsert(OrdersHistoryItem historyItem, OrderStateData orderStateData) throws Exception {
		return ensureOrderStateLoaded(orderStateData, historyItem);
	}

	/**
	 * The same wrapper, used by the onRefresh chain.
	 */
	private Single<OrderStateData> ensureOrderState(OrdersHistoryItem historyItem, OrderStateData orderStateData) throws Exception {
		return ensureOrderStateLoaded(orderStateData, historyItem);
	}

	/**
	 * force is false, so an existing track on the state or the item is reused instead of reloaded.
	 */
	private Single<OrderStateData> fetchTrackForInsert(OrdersHistoryItem historyItem, OrderStateData orderStateData) throws Exception {
		return fetchOrderTrack(orderStateData, historyItem, false);
	}

	/**
	 * force is true, so onRefresh always requests a fresh track.
	 */
	private Single<OrderStateData> fetchOrderTrackForced(OrdersHistoryItem historyItem, OrderStateData orderStateData) throws Exception {
		return fetchOrderTrack(orderStateData, historyItem, true);
	}

	/**
	 * The item may be null when no listed order matches, and it becomes the current item anyway;
	 * the callback is skipped when null.
	 */
	private void onTrackLoaded(long orderId, Callback callback, ArrayList<MapGeoPosition> track) throws Exception {
		pendingLoad = null;
		OrdersHistoryItem item = attachTrackToOrder(track, orderId);
		OrderDataManager.getInstance().setCurrentItem(item);
		if (callback != null) {
			callback.onDone();
		}
	}

	/**
	 * The success value is ignored and subscribeOn and observeOn are both io; only failures reach
	 * the logger.
	 */
	private void loadOrdersForSelection() {
		Disposable disposable = ServerClock.getInstance().synchronize().toMaybe().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(
				onlyCrew -> {
				}, AppLogger.getInstance()::logCaughtError);

		disposables.add(disposable);
	}

	private void loadHistory() {
		// A method reference, so onRestart calls loadHistory again, and that call registers itself
		// anew.
		pendingLoad = this::loadHistory;
		setProgressVisible(true);
		Disposable disposable = OrderDataManager.getInstance().loadHistoryItems().subscribeOn(Schedulers.io()).observeOn(
				AndroidSchedulers.mainThread())
				.subscribe(orders -> OrdersHistoryActivity.this.onOrdersLoaded(orders), error -> OrdersHistoryActivity.this.onOrdersLoadError(
						error));
		disposables.add(disposable);
	}

	/**
	 * A null or empty result shows the empty-history message; otherwise the list fragment is
	 * shown.
	 */
	private void onOrdersLoaded(List<OrdersHistoryItem> orders) throws Exception {
		pendingLoad = null;
		setProgressVisible(false);
		if (orders == null || orders.isEmpty()) {
			showEmptyHistory();
		} else {
			showOrdersList();
		}
	}

	/**
	 * A failed load also shows the empty message, so the user sees no separate error.
	 */
	private void onOrdersLoadError(Throwable error) throws Exception {
		pendingLoad = null;
		setProgressVisible(false);
		showEmptyHistory();
		AppLogger.getInstance().logCaughtError(error);
	}

	/**
	 * REMOVING finds the item by id, removes it from the adapter and the list, leaves the details
	 * view if it is visible and drops the cache entries; if no match is found and the list is
	 * empty, it resets the list and refreshes. UPDATING adds an item that is not already listed,
	 * then reloads the adapter and rebinds the details fragment. This method needs
	 * ordersListFragment to exist whenever the history list is non-null.
	 */
	private void applyHistoryChange(OrdersHistoryItem item, HistoryChangeType type) {
		OrderDataManager orderDataManager = OrderDataManager.getInstance();
		List<OrdersHistoryItem> historyItems = orderDataManager.getHistoryItems();
		OrdersHistoryAdapter adapter;

		if (historyItems != null) {
			adapter = ordersListFragment.getAdapter();

			if (type == HistoryChangeType.REMOVING) {
				if (adapter != null) {
					int index = indexOfOrder(item);
					if (index != -1) {
						adapter.removeItem(index);
						historyItems.remove(item);

						if (orderInfoFragment != null && orderInfoFragment.isVisible()) {
							onBackPressed();
						}

						orderDataManager.removeFromCache(item.getAssignedCrew());
						orderDataManager.removeFromCache(item);
					} else if (historyItems.isEmpty()) {
						orderDataManager.setHistoryItems(new ArrayList<>());
						adapter.refresh();
					}
				}
			} else if (type == HistoryChangeType.UPDATING) {
				if (adapter != null) {
					if (!historyItems.contains(item)) {
						historyItems.add(item);
						// Example: a list holding A gets B added, reaches size 2 and is set back
						// on the manager; an empty list that gets its first item skips
						// setHistoryItems but is still saved.
						if (historyItems.size() > 1) {
							orderDataManager.setHistoryItems(historyItems);
						}

						orderDataManager.saveHistoryItems(historyItems);
					}

					adapter.setItems(historyItems);
					adapter.refresh();
				}

				if (orderInfoFragment != null) {
					orderInfoFragment.setOrdersHistoryItem(item);
					orderInfoFragment.bindDetails();
					orderInfoFragment.hideRefreshIndicator();
				}
			}
		}
	}

	/**
	 * Joins the order title and the formatted creation time with a space, title first; it returns
	 * null for a null item or when either part is null.
	 */
	private String formatOrderTitle(OrdersHistoryItem item) {
		if (item != null) {
			OrderDataManager orderDataManager = OrderDataManager.getInstance();
			String dateTime = orderDataManager.formatDateTime(orderDataManager.toDateTime(item.getCreateTime()));
			String header = orderDataManager.getOrderTitle(item);

			if (dateTime != null && header != null) {
				return String.format("%1$s %2$s", header, dateTime);
			}
		}

		return null;
	}

	/**
	 * Called from onResume, so the screen is logged each time it comes back to the foreground.
	 */
	private void logScreenOpened() {
		Analytics.getInstance().logScreen(
				this, Screens.ORDERS_HISTORY, getClass(), new Bundle());
	}

	/**
	 * Run once by closeAndReturn after a new draft has been prepared, and by loadTrackThenCallback
	 * after a track has been attached.
	 */
	public interface Callback {
		void onDone();
	}

	/**
	 * Told once the screen's layout has been measured.
	 */
	public interface OnLayoutListener {
		void onLayout();
	}

	/**
	 * REMOVING comes from the removal chain and UPDATING from the refresh chain.
	 */
	private enum HistoryChangeType {
		REMOVING, UPDATING
	}

	/**
	 * Tells performDetailsAction which handler to call again once the details are loaded:
	 * departure, arrival, repeat, reverse-and-repeat or showing the details.
	 */
	private enum DetailsAction {
		INSERT_DEPARTURE, INSERT_ARRIVAL, REPEAT_ORDER, REVERSE_AND_REPEAT_ORDER,
		SHOW_ORDER_INFO
	}
}
