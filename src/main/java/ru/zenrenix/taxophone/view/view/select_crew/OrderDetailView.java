/*
 * Renders the current order as a scrolling detail panel (route, tariff, cost, payment split,
 * requirements, pre-order time, comment, phone and crew) by reading the OrderManager,
 * PaymentManager, CrewTypeManager, RequirementsManager and AuthManager singletons rather than
 * holding an order itself. The constructor inflates and binds the layout and does a first fill.
 * Each later fillContainer call rebuilds every section and ends in updateViewsForState, which sets
 * edit-icon visibility from the order's state string. The isNewOrder flag is shared by the enable
 * rules, the state switch and the static click handlers, which log analytics events and forward
 * taps to a Listener.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.disposables.CompositeDisposable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeSpecial;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateItem;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsList;
import ru.zenrenix.taxophone.utils.AmountFormatter;
import ru.zenrenix.taxophone.utils.HtmlUtils;
import ru.zenrenix.taxophone.utils.NumberFormats;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView;

/**
 * Extends BaseViewContainerLayout and overrides its fillContainer hook. The layout's child views
 * are held in public fields, so callers can read them through the getters or swap them through the
 * setters.
 */
public final class OrderDetailView extends BaseViewContainerLayout {
    /**
     * Shared by every instance. Used for whole-number requirement values: for example, 3.0 is cast
     * to 3L and formatted with this pattern.
     */
    private static final DecimalFormat integerFormat = NumberFormats.getIntegerFormat();
    /**
     * Also shared by every instance. The decimal NUM branch of buildRequirementStrings changes its
     * minimum fraction digits, and that setting stays on the object for later formatting,
     * including in the NUM_LIST branch.
     */
    private static final DecimalFormat decimalFormat = NumberFormats.getDecimalFormat();
    /**
     * Constant true. In setPaymentOptionsWithoutBonus the cash branch is therefore taken whenever
     * there is no card and no cashless amount, so a cash line is shown even for a zero amount.
     */
    private final boolean showEmptyCash = true;
    /**
     * Receives taps and scroll state. It may be null: the click handlers and notifyScroll then
     * skip the callback, but scrollToTop expects it to be set.
     */
    private Listener listener;

    /**
     * Becomes true when setEditable is called or the order state is "new". It is set false by the
     * in_queue, crew_assigned, moving_to_source_address, crew_at_place and client_inside states.
     * It widens canEditTrack and gates tariff, requirement, comment, phone and time editing.
     */
    private boolean isNewOrder;

    @BindView(R.id.root)
    public ConstraintLayout rootView;

    @BindView(R.id.track_clickable)
    public View trackClickable;
    @BindView(R.id.track_title)
    public TextView trackTitleTextView;
    @BindView(R.id.track_edit_icon)
    public ImageView trackEditImageView;

    @BindView(R.id.requirements_clickable)
    public View requirementsClickable;
    @BindView(R.id.requirements_title)
    public TextView requirementsTitleTextView;
    @BindView(R.id.requirements_icon)
    public ImageView requirementsEditImageView;
    @BindView(R.id.order_requirements)
    public LinearLayout requirementsLayout;
    @BindView(R.id.requirements_divider)
    public View requirementsDivider;

    @BindView(R.id.pre_order_title)
    public TextView preOrderTitleTextView;
    @BindView(R.id.pre_order_date_time)
    public TextView preOrderDateTimeTextView;
    @BindView(R.id.pre_order_edit_icon)
    public ImageView preOrderTimeEditImageView;

    @BindView(R.id.detail_status_message)
    public TextView statusMessage;
    @BindView(R.id.order_cost)
    public TextView orderCostTextView;
    @BindView(R.id.tariff_title)
    public TextView tariffTitleTextView;
    @BindView(R.id.tariff_name)
    public TextView tariffNameTextView;
    @BindView(R.id.tariff_edit_icon)
    public ImageView tariffEditImageView;
    @BindView(R.id.tariff_clickable)
    public View tariffClickable;

    @BindView(R.id.scroll)
    public NestedScrollView scrollView;
    @BindView(R.id.address_view)
    public OrdersHistoryAddressView ordersAddressView;

    @BindView(R.id.comment_title)
    public TextView commentTitleTextView;
    @BindView(R.id.comment_content)
    public TextView commentContentTextView;
    @BindView(R.id.comment_edit_icon)
    public ImageView commentEditImageView;
    @BindView(R.id.comment_divider)
    public View commentDivider;
    @BindView(R.id.comment_clickable)
    public View commentClickable;

    @BindView(R.id.phone_title)
    public TextView phoneTitleTextView;
    @BindView(R.id.phone_content)
    public TextView phoneContentTextView;
    @BindView(R.id.phone_edit_icon)
    public ImageView phoneEditImageView;
    @BindView(R.id.phone_divider)
    public View phoneDivider;
    @BindView(R.id.phone_clickable)
    public View phoneClickable;

    /**
     * Shown only while the current order has a crew. updateCrewInfo toggles it against
     * crewInfoDivider, so exactly one of the two is visible.
     */
    @BindView(R.id.detail_crew_info_view)
    public CrewInfoView crewInfoView;
    @BindView(R.id.crew_info_view_divider)
    public View crewInfoDivider;

    /**
     * Payment block: three title/value line pairs. Their content and visibility are chosen by the
     * payment methods below, depending on which amounts are positive.
     */
    @BindView(R.id.payment_title)
    public TextView paymentTitleTextView;
    @BindView(R.id.payment_0_line_value)
    public TextView paymentFirstValueTextView;
    @BindView(R.id.payment_1_line_value)
    public TextView paymentSecondValueTextView;
    @BindView(R.id.payment_2_line_value)
    public TextView paymentThirdValueTextView;
    @BindView(R.id.payment_0_line_title)
    public TextView paymentFirstLineTextView;
    @BindView(R.id.payment_1_line_title)
    public TextView paymentSecondLineTextView;
    @BindView(R.id.payment_2_line_title)
    public TextView paymentThirdLineTextView;
    @BindView(R.id.payment_divider)
    public View paymentDivider;
    @BindView(R.id.payment_edit_icon)
    public ImageView paymentIcon;

    /**
     * Only the XML-inflation constructor is provided. All setup runs synchronously here, so the
     * manager singletons are read during construction.
     */
    public OrderDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Chooses the payment block layout from PaymentManager.isNotCalcMode. When it returns true,
     * the title and first line are shown and lines two and three are reset to INVISIBLE (keeping
     * their space) before updatePaymentOptions fills them. Otherwise all seven views are GONE and
     * no amounts are computed.
     */
    private void applyPaymentVisibility() {
        if (PaymentManager.getInstance().isNotCalcMode()) {
            getPaymentTitleTextView().setVisibility(VISIBLE);
            getPaymentFirstLineTextView().setVisibility(VISIBLE);
            getPaymentSecondLineTextView().setVisibility(INVISIBLE);
            getPaymentThirdLineTextView().setVisibility(INVISIBLE);
            getPaymentFirstValueTextView().setVisibility(VISIBLE);
            getPaymentSecondValueTextView().setVisibility(INVISIBLE);
            getPaymentThirdValueTextView().setVisibility(INVISIBLE);

            // Must run after the reset above, because it switches lines two and three to VISIBLE
            // or GONE. If PaymentManager has no options it returns at once, and lines two and
            // three stay INVISIBLE.
            updatePaymentOptions();
        } else {
            getPaymentTitleTextView().setVisibility(GONE);
            getPaymentFirstLineTextView().setVisibility(GONE);
            getPaymentSecondLineTextView().setVisibility(GONE);
            getPaymentThirdLineTextView().setVisibility(GONE);
            getPaymentFirstValueTextView().setVisibility(GONE);
            getPaymentSecondValueTextView().setVisibility(GONE);
            getPaymentThirdValueTextView().setVisibility(GONE);
        }
    }

    /**
     * Sets the fixed section headings. The comment heading comes from getCommentTitle; the others
     * come straight from string resources.
     */
    private void applyTitles() {
        getTrackTitleTextView().setText(R.string.order_detail_track_title);
        getTariffTitleTextView().setText(R.string.order_detail_tariff_title);
        getPaymentTitleTextView().setText(R.string.order_detail_payments_title);
        getRequirementsTitleTextView().setText(R.string.requirements_views_list_title);
        getPreOrderTitleTextView().setText(R.string.requirements_views_pre_order_title);
        getCommentTitleTextView().setText(getCommentTitle());
        getPhoneTitleTextView().setText(R.string.menu_select_other_phone_desc);
    }

    /**
     * Counts only the non-empty addresses of the current order. If exactly one remains,
     * isSingleAddressEditEnabled decides. Zero, two or more, or no current order (a null list)
     * return true. Example: [A, null, empty] trims to [A], so the manager flag decides.
     */
    private boolean isSingleAddressAllowed() {
        List<AddressAfterCreating> addresses = getTrimmedAddresses();
        if (addresses != null && (addresses.size()) == 1) {
            return OrderManager.getInstance().isSingleAddressEditEnabled();
        }
        return true;
    }

    /**
     * Reads the pre-order flag of the live Order, not the OrderModel. With no current order it
     * answers false.
     */
    private boolean isPreOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }
        return order.isPreOrder();
    }

    /**
     * Answers true as soon as one state item resolves, via findRequirement, to a requirement in
     * the given list that is not an acceleration one. An empty states list, or a null or empty
     * requirements list, gives false. The states list itself must not be null, because isEmpty is
     * called on it.
     */
    private boolean hasNonAccelerationRequirement(List<? extends OrderStateItem> states, List<? extends Requirement> requirements) {
        if (!states.isEmpty() && requirements != null && !requirements.isEmpty()) {
            for (OrderStateItem state : states) {
                Requirement stateRequirement = state.findRequirement((List) requirements);
                if (stateRequirement != null && !stateRequirement.isAcceleration()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * State layout for client_inside. Icons for features that exist are INVISIBLE rather than
     * GONE, so the rows keep their layout but offer no edit affordance. A disabled comment or
     * phone feature removes its icon with GONE. The values set match updateMovingViews and
     * updateCrewAtPlaceViews; only the order of the calls differs.
     */
    private void updateClientInsideViews() {
        boolean calcMode = PaymentManager.getInstance().isNotCalcMode();
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        // The track icon is the one edit icon that can stay VISIBLE here. canEditTrack depends on
        // route-edit settings and isNewOrder, not on the order state.
        getTrackEditImageView().setVisibility(canEditTrack() ? VISIBLE : INVISIBLE);
        getTariffEditImageView().setVisibility(INVISIBLE);
        // The pre-order icon keeps its space only for pre-orders of the live Order. With no
        // current order it is GONE.
        getPreOrderTimeEditImageView().setVisibility(currentOrder != null && currentOrder.isPreOrder() ? INVISIBLE : View.GONE);
        if (OrderManager.getInstance().isCommentEnabled()) {
            getCommentEditImageView().setVisibility(INVISIBLE);
        } else {
            getCommentEditImageView().setVisibility(View.GONE);
        }
        if (OrderManager.getInstance().isPhoneEnabled()) {
            getPhoneEditImageView().setVisibility(INVISIBLE);
        } else {
            getPhoneEditImageView().setVisibility(View.GONE);
        }
        if (calcMode) {
            getPaymentIcon().setVisibility(INVISIBLE);
            getPaymentDivider().setVisibility(VISIBLE);
        } else {
            getPaymentIcon().setVisibility(View.GONE);
            getPaymentDivider().setVisibility(View.GONE);
        }
        getRequirementsEditImageView().setVisibility(INVISIBLE);
    }

    /**
     * State layout for crew_assigned and moving_to_source_address. See updateClientInsideViews for
     * the shared rules.
     */
    private void updateMovingViews() {
        boolean calcMode = PaymentManager.getInstance().isNotCalcMode();
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        getTrackEditImageView().setVisibility(canEditTrack() ? VISIBLE : INVISIBLE);
        if (calcMode) {
            getPaymentIcon().setVisibility(INVISIBLE);
            getPaymentDivider().setVisibility(VISIBLE);
        } else {
            getPaymentIcon().setVisibility(View.GONE);
            getPaymentDivider().setVisibility(View.GONE);
        }
        getTariffEditImageView().setVisibility(INVISIBLE);
        getPreOrderTimeEditImageView().setVisibility(currentOrder != null && currentOrder.isPreOrder() ? INVISIBLE : View.GONE);
        if (OrderManager.getInstance().isCommentEnabled()) {
            getCommentEditImageView().setVisibility(INVISIBLE);
        } else {
            getCommentEditImageView().setVisibility(View.GONE);
        }
        if (OrderManager.getInstance().isPhoneEnabled()) {
            getPhoneEditImageView().setVisibility(INVISIBLE);
        } else {
            getPhoneEditImageView().setVisibility(View.GONE);
        }
        getRequirementsEditImageView().setVisibility(INVISIBLE);
    }

    /**
     * State layout for crew_at_place. It produces the same visibility results as the moving and
     * client-inside layouts.
     */
    private void updateCrewAtPlaceViews() {
        boolean calcMode = PaymentManager.getInstance().isNotCalcMode();
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        getTrackEditImageView().setVisibility(canEditTrack() ? VISIBLE : INVISIBLE);
        getTariffEditImageView().setVisibility(INVISIBLE);

        getPreOrderTimeEditImageView().setVisibility(currentOrder != null && currentOrder.isPreOrder() ? INVISIBLE : View.GONE);
        if (OrderManager.getInstance().isCommentEnabled()) {
            getCommentEditImageView().setVisibility(INVISIBLE);
        } else {
            getCommentEditImageView().setVisibility(View.GONE);
        }
        if (OrderManager.getInstance().isPhoneEnabled()) {
            getPhoneEditImageView().setVisibility(INVISIBLE);
        } else {
            getPhoneEditImageView().setVisibility(View.GONE);
        }
        if (calcMode) {
            getPaymentIcon().setVisibility(INVISIBLE);
            getPaymentDivider().setVisibility(VISIBLE);
        } else {
            getPaymentIcon().setVisibility(View.GONE);
            getPaymentDivider().setVisibility(View.GONE);
        }
        getRequirementsEditImageView().setVisibility(INVISIBLE);
    }

    /**
     * State layout for in_queue. The tariff, comment and phone icons are VISIBLE, and the
     * pre-order icon is GONE whatever the order type. The requirements icon is not touched here.
     */
    private void updateInQueueViews() {
        boolean calcMode = PaymentManager.getInstance().isNotCalcMode();
        getTrackEditImageView().setVisibility(canEditTrack() ? VISIBLE : INVISIBLE);
        getTariffEditImageView().setVisibility(VISIBLE);
        getPreOrderTimeEditImageView().setVisibility(GONE);
        if (OrderManager.getInstance().isCommentEnabled()) {
            getCommentEditImageView().setVisibility(VISIBLE);
        } else {
            getCommentEditImageView().setVisibility(View.GONE);
        }
        if (OrderManager.getInstance().isPhoneEnabled()) {
            getPhoneEditImageView().setVisibility(VISIBLE);
        } else {
            getPhoneEditImageView().setVisibility(View.GONE);
        }
        if (calcMode) {
            getPaymentIcon().setVisibility(INVISIBLE);
            getPaymentDivider().setVisibility(VISIBLE);
        } else {
            getPaymentIcon().setVisibility(View.GONE);
            getPaymentDivider().setVisibility(View.GONE);
        }
    }

    /**
     * State layout for a new order, and for driver_refused while isNewOrder is still true. The
     * tariff icon depends on the current crew type group. The pre-order icon reads the OrderModel
     * rather than the live Order.
     */
    private void updateNewOrderViews() {
        OrderModel orderModel = OrderManager.getInstance().getOrderModel();
        boolean calcMode = PaymentManager.getInstance().isNotCalcMode();
        CrewTypeGroup crewTypeGroup = CrewTypeManager.getInstance().getCrewTypeGroup();
        List<CrewType> crewTypeList = null;
        List<CrewType> groupCrewTypes;
        // Collects the group's crew types whose allowsRouteEdit is false. Example: the group [A
        // allows, B does not] gives [B], so the tariff icon becomes VISIBLE. If every type allows
        // route edit, the list is empty and the icon is INVISIBLE.
        if (crewTypeGroup != null && (groupCrewTypes = crewTypeGroup.getCrewTypes()) != null) {
            crewTypeList = new ArrayList<>();
            for (CrewType crewType : groupCrewTypes) {
                if (!crewType.allowsRouteEdit()) {
                    crewTypeList.add(crewType);
                }
            }
        }
        getTrackEditImageView().setVisibility(canEditTrack() ? VISIBLE : INVISIBLE);
        Integer tariffEditVisibility = INVISIBLE;
        if (crewTypeList != null) {
            tariffEditVisibility = !crewTypeList.isEmpty() ? VISIBLE : INVISIBLE;
        }
        // Without a crew type group or its list, the tariff edit icon stays INVISIBLE.
        getTariffEditImageView().setVisibility(Objects.requireNonNull(tariffEditVisibility));
        if (calcMode) {
            getPaymentIcon().setVisibility(INVISIBLE);
            getPaymentDivider().setVisibility(VISIBLE);
        } else {
            getPaymentIcon().setVisibility(View.GONE);
            getPaymentDivider().setVisibility(View.GONE);
        }
        if (orderModel != null && orderModel.isPreOrder()) {
            getPreOrderTimeEditImageView().setVisibility(VISIBLE);
        } else {
            getPreOrderTimeEditImageView().setVisibility(GONE);
        }
        if (OrderManager.getInstance().isCommentEnabled()) {
            getCommentEditImageView().setVisibility(VISIBLE);
        } else {
            getCommentEditImageView().setVisibility(View.GONE);
        }
        if (OrderManager.getInstance().isPhoneEnabled()) {
            getPhoneEditImageView().setVisibility(VISIBLE);
        } else {
            getPhoneEditImageView().setVisibility(View.GONE);
        }
    }

    /**
     * Offline layout, used by updateViewsForState whenever OrderManager.isOnline is false. Unlike
     * the online layouts, it hides whole comment and phone rows, not just their icons, when there
     * is nothing to show.
     */
    private void updateNoCrewViews() {
        OrderModel orderModel = OrderManager.getInstance().getOrderModel();
        boolean calcMode = PaymentManager.getInstance().isNotCalcMode();
        getTrackEditImageView().setVisibility(canEditTrack() ? VISIBLE : INVISIBLE);
        getTariffEditImageView().setVisibility(INVISIBLE);
        getPreOrderTimeEditImageView().setVisibility(INVISIBLE);
        String comment = orderModel != null ? orderModel.getComment() : null;
        // With an OrderModel whose comment is null or empty, the entire comment row is removed.
        // With no OrderModel at all, the else branch shows the row.
        if (orderModel != null && (comment == null || comment.isEmpty())) {
            getCommentTitleTextView().setVisibility(GONE);
            getCommentEditImageView().setVisibility(GONE);
            getCommentContentTextView().setVisibility(GONE);
            getCommentClickable().setVisibility(GONE);
            getCommentDivider().setVisibility(GONE);
        } else {
            getCommentTitleTextView().setVisibility(VISIBLE);
            getCommentEditImageView().setVisibility(INVISIBLE);
            getCommentContentTextView().setVisibility(VISIBLE);
            getCommentClickable().setVisibility(VISIBLE);
            getCommentDivider().setVisibility(VISIBLE);
        }

        String myPhone = AuthManager.getInstance().getPhone();
        String phoneToDial = orderModel != null ? orderModel.getPhoneToDial() : null;
        // The phone row is removed when the dial number is missing, empty or equal to the
        // signed-in user's own phone; for example, phoneToDial equal to the own phone gives GONE.
        // In the else branch the row is visible but its clickable stays GONE, so it cannot be
        // edited offline.
        if (orderModel != null &&
                (phoneToDial == null ||
                        phoneToDial.isEmpty() ||
                        phoneToDial.equals(myPhone))) {
            getPhoneEditImageView().setVisibility(GONE);
            getPhoneTitleTextView().setVisibility(GONE);
            getPhoneContentTextView().setVisibility(GONE);
            getPhoneClickable().setVisibility(GONE);
            getPhoneDivider().setVisibility(GONE);
        } else {
            getPhoneEditImageView().setVisibility(INVISIBLE);
            getPhoneTitleTextView().setVisibility(VISIBLE);
            getPhoneContentTextView().setVisibility(VISIBLE);
            getPhoneClickable().setVisibility(GONE);
            getPhoneDivider().setVisibility(VISIBLE);
        }
        if (calcMode) {
            getPaymentIcon().setVisibility(INVISIBLE);
            getPaymentDivider().setVisibility(VISIBLE);
        } else {
            getPaymentIcon().setVisibility(View.GONE);
            getPaymentDivider().setVisibility(View.GONE);
        }
    }

    /**
     * Line-one helper for resource titles. Every colon is stripped from the string, so a title
     * "Cash:" becomes "Cash". A null amount is shown as an empty string.
     */
    private void setFirstPaymentLine(int res, String text) {
        String title = getResources().getString(res).replace(":", "");
        setPaymentLine(
                getPaymentFirstLineTextView(),
                getPaymentFirstValueTextView(),
                title,
                text == null ? "" : text);
    }

    /**
     * Line-one helper for titles that are already text, such as a card or cashless label. A null
     * label and null text both become empty strings.
     */
    private void setFirstPaymentLineText(String label, String text) {
        setPaymentLine(
                getPaymentFirstLineTextView(),
                getPaymentFirstValueTextView(),
                label == null ? "" : label,
                text == null ? "" : text);
    }

    /**
     * The single point where a payment line is written. The label is always set. The value is set
     * only when OrderManager.isCostVisible is true and is cleared to null otherwise, so a hidden
     * cost leaves no earlier amount on screen.
     */
    private void setPaymentLine(final TextView titleView, final TextView valueView, final String label, final String value) {
        titleView.setText(label);
        if (OrderManager.getInstance().isCostVisible()) {
            valueView.setText(value);
        } else {
            valueView.setText(null);
        }
    }

    /**
     * Line-two resource helper. Unlike setFirstPaymentLine, it passes the text through unchanged,
     * including null.
     */
    private void setSecondPaymentLine(int res, String text) {
        String title = getResources().getString(res).replace(":", "");
        setPaymentLine(
                getPaymentSecondLineTextView(),
                getPaymentSecondValueTextView(),
                title,
                text);
    }

    private void setSecondPaymentLineText(String label, String text) {
        setPaymentLine(
                getPaymentSecondLineTextView(),
                getPaymentSecondValueTextView(),
                label == null ? "" : label,
                text == null ? "" : text);
    }

    /**
     * Line-three resource helper, with the same colon stripping as the other resource helpers.
     */
    private void setThirdPaymentLine(final int res, final String text) {
        String title = getResources().getString(res).replace(":", "");
        setPaymentLine(
                getPaymentThirdLineTextView(),
                getPaymentThirdValueTextView(),
                title,
                text);
    }

    private void setThirdPaymentLineText(String label, String text) {
        setPaymentLine(
                getPaymentThirdLineTextView(),
                getPaymentThirdValueTextView(),
                label == null ? "" : label,
                text == null ? "" : text);
    }

    /**
     * Only records an analytics event with an empty Bundle. The Listener callbacks made by the
     * click handlers are separate from it.
     */
    private void openOrderAddressEdit() {
        Analytics.getInstance().logEvent("on_order_address_edit", new Bundle());
    }

    private void openCrewTypeEdit() {
        Analytics.getInstance().logEvent("on_order_crew_type_edit", new Bundle());
    }

    private void openTimeEdit() {
        Analytics.getInstance().logEvent("on_order_time_edit", new Bundle());
    }

    /**
     * Every scroll change recomputes the scroll edges and reports them through notifyScroll.
     */
    private void setupScrollListener() {
        getScrollView().setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> notifyScroll());
    }

    private void openRequirementsEdit() {
        Analytics.getInstance().logEvent("on_order_requirements_edit", new Bundle());
    }

    /**
     * Turns the comment hint into a heading by removing every single-character ellipsis. A hint
     * without one is returned as is.
     */
    private String getCommentTitle() {
        String hint = getResources().getString(R.string.finish_order_comment_hint);
        return hint.contains("…") ? hint.replace("…", "") : hint;
    }

    /**
     * Snapshots PaymentManager's current amounts into an InvoiceParams. The options must be
     * non-null, which holds for the caller updatePaymentOptions after its null check. The live
     * Order supplies the cashless type and pay system. The wallet check comes before the card
     * check, and with no order or neither flag, paySystem stays null.
     */
    private OrderStatisticsView.InvoiceParams getInvoiceParams() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        double bonusValue = options.getBonusValue();
        double cacheValue = options.getCashValue();
        double cashlessValue = options.getCashlessValue();
        double cardValue = options.getCardValue();
        double commValue = options.getCommissionValue();
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        String cashlessType = null;
        OrdersHistoryItem.PaySystem paySystem = null;
        if (currentOrder != null) {
            cashlessType = currentOrder.getCashlessType();
            if (currentOrder.isGooglePay()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            } else if (currentOrder.isCardPayment()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD;
            }
        }

        return new OrderStatisticsView.InvoiceParams(
                bonusValue,
                cacheValue,
                cashlessValue,
                cardValue,
                commValue,
                cashlessType,
                paySystem
        );
    }

    /**
     * Enables the track row when no crew type is selected. Either route editing is allowed without
     * a crew type, or this is a new order.
     */
    private boolean canTrackWithoutCrew() {
        return OrderManager.getInstance().isRouteEditEnabledWithoutCrewType() || isNewOrder;
    }

    /**
     * Resolves the OrderModel's crew type id through CrewTypeManager. A null id is looked up as 0,
     * and a missing model returns null.
     */
    private CrewType getSelectedCrewType() {
        OrderModel orderModel = OrderManager.getInstance().getOrderModel();
        if (orderModel == null) {
            return null;
        }
        Integer crewTypeId = orderModel.getCrewTypeId();
        int selectedCrewTypeId = crewTypeId == null ? 0 : crewTypeId;
        return CrewTypeManager.getInstance().getCrewType(selectedCrewTypeId);
    }

    /**
     * Returns null when there is no current order. Otherwise it returns a new list without null or
     * empty addresses; the order's own address list must not be null here.
     */
    private List<AddressAfterCreating> getTrimmedAddresses() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            final ArrayList<AddressAfterCreating> addresses = new ArrayList<>();
            final List<AddressAfterCreating> orderAddresses = order.getAddresses();

            for (AddressAfterCreating address : orderAddresses) {
                if (address == null || address.isEmpty()) {
                    continue;
                }

                addresses.add(address);
            }

            return addresses;
        }

        return null;
    }

    /**
     * isOnline is read once here and captured by each lambda, so the handlers see the value from
     * construction time. The comment and phone handlers also re-read the live flag.
     */
    private void setupClickListeners() {
        final boolean isOnline = OrderManager.getInstance().isOnline();
        getTrackClickable().setOnClickListener(view -> onTrackClick(this, isOnline, view));
        getTariffClickable().setOnClickListener(view -> onTariffClick(this, view));
        getRequirementsClickable().setOnClickListener(view -> onRequirementsClick(this, isOnline, view));
        // This clickable area has no bound field and is looked up by id when the listeners are
        // installed.
        findViewById(R.id.pre_order_date_time_clickable).setOnClickListener(view -> onPreOrderClick(this, isOnline, view));
        getCommentClickable().setOnClickListener(view -> onCommentClick(this, isOnline, view));
        getPhoneClickable().setOnClickListener(view -> onPhoneClick(this, isOnline, view));
    }

    /**
     * Decides whether the requirements row can be edited. A positive crew type id must resolve to
     * a known type with at least one requirement; an unknown id gives false. An id of zero or less
     * is checked against a CrewTypeSpecial instead. No current order gives false.
     */
    private boolean hasCrewRequirements() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            int orderCrew = order.getCrewTypeId();
            if (orderCrew > 0) {
                CrewType crewType = CrewTypeManager.getInstance().getCrewType(orderCrew);

                if (crewType != null) {
                    Collection<Requirement> requirements = RequirementsManager.getInstance().getRequirements(crewType);
                    if (requirements != null && !requirements.isEmpty()) {
                        return true;
                    }
                }
            } else {
                CrewType crewType = new CrewTypeSpecial();
                Collection<Requirement> requirements = RequirementsManager.getInstance().getRequirements(crewType);
                if (requirements != null && !requirements.isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    // region метод обновления комментария к заказу
    private void updateCommentView() {
        // When comments are enabled but no OrderModel exists, nothing changes and the row keeps
        // its previous state. The clickable's visibility is touched only in the disabled branch.
        if (OrderManager.getInstance().isCommentEnabled()) {
            OrderModel order = OrderManager.getInstance().getOrderModel();
            if (order != null) {
                if (order.getComment() != null && !order.getComment().isEmpty()) {
                    getCommentContentTextView().setText(order.getComment());
                } else {
                    // A placeholder dash marks an empty or missing comment while keeping the row
                    // on screen.
                    getCommentContentTextView().setText("-");
                }

                getCommentTitleTextView().setVisibility(VISIBLE);
                getCommentContentTextView().setVisibility(VISIBLE);
                getCommentEditImageView().setVisibility(VISIBLE);
                getCommentDivider().setVisibility(VISIBLE);
            }

        } else {
            getCommentTitleTextView().setVisibility(GONE);
            getCommentContentTextView().setVisibility(GONE);
            getCommentEditImageView().setVisibility(GONE);
            getCommentDivider().setVisibility(GONE);
            getCommentClickable().setVisibility(GONE);
        }
    }
    // endregion

    // region метод обновления телефона к заказу
    private void updatePhoneView() {
        // Mirrors updateCommentView for the phone row. With the feature on but no OrderModel, the
        // method returns without touching the views.
        if (OrderManager.getInstance().isPhoneEnabled()) {
            OrderModel order = OrderManager.getInstance().getOrderModel();
            CharSequence myPhone = AuthManager.getInstance().getPhone();
            if (order == null) {
                return;
            }

            // The dash is shown when the dial number is empty, the signed-in phone is unknown, or
            // both numbers are equal. Only a different, known number is displayed. Example: own
            // phone set and phoneToDial the same yields "-".
            if (order.getPhoneToDial() == null || order.getPhoneToDial().isEmpty() ||
                    myPhone == null || myPhone.length() <= 0 ||
                    Objects.equals(order.getPhoneToDial(), myPhone)) {
                getPhoneContentTextView().setText("-");
            } else {
                getPhoneContentTextView().setText(order.getPhoneToDial());
            }

            getPhoneTitleTextView().setVisibility(VISIBLE);
            getPhoneEditImageView().setVisibility(VISIBLE);
            getPhoneContentTextView().setVisibility(VISIBLE);
            // The phone divider is drawn only for pre-orders; otherwise it is GONE.
            if (order.isPreOrder()) {
                getPhoneDivider().setVisibility(VISIBLE);
            } else {
                getPhoneDivider().setVisibility(GONE);
            }
        } else {
            getPhoneTitleTextView().setVisibility(GONE);
            getPhoneEditImageView().setVisibility(GONE);
            getPhoneContentTextView().setVisibility(GONE);
            getPhoneDivider().setVisibility(GONE);
            getPhoneClickable().setVisibility(GONE);
        }
    }
    // endregion

    private void notifyScroll() {
        // A positive direction asks whether the content can still move down; a negative one asks
        // about up.
        boolean canScrollDown = getScrollView().canScrollVertically(1);
        boolean canScrollUp = getScrollView().canScrollVertically(-1);

        if (listener != null) {
            // content that fits without scrolling is reported as scrollable down
            if (!canScrollDown && !canScrollUp) {
                canScrollDown = true;
            }

            listener.onScrollChanged(canScrollDown, canScrollUp);
        }
    }

    /**
     * Only reports the top-of-content state to the listener; it does not move the scroll view. A
     * listener must have been set first.
     */
    public void scrollToTop() {
        listener.onScrollChanged(true, false);
    }

    /**
     * Entry point of the payment block. A positive bonus amount reserves line one for bonuses and
     * shifts the other methods down one line. Otherwise the breakdown starts on line one.
     */
    private void updatePaymentOptions() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (options == null) {
            return;
        }

        OrderStatisticsView.InvoiceParams invoiceParams = getInvoiceParams();

        if (options.getBonusValue() > 0) {
            setPaymentOptionsWithBonus(invoiceParams);
        } else {
            setPaymentOptionsWithoutBonus(invoiceParams);
        }
    }

    /**
     * Bonus layout: line one shows bonuses, line two shows card, cash or cashless, and line three
     * shows commission or cashless. Example: bonus 50, card 200 and commission 10 give three
     * lines; bonus 50, cash 100 and cashless 80 give bonuses, cash and the cashless label. Amounts
     * go through convertMoneyToTime when OrderManager.isCostInTime is true, otherwise through
     * getFormattedAmount.
     */
    private void setPaymentOptionsWithBonus(OrderStatisticsView.InvoiceParams invoiceParams) {
        PaymentManager provider = PaymentManager.getInstance();

        provider.getFloatFormat();
        // The bonus amount is formatted with PaymentManager's float pattern and is not converted
        // to time, unlike the other lines here.
        String bonusValue = String.format(provider.getFloatFormat(), invoiceParams.bonusValue);
        setFirstPaymentLine(R.string.order_statistics_bonuses, bonusValue);
        getPaymentFirstLineTextView().setVisibility(VISIBLE);
        getPaymentFirstValueTextView().setVisibility(VISIBLE);

        if (invoiceParams.cardValue > 0) {
            String cardValue = OrderManager.getInstance().isCostInTime() ? provider.convertMoneyToTime(invoiceParams.cardValue)
                    : provider.getFormattedAmount(invoiceParams.cardValue);

            setSecondPaymentLineText(getCardLabel(invoiceParams), cardValue);
            getPaymentSecondLineTextView().setVisibility(VISIBLE);
            getPaymentSecondValueTextView().setVisibility(VISIBLE);

            if (invoiceParams.commValue > 0) {
                String commValue = OrderManager.getInstance().isCostInTime() ? provider.convertMoneyToTime(invoiceParams.commValue)
                        : provider.getFormattedAmount(invoiceParams.commValue);
                setThirdPaymentLine(R.string.order_statistics_card_commission, commValue);
                getPaymentThirdLineTextView().setVisibility(VISIBLE);
                getPaymentThirdValueTextView().setVisibility(VISIBLE);
                // Returning here skips the trailing block that would hide line three again.
                return;
            } else {
                getPaymentThirdLineTextView().setVisibility(GONE);
                getPaymentThirdValueTextView().setVisibility(GONE);
            }
        } else {
            // Card takes precedence: the cash and cashless branches are reached only when the card
            // amount is zero or below.
            if (invoiceParams.cacheValue > 0 && invoiceParams.cashlessValue > 0) {

                String cashValue = OrderManager.getInstance().isCostInTime() ?
                        provider.convertMoneyToTime(invoiceParams.cacheValue) : provider.getFormattedAmount(invoiceParams.cacheValue);
                setSecondPaymentLine(R.string.order_statistics_cash, cashValue);
                getPaymentSecondLineTextView().setVisibility(VISIBLE);
                getPaymentSecondValueTextView().setVisibility(VISIBLE);

                String cashlessValue = OrderManager.getInstance().isCostInTime() ?
                        provider.convertMoneyToTime(invoiceParams.cashlessValue) : provider.getFormattedAmount(invoiceParams.cashlessValue);
                String cashlessType = getCashlessLabel(invoiceParams.cashlessType);
                setThirdPaymentLineText(cashlessType, cashlessValue);
                getPaymentThirdLineTextView().setVisibility(VISIBLE);
                getPaymentThirdValueTextView().setVisibility(VISIBLE);
                return;
            } else if (invoiceParams.cashlessValue > 0) {
                String cashlessValue = OrderManager.getInstance().isCostInTime() ?
                        provider.convertMoneyToTime(invoiceParams.cashlessValue) : provider.getFormattedAmount(invoiceParams.cashlessValue);
                String cashlessType = getCashlessLabel(invoiceParams.cashlessType);

                setSecondPaymentLineText(cashlessType, cashlessValue);
                getPaymentSecondLineTextView().setVisibility(VISIBLE);
                getPaymentSecondValueTextView().setVisibility(VISIBLE);

            } else if (invoiceParams.cacheValue > 0) {
                String cashValue = OrderManager.getInstance().isCostInTime() ?
                        provider.convertMoneyToTime(invoiceParams.cacheValue) : provider.getFormattedAmount(invoiceParams.cacheValue);

                setSecondPaymentLine(R.string.order_statistics_cash, cashValue);
                getPaymentSecondLineTextView().setVisibility(VISIBLE);
                getPaymentSecondValueTextView().setVisibility(VISIBLE);
            } else {
                // No second amount to show: line two is removed, and the trailing block below
                // removes line three.
                getPaymentSecondLineTextView().setVisibility(GONE);
                getPaymentSecondValueTextView().setVisibility(GONE);
            }
        }

        // Reached by every path in this method that did not fill line three.
        getPaymentThirdLineTextView().setVisibility(GONE);
        getPaymentThirdValueTextView().setVisibility(GONE);
    }

    /**
     * No-bonus layout: card then commission, or cash then cashless, or cashless alone, or cash
     * alone. Because showEmptyCash is true, an order with all amounts at zero still shows a cash
     * line with a formatted zero on line one.
     */
    private void setPaymentOptionsWithoutBonus(OrderStatisticsView.InvoiceParams invoiceParams) {
        PaymentManager provider = PaymentManager.getInstance();

        if (invoiceParams.cardValue > 0) {
            String cardValue = OrderManager.getInstance().isCostInTime() ? provider.convertMoneyToTime(invoiceParams.cardValue) : provider.getFormattedAmount(invoiceParams.cardValue);
            setFirstPaymentLineText(getCardLabel(invoiceParams), cardValue);
            getPaymentFirstLineTextView().setVisibility(VISIBLE);
            getPaymentFirstValueTextView().setVisibility(VISIBLE);

            // Commission appears only alongside a card amount, on the line after it.
            if (invoiceParams.commValue > 0) {

                String commValue = OrderManager.getInstance().isCostInTime() ? provider.convertMoneyToTime(invoiceParams.commValue) : provider.getFormattedAmount(invoiceParams.commValue);
                setSecondPaymentLine(R.string.order_statistics_card_commission, commValue);
                getPaymentSecondLineTextView().setVisibility(VISIBLE);
                getPaymentSecondValueTextView().setVisibility(VISIBLE);
            } else {
                getPaymentSecondLineTextView().setVisibility(GONE);
                getPaymentSecondValueTextView().setVisibility(GONE);
            }
        } else if (invoiceParams.cacheValue > 0 && invoiceParams.cashlessValue > 0) {

            // Both cash and cashless are positive: cash goes on line one, and cashless, with its
            // label from getCashlessLabel, goes on line two.
            setFirstPaymentLine(R.string.order_statistics_cash,
                    OrderManager.getInstance().isCostInTime() ? provider.convertMoneyToTime(invoiceParams.cacheValue) : provider.getFormattedAmount(invoiceParams.cacheValue));

            getPaymentFirstLineTextView().setVisibility(VISIBLE);
            getPaymentFirstValueTextView().setVisibility(VISIBLE);

            String cashless = OrderManager.getInstance().isCostInTime() ? provider.convertMoneyToTime(invoiceParams.cashlessValue) : provider.getFormattedAmount(invoiceParams.cashlessValue);
            String cashlessLabel = getCashlessLabel(invoiceParams.cashlessType);
            setSecondPaymentLineText(cashlessLabel, cashless);
            getPaymentSecondLineTextView().setVisibility(VISIBLE);
            getPaymentSecondValueTextView().setVisibility(VISIBLE);
        } else if (invoiceParams.cashlessValue > 0) {

            String cashless = OrderManager.getInstance().isCostInTime() ? provider.convertMoneyToTime(invoiceParams.cashlessValue) : provider.getFormattedAmount(invoiceParams.cashlessValue);
            String cashlessLabel = getCashlessLabel(invoiceParams.cashlessType);
            setFirstPaymentLineText(cashlessLabel, cashless);
            getPaymentFirstLineTextView().setVisibility(VISIBLE);
            getPaymentFirstValueTextView().setVisibility(VISIBLE);

            getPaymentSecondLineTextView().setVisibility(GONE);
            getPaymentSecondValueTextView().setVisibility(GONE);
        } else if (invoiceParams.cacheValue > 0 || showEmptyCash) {
            setFirstPaymentLine(R.string.order_statistics_cash,
                    OrderManager.getInstance().isCostInTime() ? provider.convertMoneyToTime(invoiceParams.cacheValue) : provider.getFormattedAmount(invoiceParams.cacheValue));

            getPaymentFirstLineTextView().setVisibility(VISIBLE);
            getPaymentFirstValueTextView().setVisibility(VISIBLE);

            getPaymentSecondLineTextView().setVisibility(GONE);
            getPaymentSecondValueTextView().setVisibility(GONE);
        } else {
            return;
        }

        // The paths reaching here use at most two rows, so line three is removed.
        getPaymentThirdLineTextView().setVisibility(GONE);
        getPaymentThirdValueTextView().setVisibility(GONE);
    }

    /**
     * Label for the card line. It is empty when the card amount is not positive. The two wallet
     * PaySystem values get fixed literal labels; any other value, including null, uses the
     * order_statistics_card resource.
     */
    private String getCardLabel(OrderStatisticsView.InvoiceParams invoiceParams) {
        String result = "";
        if (invoiceParams.cardValue > 0) {
            OrdersHistoryItem.PaySystem paySystem = invoiceParams.paySystem;

            if (paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY) {
                result = "Google Pay";
            } else if (paySystem == OrdersHistoryItem.PaySystem.APPLE_PAY) {
                result = "Apple Pay";
            } else {
                result = getResources().getString(R.string.order_statistics_card);
            }
        }

        return result;
    }

    /**
     * A null or empty cashless type falls back to the cashless resource string with colons
     * removed. A non-empty type from the order is used verbatim.
     */
    private String getCashlessLabel(String cashlessLabel) {
        if (TextUtils.isEmpty(cashlessLabel)) {
            cashlessLabel = getResources().getString(R.string.order_statistics_cashless).replace(":", "");
        }

        return cashlessLabel;
    }

    /**
     * Builds one display string per selected requirement, of the form "name - value", or just the
     * name for booleans. It walks RequirementsManager's full list rather than the states, so the
     * output follows that list's order and ignores states with no matching requirement. Returns
     * null when states are empty or the manager has no list, and an empty list when nothing
     * qualifies.
     */
    private List<String> buildRequirementStrings(List<? extends OrderStateItem> states) {
        if (states == null || states.isEmpty()) {
            return null;
        }

        final List<String> list = new ArrayList<>();
        RequirementsList reqList = RequirementsManager.getInstance().getRequirementsList();
        if (reqList == null) {
            return null;
        }


        final List<Requirement> requirements = reqList.getRequirements();
        if (requirements == null) {
            return null;
        }

        for (final Requirement requirement : requirements) {
            // Acceleration requirements are left out of the detail list.
            if (requirement.isAcceleration()) {
                continue;
            }

            final Requirement.Value reqVal = requirement.getValue();
            final Requirement.ValueType valueType = reqVal.getValueType();
            if (valueType == null) {
                continue;
            }

            // Finds the order's state item for this requirement. Requirements the order holds no
            // value for are skipped.
            final OrderStateItem orderRequirement = OrdersHistoryItem.getTheSameRequirementForState((List) states, requirement);
            if (orderRequirement == null) {
                continue;
            }

            switch (valueType) {
                case BOOL: {
                    // A null boolean counts as unchecked. A checked one contributes only its name.
                    boolean isChecked = orderRequirement.getBooleanValue() != null && orderRequirement.getBooleanValue();
                    if (isChecked) {
                        list.add(requirement.getName());
                    }
                    break;
                }

                case STR: {
                    String strVal = orderRequirement.getStringValue();
                    if (strVal == null) {
                        strVal = "";
                    }

                    // Blank string values are left out. A value "x" is shown as "<name> - x".
                    if (strVal.length() > 0) {
                        strVal = String.format("%1$s - %2$s", requirement.getName(), strVal);
                        list.add(strVal);
                    }
                    break;
                }

                // A null number is treated as 0.0 in both NUM sub-branches.
                case NUM: {
                    double doubleVal = orderRequirement.getNumberValue() != null ?
                            orderRequirement.getNumberValue() : 0.0D;
                    // Decimal NUM values: a value with fraction digits goes through
                    // AmountFormatter, and a whole value such as 4.0 is formatted by integerFormat
                    // as 4.
                    if (reqVal.isDecimalValue()) {
                        String inputValue = String.valueOf(doubleVal);
                        if (!TextUtils.isEmpty(inputValue)) {
                            float fVal = (float) doubleVal;
                            String formatVal;
                            if (NumberUtils.getFractionDigitsCount(fVal) > 0) {
                                int fractionDigitsCount = NumberUtils.getFractionDigitsCount(fVal);

                                DecimalFormat decimalFormat = OrderDetailView.decimalFormat;
                                // Changes the shared static format. Its minimum fraction digits
                                // stay at this value for later calls.
                                decimalFormat.setMinimumFractionDigits(fractionDigitsCount);

                                AmountFormatter amountFormatter = new AmountFormatter(decimalFormat, fractionDigitsCount);
                                String numberWithFixedDigits = amountFormatter.format(inputValue, doubleVal);
                                // Takes the text after the format's decimal separator to count the
                                // fraction digits actually shown. If no separator is present,
                                // indexOf gives -1, so the whole string is taken.
                                String fromDecimalPoint = numberWithFixedDigits.substring(numberWithFixedDigits.indexOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator()) + 1);
                                int fractionDigitsNumber = fromDecimalPoint.length();
                                String decimalSeparator = NumberUtils.getDecimalSeparator();

                                if (numberWithFixedDigits.contains(decimalSeparator)) {
                                    numberWithFixedDigits = numberWithFixedDigits + HtmlUtils.repeat("0", fractionDigitsCount);
                                    formatVal = String.format("%1$s - %2$s", requirement.getName(), numberWithFixedDigits);
                                } else if (fractionDigitsNumber < fractionDigitsCount) {
                                    numberWithFixedDigits = numberWithFixedDigits + HtmlUtils.repeat("0", fractionDigitsCount - fractionDigitsNumber);
                                    formatVal = String.format("%1$s - %2$s", requirement.getName(), numberWithFixedDigits);
                                } else {
                                    formatVal = String.format("%1$s - %2$s", requirement.getName(), amountFormatter.format(inputValue, doubleVal));
                                }
                            } else {
                                formatVal = String.format("%1$s - %2$s", requirement.getName(), integerFormat.format((long) doubleVal));
                            }

                            list.add(formatVal);
                        }

                    } else {
                        // Non-decimal NUM values are listed only when the truncated value differs
                        // from the truncated getDecimalValue. Example: getDecimalValue 0 and value
                        // 2 gives "<name> - 2"; value 0 is left out.
                        long decimalValue = (long) reqVal.getDecimalValue();
                        long longVal = (long) doubleVal;
                        if (decimalValue != longVal) {
                            String longStr = integerFormat.format(longVal);
                            String formatVal = String.format("%1$s - %2$s", requirement.getName(), longStr);
                            list.add(formatVal);
                        }
                    }
                    break;
                }

                case ENUM: {
                    // The number is an index into the string list. Null counts as index 0, an
                    // index at or past the list size is skipped, and an empty entry is shown as
                    // "-".
                    double enumVal = orderRequirement.getNumberValue() != null ? orderRequirement.getNumberValue() : 0.0D;
                    List<String> strValues = reqVal.getTypeStrListValues();
                    if (strValues != null && enumVal < strValues.size()) {
                        String val = strValues.get((int) enumVal);
                        if (val != null) {
                            val = String.format("%1$s - %2$s", requirement.getName(), TextUtils.isEmpty(val) ? "-" : val);
                            list.add(val);
                        }
                    }
                    break;
                }

                case NUM_LIST: {
                    Double listVal = orderRequirement.getNumberValue() != null ? orderRequirement.getNumberValue() : 0.0D;
                    if (listVal != null) {
                        int intList = (int) listVal.doubleValue();
                        // Splits whole and fractional list values. Example: 3.0 against
                        // getDecimalValue 1.0 gives "<name> - 3". 2.5 against 2.0 is left out,
                        // because both truncate to 2. 2.5 against 1.0 is formatted with
                        // AmountFormatter.
                        if ((listVal - (double) intList) == 0.0D) {
                            if (reqVal.getDecimalValue() != listVal.doubleValue()) {
                                String requirementNumber = integerFormat.format((long) listVal.doubleValue());
                                requirementNumber = String.format("%1$s - %2$s", requirement.getName(), requirementNumber);
                                list.add(requirementNumber);
                            }

                        } else if ((long) reqVal.getDecimalValue() != (long) listVal.doubleValue()) {
                            String numValStr = listVal.toString();
                            if (!TextUtils.isEmpty(numValStr)) {
                                int fractionDigitsCount = NumberUtils.getFractionDigitsCount((float) listVal.doubleValue());
                                AmountFormatter amountFormatter = new AmountFormatter(decimalFormat, fractionDigitsCount);
                                String requirementValue = String.format("%1$s - %2$s", requirement.getName(), amountFormatter.format(numValStr, listVal));
                                list.add(requirementValue);
                            }
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Inflation must precede ButterKnife.bind, and binding must precede every getter call below.
     * This first pass skips crew info, status message, clickable states and the state switch;
     * those run only in fillContainer.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_detail_view, this, true);
        ButterKnife.bind(this);

        applyTitles();
        setupClickListeners();
        updateOrdersAddressView();
        updateTariffName();
        updateOrderCost();
        applyPaymentVisibility();
        updateRequirementsViews();
        updatePreOrderViews();
        updateCommentView();
        updatePhoneView();
        setupScrollListener();
    }

    /**
     * Marks the order as editable. The next online updateViewsForState clears the flag for
     * in_queue, crew_assigned, moving_to_source_address, crew_at_place and client_inside, and
     * leaves it set otherwise.
     */
    public void setEditable() {
        isNewOrder = true;
    }

    /**
     * Delegates to crewInfoView.cancelLoading; no other section is refreshed.
     */
    public void refreshCrewInfo() {
        getCrewInfoView().cancelLoading();
    }

    /**
     * Full refresh. updateClickableStates runs before updateViewsForState, so the enable rules in
     * this pass use isNewOrder as it was before the state switch updates it. The edit icons, set
     * last, see the new value. The address view is filled here and again inside
     * updateOrdersAddressView.
     */
    @Override
    protected void fillContainer() {
        getOrdersAddressView().fillContainer();

        updateCrewInfo();
        updateStatusMessage();
        updateClickableStates();
        updateOrdersAddressView();
        updateTariffName();
        updateOrderCost();
        applyPaymentVisibility();
        updateRequirementsViews();
        updatePreOrderViews();
        updateCommentView();
        updatePhoneView();
        updateViewsForState();
    }

    /**
     * Shows the address view in STATUS mode in both branches. If OrderManager has no OrderModel,
     * one is created there first, so this call changes manager state as a side effect.
     */
    private void updateOrdersAddressView() {
        OrderModel orderModel = OrderManager.getInstance().getOrderModel();
        if (orderModel != null) {
            getOrdersAddressView().setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS);
            getOrdersAddressView().setUpdatedOrder(orderModel);
        } else {
            OrderManager.getInstance().createOrderModel();
            getOrdersAddressView().setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS);
            getOrdersAddressView().setUpdatedOrder(OrderManager.getInstance().getOrderModel());
        }
        getOrdersAddressView().fillContainer();
    }

    /**
     * Shows the name of the live Order's crew type, or the fake_crew_type_name resource when the
     * id is unknown. With no current order the text is left as it was.
     */
    private void updateTariffName() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            int crewType = order.getCrewTypeId();
            CrewType crewTypeObject = CrewTypeManager.getInstance().getCrewType(crewType);
            if (crewTypeObject != null) {
                getTariffNameTextView().setText(crewTypeObject.getName());
            } else {
                getTariffNameTextView().setText(R.string.fake_crew_type_name);
            }
        }
    }

    /**
     * Decides between a fixed and an approximate cost. The manager's isFixedOrder is the default.
     * If the OrderModel's crew type matches a type in the current group by id, that type's
     * isFixedCost wins. A non-fixed cost gets a "~" prefix in both the money and the time display.
     */
    private void updateOrderCost() {
        OrderManager orderManager = OrderManager.getInstance();
        CrewTypeGroup crewTypeGroup = CrewTypeManager.getInstance().getCrewTypeGroup();
        boolean isFixedOrder = orderManager.isFixedOrder();
        OrderModel orderModel = orderManager.getOrderModel();
        if (orderModel != null) {
            CrewType crewType = orderModel.getCrewType();
            if (crewTypeGroup != null) {
                List<CrewType> crewTypes = crewTypeGroup.getCrewTypes();
                if (crewTypes != null && !crewTypes.isEmpty()) {
                    for (CrewType type : crewTypes) {
                        if (crewType != null && Objects.equals(crewType.getId(), type.getId())) {
                            isFixedOrder = type.isFixedCost();
                            break;
                        }
                    }
                }
            }
        }

        Order order = orderManager.getCurrentOrder();
        String cashlessText, fmt;
        PaymentManager provider = PaymentManager.getInstance();

        fmt = provider.getCostFormat();
        // Prefixes the cost pattern, so a non-fixed cost formatted with pattern P is shown with
        // "~" + P.
        if (!isFixedOrder) {
            fmt = "~" + fmt;
        }

        // Отображаем стоимость
        if (OrderManager.getInstance().isCostVisible()) {
            // In time mode the converted text is written but visibility is not changed, so the
            // view keeps whatever visibility it had.
            if (OrderManager.getInstance().isCostInTime()) {
                if (order != null) {
                    if (isFixedOrder) {
                        cashlessText = PaymentManager.getInstance().convertMoneyToTime(order.getCost());
                        getOrderCostTextView().setText(cashlessText);
                    } else {
                        cashlessText = PaymentManager.getInstance().convertMoneyToTime(order.getCost());
                        getOrderCostTextView().setText("~" + cashlessText);
                    }
                }
            } else {
                if (order != null) {
                    getOrderCostTextView().setText(String.format(LocaleManager.getInstance().getLocale(), fmt, order.getCost()));
                    getOrderCostTextView().setVisibility(VISIBLE);
                }
            }
        } else {
            // A hidden cost keeps its layout space (INVISIBLE) and clears the text.
            getOrderCostTextView().setText(null);
            getOrderCostTextView().setVisibility(INVISIBLE);
        }
    }

    /**
     * When the live Order has a crew, the crew block is shown and its divider hidden. With no
     * order or no crew, the block is GONE and the divider VISIBLE.
     */
    private void updateCrewInfo() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            Crew crew = order.getCrew();
            if (crew != null) {
                getCrewInfoView().setAvailableCrew(crew);
                getCrewInfoView().fillContainer();
                getCrewInfoView().setVisibility(VISIBLE);
                getCrewInfoDivider().setVisibility(GONE);

                return;
            }
        }

        getCrewInfoView().setVisibility(GONE);
        getCrewInfoDivider().setVisibility(VISIBLE);
    }

    /**
     * isNewOrder alone is enough. Otherwise route editing must be enabled and the single-address
     * rule must allow it.
     */
    private boolean canEditTrack() {
        return (OrderManager.getInstance().isRouteEditEnabled() && isSingleAddressAllowed()) || isNewOrder;
    }

    private void updateStatusMessage() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            // The crew view builds the status text with the pattern "%s %s". With no current order
            // the previous text stays.
            getStatusMessage().setText(
                    getCrewInfoView().getOrderStateText(order.getState(), order, "%s %s"));
        }
    }

    /**
     * Sets which rows accept taps. The track row needs a crew type allowing address, destination,
     * stop or route edit plus canEditTrack, or canTrackWithoutCrew when no type is selected.
     * Tariff, requirements, comment and phone all need OrderManager.isOnline and isNewOrder.
     * Tariff also needs isRecalculated, and requirements also need hasCrewRequirements.
     */
    private void updateClickableStates() {
        CrewType selectedType = getSelectedCrewType();
        if (selectedType != null) {
            boolean isTrackEnabled = (selectedType.allowsAddressEdit() || selectedType.allowsDestinationEdit() || selectedType.allowsStopEdit() || selectedType.allowsRouteEdit()
            ) && canEditTrack();
            getTrackClickable().setEnabled(isTrackEnabled);
        } else {
            getTrackClickable().setEnabled(canTrackWithoutCrew());
        }

        getTariffClickable().setEnabled(OrderManager.getInstance().isOnline() && OrderManager.getInstance().isRecalculated() && isNewOrder);
        getRequirementsClickable().setEnabled(hasCrewRequirements() && OrderManager.getInstance().isOnline() && isNewOrder);
        getCommentClickable().setEnabled(OrderManager.getInstance().isOnline() && isNewOrder);
        getPhoneClickable().setEnabled(OrderManager.getInstance().isOnline() && isNewOrder);
    }

    /**
     * With no OrderModel nothing changes. For a pre-order, the date text is replaced only when
     * both the prior date and the default values exist; otherwise the old text remains while the
     * block is still made visible.
     */
    private void updatePreOrderViews() {
        OrderModel oModel = OrderManager.getInstance().getOrderModel();
        if (oModel != null) {
            if (oModel.isPreOrder()) {
                String date = oModel.getPriorDate();
                DefaultValues defaultValues = oModel.getDefaultValues();
                if (date != null && defaultValues != null) {
                    getPreOrderDateTimeTextView().setText(OrderDateUtils.getPriorOrderTimeText(oModel, false));
                }

                getPreOrderTitleTextView().setVisibility(VISIBLE);
                getPreOrderTimeEditImageView().setVisibility(VISIBLE);
                getPreOrderDateTimeTextView().setVisibility(VISIBLE);
            } else {
                getPreOrderTitleTextView().setVisibility(GONE);
                getPreOrderTimeEditImageView().setVisibility(GONE);
                getPreOrderDateTimeTextView().setVisibility(GONE);
            }
        }
    }

    /**
     * Final step of fillContainer. With a selected crew type it first sets the requirements row
     * and the track edit rules. Then, when online, it switches on the live Order's state string;
     * when offline it uses updateNoCrewViews. Unknown or null states leave the views as set
     * earlier in the pass.
     */
    private void updateViewsForState() {
        OrderModel orderModel = OrderManager.getInstance().getOrderModel();
        boolean isOnline = OrderManager.getInstance().isOnline();
        CrewType selType = getSelectedCrewType();
        if (selType != null) {
            List<Requirement> crewRequirements = RequirementsManager.getInstance().getRequirements(selType);
            List<OrderStateItem> orderRequirements = orderModel != null ? orderModel.getRequirements() : null;
            // The requirements row is shown when the crew type has requirements and the app is
            // online, or when the order already holds a non-acceleration requirement. Example:
            // offline, with crew requirements [X] and order states pointing to X, the row is shown
            // with an INVISIBLE icon.
            if ((crewRequirements != null && !crewRequirements.isEmpty() && isOnline)
                    || (orderRequirements != null && !orderRequirements.isEmpty()
                    && hasNonAccelerationRequirement(orderRequirements, crewRequirements))) {
                getRequirementsTitleTextView().setVisibility(VISIBLE);
                getRequirementsEditImageView().setVisibility(isOnline ? VISIBLE : INVISIBLE);
                getRequirementsLayout().setVisibility(VISIBLE);
                getRequirementsDivider().setVisibility(VISIBLE);
                getRequirementsClickable().setVisibility(VISIBLE);
            } else {
                getRequirementsTitleTextView().setVisibility(GONE);
                getRequirementsEditImageView().setVisibility(GONE);
                getRequirementsLayout().setVisibility(GONE);
                getRequirementsDivider().setVisibility(GONE);
                getRequirementsClickable().setVisibility(GONE);
            }

            if (selType.allowsAddressEdit() || selType.allowsStopEdit() || selType.allowsRouteEdit() || selType.allowsDestinationEdit()) {
                if (canEditTrack()) {
                    getTrackEditImageView().post(() -> onTrackEditPosted(this));
                } else {
                    getTrackClickable().setEnabled(false);
                    // Posted to the view's queue, so the icon is hidden after this pass finishes,
                    // including after the state-specific method has set the track icon.
                    getTrackEditImageView().post(() -> hideTrackEditImage(this));
                }
            } else {
                // A crew type that allows no kind of route change disables the track row
                // regardless of isNewOrder.
                getTrackClickable().setEnabled(false);
                getTrackEditImageView().post(() -> hideTrackEditImage(this));
            }
        }

        if (isOnline) {
            String orderState = null;
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                orderState = order.getState();
            }

            if (orderState != null) {
                switch (orderState) {
                    case "new": {
                        isNewOrder = true;
                        updateNewOrderViews();
                        break;
                    }
                    case "in_queue": {
                        isNewOrder = false;
                        updateInQueueViews();
                        break;
                    }
                    case "moving_to_source_address":
                    case "crew_assigned": {
                        isNewOrder = false;
                        updateMovingViews();
                        break;
                    }
                    case "crew_at_place": {
                        isNewOrder = false;
                        updateCrewAtPlaceViews();
                        break;
                    }
                    case "client_inside": {
                        isNewOrder = false;
                        updateClientInsideViews();
                        break;
                    }
                    // driver_refused keeps the previous isNewOrder value and re-applies the
                    // new-order layout only when it is true; otherwise the views stay as they
                    // were.
                    case "driver_refused": {
                        if (isNewOrder) {
                            updateNewOrderViews();
                        }
                        break;
                    }
                }
            }
        } else {
            updateNoCrewViews();
        }
    }

    /**
     * Rebuilds the requirement rows from the OrderModel. If there are strings, it lists them. If
     * there are none, it checks the crew type (or a CrewTypeSpecial for an unknown id) and shows a
     * single "-" row when that type has requirements and the app is online; otherwise it hides the
     * section. A negative crew type id returns right after the rows are cleared, leaving
     * visibility unchanged.
     */
    private void updateRequirementsViews() {
        OrderModel orderModel = OrderManager.getInstance().getOrderModel();
        boolean isOnline = OrderManager.getInstance().isOnline();

        if (orderModel != null) {
            List<String> requirementStrings = buildRequirementStrings(orderModel.getSelectedRequirements());

            // Cleared first so that repeated fills do not stack duplicate rows.
            getRequirementsLayout().removeAllViews();
            if (requirementStrings != null && !requirementStrings.isEmpty()) {

                for (String requirementString : requirementStrings) {
                    if (getContext() != null) {
                        TextView requirementView = createRequirementTextView(getContext());
                        requirementView.setText(requirementString);
                        getRequirementsLayout().addView(requirementView);
                    }
                }

                getRequirementsLayout().setVisibility(VISIBLE);
                getRequirementsTitleTextView().setVisibility(VISIBLE);
                getRequirementsEditImageView().setVisibility(isOnline ? VISIBLE : INVISIBLE);
            } else {
                Integer crewTypeId = orderModel.getCrewTypeId();
                int orderCrewType = crewTypeId == null ? 0 : crewTypeId;
                if (orderCrewType < 0) {
                    return;
                }

                CrewType crewType = CrewTypeManager.getInstance().getCrewType(orderCrewType);
                if (crewType == null) {
                    crewType = new CrewTypeSpecial();
                }

                Collection<Requirement> requirements = RequirementsManager.getInstance().getRequirements(crewType);
                // The hidden branch returns early and skips the divider line at the end, which it
                // has already hidden. The clickable area is not changed here.
                if (requirements == null || requirements.isEmpty() || !isOnline) {
                    getRequirementsLayout().setVisibility(GONE);
                    getRequirementsTitleTextView().setVisibility(GONE);
                    getRequirementsEditImageView().setVisibility(GONE);
                    getRequirementsDivider().setVisibility(GONE);
                    return;
                } else {
                    TextView requirementView = createRequirementTextView(getContext());
                    requirementView.setText("-");
                    getRequirementsLayout().addView(requirementView);

                    getRequirementsLayout().setVisibility(VISIBLE);
                    getRequirementsTitleTextView().setVisibility(VISIBLE);
                    getRequirementsEditImageView().setVisibility(isOnline ? VISIBLE : INVISIBLE);
                }
            }

            // Reached by both the listed branch and the placeholder branch.
            getRequirementsDivider().setVisibility(VISIBLE);
        }
    }

    /**
     * Requirement row: full width, up to two lines, with an ellipsis at the end. getDimension
     * returns pixels, hence COMPLEX_UNIT_PX.
     */
    private EllipsizedTextView createRequirementTextView(Context context) {
        EllipsizedTextView textView = new EllipsizedTextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        textView.setTextColor(ContextCompat.getColor(context, R.color.disabled_marker_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.secondary_text_size));
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * Static so it can be posted as a lambda with the view passed in explicitly.
     */
    private static void hideTrackEditImage(OrderDetailView detailsView) {
        detailsView.getTrackEditImageView().setVisibility(INVISIBLE);
    }

    private static void onTrackEditPosted(OrderDetailView detailsView) {
        detailsView.getTrackEditImageView().getVisibility();
        detailsView.canEditTrack();
    }

    /**
     * Host callbacks. The click handlers below raise the edit and click events; notifyScroll and
     * scrollToTop raise onScrollChanged.
     */
    public interface Listener {
        void onAddressClick();

        void onTimeClick();

        /**
         * canScrollDown is also reported as true for content that fits without scrolling.
         */
        void onScrollChanged(boolean canScrollDown, boolean canScrollUp);

        void onCrewTypeClick();

        void onPhoneEditClick();

        void onCommentEditClick();

        void onRequirementsEditClick();
    }

    // region listeners parts
    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * With a selected crew type that allows no kind of route edit, a tap does nothing. Otherwise
     * canEditTrack must hold, and single-address editing must be enabled or the order must be new.
     * The analytics event is then logged, and the listener is called only if the captured isOnline
     * was true.
     */
    private static void onTrackClick(OrderDetailView detailsView, boolean isOnline, View view) {
        CrewType selectedType = detailsView.getSelectedCrewType();
        if (selectedType != null) {
            if (selectedType.allowsAddressEdit() || selectedType.allowsDestinationEdit()
                    || selectedType.allowsStopEdit() || selectedType.allowsRouteEdit()) {
                if (detailsView.canEditTrack()) {
                    if (OrderManager.getInstance().isSingleAddressEditEnabled() || detailsView.isNewOrder) {
                        detailsView.openOrderAddressEdit();
                        if (isOnline && detailsView.listener != null) {
                            detailsView.listener.onAddressClick();
                        }
                    }
                } else {
                    return;
                }
            }
        } else if (detailsView.canEditTrack()) {
            if (OrderManager.getInstance().isSingleAddressEditEnabled() || detailsView.isNewOrder) {
                detailsView.openOrderAddressEdit();
                if (isOnline && detailsView.listener != null) {
                    detailsView.listener.onAddressClick();
                }
            }
        }
    }

    /**
     * Checks only isRecalculated and a non-empty crew type list. The online and new-order
     * conditions come from the enabled state set in updateClickableStates, since a disabled view
     * does not deliver clicks. The listener is called whatever the online flag.
     */
    private static void onTariffClick(OrderDetailView detailsView, View view) {
        boolean isRecalculated = OrderManager.getInstance().isRecalculated();
        if (isRecalculated) {
            CrewTypeGroup crewTypeGroup = CrewTypeManager.getInstance().getCrewTypeGroup();
            List<CrewType> crewTypes = crewTypeGroup == null ? null : crewTypeGroup.getCrewTypes();
            if (crewTypes != null && !crewTypes.isEmpty()) {
                detailsView.openCrewTypeEdit();
                if (detailsView.listener != null) {
                    detailsView.listener.onCrewTypeClick();
                }
            }
        }
    }

    /**
     * With a listener set, onRequirementsEditClick fires before the analytics event when the
     * captured isOnline is false, and after it when isOnline is true, so one click reaches the
     * listener once.
     */
    private static void onRequirementsClick(OrderDetailView detailsView, boolean isOnline, View view) {
        // Same gate as the row's enabled state: at least one crew requirement and a new order.
        if (detailsView.hasCrewRequirements() && detailsView.isNewOrder) {
            if (!isOnline && detailsView.listener != null) {
                detailsView.listener.onRequirementsEditClick();
            }

            detailsView.openRequirementsEdit();
            if (isOnline && detailsView.listener != null) {
                detailsView.listener.onRequirementsEditClick();
            }
        }
    }

    /**
     * Time editing is only possible while no crew is attached and the order is either a pre-order
     * or new. As in onRequirementsClick, onTimeClick reaches the listener once per click.
     */
    private static void onPreOrderClick(OrderDetailView detailsView, boolean isOnline, View view) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // A crew already attached blocks time editing, even for new orders.
        if (order != null && order.getCrew() == null && (detailsView.isPreOrder() || detailsView.isNewOrder)) {
            if (!isOnline && detailsView.listener != null) {
                detailsView.listener.onTimeClick();
            }
            detailsView.openTimeEdit();
            if (isOnline && detailsView.listener != null) {
                detailsView.listener.onTimeClick();
            }
        }
    }

    private static void onCommentClick(OrderDetailView detailsView, boolean isOnline, View view) {
        // Requires both the live online flag and the captured one, plus a new order. No analytics
        // event is logged for comment edits.
        if (OrderManager.getInstance().isOnline() && detailsView.isNewOrder) {
            if (isOnline && detailsView.listener != null) {
                detailsView.listener.onCommentEditClick();
            }
        }
    }

    private static void onPhoneClick(OrderDetailView detailsView, boolean isOnline, View view) {
        // Same gate as for comment edits, forwarding to onPhoneEditClick.
        if (OrderManager.getInstance().isOnline() && detailsView.isNewOrder) {
            if (isOnline && detailsView.listener != null) {
                detailsView.listener.onPhoneEditClick();
            }
        }
    }
    // endregion

    public void setRootView(ConstraintLayout rootView) {
        // Setters replace the bound view reference. Later updates go through the getters and so
        // use the new view, but click listeners installed in setupClickListeners stay on the
        // originally bound view.
        this.rootView = rootView;
    }

    public void setTrackClickable(View trackClickable) {
        this.trackClickable = trackClickable;
    }

    public void setTrackTitleTextView(TextView trackTitleTextView) {
        this.trackTitleTextView = trackTitleTextView;
    }

    public void setTrackEditImageView(ImageView trackEditImageView) {
        this.trackEditImageView = trackEditImageView;
    }

    public void setPreOrderTitleTextView(TextView preOrderTitleTextView) {
        this.preOrderTitleTextView = preOrderTitleTextView;
    }

    public void setPreOrderDateTimeTextView(TextView preOrderDateTimeTextView) {
        this.preOrderDateTimeTextView = preOrderDateTimeTextView;
    }

    public void setStatusMessage(TextView statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setOrderCostTextView(TextView orderCostTextView) {
        this.orderCostTextView = orderCostTextView;
    }

    public void setTariffTitleTextView(TextView tariffTitleTextView) {
        this.tariffTitleTextView = tariffTitleTextView;
    }

    public void setTariffNameTextView(TextView tariffNameTextView) {
        this.tariffNameTextView = tariffNameTextView;
    }

    public void setTariffEditImageView(ImageView tariffEditImageView) {
        this.tariffEditImageView = tariffEditImageView;
    }

    public void setTariffClickable(View tariffClickable) {
        this.tariffClickable = tariffClickable;
    }

    public void setScrollView(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setOrdersAddressView(OrdersHistoryAddressView ordersAddressView) {
        this.ordersAddressView = ordersAddressView;
    }

    public void setCommentTitleTextView(TextView commentTitleTextView) {
        this.commentTitleTextView = commentTitleTextView;
    }

    public void setCommentContentTextView(TextView commentContentTextView) {
        this.commentContentTextView = commentContentTextView;
    }

    public void setCommentEditImageView(ImageView commentEditImageView) {
        this.commentEditImageView = commentEditImageView;
    }

    public void setCommentDivider(View commentDivider) {
        this.commentDivider = commentDivider;
    }

    public void setCommentClickable(View commentClickable) {
        this.commentClickable = commentClickable;
    }

    public void setPhoneTitleTextView(TextView phoneTitleTextView) {
        this.phoneTitleTextView = phoneTitleTextView;
    }

    public void setPhoneContentTextView(TextView phoneContentTextView) {
        this.phoneContentTextView = phoneContentTextView;
    }

    public void setPhoneEditImageView(ImageView phoneEditImageView) {
        this.phoneEditImageView = phoneEditImageView;
    }

    public void setPhoneDivider(View phoneDivider) {
        this.phoneDivider = phoneDivider;
    }

    public void setPhoneClickable(View phoneClickable) {
        this.phoneClickable = phoneClickable;
    }

    public void setCrewInfoView(CrewInfoView crewInfoView) {
        this.crewInfoView = crewInfoView;
    }

    public void setCrewInfoDivider(View crewInfoDivider) {
        this.crewInfoDivider = crewInfoDivider;
    }

    public void setPaymentTitleTextView(TextView paymentTitleTextView) {
        this.paymentTitleTextView = paymentTitleTextView;
    }

    public void setPaymentFirstValueTextView(TextView paymentFirstValueTextView) {
        this.paymentFirstValueTextView = paymentFirstValueTextView;
    }

    public void setPaymentSecondValueTextView(TextView paymentSecondValueTextView) {
        this.paymentSecondValueTextView = paymentSecondValueTextView;
    }

    public void setPaymentThirdValueTextView(TextView paymentThirdValueTextView) {
        this.paymentThirdValueTextView = paymentThirdValueTextView;
    }

    public void setPaymentFirstLineTextView(TextView paymentFirstLineTextView) {
        this.paymentFirstLineTextView = paymentFirstLineTextView;
    }

    public void setPaymentSecondLineTextView(TextView paymentSecondLineTextView) {
        this.paymentSecondLineTextView = paymentSecondLineTextView;
    }

    public void setPaymentThirdLineTextView(TextView paymentThirdLineTextView) {
        this.paymentThirdLineTextView = paymentThirdLineTextView;
    }

    public void setPaymentDivider(View paymentDivider) {
        this.paymentDivider = paymentDivider;
    }

    public void setPaymentIcon(ImageView paymentIcon) {
        this.paymentIcon = paymentIcon;
    }

    public void setDisposable(final CompositeDisposable disposable) {
        // Hands the disposable to the crew view's image loader. The crew view must already be
        // bound, which holds after construction.
        getCrewInfoView().initImageLoader(disposable);
    }

    public void setRequirementsClickable(View requirementsClickable) {
        this.requirementsClickable = requirementsClickable;
    }

    public void setRequirementsTitleTextView(TextView requirementsTitleTextView) {
        this.requirementsTitleTextView = requirementsTitleTextView;
    }

    public void setRequirementsEditImageView(ImageView requirementsEditImageView) {
        this.requirementsEditImageView = requirementsEditImageView;
    }

    public void setRequirementsLayout(LinearLayout requirementsLayout) {
        this.requirementsLayout = requirementsLayout;
    }

    public void setRequirementsDivider(View requirementsDivider) {
        this.requirementsDivider = requirementsDivider;
    }

    public void setPreOrderTimeEditImageView(ImageView preOrderTimeEditImageView) {
        this.preOrderTimeEditImageView = preOrderTimeEditImageView;
    }

    // region getter'ы
    public ConstraintLayout getRootConstraintLayout() {
        // Returns the bound root layout. The update methods reach their views through these
        // getters, so they follow the latest setter call.
        return rootView;
    }

    public View getTrackClickable() {
        return trackClickable;
    }

    public TextView getTrackTitleTextView() {
        return trackTitleTextView;
    }

    public ImageView getTrackEditImageView() {
        return trackEditImageView;
    }

    public TextView getPreOrderTitleTextView() {
        return preOrderTitleTextView;
    }

    public TextView getPreOrderDateTimeTextView() {
        return preOrderDateTimeTextView;
    }

    public TextView getStatusMessage() {
        return statusMessage;
    }

    public TextView getOrderCostTextView() {
        return orderCostTextView;
    }

    public TextView getTariffTitleTextView() {
        return tariffTitleTextView;
    }

    public TextView getTariffNameTextView() {
        return tariffNameTextView;
    }

    public ImageView getTariffEditImageView() {
        return tariffEditImageView;
    }

    public View getTariffClickable() {
        return tariffClickable;
    }

    public NestedScrollView getScrollView() {
        return scrollView;
    }

    public OrdersHistoryAddressView getOrdersAddressView() {
        return ordersAddressView;
    }

    public TextView getCommentTitleTextView() {
        return commentTitleTextView;
    }

    public TextView getCommentContentTextView() {
        return commentContentTextView;
    }

    public ImageView getCommentEditImageView() {
        return commentEditImageView;
    }

    public View getCommentDivider() {
        return commentDivider;
    }

    public View getCommentClickable() {
        return commentClickable;
    }

    public TextView getPhoneTitleTextView() {
        return phoneTitleTextView;
    }

    public TextView getPhoneContentTextView() {
        return phoneContentTextView;
    }

    public ImageView getPhoneEditImageView() {
        return phoneEditImageView;
    }

    public View getPhoneDivider() {
        return phoneDivider;
    }

    public View getPhoneClickable() {
        return phoneClickable;
    }

    public View getCrewInfoDivider() {
        return crewInfoDivider;
    }

    public CrewInfoView getCrewInfoView() {
        return crewInfoView;
    }

    public TextView getPaymentTitleTextView() {
        return paymentTitleTextView;
    }

    public TextView getPaymentFirstValueTextView() {
        return paymentFirstValueTextView;
    }

    public TextView getPaymentSecondValueTextView() {
        return paymentSecondValueTextView;
    }

    public TextView getPaymentThirdValueTextView() {
        return paymentThirdValueTextView;
    }

    public TextView getPaymentFirstLineTextView() {
        return paymentFirstLineTextView;
    }

    public TextView getPaymentSecondLineTextView() {
        return paymentSecondLineTextView;
    }

    public TextView getPaymentThirdLineTextView() {
        return paymentThirdLineTextView;
    }

    public View getPaymentDivider() {
        return paymentDivider;
    }

    public ImageView getPaymentIcon() {
        return paymentIcon;
    }

    public View getRequirementsClickable() {
        return requirementsClickable;
    }

    public TextView getRequirementsTitleTextView() {
        return requirementsTitleTextView;
    }

    public ImageView getRequirementsEditImageView() {
        return requirementsEditImageView;
    }

    public LinearLayout getRequirementsLayout() {
        return requirementsLayout;
    }

    public View getRequirementsDivider() {
        return requirementsDivider;
    }

    public ImageView getPreOrderTimeEditImageView() {
        return preOrderTimeEditImageView;
    }

    // endregion

}
