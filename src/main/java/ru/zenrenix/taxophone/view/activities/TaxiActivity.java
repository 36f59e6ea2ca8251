package ru.zenrenix.taxophone.view.activities;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.reactivestreams.Publisher;

import io.reactivex.Flowable;

import ru.zenrenix.taxophone.address.OrderEvent;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.view.activities.base.LocationActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;

/**
 * Base of the map screens with the side menu (the active order, the special-transport status, the
 * main screen): menu, permissions, keyboard and location from the chain above, plus the helpers
 * these screens share under their own names. The connection is watched while the screen is
 * resumed ("updates"); its loss and return come to onInternetLost / onInternetRestored.
 */
public class TaxiActivity extends LocationActivity {

    /**
     * Run once by onBackPressed before the screen closes, then cleared.
     */
    protected Runnable backPressedAction;

    private boolean updatesStarted;

    @Override
    protected void onResume() {
        super.onResume();

        if (!isUpdatesStarted()) {
            startUpdates();
        }
    }

    @Override
    protected void onPause() {
        if (isUpdatesStarted()) {
            stopUpdates();
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Runnable action = backPressedAction;
        backPressedAction = null;
        if (action != null) {
            action.run();
        }

        super.onBackPressed();
    }

    // Menu

    protected void setMode(MenuActivity.MenuMode menuMode) {
        setMenuMode(menuMode);
    }

    protected void setupMenu(int layoutRes) {
        initMenu(layoutRes);
    }

    protected boolean hasBundlesHistory() {
        return isBundlesHistoryAvailable();
    }

    // Order

    /**
     * An event of the order being put together (for example: the departure is to be chosen). The
     * order screens react; the default does nothing.
     */
    public void onOrderUpdated(OrderEvent event) {
    }

    // Location

    /**
     * Asks for the permission first, then for one position; placeIntent lets the location
     * settings dialog open.
     */
    @Override
    protected void requestLocation(LocationResultListener listener, boolean placeIntent) {
        requestSecondaryLocation(listener, placeIntent);
    }

    // Visibility and connection

    protected boolean isUpdatesStarted() {
        return updatesStarted;
    }

    protected void startUpdates() {
        updatesStarted = true;
        startNetworkMonitoring();
    }

    protected void stopUpdates() {
        updatesStarted = false;
        stopNetworkMonitoring();
    }

    /**
     * For screens that report their visibility themselves (from their onResume / onPause).
     */
    protected void onScreenResumed() {
        onBecameVisible();
    }

    protected void onScreenPaused() {
        onBecameHidden();
    }

    protected void onBecameVisible() {
        if (!isUpdatesStarted()) {
            startUpdates();
        }
    }

    protected void onBecameHidden() {
        if (isUpdatesStarted()) {
            stopUpdates();
        }
    }

    @Override
    protected void onConnectionLost() {
        onInternetLost();
    }

    @Override
    protected void onConnectionRestored() {
        onInternetRestored();
    }

    protected void onInternetLost() {
    }

    protected void onInternetRestored() {
    }

    protected boolean isNoInternetShown() {
        return isNoInternetErrorShown();
    }

    protected void showNoInternet() {
        showNoInternetError();
    }

    protected void hideNoInternet() {
        hideNoInternetError();
    }

    /**
     * For retryWhen: waits for the connection when offline, else passes the failure on.
     */
    protected Publisher<Boolean> handleRequestError(Flowable<Throwable> errors) {
        return retryWhenNetworkAvailable(errors);
    }

    /**
     * A failure of the connection itself is answered with the "no connection" line and counts as
     * handled; any other failure is left to the caller.
     */
    protected boolean handleRequestError(Throwable error) {
        if (isNetworkError(error)) {
            if (!isNoInternetShown()) {
                showNoInternet();
            }
            return true;
        }
        return false;
    }

    // Containers: each puts the view into the container in place of what it held

    protected void addToContainer(int containerId, View view) {
        attachView(containerId, view);
    }

    protected void showInContainer(int containerId, View view) {
        attachView(containerId, view);
    }

    protected void showInContainer(ViewGroup container, View view) {
        attachView(container, view);
    }

    protected void attachToContainer(int containerId, View view) {
        attachView(containerId, view);
    }

    protected void attachToContainer(ViewGroup container, View view) {
        attachView(container, view);
    }

    protected void addChildView(ViewGroup container, View view) {
        attachView(container, view);
    }

    protected void bringViewsToFront(ViewGroup container, View view) {
        attachView(container, view);
    }

    protected void showPanel(ViewGroup container, View view) {
        attachView(container, view);
    }

    // Views

    protected void showSoftKeyboard(View view) {
        showKeyboard(view);
    }

    /**
     * Hides the keyboard of whatever view has the focus.
     */
    protected void hideKeyboard() {
        View focused = getCurrentFocus();
        hideKeyboard(focused != null ? focused : getWindow().getDecorView());
    }

    protected void setViewShown(View view, boolean shown) {
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs action once the window has been laid out.
     */
    protected void runWhenReady(Runnable action) {
        getWindow().getDecorView().post(action);
    }

    protected boolean isFullScreen() {
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    // Referral link

    /**
     * The app was opened from a referral link.
     */
    protected boolean hasReferralLink() {
        return !"REF_NOT_OPENED_FROM_LINK".equals(AppConfig.getInstance().getReferralStatus());
    }

    protected void showWarning(String text) {
        showReferralWarning(text);
    }
}
