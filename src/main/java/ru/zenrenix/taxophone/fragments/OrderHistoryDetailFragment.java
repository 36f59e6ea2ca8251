/*
 * Shows the details of one order history item: addresses, trip statistics, tips, assigned crew,
 * feedback, requirements, tariff and a map, plus repeat and more-options buttons. The host
 * supplies the item, the disposables and the listener through setters before the view is created.
 * onViewCreated binds the views, fills them from the item, and then sets up refresh, the map and
 * the map click. User actions go to DetailsListener: refresh, map clicks, repeat, and an options
 * dialog that receives the same listener. The map's markers are cleared on every pause and rebuilt
 * on every resume.
 */
package ru.zenrenix.taxophone.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.OrderHistoryOptionsDialog;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.history.OrderDataManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeSpecial;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderFeedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateItem;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.LatLngUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.createorder.MapViewFactory;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

public class OrderHistoryDetailFragment extends BaseFragment {

    private SwipeRefreshLayout swipeRefresh;

    private TextView errorMessage;
    private OrdersHistoryAddressView addressView;
    private OrderStatisticsView statisticsView;
    private CrewInfoView crewInfoView;
    private TextView tariffText;
    private LinearLayout requirementsLayout;
    private TextView commentText;
    private RatingBar ratingBar;
    private View ratingDivider;
    private FooterButtonView repeatButton;
    private FooterButtonView moreOptionsButton;
    private BaseMapView mapView;
    private FrameLayout mapContainer;
    private View touchableLayer;
    private TextView tipsHeader;
    private TextView tipsValue;

    private OrdersHistoryItem historyItem;

    /**
     * Owned by the host and only handed to crewInfoView for its image loading.
     */
    private io.reactivex.disposables.CompositeDisposable subscriptions;
    private DetailsListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_history_detail, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must come first because every later step writes into the bound views;
        // initMapView needs mapContainer from it.
        bindViews(view);
        bindDetails();
        setupRefresh();
        initMapView();
        setupClickListeners();
    }

    /**
     * Releases the map's subscriptions and drops its listener and reference; the next
     * onViewCreated builds a new map.
     */
    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.releaseSubscriptions();
            mapView.setListener(null);
        }
        mapView = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.hideMarkers();
            mapView.clearMarkers();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The map is rebuilt only when an item exists, but the listener hears onDetailsShown on
        // every resume, even with a null item.
        if (mapView != null && historyItem != null) {
            showMap();
        }

        if (listener != null) {
            listener.onDetailsShown(historyItem);
        }
    }

    private void bindViews(View view) {
        swipeRefresh = view.findViewById(R.id.swipe_to_refresh);
        errorMessage = view.findViewById(R.id.error_msg);
        addressView = view.findViewById(R.id.order_history_address_view);
        statisticsView = view.findViewById(R.id.order_history_statistics_view);
        crewInfoView = view.findViewById(R.id.order_history_crews_info_view);
        tariffText = view.findViewById(R.id.order_history_tariff);
        requirementsLayout = view.findViewById(R.id.order_history_requirements);
        commentText = view.findViewById(R.id.order_history_comment);
        ratingBar = view.findViewById(R.id.finish_order_rating);
        ratingDivider = view.findViewById(R.id.order_history_rating_divider);
        repeatButton = view.findViewById(R.id.repeat_order);
        moreOptionsButton = view.findViewById(R.id.menu_more_options);
        mapContainer = view.findViewById(R.id.map_view_container);
        touchableLayer = view.findViewById(R.id.map_touchable_layer);
        tipsHeader = view.findViewById(R.id.tips_header);
        tipsValue = view.findViewById(R.id.tips_value);
    }

    /**
     * Does nothing without a current order in OrderDataManager. Otherwise it resets the map to the
     * default position with detail markers and posts fillContainer, so the markers are drawn on a
     * later pass of the UI thread after the position change.
     */
    public void showMap() {
        if (mapView != null && OrderDataManager.getInstance().getCurrentOrder() != null) {
            MapGeoPosition mapInitialPosition = LatLngUtils.getDefaultMapPosition();
            mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERS_HISTORY_DETAIL);
            mapView.setMapInitialPosition(mapInitialPosition);
            mapView.setMapPosition(mapInitialPosition, false);

            mapView.post(this::refreshMap);
        }
    }

    private void refreshMap() {
        mapView.fillContainer();
    }

    /**
     * Safe to call before the view exists; it then does nothing.
     */
    public void hideRefreshIndicator() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    public void setOrdersHistoryItem(OrdersHistoryItem ordersHistoryItem) {
        this.historyItem = ordersHistoryItem;
    }

    public void setSubscriptions(io.reactivex.disposables.CompositeDisposable subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setListener(DetailsListener listener) {
        this.listener = listener;
    }

    /**
     * A null item, or one whose details are not loaded, only shows the error text and leaves every
     * other section as it was. Most show methods below read historyItem without a null check, so
     * they rely on this guard.
     */
    public void bindDetails() {
        if (historyItem == null || !historyItem.isDetailsLoaded()) {
            showUnableToCancel();
        }
        else{
            hideError();
            showAddress();
            showHistoryDetails();
            showTips();
            showAssignedCrew();
            showFeedback();
            showRequirements();
            showCrewGroup();
            updateButtons();
        }
    }

    private void showUnableToCancel() {
        errorMessage.setText(R.string.dialog_about_unable_to_cancel_order_title);
        errorMessage.setVisibility(View.VISIBLE);
    }

    private void hideError(){
        errorMessage.setVisibility(View.GONE);
    }

    private void showAddress() {
        if (historyItem == null){
            showUnableToCancel();
            return;
        }

        addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.DETAIL);
        addressView.setOrdersHistoryItem(historyItem);
        addressView.fillContainer();
    }

    private void showHistoryDetails() {
        // The statistics view is switched to its "history" display type before it is given the
        // item.
        statisticsView.setCurrentDisplayType("history");
        statisticsView.setCurrentHistoryItem(this.historyItem);
        statisticsView.fillContainer();
    }

    /**
     * All three early exits hide both the tips header and the tips value, so a stale amount from
     * an earlier binding never stays visible.
     */
    private void showTips() {
        if (historyItem == null) {
            tipsHeader.setVisibility(View.GONE);
            tipsValue.setVisibility(View.GONE);

            return;
        }

        Requirement tipsRequirement = historyItem.getTipsRequirement();

        if (tipsRequirement == null) {
            tipsHeader.setVisibility(View.GONE);
            tipsValue.setVisibility(View.GONE);

            return;
        }

        List<OrderStateItem> orderRequirements = historyItem.getRequirements();

        if (orderRequirements == null || orderRequirements.isEmpty()) {
            tipsHeader.setVisibility(View.GONE);
            tipsValue.setVisibility(View.GONE);

            return;
        }

        // This local shadows the tipsValue field, which is why the view is reached as
        // this.tipsValue below.
        double tipsValue = 0;

        // Takes the first matching requirement with a positive value, and a null value counts as
        // 0. For example, with tips id 5 and items (5, null), (5, 30), the first gives 0, the loop
        // goes on, and the second gives 30 and stops.
        for (OrderStateItem item : orderRequirements) {
            if ((item != null) && (item.getRequirementId() == tipsRequirement.getRequirementId())) {
                tipsValue = item.getValue() != null ? item.getValue() : 0;
                if (tipsValue > 0) {
                    break;
                }
            }
        }

        if (tipsValue > 0) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            String paymentDescription = paymentManager.getPaymentDescription();
            tipsHeader.setText(R.string.order_history_detail_tips_lable);
            // The PaymentManager description is the format pattern and the tips amount is its only
            // argument.
            this.tipsValue.setText(String.format(paymentDescription, tipsValue));
            tipsHeader.setVisibility(View.VISIBLE);
            this.tipsValue.setVisibility(View.VISIBLE);

        } else {
            tipsHeader.setVisibility(View.GONE);
            this.tipsValue.setVisibility(View.GONE);
        }
    }

    private void showAssignedCrew() {
        Crew assignedCrew = historyItem.getAssignedCrew();

        if (assignedCrew != null){
            crewInfoView.initImageLoader(subscriptions);
            crewInfoView.setAvailableCrew(assignedCrew);
            crewInfoView.fillContainer();
            // Height is reset to wrap content after filling, so the crew view sizes to its new
            // content.
            ViewAnimUtils.setWrapContentHeight(crewInfoView);
        }
    }

    private void showFeedback() {
        OrderFeedback feedback = historyItem.getFeedback();
        // Without feedback nothing here runs, so the rating bar, comment and divider keep their
        // layout state.
        if (feedback != null) {

            int rating = feedback.getRating();
            if (rating > 0) {
                // The rating is set in a task posted to the rating bar's queue, not straight away;
                // the visibility change happens right away.
                ratingBar.post(() -> applyFeedbackRating(feedback));
                ratingBar.setVisibility(View.VISIBLE);
            } else {
                ratingBar.post(this::clearRating);
                ratingBar.setVisibility(View.GONE);
            }

            boolean isFeedbackEmpty = false;

            if (feedback != null) {
                if (rating > 0) {
                    ratingBar.post(() -> applyFeedbackRatingDelayed(feedback));
                } else {
                    ratingBar.post(this::clearRatingDelayed);
                    ratingBar.setVisibility(View.GONE);
                }

                String comment = feedback.getComment() != null ? feedback.getComment() : "";

                // replaceAll takes a regex, so the bracket is escaped. For example,
                // "Clean;Quiet(ok)" becomes "Clean; Quiet (ok)".
                comment = comment.replaceAll(";", "; ");
                comment = comment.replaceAll("\\(", " (");

                commentText.setText(comment);
                // Visibility follows the raw comment, so a comment that is null or empty hides the
                // text even though an empty string was set.
                commentText.setVisibility(!TextUtils.isEmpty(feedback.getComment()) ? View.VISIBLE : View.GONE);

                // The divider is hidden only when there is neither a rating nor a comment; nothing
                // here shows it again.
                isFeedbackEmpty = rating <= 0 && TextUtils.isEmpty(feedback.getComment());
            } else {
                ratingBar.post(this::clearRatingOnEmpty);
                commentText.setText(null);
                commentText.setVisibility(View.GONE);

                isFeedbackEmpty = true;
            }

            if (isFeedbackEmpty) {
                ratingDivider.setVisibility(View.GONE);
            }
        }
    }

    private void showRequirements() {
        List<String> requirements = historyItem.getRequirementsList();
        // The old rows are removed first, so binding again does not duplicate requirements.
        requirementsLayout.removeAllViews();

        if (requirements == null || requirements.isEmpty()) {
            requirementsLayout.setVisibility(View.GONE);
        } else {
            for (String requirement : requirements) {

                // Every requirement gets its own row; without a context the row is still added,
                // but with default styling.
                TextView textView = new EllipsizedTextView(getContext());

                Context context = getContext();
                if (context != null) {
                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
                    textView.setTypeface(typeface);

                    int color = ContextCompat.getColor(context, R.color.disabled_marker_color);
                    textView.setTextColor(color);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.secondary_text_size));

                    // Long requirements wrap to at most two lines and are cut with an ellipsis at
                    // the end.
                    textView.setMaxLines(2);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                }

                textView.setText(requirement);
                requirementsLayout.addView(textView);
            }

            requirementsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showCrewGroup() {
        CrewType currentTariff = historyItem.getCrewGroup();

        if (currentTariff != null) {
            // An ordinary tariff shows its name. A special tariff shows the title of the special
            // requirement named in the item's details instead, and the text is hidden when that
            // title is empty.
            if (!(currentTariff instanceof CrewTypeSpecial)) {
                tariffText.setVisibility(View.VISIBLE);
                tariffText.setText(currentTariff.getName());
            } else {
                int specialReqId = historyItem.getHistoryItemDetails().getSpecialRequirementId();
                OrderDataManager orderManager = OrderDataManager.getInstance();
                String specialRequirementTitle = orderManager.getRequirementTitle(specialReqId);

                tariffText.setVisibility(TextUtils.isEmpty(specialRequirementTitle) ? View.GONE : View.VISIBLE);
                tariffText.setText(specialRequirementTitle);
            }
        } else {
            // With no tariff the text is cleared but its visibility is left unchanged.
            tariffText.setText(null);
        }
    }

    /**
     * An address counts as present if it has a title or coordinates. Only a null address, or one
     * with neither, is empty.
     */
    private boolean isAddressEmpty(AddressAfterCreating address) {
        return address == null || (TextUtils.isEmpty(address.getTitle()) && !address.hasCoordinates());
    }

    private void setupClickListeners() {
        touchableLayer.setOnClickListener(this::onMapTouchableClicked);
    }

    private void initMapView() {
        mapView = new MapViewFactory().create(getContext(), null);

        if (mapContainer != null && mapView != null) {
            replaceView(mapContainer, mapView);
            mapView.markMapLoaded();
        }
    }

    /**
     * Removing first keeps addView from failing when the view is already a child of this parent.
     */
    private void replaceView(ViewGroup parent, View replacement) {
        parent.removeView(replacement);
        parent.addView(replacement);
        parent.requestLayout();
    }

    private void onMapTouchableClicked(View v) {
        if (listener != null) {
            listener.onMapClicked(historyItem);
        }
    }

    private void updateButtons() {
        AddressAfterCreating departureAddress = historyItem.getDepartureAddress();
        AddressAfterCreating arrivalAddress = historyItem.getArrivalAddress();

        // needsOrderUpdate from OrderManager gates both buttons.
        boolean canEditOrder = OrderManager.getInstance().needsOrderUpdate();

        // Repeat also needs at least one usable address. For example, an empty departure and a
        // titled arrival with canEditOrder true gives an enabled button.
        boolean canRepeatOrder = Boolean.valueOf(
                canEditOrder
                        && (!isAddressEmpty(departureAddress) || !isAddressEmpty(arrivalAddress))
        );

        repeatButton.setText(R.string.order_history_repeat_order);
        repeatButton.setEnabled(canRepeatOrder);
        // Click handlers are attached only when a button is enabled; a disabled button gets no
        // handler here.
        if (canRepeatOrder) {
            repeatButton.setOnClickListener(this::onRepeatClicked);
        }

        moreOptionsButton.setText(R.string.order_history_menu_more_options);
        moreOptionsButton.setEnabled(canEditOrder);
        if (canEditOrder) {
            moreOptionsButton.setOnClickListener(this::onMoreOptionsClicked);
        }
    }

    private void setupRefresh() {
        Context context = getContext();
        if (context != null && swipeRefresh != null) {
            swipeRefresh.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent));
            swipeRefresh.setOnRefreshListener(this::onRefreshRequested);
        }
    }

    private void onRefreshRequested() {
        if (listener != null) {
            listener.onRefresh(historyItem);
        }
    }

    private void onRepeatClicked(View v) {
        // With no listener, a click neither repeats the order nor logs the event.
        if (listener != null) {
            listener.onRepeatOrder(historyItem);
            trackRepeatOrder();
        }
    }

    private void trackRepeatOrder() {
        Analytics analytics = Analytics.getInstance();
        String eventName = "on_orders_history_repeat";
        Bundle bundle = new Bundle();
        // The analytics event is logged with an empty bundle.
        analytics.logEvent(eventName, bundle);
    }

    private void onMoreOptionsClicked(View v) {
        // The dialog opens only with a listener, because the dialog reports to that same listener.
        if (listener != null) {
            showMoreOptionsDialog();
            trackMenuOpened();
        }
    }

    private void trackMenuOpened() {
        Analytics analytics = Analytics.getInstance();
        String eventName = "on_orders_history_menu";
        Bundle bundle = new Bundle();
        analytics.logEvent(eventName, bundle);
    }

    private void showMoreOptionsDialog() {
        OrderHistoryOptionsDialog optionsDialog = new OrderHistoryOptionsDialog();
        optionsDialog.setHistoryItem(historyItem);
        optionsDialog.setListener(listener);

        FragmentActivity activity = getActivity();
        // Without an activity the dialog is built but never shown.
        if (activity == null) {
            return;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        optionsDialog.show(fm, "ORDER_HISTORY_OPTIONS_DIALOG_TAG");
    }

    /**
     * This and the clear helpers below run as tasks posted to the rating bar; the clear helpers
     * set the rating to 0.
     */
    private void applyFeedbackRating(OrderFeedback feedbackResponse) {
        ratingBar.setRating(feedbackResponse.getRating());
    }

    private void applyFeedbackRatingDelayed(OrderFeedback feedbackResponse) {
        ratingBar.setRating(feedbackResponse.getRating());
    }

    private void clearRating() {
        ratingBar.setRating(0);
    }

    private void clearRatingDelayed() {
        ratingBar.setRating(0);
    }

    private void clearRatingOnEmpty() {
        ratingBar.setRating(0);
    }

    /**
     * Adds onDetailsShown, which this fragment calls on every resume.
     */
    public interface DetailsListener extends ActionListener {
        void onDetailsShown(OrdersHistoryItem historyItem);
    }

    /**
     * This class calls onRepeatOrder, onRefresh and onMapClicked itself; the whole listener is
     * also handed to the options dialog.
     */
    public interface ActionListener {
        void onAddressRequested(OrdersHistoryItem historyItem);

        void onCrewDetailsRequested(OrdersHistoryItem historyItem);

        void onFeedbackRequested(OrdersHistoryItem historyItem);

        void onCancelRequested(OrdersHistoryItem historyItem);

        void onShareRequested(OrdersHistoryItem historyItem);

        void onHistoryItemDeleted(OrdersHistoryItem historyItem);

        void onRepeatOrder(OrdersHistoryItem historyItem);

        void onRefresh(OrdersHistoryItem historyItem);

        void onMapClicked(OrdersHistoryItem historyItem);
    }
}
