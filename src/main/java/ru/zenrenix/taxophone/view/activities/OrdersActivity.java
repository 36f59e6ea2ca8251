/*
 * Shows either a list of bundles or a list of single orders. A two-tab header switches between
 * them when both are possible; otherwise the mode is fixed. onCreate reads the caller's simple
 * class name, picks the initial mode, builds the tabs, top bar, footer and spacing, and then
 * starts the load for that mode. Each load is an RxJava chain that runs on io threads, is passed
 * to retryWhenNetworkAvailable, fills per-item time details and delivers to a show or error method
 * on the main thread. listMode, the clickEnabled latch and three disposables are shared state, and
 * item and footer clicks set global manager state, start the next screen and finish this one.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleComparator;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.activities.base.BaseNetworkActivity;
import ru.zenrenix.taxophone.view.adapters.BundlesAdapter;
import ru.zenrenix.taxophone.view.adapters.OrdersAdapter;
import ru.zenrenix.taxophone.view.adapters.RecyclerDecorations;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor;

/**
 * Acts as its own tab listener. setupTabs registers it only after both tabs exist, so only later
 * selections reach onTabSelected and change listMode.
 */
public class OrdersActivity extends BaseNetworkActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Intent extra key for the opener's simple class name. onBackPressed and showOrders compare
     * the stored value with fixed class names.
     */
    public static final String CLASS_NAME = "class_name";

    /**
     * Active bundles load. While it is non-null and not disposed, loadBundles starts no second
     * chain.
     */
    private Disposable bundlesDisposable = null;
    /**
     * Active orders load, with the same rule as bundlesDisposable but checked by loadOrders.
     */
    private Disposable ordersDisposable = null;
    /**
     * Load of a clicked bundle's orders. Only onDestroy disposes it.
     */
    private Disposable bundleSelectDisposable = null;

    /**
     * Stays null when the intent carries no extras, which sends back navigation to MainActivity.
     */
    private String callerClassName;
    private TextView emptyView;
    private ProgressBar progressBar;
    private RecyclerView ordersRecycler;
    private OrdersAdapter ordersAdapter;
    private BundlesAdapter bundlesAdapter;
    /**
     * Created once in setupItemDecoration. Each list setup removes it and then adds it again, so
     * the recycler never holds two copies.
     */
    private RecyclerDecorations.SpacingDecoration itemDecoration;
    private FooterButtonView footerButton;
    /**
     * Custom tab views in tab order: index 0 is the bundles tab and index 1 is the orders tab. It
     * is filled only when setupTabs adds both tabs, and stays empty otherwise.
     */
    private final List<View> tabViews = new ArrayList<>();
    private TabLayout tabLayout;
    /**
     * Backing list for ordersAdapter, rebuilt on each non-empty showOrders. onOrderClick indexes
     * into it by adapter position.
     */
    private final List<OrderItem> orders = new ArrayList<>();
    /**
     * Sorted copy of the last non-empty bundles result. onBundleClick indexes into it by adapter
     * position.
     */
    private final List<OrderBundle> bundles = new ArrayList<>();

    /**
     * Decides which list and footer text are shown. selectInitialMode sets it first, then tab
     * selection changes it.
     */
    private ListMode listMode;

    /**
     * Set to false by the first handled click, after which further item and footer clicks are
     * ignored. It is set back to true when a bundle click cannot proceed.
     */
    private boolean clickEnabled = true;

    /**
     * Clears the manager's should-open-orders-list flag before launching, and stores the caller's
     * simple class name for back navigation; for example, opening from MainActivity stores
     * "MainActivity".
     */
    public static void open(Context context) {
        OrderManager.getInstance().setShouldOpenOrdersList(false);
        Intent intent = new Intent(context, OrdersActivity.class);
        intent.putExtra(CLASS_NAME, context.getClass().getSimpleName());
        context.startActivity(intent);
    }

    /**
     * Same as open.
     */
    public static void start(Context context) {
        open(context);
    }

    /**
     * Narrows the base check: it also needs at least one special transport crew type from the
     * manager. A null or empty list gives false.
     */
    @Override
    protected boolean hasAvailableCrews() {
        List<CrewType> orderCrewTypes = CrewTypeManager.getInstance().getSpecialTransportCrewTypes(true);
        return super.hasAvailableCrews() && (orderCrewTypes != null && !orderCrewTypes.isEmpty());
    }

    @Override
    protected void handleConnectionLost() {
        // Shows the message only if isNetworkAvailable still reports no network when this runs.
        if (!isNetworkAvailable()) {
            showNoNetworkMessage();
        }
    }

    @Override
    protected void handleConnectionRestored() {
        // Only the orders list is reloaded on reconnect; bundles mode is left as it is. loadOrders
        // skips a new chain while one is still live.
        if (isNetworkAvailable()) {
            hideNoNetworkMessage();
            if (listMode == ListMode.ORDERS) {
                loadOrders();
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        // Both tab views are read below. They exist whenever this listener is registered, because
        // setupTabs adds both tabs before registering it.
        if (position > tabViews.size()) {
            return;
        }
        TextView bundlesTabCaption;
        TextView ordersTabCaption;
        bundlesTabCaption = tabViews.get(0).findViewById(R.id.tab_title);
        ordersTabCaption = tabViews.get(1).findViewById(R.id.tab_title);
        // The select methods set listMode first, so refreshListContent loads the new mode and
        // updateFooterButton reads it.
        if (position == 0) {
            selectBundlesTab(bundlesTabCaption, ordersTabCaption);
        } else if (position == 1) {
            selectOrdersTab(bundlesTabCaption, ordersTabCaption);
        }
        refreshListContent();
        updateFooterButton();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * The top bar back button runs the same routing as system back.
     */
    private void onBackButtonClick(View view) {
        onBackPressed();
    }

    /**
     * Caller codes are SelectCrewActivity 0, BundlesStatusActivity 1, MainActivity
     * 2, InitialActivity 3, and -1 for anything else. Only 0 and 1 get their own target; every
     * other case starts MainActivity.
     */
    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(callerClassName)) {
            int callerClassNameCode = -1;
            // Names outside these four keep -1.
            switch (callerClassName) {
                case "MainActivity":
                    callerClassNameCode = 2;
                    break;
                case "InitialActivity":
                    callerClassNameCode = 3;
                    break;
                case "BundlesStatusActivity":
                    callerClassNameCode = 1;
                    break;
                case "SelectCrewActivity":
                    callerClassNameCode = 0;
                    break;
            }
            // Code 0 returns to crew selection only when an active order exists with a non-null
            // state other than "finished"; otherwise it goes to the main screen. The return skips
            // the super call below.
            if (callerClassNameCode == 0) {
                Order currentOrder = OrderManager.getInstance().getActiveOrder();
                if (currentOrder != null && currentOrder.getState() != null && !currentOrder.getState().equals("finished")) {
                    AppSettings.getInstance().setBundleMode(false);
                    OrderManager.getInstance().setOpenedFromOrdersList(true);
                    SelectCrewActivity.start(this, null);
                } else {
                    MainActivity.start(this);
                }
                finish();
                return;
            }
            // Code 1 also needs a current bundle in settings. Without one, it falls through to
            // MainActivity like codes 2, 3 and -1.
            if (callerClassNameCode == 1 && AppSettings.getInstance().getCurrentBundle() != null) {
                AppSettings.getInstance().setBundleMode(true);
                BundlesStatusActivity.start(this);
            } else {
                MainActivity.start(this);
            }
            finish();
        } else {
            MainActivity.start(this);
        }
        // Runs on every path except code 0.
        super.onBackPressed();
    }

    /**
     * The adapter is created and its click listener bound only once. Each call reattaches it with
     * a fresh LinearLayoutManager and the shared decoration, so setupItemDecoration must have run
     * before.
     */
    private void setupOrdersList() {
        if (ordersAdapter == null) {
            ordersAdapter = new OrdersAdapter();
            ordersAdapter.setOnItemClickListener(this::onOrderClick);
        }
        ordersRecycler.setAdapter(ordersAdapter);
        ordersRecycler.removeItemDecoration(itemDecoration);
        ordersRecycler.setLayoutManager(new LinearLayoutManager(this));
        ordersRecycler.addItemDecoration(itemDecoration);
    }

    /**
     * Mirrors setupOrdersList but installs the bundles adapter. Both lists share one recycler, so
     * switching mode swaps the adapter.
     */
    private void setupBundlesList() {
        if (bundlesAdapter == null) {
            bundlesAdapter = new BundlesAdapter();
            bundlesAdapter.setOnItemClickListener(this::onBundleClick);
        }
        ordersRecycler.setAdapter(bundlesAdapter);
        ordersRecycler.removeItemDecoration(itemDecoration);
        ordersRecycler.setLayoutManager(new LinearLayoutManager(this));
        ordersRecycler.addItemDecoration(itemDecoration);
    }

    private void updateFooterButton() {
        // Text and visibility follow the same test: orders mode with new orders allowed. The click
        // handler is always onNewBundleClick, which branches on mode itself.
        footerButton.setText(listMode == ListMode.ORDERS && isNewOrderAllowed() ?
                R.string.orders_list_new_order : R.string.orders_list_new_bundle);
        footerButton.setClickListener(this::onNewBundleClick);
        if (listMode == ListMode.ORDERS && isNewOrderAllowed()) {
            int ordersCount = OrderManager.getInstance().getActiveOrdersCount();
            int maxStops = OrderManager.getInstance().getMaxActiveOrdersCount();
            boolean allowMultipleOrders = OrderManager.getInstance().isMultipleOrdersAllowed();
            // With multiple orders allowed, the button hides once the active count reaches the
            // maximum (3 active with a max of 3 gives GONE, 2 gives VISIBLE). Otherwise any active
            // order hides it.
            if (allowMultipleOrders) {
                footerButton.setVisibility(ordersCount >= maxStops ? View.GONE : View.VISIBLE);
            } else {
                footerButton.setVisibility(ordersCount != 0 ? View.GONE : View.VISIBLE);
            }
        } else {
            footerButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the orders-tab counter: index 1 when both tabs exist, index 0 when only one does, and
     * index 1 in bundles mode. It then writes OrderManager's total order count, skipping the write
     * if no counter view was found.
     */
    private void updateOrdersCounter() {
        TextView counterView = null;
        if (listMode == ListMode.ORDERS) {
            if (hasAvailableCrews()) {
                if (tabViews.size() > 1) {
                    counterView = tabViews.get(1).findViewById(R.id.order_counter);
                } else if (tabViews.size() == 1) {
                    counterView = tabViews.get(0).findViewById(R.id.order_counter);
                }
            } else {
                counterView = tabViews.get(0).findViewById(R.id.order_counter);
            }
        } else {
            counterView = tabViews.get(1).findViewById(R.id.order_counter);
        }
        final int ordersCount = OrderManager.getInstance().getOrdersCount();
        if (counterView != null) {
            counterView.setText(String.valueOf(ordersCount));
        }
    }

    private void updateBundlesCounter() {
        // Skips the update when setupTabs built no tabs. Otherwise writes the stored bundles count
        // into the first tab's counter.
        if (tabViews != null && !tabViews.isEmpty()) {
            TextView counterView = tabViews.get(0).findViewById(R.id.order_counter);
            counterView.setText(String.valueOf(AppSettings.getInstance().getBundlesCount()));
        }
    }

    /**
     * Each load also installs the matching adapter through refreshList before subscribing.
     */
    private void refreshListContent() {
        if (listMode == ListMode.ORDERS) {
            loadOrders();
        } else if (listMode == ListMode.BUNDLES_ORDERS) {
            loadBundles();
        }
    }

    /**
     * In orders mode the adapter depends on isNewOrderAllowed. When new orders are not allowed but
     * special transport crews exist, the bundles adapter and bundles empty text are used. When
     * neither holds, nothing changes.
     */
    private void refreshList() {
        if (listMode == ListMode.ORDERS) {
            if (isNewOrderAllowed()) {
                emptyView.setText(R.string.orders_activity_empty_list);
                setupOrdersList();
            } else if (hasAvailableCrews()) {
                emptyView.setText(R.string.orders_activity_empty_bundles_list);
                setupBundlesList();
            }
        } else if (listMode == ListMode.BUNDLES_ORDERS) {
            if (hasAvailableCrews()) {
                emptyView.setText(R.string.orders_activity_empty_bundles_list);
                setupBundlesList();
            }
        }
    }

    private void setupTabs() {
        // Tabs appear only when both kinds are possible; otherwise the bar is hidden and tabViews
        // stays empty. The bundles tab goes first, and the orders tab is selected and locked when
        // there are no bundles.
        int bundlesCount = AppSettings.getInstance().getBundlesCount();
        int ordersCount = OrderManager.getInstance().getOrdersCount();
        if (hasAvailableCrews() && isNewOrderAllowed()) {
            addBundlesTab(bundlesCount);
            addOrdersTab(ordersCount, bundlesCount == 0);
            // Registered after both tabs are added and selected, so the setup selections do not
            // call onTabSelected.
            tabLayout.addOnTabSelectedListener(this);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onBackButtonClick);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(MarkerColor.WHITE);
        topBarView.setBackBackgroundType(MarkerColor.WHITE);
        topBarView.applyLargeTitleStyle();
        // The title depends only on whether special transport crews are available.
        topBarView.setTitle(getString(hasAvailableCrews() ? R.string.bundles_title : R.string.orders_activity_title));
        topBarView.fillContainer();
    }

    /**
     * Uses the same layout as the orders tab. The accent title colour marks it active when any
     * bundle exists, and adding it first puts its view at tabViews index 0.
     */
    private void addBundlesTab(int bundlesCount) {
        View bundlesTabView = LayoutInflater.from(this).inflate(R.layout.layout_cutsom_tab_with_counter, null);
        TextView titleView = bundlesTabView.findViewById(R.id.tab_title);
        titleView.setText(R.string.orders_list_bundles_title);
        if (bundlesCount > 0) {
            titleView.setTextColor(ContextCompat.getColor(this, R.color.accent));
        }
        TextView counterView = bundlesTabView.findViewById(R.id.order_counter);
        counterView.setText(String.valueOf(bundlesCount));
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(bundlesTabView);
        tabLayout.addTab(tab);
        tab.select();
        tabViews.add(bundlesTabView);
    }

    /**
     * When select is true (no bundles), the orders tab gets the accent colour and becomes the only
     * tab the user can be on.
     */
    private void addOrdersTab(int ordersCount, boolean select) {
        View ordersTabView = LayoutInflater.from(this).inflate(R.layout.layout_cutsom_tab_with_counter, null);
        TextView titleView = ordersTabView.findViewById(R.id.tab_title);
        titleView.setText(R.string.orders_list_orders_title);
        TextView counterView = ordersTabView.findViewById(R.id.order_counter);
        counterView.setText(String.valueOf(ordersCount));
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(ordersTabView);
        tabLayout.addTab(tab);
        tabViews.add(ordersTabView);
        if (select) {
            titleView.setTextColor(ContextCompat.getColor(this, R.color.accent));
            // Consume all touches so the selected tab cannot be changed
            tabLayout.setOnTouchListener((view, event) -> true);
            // The layout's first child is cast as the strip holding the tab views. Each tab view
            // gets the same consuming listener, since the layout's own listener does not see
            // touches that the tab views take.
            ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setOnTouchListener((view, event) -> true);
            }
            tab.select();
        }
    }

    /**
     * Disposes a running orders load so its result cannot reach the screen after the switch. The
     * empty view is hidden until the new load decides.
     */
    private void selectBundlesTab(TextView bundlesTabCaption, TextView ordersTabCaption) {
        bundlesTabCaption.setTextColor(ContextCompat.getColor(this, R.color.accent));
        ordersTabCaption.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
        footerButton.setText(R.string.orders_list_new_bundle);
        if (ordersDisposable != null && !ordersDisposable.isDisposed()) {
            ordersDisposable.dispose();
            ordersDisposable = null;
        }
        listMode = ListMode.BUNDLES_ORDERS;
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Same as selectBundlesTab with the roles swapped: a running bundles load is disposed and the
     * mode becomes ORDERS.
     */
    private void selectOrdersTab(TextView bundlesTabCaption, TextView ordersTabCaption) {
        ordersTabCaption.setTextColor(ContextCompat.getColor(this, R.color.accent));
        bundlesTabCaption.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
        footerButton.setText(R.string.orders_list_new_order);
        if (bundlesDisposable != null && !bundlesDisposable.isDisposed()) {
            bundlesDisposable.dispose();
            bundlesDisposable = null;
        }
        listMode = ListMode.ORDERS;
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Bundles mode needs at least one stored bundle and available special transport crews. For
     * example, 2 bundles with crews gives BUNDLES_ORDERS, while 0 bundles gives ORDERS, which
     * matches setupTabs selecting the orders tab when the bundles count is 0.
     */
    private void selectInitialMode() {
        ListMode mode = ListMode.ORDERS;
        int bundlesCount = AppSettings.getInstance().getBundlesCount();
        if (bundlesCount > 0 && hasAvailableCrews()) {
            mode = ListMode.BUNDLES_ORDERS;
        }
        listMode = mode;
    }

    /**
     * Built once from the normal margin: a 16px margin gives arguments 12 and 16, since the first
     * is truncated from margin * 0.75.
     */
    private void setupItemDecoration() {
        if (itemDecoration == null) {
            int margin = (int) getResources().getDimension(R.dimen.normal_margin);
            itemDecoration = new RecyclerDecorations.SpacingDecoration(((int) (margin * 0.75)), margin);
        }
    }

    /**
     * Must run before any setup method, since they all use these fields.
     */
    private void findViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress);
        emptyView = (TextView) findViewById(R.id.orders_list_empty);
        ordersRecycler = (RecyclerView) findViewById(R.id.orders_recycler);
        tabLayout = (TabLayout) findViewById(R.id.header_tab);
        footerButton = (FooterButtonView) findViewById(R.id.new_order_button);
    }

    /**
     * Leaves callerClassName null when there is no intent or no extras.
     */
    private void readCallerClassName() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                callerClassName = bundle.getString(CLASS_NAME);
            }
        }
    }

    /**
     * Parsed as !hasAvailableCrews() || (types non-null && non-empty), so it is true whenever
     * special transport crews are unavailable. With crews available and no order crew types, it is
     * false and only bundles can be made.
     */
    private boolean isNewOrderAllowed() {
        List<CrewType> orderCrewTypes = CrewTypeManager.getInstance().getOrderCrewTypes();
        return !hasAvailableCrews() || orderCrewTypes != null && !orderCrewTypes.isEmpty();
    }

    /**
     * Does nothing when bundles are unavailable. refreshList runs before the isDisposed() check, so the
     * adapter matches the mode even when no new chain is started.
     */
    private void loadBundles() {
        if (!hasAvailableCrews()) {
            return;
        }
        refreshList();
        if (bundlesDisposable != null && !bundlesDisposable.isDisposed()) {
            return;
        }

        final AppSettings settings = AppSettings.getInstance();
        // Syncs bundles first, then turns the loaded map's keys into the list. retryWhen sits
        // after both steps, so a retry resubscribes from syncBundles. Per-bundle details are
        // filled on io, and the result is delivered on the main thread.
        bundlesDisposable = settings.syncBundles().toFlowable()
                .subscribeOn(Schedulers.io())
                .flatMap(ignored -> settings.loadBundles().map(loaded -> new ArrayList<>(loaded.keySet())).toFlowable())
                .subscribeOn(Schedulers.io())
                .retryWhen(this::retryWhenNetworkAvailable)
                .flatMap(this::prepareBundleOrders)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showBundles, this::showBundlesError);
    }

    /**
     * Static wrapper that returns the same order after filling details, so it can be used inside
     * map.
     */
    public static Order fillOrderDetails(OrdersActivity activity, Order order) {
        activity.ensureOrderDetails(order);
        return order;
    }

    /**
     * Static wrapper that returns the same bundle after filling its time, for use inside map.
     */
    public static OrderBundle fillBundleDetails(OrdersActivity activity, OrderBundle bundle) {
        activity.ensureBundleDetails(bundle);
        return bundle;
    }

    /**
     * The counter is updated even for an empty result. bundlesAdapter is non-null here because
     * loadBundles ran refreshList in bundles mode before subscribing.
     */
    private void showBundles(List<OrderBundle> bundles) throws Exception {
        updateBundlesCounter();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (bundles == null || bundles.isEmpty()) {
            ordersRecycler.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Sorts the received list in place with OrderBundleComparator. The field copy then
            // matches the adapter's order, so click positions map to the right bundle.
            Collections.sort(bundles, new OrderBundleComparator());
            this.bundles.clear();
            this.bundles.addAll(bundles);
            bundlesAdapter.setBundles(bundles);
            bundlesAdapter.notifyDataSetChanged();
            ordersRecycler.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * After onError the RxJava subscriber reports itself disposed, so the next loadBundles starts
     * a fresh chain.
     */
    private void showBundlesError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logCaughtError(throwable);
        ordersRecycler.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_bundles_list);
        emptyView.setVisibility(View.VISIBLE);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Emits each bundle on io, fills missing times and gathers them back into a single list. The
     * order is kept because the map step is synchronous.
     */
    private Publisher<List<OrderBundle>> prepareBundleOrders(List<OrderBundle> loadedBundles) throws Exception {
        return Flowable.fromIterable(loadedBundles)
                .subscribeOn(Schedulers.io())
                .map(bundle -> fillBundleDetails(this, bundle))
                .toList()
                .toFlowable();
    }

    /**
     * refreshList runs before the isDisposed() check for the same reason as in loadBundles.
     */
    private void loadOrders() {
        // refreshList installs the adapter. Then the y0 stream is retried, enriched on io and
        // delivered to showOrders on the main thread.
        refreshList();
        if (ordersDisposable != null && !ordersDisposable.isDisposed()) {
            return;
        }

        ordersDisposable = OrderManager.getInstance().y0()
                .subscribeOn(Schedulers.io())
                .retryWhen(this::retryWhenNetworkAvailable)
                .flatMap(this::prepareOrders)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showOrders, this::showOrdersError);
    }

    /**
     * Same pattern as prepareBundleOrders: it fills scheduled times per order and emits one list.
     */
    private Publisher<List<Order>> prepareOrders(List<Order> orders) throws Exception {
        return Flowable.fromIterable(orders)
                .subscribeOn(Schedulers.io())
                .map(order -> fillOrderDetails(this, order))
                .toList()
                .toFlowable();
    }

    /**
     * The counter is updated only when special transport crews exist, which is when a tab header
     * can be present.
     */
    private void showOrders(List<Order> loadedOrders) throws Exception {
        if (hasAvailableCrews()) {
            updateOrdersCounter();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // The empty test runs on the loaded list before any draft is added, so a lone draft with
        // no loaded orders shows the empty view.
        if (loadedOrders.isEmpty()) {
            ordersRecycler.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Uses the orders' natural ordering. The draft is appended after sorting, so it always
            // ends last; for example, 3 loaded orders plus a draft give 4 rows with the draft at
            // index 3.
            Collections.sort(loadedOrders);
            orders.clear();
            orders.addAll(loadedOrders);
            OrderModel pendingOrder = OrderManager.getInstance().getDraftOrder();
            // The draft joins the list only when the screen was opened from MainActivity.
            if (pendingOrder != null && "MainActivity".equals(callerClassName)) {
                orders.add(pendingOrder);
            }
            // ordersAdapter can be null when refreshList chose the bundles adapter, so the list is
            // then kept only in the field.
            if (ordersAdapter != null) {
                ordersAdapter.setOrders(orders);
                ordersAdapter.notifyDataSetChanged();
            }
            ordersRecycler.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors showBundlesError with the orders empty text. The ended chain lets the next
     * loadOrders subscribe again.
     */
    private void showOrdersError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logCaughtError(throwable);
        ordersRecycler.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_list);
        emptyView.setVisibility(View.VISIBLE);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void onNewBundleClick(View view) {
        // The latch is not reset on this path because the activity finishes at the end.
        if (!clickEnabled) {
            return;
        }
        clickEnabled = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType != null && crewType.isSpecialTransport()) {
            CrewTypeManager.getInstance().setSpecialTransportSelected(true);
        }
        AppConfig.getInstance().reset();
        // Set on both branches, including a single new order.
        AppSettings.getInstance().setCreatingNewBundle(true);
        // Orders branch: bundle mode off and any bundle-only crew selection cleared. Otherwise
        // bundle crew types are selected and bundle mode is turned on.
        if (listMode == ListMode.ORDERS && isNewOrderAllowed()) {
            AppSettings.getInstance().setBundleMode(false);
            if (crewType != null && crewType.isForBundles()) {
                CrewTypeManager.getInstance().resetSelection();
            }
            logNewOrderFromList();
        } else {
            CrewTypeManager.getInstance().selectBundleCrewTypes();
            AppSettings.getInstance().setBundleMode(true);
        }
        RequirementsManager.getInstance().clear();
        MainActivity.start(this);
        CrewTypeManager.getInstance().setNeedsReload(true);
        finish();
    }

    /**
     * Bounds are checked before the latch, so a bad position does not consume a click.
     */
    private void onBundleClick(int position) {
        if (bundles.isEmpty() || position < 0 || position >= bundles.size()) {
            return;
        }
        if (!clickEnabled) {
            return;
        }
        clickEnabled = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
        AppSettings appSettings = AppSettings.getInstance();
        OrderBundle bundle = bundles.get(position);
        // The bundle id and bundle are stored before the address checks, so they stay set even
        // when the click then returns early.
        appSettings.setCurrentBundleId(bundle.getId());
        appSettings.setCurrentBundle(bundle);
        List<AddressAfterCreating> bundleAddresses = bundle.getAddresses();
        if (bundleAddresses == null || bundleAddresses.isEmpty()) {
            restoreClickState();
            return;
        }
        AddressAfterCreating firstOrderAddress = bundleAddresses.get(0);
        if (firstOrderAddress == null) {
            restoreClickState();
            return;
        }
        // The first bundle address becomes the start address for the next screen.
        OrderManager.getInstance().setStartAddress(new AddressBeforeCreating(firstOrderAddress));
        bundleSelectDisposable = appSettings.loadBundleOrders(bundle.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bundleOrders -> onBundleSelected(appSettings, bundleOrders),
                        this::onBundleSelectError);
    }

    /**
     * Runs on the main thread. An empty or null order list still opens the bundle status screen,
     * just without a current order.
     */
    private void onBundleSelected(AppSettings appSettings, List<SpecialTransportOrder> bundleOrders) throws Exception {
        appSettings.setBundleMode(true);
        appSettings.setCreatingNewBundle(false);
        if (bundleOrders != null && !bundleOrders.isEmpty()) {
            appSettings.setCurrentOrder(bundleOrders.get(0));
        }
        BundlesStatusActivity.start(OrdersActivity.this);
        finish();
    }

    /**
     * The toast is shown only while in the foreground. Resetting the latch lets the user try
     * another bundle.
     */
    private void onBundleSelectError(Throwable throwable) throws Exception {
        if (isInForeground()) {
            Toast.makeText(OrdersActivity.this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
        AppLogger.getInstance().logCaughtError(throwable);
        restoreClickState();
    }

    /**
     * Undoes the click latch and the progress bar that a click turned on.
     */
    private void restoreClickState() {
        clickEnabled = true;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Each analytics helper sends an empty Bundle as parameters.
     */
    private void logNewOrderFromList() {
        Bundle data = new Bundle();
        Analytics.getInstance().logEvent("on_new_order_from_list", data);
    }

    private void logOrderOpenFromList() {
        Bundle data = new Bundle();
        Analytics.getInstance().logEvent("on_order_open_from_list", data);
    }

    private void logOrdersListOpen() {
        Bundle data = new Bundle();
        Analytics.getInstance().logEvent("on_orders_list_open", data);
    }

    /**
     * Called from onResume, so each return to the screen logs a view. logOrdersListOpen runs only
     * in onCreate.
     */
    private void trackScreen() {
        Bundle data = new Bundle();
        Analytics.getInstance().logScreenView(this, Screens.ORDERS_LIST, getClass(), data);
    }

    private void onOrderClick(int position) {
        // Only the upper bound is checked before indexing.
        if (position >= orders.size()) {
            return;
        }
        if (!clickEnabled) {
            return;
        }
        OrderItem orderItem = orders.get(position);
        // The switch has no default, so item types other than these two do nothing.
        switch (orderItem.getType()){
            case CREATED:
                clickEnabled = false;
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
                // The current order is set, loaded and its state updated before the state checks
                // below read it.
                OrderManager.getInstance().setCurrentOrderId(orderItem.getId());
                OrderManager.getInstance().loadCurrentOrder();
                OrderManager.getInstance().updateCurrentOrderState();
                PaymentManager.getInstance().reset();
                CrewTypeManager.getInstance().setNeedsReload(true);
                RequirementsManager.getInstance().clear();
                // A waiting order opens crew selection and a finished one opens the finish screen.
                // Any other state leaves this screen open, with the progress bar shown and clicks
                // latched off.
                if (OrderManager.getInstance().isWaitingForCrew()) {
                    AppSettings.getInstance().setBundleMode(false);
                    CrewTypeManager.getInstance().resetSelection();
                    OrderManager.getInstance().setOpenedFromOrdersList(true);
                    SelectCrewActivity.start(this, null);
                    finish();
                } else if (OrderManager.getInstance().isOrderFinished()) {
                    AppSettings.getInstance().setBundleMode(false);
                    CrewTypeManager.getInstance().resetSelection();
                    FinishOrderActivity.start(this);
                    finish();
                }
                logOrderOpenFromList();
                break;
            case UNCREATED:
                clickEnabled = false;
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
                // The draft is restored and the current order cleared before the edited order's
                // status is read.
                OrderManager.getInstance().restoreDraft();
                OrderManager.getInstance().clearCurrentOrder();
                CrewTypeManager.getInstance().setNeedsReload(true);
                RequirementsManager.getInstance().clear();
                OrderManager.getInstance().updateCurrentOrderState();
                // Status "new" goes back to the main screen; any other status opens crew selection
                // marked as opened from the list.
                if ("new".equals(OrderManager.getInstance().getEditedOrder().getStatus())) {
                    AppSettings.getInstance().setBundleMode(false);
                    CrewTypeManager.getInstance().resetSelection();
                    MainActivity.start(this);
                } else {
                    AppSettings.getInstance().setBundleMode(false);
                    CrewTypeManager.getInstance().resetSelection();
                    OrderManager.getInstance().setOpenedFromOrdersList(true);
                    SelectCrewActivity.start(this, null);
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the caller name and views come first, the mode before the footer, and
        // the decoration before refreshListContent installs an adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        readCallerClassName();
        findViews();
        selectInitialMode();
        setupTabs();
        setupTopBar();
        updateFooterButton();
        setupItemDecoration();
        refreshListContent();
        logOrdersListOpen();
    }

    @Override
    protected void onResume() {
        // Network monitoring runs only between onResume and onPause, so the connection callbacks
        // arrive only while the screen is in front.
        super.onResume();
        startNetworkMonitoring();
        trackScreen();
    }

    /**
     * Runs on an io thread inside prepareBundleOrders. An existing time is kept, and only a null
     * one is filled from ServerClock.
     */
    private OrderBundle ensureBundleDetails(OrderBundle bundle) {
        if (bundle.getTime() == null) {
            bundle.setTime(ServerClock.getInstance().getBundleTime(bundle));
        }
        return bundle;
    }

    /**
     * Only scheduled orders get a time from ServerClock, and it is recomputed on every load.
     */
    private Order ensureOrderDetails(Order order) {
        if (order.isScheduled()) {
            order.setScheduledTime(ServerClock.getInstance().getScheduledTime(order));
        }
        return order;
    }

    @Override
    protected void onPause() {
        stopNetworkMonitoring();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Disposing all three chains stops any result or error handler from touching views after
        // destruction.
        if (bundlesDisposable != null) {
            bundlesDisposable.dispose();
        }
        if (ordersDisposable != null) {
            ordersDisposable.dispose();
        }
        if (bundleSelectDisposable != null) {
            bundleSelectDisposable.dispose();
        }
        // The show and error handlers check progressBar for null, so clearing it here is
        // tolerated.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar = null;
        }
        super.onDestroy();
    }

    /**
     * BUNDLES_ORDERS shows the bundles list; ORDERS shows single orders, or bundles when
     * refreshList picks them.
     */
    private enum ListMode {
        BUNDLES_ORDERS,
        ORDERS
    }
}
