/*
 * Wraps a CrewInfoView with an order status line and a placeholder that covers the crew details
 * until they finish loading. setContent records the order. When the order has no crew, or has the
 * crew already shown, it resets the inner view's load signals, subscribes to their combined
 * completion and shows the placeholder. That completion swaps the placeholder for the status line
 * and the crew info. fillContainer pushes the status text and crew into the inner view, and
 * releaseSubscriptions tears down both the local subscription and the inner image loading.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class ComboCrewInfoView extends BaseViewContainerLayout {
    private CrewInfoView crewInfoView;
    private TextView statusView;
    private CrewSelectedViewPlaceholder crewInfoPlaceholder;
    private Disposable loadSubscription;

    private String orderState;
    private Order order;
    private Crew availableCrew;
    /**
     * Cleared by onOrderCancelled; while it is false, fillContainer leaves the status text and
     * crew info as they are.
     */
    private boolean stateEnabled = true;


    public ComboCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_combo_crew_info_view, this, true);
        bindViews();
    }

    private String getStateString() {
        String stateString = null;
        if (orderState != null) {
            stateString = crewInfoView.getOrderStateText(orderState, order, "%s %s");
        }

        return stateString;
    }

    private void bindViews() {
        crewInfoView = findViewById(R.id.crews_info_view);
        crewInfoView.setSubscribeLoadEnd(true);
        statusView = findViewById(R.id.status_message);
        crewInfoPlaceholder = findViewById(R.id.crew_info_placeholder);
    }

    /**
     * Runs once the crew info load completes. Switching signalling off afterwards means later
     * refills pass no subject to the loaders, since the placeholder is already gone.
     */
    private void showCrewInfo() {
        crewInfoPlaceholder.setVisibility(GONE);
        statusView.setVisibility(VISIBLE);
        crewInfoView.setVisibility(VISIBLE);
        crewInfoView.setSubscribeLoadEnd(false);
    }

    /**
     * Disposes any earlier subscription first, so only the latest signals can reveal the crew
     * info. This must run after resetLoadSignals, because getCrewInfoLoadSubject reads the
     * subjects that are current at call time. showCrewInfo runs on the main thread, and an error
     * is only logged, which leaves the placeholder visible.
     */
    private void subscribeToLoads() {
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
        }
        loadSubscription =
                crewInfoView.getCrewInfoLoadSubject()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showCrewInfo, AppLogger.getInstance()::logCaughtError);
    }

    private void applyAvailableCrew(){
        crewInfoView.setAvailableCrew(availableCrew);
    }

    private void updateStatusText() {
        if (statusView != null) {
            CharSequence stateString = getStateString();

            statusView.setVisibility(stateString != null ? VISIBLE : GONE);
            statusView.setText(stateString);
        }
    }

    @Override
    protected void fillContainer() {
        if (stateEnabled) {
            updateStatusText();
            applyAvailableCrew();
            crewInfoView.fillContainer();
        }
    }

    public void attachLoadSubscription(CompositeDisposable compositeDisposable){
        if(crewInfoView != null){
            if(compositeDisposable != null){
                crewInfoView.initImageLoader(compositeDisposable);
            }
        }
    }

    /**
     * Sums the measured heights of the crew info and the status line, plus the small margin;
     * getDimension gives a float in pixels, which the cast truncates.
     */
    public int getInnerHeight() {
        return ViewAnimUtils.measureHeight(crewInfoView) + ViewAnimUtils.measureHeight(statusView) + (int) getResources().getDimension(R.dimen.small_margin);
    }

    public View getStateView() {
        return statusView;
    }

    public boolean isCrewInfoHidden() {
        return crewInfoView.isAllHidden();
    }

    public void releaseSubscriptions() {
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
            loadSubscription = null;
        }

        crewInfoView.cancelLoading();
    }

    /**
     * Freezes the view: later fillContainer calls skip their updates, so the cancellation text is
     * not overwritten.
     */
    public void onOrderCancelled() {
        stateEnabled = false;
        statusView.setText(R.string.finish_order_cancelled_warning_title);
    }

    public void setContent(Order order) {
        this.order = order;

        if (order != null) {
            orderState = order.getState();
            availableCrew = order.getCrew();

            Crew crew = crewInfoView.getAvailableCrew();
            // Reloads only when the order has no crew or carries the crew already shown, because
            // && binds before ||. With no crew, CrewInfoView's fill only clears the image cache
            // and completes no signal, so the placeholder stays up.
            if (availableCrew == null || crew != null && crew.equals(availableCrew)) {
                crewInfoView.setSubscribeLoadEnd(true);
                crewInfoView.resetLoadSignals();
                subscribeToLoads();

                // The placeholder stays until the crew info has finished loading
                crewInfoPlaceholder.setVisibility(VISIBLE);
            }
        } else {
            crewInfoPlaceholder.setVisibility(VISIBLE);
            statusView.setVisibility(INVISIBLE);
            crewInfoView.setVisibility(INVISIBLE);
        }
    }
}
