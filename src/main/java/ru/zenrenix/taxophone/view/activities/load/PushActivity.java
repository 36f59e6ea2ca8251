/*
 * Routes the user to a screen chosen by an incoming push notification once the splash load
 * finishes. readPushExtra copies the push type and extras from the intent into PushProvider.
 * loadInitialData then loads the app config, asks for permissions and fetches the pushed order's
 * state, which it stores in orderState. handlePushType picks a branch by push type: bundle pushes
 * load bundles and route by their count, order pushes check the order's state and open crew
 * selection, and other types open their own screens. onNewIntent repeats the read-and-load
 * sequence for a push that arrives while the activity exists.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Intent;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.fragments.dialogs.LoadErrorDialog;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.utils.ClipboardHelper;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderIdValidationActivity;

public class PushActivity extends OrderIdValidationActivity
		implements LoadErrorDialog.Listener {

	/**
	 * Latest order state from loadInitialData, read by handleOrderState to spot an aborted order;
	 * set to null after an abort or a load error.
	 */
	private OrderStateData orderState;

	private Observable<OrderStateData> loadOrderState() {

		Observable<OrderStateData> observableOrderState;

		String orderId = PushProvider.getInstance().getOrderId();

		// With no pushed order id, this emits an empty OrderStateData instead of failing, so the
		// chain in loadInitialData still reaches handlePushType.
		if (orderId != null && !orderId.isEmpty())
			observableOrderState = OrderManager.getInstance().getOrderState(orderId).toObservable();
		else
			observableOrderState = Observable.just(new OrderStateData());

		return observableOrderState;
	}

	@Override
	public void onSplashFinished() {
		// Delegates to the splash flow, which may open city or VTM selection and then finishes
		// this activity.
		super.navigateToNextScreen();
	}

	private void selectCrewFromPush() {

		String orderId = PushProvider.getInstance().getOrderId();
		// Stays 0 when the id is not numeric, and the check below then skips all navigation; for
		// example "abc" logs the parse error and opens nothing.
		long orderIdNumeric = 0;

		if (!TextUtils.isEmpty(orderId)) {
			try {
				orderIdNumeric = Long.parseLong(orderId);
			} catch (NumberFormatException ignored) {
				AppLogger.getInstance().logCaughtError(ignored);
			}

			if (orderIdNumeric > 0) {

				long oldOrderId = OrderManager.getInstance().getOrderId();

				// Order data is reset and reloaded only when the push names a different order than
				// the current one; a push for the already-active order just reopens crew
				// selection.
				if (oldOrderId != orderIdNumeric) {
					OrderManager.getInstance().setOrderId(orderIdNumeric);
					OrderManager.getInstance().clearOrderData();
					OrderManager.getInstance().refreshOrderById(orderIdNumeric);
					PaymentManager.getInstance().reset();
					CrewTypeManager.getInstance().setNeedsUpdate(true);
					AppSettings.getInstance().setBundleSelected(false);
					CrewTypeManager.getInstance().update();
					OrderManager.getInstance().setOpenedFromPush(true);
				}

				// The shared flag from the push picks the shared variant of the crew-selection
				// screen.
				boolean shareState = PushProvider.getInstance().isShared();

				if (shareState)
					SelectCrewActivity.startShared(PushActivity.this);
				else
					SelectCrewActivity.start(PushActivity.this, null);
			}
		}
	}

	private void handleOrderState() {

		// Checks run in order and the first match wins: a pending reset is cleared and falls
		// through to crew selection, a finished order opens the finish screen, and an aborted
		// status opens the main screen; anything else also ends in crew selection.
		if (OrderManager.getInstance().isResetPending()) {
			OrderManager.getInstance().setResetPending(false);
		} else if (OrderManager.getInstance().isOrderFinished()) {
			FinishOrderActivity.start(PushActivity.this);
			return;
		} else if (orderState != null && orderState.getStatus().equals("aborted")) {
			orderState = null;
			PushProvider.getInstance().setOrderAborted(true);
			MainActivity.start(PushActivity.this);
			return;
		}

		selectCrewFromPush();
	}

	private void loadBundles() {
		String orderId = PushProvider.getInstance().getBundleId();
		if (orderId != null && !orderId.isEmpty()) {
			try {
				long orderIdNumeric = Long.parseLong(orderId);

				AppSettings settings = AppSettings.getInstance();
				// Refreshes the bundle list first and discards its result, then fetches the orders
				// of the pushed bundle id; the result arrives on the main thread because
				// onBundlesLoaded starts activities.
				Disposable disposable = settings.refreshBundles().ignoreElement()
						.subscribeOn(Schedulers.io())
						.andThen(settings.getBundleOrders(orderIdNumeric))
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(bundles -> onBundlesLoaded(orderIdNumeric, bundles),
								error -> AppLogger.getInstance().logCaughtError(error));

				// Kept in the shared disposables so onDestroy in SplashActivity cancels a load
				// that is still running.
				disposables.add(disposable);

			} catch (NumberFormatException ignored) {
				// A non-numeric bundle id is only logged and opens no screen.
				AppLogger.getInstance().logCaughtError(ignored);
			}
		}
	}

	/**
	 * Precondition: orders must be non-empty when exactly one bundle exists, since its first order
	 * becomes the selected one.
	 */
	private void routeToBundle(List<SpecialTransportOrder> orders, long orderIdNumeric) {
		Map<OrderBundle, ?> bundles = AppSettings.getInstance().getBundles();
		if (bundles != null && bundles.size() == 1) {
			AppSettings settings = AppSettings.getInstance();
			for (OrderBundle orderBundle : settings.getBundles().keySet()) {
				// When the single bundle's id differs from the pushed id, the loop matches nothing
				// and no screen opens.
				if (orderBundle != null && orderBundle.getId() == orderIdNumeric) {
					settings.setSelectedBundleId(orderIdNumeric);
					settings.setSelectedBundle(orderBundle);
					settings.setSelectedOrder(orders.get(0));
					BundlesStatusActivity.start(this);
					break;
				}
			}
		} else if (bundles != null && bundles.size() > 1) {
			OrdersActivity.open(this);
		} else {
			// A null or empty bundle map falls back to the main screen.
			MainActivity.start(this);
		}
	}

	private int getActionFlag() {
		final Map<String, String> actionParams = PushProvider.getInstance().getActionParams();
		// Yields 1 only when the is_action param equals "true" ignoring case, so "TRUE" gives 1,
		// while a missing map, a missing key or "false" gives -1.
		return (actionParams != null && !actionParams.isEmpty() && "true".equalsIgnoreCase(actionParams.get("is_action")) ? 1 : -1);
	}

	public void openMainOrOrders() {
		// With an active order, a valid pushed order id goes through the state checks and an
		// invalid one opens the main screen; without an active order, several orders open the
		// orders list.
		if (OrderManager.getInstance().hasActiveOrder()) {
			if (isValidOrderId(PushProvider.getInstance().getOrderId()))
				handleOrderState();
			else
				MainActivity.start(this);

		} else if (OrderManager.getInstance().hasMultipleOrders()) {
			OrdersActivity.open(this);

		} else
			MainActivity.start(this);

	}

	@Override
	public void showMessage() {
		// Copies the company name to the clipboard, skipped when it is null or empty.
		final String companyName = TaxiCompanyProvider.getInstance().getCompanyName();

		if (!TextUtils.isEmpty(companyName))
			ClipboardHelper.copy(this, companyName);
	}

	public void handlePushType() {
		// Push types are tested in this order and only the first match acts; an unrecognised type
		// falls back to openMainOrOrders.
		if (PushProvider.getInstance().isBundlePush())
			loadBundles();
		else if (PushProvider.getInstance().isOrderPush())
			handleOrderState();
		else if (PushProvider.getInstance().isAuthPush())
			AuthActivity.start(this);
		else if (PushProvider.getInstance().isSharingPush())
			SharingActivity.start(this, SharingActivity.StartMode.PUSH);
		else if (PushProvider.getInstance().isNewsPush()) {
			NewsActivity.start(this, true, -1, getActionFlag(), false);
			// Only the news branch finishes this activity itself.
			finish();
		} else
			openMainOrOrders();
	}

	@Override
	public void closeScreen() {
		finish();
	}

	@Override
	public void reloadData() {
		// Retrying reruns the whole chain, including the config load.
		loadInitialData();
	}

	@Override
	public void loadInitialData() {

		// Config loads on an IO thread, the permission request runs on the main thread, and the
		// order-state request is subscribed on IO; results and errors are handled on the main
		// thread.
		Disposable disposable = AppConfig.getInstance().load()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(this::loadOrdersAfterPermission)
				.flatMap(this::loadOrderStateAfterPermission)
				.observeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::onOrderStateLoaded,
						this::onOrderStateError);

		disposables.add(disposable);
	}

	private ObservableSource<com.tbruyelle.rxpermissions2.Permission> loadOrdersAfterPermission(Boolean granted) throws Exception {
		// The config result is not used; permissions are requested regardless of it.
		return requestAppPermissions().toObservable();
	}

	private ObservableSource<OrderStateData> loadOrderStateAfterPermission(com.tbruyelle.rxpermissions2.Permission permission) throws Exception {
		// Runs whether or not the permission was granted, since the permission value is ignored.
		return loadOrderState().subscribeOn(Schedulers.io());
	}

	private void onOrderStateLoaded(OrderStateData result) throws Exception {
		orderState = result;
		handlePushType();
	}

	private void onOrderStateError(Throwable e) throws Exception {
		AppLogger.getInstance().logCaughtError(e);

		// A non-null message other than "104" shows the retry dialog; a null message or "104"
		// clears orderState and still routes the push.
		if (e.getMessage() != null && !e.getMessage().equals("104"))
			super.showErrorDialog(PushActivity.this);
		else {
			orderState = null;
			handlePushType();
		}
	}

	private void onBundlesLoaded(long orderIdNumeric, List specialOrders) throws Exception {
		routeToBundle(specialOrders, orderIdNumeric);
	}

	@Override
	public void readPushExtra() {

		HashMap extras = (HashMap) getIntent().getSerializableExtra("ru.zenrenix.taxophone.push_extra");

		// The push type comes from the "type" key of the serialized extras map.
		String pushType = (String) extras.get("type");

		PushProvider.getInstance().setExtras(null);
		PushProvider.getInstance().setExtras(extras);
		PushProvider.getInstance().setType(null);
		PushProvider.getInstance().setType(pushType);

		// When VTM group data still needs initializing, control goes to InitialActivity and this
		// activity finishes.
		if (VtmGroupProvider.getInstance().needsInitialization()) {
			InitialActivity.launch(PushActivity.this);
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first so that readPushExtra reads the new push's extras through
		// getIntent rather than the launching intent's.
		setIntent(intent);
		readPushExtra();
		loadInitialData();
	}
}
