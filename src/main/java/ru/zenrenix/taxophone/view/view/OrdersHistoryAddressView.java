/*
 * Renders one order's route as a card: an optional date-and-number header, a driver-move row, the
 * departure, a rebuilt list of intermediate stops, the arrival and the total price. Callers supply
 * either a history item or a live order model, plus a display type, through setters, then call
 * fillContainer, which runs the update steps in a fixed order. Whenever both sources are set, each
 * step reads the history item and uses the order model only as a fallback, except where noted. The
 * display type decides which rows appear, how icons are tinted and padded, where the guideline
 * sits, the background and whether the price shows.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.history.OrderDataManager;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * Setters only store state; nothing is redrawn until fillContainer runs, so call it again after
 * any setter change.
 */
public class OrdersHistoryAddressView extends BaseViewContainerLayout {

    /**
     * LIST shows the header, driver move and price; DETAIL shows driver move but no header or
     * price and uses a rounded background; STATUS hides header and driver move, uses a white
     * padded background and may hide the destination icon when the arrival is empty.
     */
    public enum DisplayType {
        LIST,
        DETAIL,
        STATUS
    }

    private ConstraintLayout rootLayout;
    private TextView driverMoveTitle;
    private TextView orderItemId;
    private TextView orderItemHeader;
    private TextView departureTitle;
    private TextView departureSubtitle;
    private TextView departurePlaceholder;
    private TextView arrivalTitle;
    private TextView arrivalSubtitle;
    private TextView arrivalPlaceholder;
    private TextView totalAmount;
    private LinearLayout stopsBlock;
    private TextView driverMoveTime;
    private TextView departureTime;
    private TextView arrivalTime;

    private ImageView departureIcon;
    private ImageView destinationIcon;
    private ImageView driverMoveIcon;

    /**
     * May stay null if setDisplayType is never called; then no enum branch matches, so header,
     * driver move and price are hidden and updateIcons changes no tint or guideline.
     */
    private DisplayType displayType;
    /**
     * Preferred data source; when non-null, every step that checks both sources reads this instead
     * of updatedOrder.
     */
    private OrdersHistoryItem ordersHistoryItem;
    /**
     * Fallback data source used when no history item is set; it also switches on icon padding in
     * stop rows and in STATUS icons, even when a history item is set.
     */
    private OrderModel updatedOrder;

    /**
     * Both constructors inflate and bind children immediately, so setUpdatedOrder can use
     * rootLayout right after construction.
     */
    public OrdersHistoryAddressView(Context context) {
        super(context);
        initViews();
    }

    public OrdersHistoryAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Formats with the app locale and the price pattern from PaymentManager, which must be a
     * String.format pattern that takes one double; the locale decides e.g. the decimal separator.
     */
    private String formatPrice(final double price) {
        return String.format(LocaleManager.getInstance().getLocale(), PaymentManager.getInstance().getPriceFormat(), price);
    }

    private void initViews() {
        // attachToRoot is true, so the inflated children become children of this container and the
        // findViewById calls below search them; R.id.root is the inner ConstraintLayout that later
        // gets the background, padding and guideline changes.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_history_address_view, this, true);
        this.rootLayout = findViewById(R.id.root);
        this.driverMoveTitle = findViewById(R.id.driver_move_title);
        this.orderItemId = findViewById(R.id.order_item_id);
        this.orderItemHeader = findViewById(R.id.order_item_header);
        this.departureTitle = findViewById(R.id.departure_title);
        this.departureSubtitle = findViewById(R.id.departure_subtitle);
        this.departurePlaceholder = findViewById(R.id.departure_placeholder);
        this.arrivalTitle = findViewById(R.id.arrival_title);
        this.arrivalSubtitle = findViewById(R.id.arrival_subtitle);
        this.arrivalPlaceholder = findViewById(R.id.arrival_placeholder);
        this.totalAmount = findViewById(R.id.total_amount);
        this.stopsBlock = findViewById(R.id.stops_block);
        this.driverMoveTime = findViewById(R.id.driver_move_time);
        this.departureTime = findViewById(R.id.departure_time);
        this.arrivalTime = findViewById(R.id.arrival_time);
        this.departureIcon = findViewById(R.id.departure_icon);
        this.destinationIcon = findViewById(R.id.destination_icon);
        this.driverMoveIcon = findViewById(R.id.driver_move_icon);
        this.destinationIcon = findViewById(R.id.destination_icon);
    }

    /**
     * Returns a freshly inflated stop row, or null when the inflater service is unavailable, in
     * which case updateStops skips that stop. The row is inflated with no parent, so it has no
     * layout params until addView assigns the LinearLayout's defaults.
     */
    private View getSingleAddressView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            View stopView = inflater.inflate(R.layout.layout_order_history_detail_single_address, null);
            ImageView icon = stopView.findViewById(R.id.address_icon);
            if (updatedOrder != null) {
                // Stop icons get smallest_margin padding, smaller than the small_margin used for
                // STATUS departure and destination icons.
                final int stopIconPadding = (int) getResources().getDimension(R.dimen.smallest_margin);
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                icon.setPadding(stopIconPadding, stopIconPadding, stopIconPadding, stopIconPadding);
            }

            return stopView;
        }

        return null;
    }

    /**
     * Posted from updateIcons, so it runs after the current UI pass; the check skips redundant
     * visibility changes.
     */
    private void hideDestinationIcon() {
        if (destinationIcon.getVisibility() != View.GONE) {
            destinationIcon.setVisibility(GONE);
        }
    }

    /**
     * Counterpart of hideDestinationIcon, posted from the same history-item branch of updateIcons.
     */
    private void showDestinationIcon() {
        if (destinationIcon.getVisibility() == View.GONE) {
            destinationIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Posted from the STATUS branch of updateIcons that reads updatedOrder; behaves like
     * hideDestinationIcon.
     */
    private void hideDestinationIconOnStatus() {
        if (destinationIcon.getVisibility() != View.GONE) {
            destinationIcon.setVisibility(GONE);
        }
    }

    /**
     * Posted from the STATUS branch when updatedOrder has a non-empty arrival.
     */
    private void showDestinationIconOnStatus() {
        if (destinationIcon.getVisibility() == View.GONE) {
            destinationIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Works in two passes: the first sets the destination icon from the history item's arrival,
     * the second per display type overwrites drawables and may move the guideline. In STATUS with
     * only a history item, the first pass alone decides whether the destination icon shows.
     */
    private void updateIcons() {
        departureIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));

        if (ordersHistoryItem != null) {
            final AddressAfterCreating arrivalAddress = ordersHistoryItem.getArrivalAddress();
            if (arrivalAddress != null) {
                // Wraps the history address as an AddressBeforeCreating to use its isEmpty check;
                // only STATUS hides the icon for an empty arrival, other types always show it
                // here.
                final AddressBeforeCreating mayBeEmptyAddress = new AddressBeforeCreating(arrivalAddress);
                if (mayBeEmptyAddress.isEmpty() && displayType == DisplayType.STATUS) {
                    destinationIcon.setImageDrawable(null);
                    destinationIcon.post(this::hideDestinationIcon);
                } else {
                    destinationIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));
                    destinationIcon.post(this::showDestinationIcon);
                }
            }
        }

        // Cloning copies the root's current constraints, so the only change applied back is the
        // guideline's begin offset.
        final ConstraintSet constraintSet = new ConstraintSet();
        final ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.root);
        constraintSet.clone(constraintLayout);

        float guidelineY;
        // LIST and DETAIL replace both icons with accent-tinted drawables, even if the first pass
        // just set untinted ones, and move the guideline to small_margin.
        if (displayType == DisplayType.LIST || displayType == DisplayType.DETAIL) {
            departureIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_departure, R.color.accent));
            destinationIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_arrival, R.color.accent));
            guidelineY = getResources().getDimension(R.dimen.small_margin);
            constraintSet.setGuidelineBegin(R.id.guideline, (int) guidelineY);
            constraintSet.applyTo(constraintLayout);
        } else if (displayType == DisplayType.STATUS) {
            departureIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));

            // Padding and destination handling happen only with updatedOrder; a STATUS card built
            // from a history item keeps an untinted departure icon and an unchanged guideline.
            if (updatedOrder != null) {
                final int stopIconPadding = (int) getResources().getDimension(R.dimen.small_margin);
                departureIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                departureIcon.setPadding(stopIconPadding, stopIconPadding, stopIconPadding, stopIconPadding);

                final AddressBeforeCreating addressBeforeCreating = updatedOrder.getArrivalAddress();

                // A null or empty arrival clears and hides the icon but leaves the guideline as
                // cloned; only a real arrival moves it to smallest_margin.
                if (addressBeforeCreating == null || addressBeforeCreating.isEmpty()) {
                    destinationIcon.setImageDrawable(null);
                    destinationIcon.post(this::hideDestinationIconOnStatus);
                } else {
                    destinationIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));
                    destinationIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    destinationIcon.setPadding(stopIconPadding, stopIconPadding, stopIconPadding, stopIconPadding);
                    destinationIcon.post(this::showDestinationIconOnStatus);

                    guidelineY = getResources().getDimension(R.dimen.smallest_margin);
                    constraintSet.setGuidelineBegin(R.id.guideline, (int) guidelineY);
                    constraintSet.applyTo(constraintLayout);
                }
            }
        }

        // Reapplies the set on every path, including those that changed nothing, which writes back
        // the cloned constraints unchanged.
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Assumes the view's layout params are MarginLayoutParams, as ConstraintLayout children have;
     * a null view is ignored.
     */
    private void setRightMargin(View view, int rightMargin) {
        if (view != null) {
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.rightMargin = rightMargin;
            view.setLayoutParams(lp);
            view.requestLayout();
        }
    }

    /**
     * Only LIST may show the price; other types hide it with GONE, give the departure title a
     * medium_margin right gap and reset the block's bottom margin.
     */
    private void updateTotalAmount() {
        if (displayType == DisplayType.LIST) {
            setRightMargin(departureTitle, 0);
            // When the flag is on but no history item is set, the method returns and leaves the
            // previous price text and visibility as they were.
            if (OrderManager.getInstance().isTotalSumShown()) {
                if (ordersHistoryItem == null) {
                    return;
                }

                // Chooses between PaymentManager's own sum formatting and the locale pattern in
                // formatPrice.
                if (OrderManager.getInstance().isCurrencyFormatUsed()) {
                    final String price = PaymentManager.getInstance().formatSum(ordersHistoryItem.getTotalSum());
                    totalAmount.setText(price);
                } else {
                    totalAmount.setText(formatPrice(ordersHistoryItem.getTotalSum()));
                }

                totalAmount.setVisibility(VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the price's space, so LIST rows stay aligned
                // whether or not a sum is shown.
                totalAmount.setText(null);
                totalAmount.setVisibility(INVISIBLE);
            }
        } else {
            final int spaceBetweenDepartureAndPrice = (int) getContext().getResources().getDimension(R.dimen.medium_margin);
            setRightMargin(departureTitle, spaceBetweenDepartureAndPrice);
            totalAmount.setText(null);
            totalAmount.setVisibility(GONE);
            resetBlockMargin();
        }
    }

    /**
     * The arrival time comes only from the history item's finish time; with only updatedOrder set,
     * arrivalTime keeps whatever text it had.
     */
    private void updateArrivalInfo() {
        if (ordersHistoryItem != null) {
            final String finishTime = ordersHistoryItem.getFinishTimeIso();
            if (finishTime != null && !finishTime.isEmpty()) {
                final Calendar finishTimeCalendar = OrderDateUtils.parseIsoDate(finishTime);
                arrivalTime.setText(OrderDateUtils.formatTime(finishTimeCalendar));
            } else {
                arrivalTime.setText(null);
            }
        }

        if (ordersHistoryItem != null) {
            // For the history item, visibilities are never changed, only texts, so title and
            // placeholder both stay visible and one of them is empty.
            final AddressAfterCreating arrivalAddress = ordersHistoryItem.getArrivalAddress();
            if (arrivalAddress != null && !TextUtils.isEmpty(arrivalAddress.findGroupName())) {
                String addressTitle = arrivalAddress.buildFullAddress(AddressAfterCreating.Direction.ARRIVAL, " ");
                if (addressTitle.isEmpty()) {
                    addressTitle = AddressAfterCreating.buildDisplayTitle(arrivalAddress, AddressAfterCreating.Direction.ARRIVAL, ", ");
                }
                arrivalPlaceholder.setText(null);
                arrivalTitle.setText(addressTitle);
                arrivalSubtitle.setText(arrivalAddress.findGroupName());
            }

            // With a group name, the full address joined by spaces is the title, falling back to
            // the display title joined by ", " when that is empty, and the group name is the
            // subtitle. Without a group name, only the placeholder is filled; a null arrival
            // clears all three.
            if (arrivalAddress != null) {
                if (!TextUtils.isEmpty(arrivalAddress.findGroupName())) {
                    String addressTitle = arrivalAddress.buildFullAddress(AddressAfterCreating.Direction.ARRIVAL, " ");
                    if (addressTitle.isEmpty()) {
                        addressTitle = AddressAfterCreating.buildDisplayTitle(arrivalAddress, AddressAfterCreating.Direction.ARRIVAL, ", ");
                    }
                    arrivalPlaceholder.setText(null);
                    arrivalTitle.setText(addressTitle);
                    arrivalSubtitle.setText(arrivalAddress.findGroupName());
                } else {
                    arrivalTitle.setText(null);
                    arrivalSubtitle.setText(null);
                    arrivalPlaceholder.setText(arrivalAddress.buildFullAddress(AddressAfterCreating.Direction.ARRIVAL, " "));
                }
            } else {
                arrivalTitle.setText(null);
                arrivalSubtitle.setText(null);
                arrivalPlaceholder.setText(null);
            }
        } else if (updatedOrder != null) {
            final AddressBeforeCreating addressBeforeCreating = updatedOrder.getArrivalAddress();

            AddressAfterCreating arrivalAddress = null;
            // Converts the order model's address to an AddressAfterCreating so the same builders
            // and group lookup apply.
            if (addressBeforeCreating != null) {
                arrivalAddress = new AddressAfterCreating(addressBeforeCreating);
            }

            // An arrival whose title is null or empty counts as absent, and the whole arrival
            // block is hidden with GONE below.
            if (arrivalAddress != null && arrivalAddress.getTitle() != null && !arrivalAddress.getTitle().isEmpty()) {
                if (!TextUtils.isEmpty(arrivalAddress.findGroupName())) {
                    arrivalPlaceholder.setText(null);
                    arrivalPlaceholder.setVisibility(GONE);

                    String addressTitle = arrivalAddress.buildFullAddress(AddressAfterCreating.Direction.ARRIVAL, " ");
                    final String subtitle = arrivalAddress.findGroupName();
                    if (addressTitle.isEmpty()) {
                        addressTitle = AddressAfterCreating.buildDisplayTitle(arrivalAddress, AddressAfterCreating.Direction.ARRIVAL, ", ");
                    }

                    arrivalTitle.setText(addressTitle);
                    arrivalSubtitle.setText(subtitle);
                    arrivalTitle.setVisibility(VISIBLE);
                    arrivalSubtitle.setVisibility(VISIBLE);
                } else {
                    arrivalTitle.setText(null);
                    arrivalSubtitle.setText(null);
                    String addressTitle = arrivalAddress.buildFullAddress(AddressAfterCreating.Direction.ARRIVAL, " ");
                    if (addressTitle.isEmpty()) {
                        addressTitle = arrivalAddress.getTitle();
                    }
                    arrivalPlaceholder.setText(addressTitle);

                    arrivalPlaceholder.setVisibility(VISIBLE);
                    arrivalTitle.setVisibility(View.INVISIBLE);
                    arrivalSubtitle.setVisibility(View.INVISIBLE);
                }
            } else {
                arrivalPlaceholder.setText(null);
                arrivalTitle.setText(null);
                arrivalSubtitle.setText(null);
                arrivalPlaceholder.setVisibility(GONE);
                arrivalTitle.setVisibility(GONE);
                arrivalSubtitle.setVisibility(GONE);
            }
        }
    }

    /**
     * The departure time comes only from the history item's client-inside time; parsing runs only
     * for non-empty strings.
     */
    private void updateDepartureInfo() {
        if (ordersHistoryItem != null) {
            final String clientInsideTime = ordersHistoryItem.getClientInsideTime();
            if (clientInsideTime != null && !clientInsideTime.isEmpty()) {
                final Calendar clientInsideTimeCalendar = OrderDateUtils.parseIsoDate(clientInsideTime);
                departureTime.setText(OrderDateUtils.formatTime(clientInsideTimeCalendar));
            } else {
                departureTime.setText(null);
            }
        }

        AddressAfterCreating orderDepartureAddress = null;

        if (ordersHistoryItem != null) {
            orderDepartureAddress = ordersHistoryItem.getDepartureAddress();
        } else if (updatedOrder != null) {
            // The order model's address is converted only when present; a null address leaves
            // every departure field untouched.
            orderDepartureAddress = updatedOrder.getDepartureAddress() != null ? new AddressAfterCreating(updatedOrder.getDepartureAddress()) : null;
        }

        if (orderDepartureAddress != null) {
            if (!TextUtils.isEmpty(orderDepartureAddress.findGroupName())) {
                // Departure joins its full address with ", ", while arrival and stops use a space.
                String addressTitle = orderDepartureAddress.buildFullAddress(AddressAfterCreating.Direction.DEPARTURE, ", ");
                final String subtitle = orderDepartureAddress.findGroupName();
                if (addressTitle.isEmpty()) {
                    addressTitle = AddressAfterCreating.buildDisplayTitle(orderDepartureAddress, AddressAfterCreating.Direction.DEPARTURE, ", ");
                }

                departurePlaceholder.setText(null);
                departureTitle.setText(addressTitle);
                departureSubtitle.setText(subtitle);
            } else {
                final String placeholder = orderDepartureAddress.buildFullAddress(AddressAfterCreating.Direction.DEPARTURE, ", ");
                final String addressTitle = placeholder.isEmpty() ? orderDepartureAddress.getTitle() : placeholder;

                departureTitle.setText(null);
                departureSubtitle.setText(null);
                departurePlaceholder.setText(addressTitle);
            }
        }
    }

    /**
     * The row appears only in LIST or DETAIL with a history item and a non-empty moving-source
     * time; every other case, including any updatedOrder-only card, hides the text and icon with
     * GONE.
     */
    private void updateDriverMove() {
        if ((displayType == DisplayType.LIST || displayType == DisplayType.DETAIL) && ordersHistoryItem != null) {
            final String movingSourceAddressTime = ordersHistoryItem.getMovingSourceAddressTime();
            if (movingSourceAddressTime != null && !movingSourceAddressTime.isEmpty()) {
                final Calendar calendar = OrderDateUtils.parseIsoDate(movingSourceAddressTime);
                driverMoveTime.setText(OrderDateUtils.formatTime(calendar));
                driverMoveTime.setVisibility(View.VISIBLE);
                driverMoveTitle.setText(R.string.driver_move_title);
                driverMoveTitle.setVisibility(VISIBLE);
                driverMoveIcon.setVisibility(VISIBLE);
            } else {
                driverMoveTime.setText(null);
                driverMoveTime.setVisibility(GONE);
                driverMoveTitle.setText(null);
                driverMoveTitle.setVisibility(GONE);
                driverMoveIcon.setVisibility(GONE);
            }

        } else {

            driverMoveTitle.setText(null);
            driverMoveTime.setText(null);

            driverMoveTitle.setVisibility(GONE);
            driverMoveTime.setVisibility(GONE);
            driverMoveIcon.setVisibility(GONE);

        }
    }

    /**
     * Header text is filled only in LIST with a history item; the date is parsed and formatted by
     * OrderDataManager, which also builds the order number.
     */
    private void updateOrderHeader() {
        if (ordersHistoryItem != null && displayType == DisplayType.LIST) {
            final OrderDataManager orderDataManager = OrderDataManager.getInstance();

            final Calendar calendar = orderDataManager.parseCreateTime(ordersHistoryItem.getCreateTime());
            final String orderDate = orderDataManager.formatCreateDate(calendar);
            final String orderNumber = orderDataManager.getOrderNumber(ordersHistoryItem);

            orderItemHeader.setText(orderDate);
            orderItemHeader.setVisibility(VISIBLE);

            orderItemId.setText(orderNumber);

        } else {

            orderItemHeader.setText(null);
            orderItemId.setText(null);

            orderItemId.setVisibility(GONE);
            orderItemHeader.setVisibility(GONE);
        }
    }

    /**
     * LIST keeps whatever background it has; setUpdatedOrder's white background is overridden here
     * for DETAIL because fillContainer runs later.
     */
    private void updateBackground() {
        if (displayType == DisplayType.STATUS) {
            rootLayout.setPadding(0, (int) getResources().getDimension(R.dimen.small_margin), 0, 0);
            rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        } else if (displayType == DisplayType.DETAIL) {
            rootLayout.setBackgroundResource(R.drawable.round_corners_background);
        }
    }

    /**
     * setMargins also zeroes the left, top and right margins, leaving only
     * order_history_blocks_margin at the bottom; skipped when the root has no layout params.
     */
    private void resetBlockMargin() {
        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
        if (marginLayoutParams != null) {
            final int margin = (int) getResources().getDimension(R.dimen.order_history_blocks_margin);
            marginLayoutParams.setMargins(0, 0, 0, margin);
            rootLayout.setLayoutParams(marginLayoutParams);
        }
    }

    /**
     * Rebuilds the stop rows from scratch on every fill. The history path calls isEmpty directly,
     * so getStopsAddress must not return null; the order-model path converts its stops and drops
     * null entries.
     */
    private void updateStops() {
        List<AddressAfterCreating> stopsList = null;
        if (ordersHistoryItem != null) {
            stopsList = ordersHistoryItem.getStopsAddress();
            if (stopsList.isEmpty()) {
                stopsBlock.setVisibility(GONE);
                return;
            }
        } else if (updatedOrder != null) {
            final List<AddressBeforeCreating> plainStopsList = updatedOrder.getStopAddresses();

            if (plainStopsList.isEmpty()) {
                stopsBlock.setVisibility(GONE);
                return;
            }

            stopsList = new ArrayList<>();

            for (AddressBeforeCreating plainAddress : plainStopsList) {
                if (plainAddress != null) {
                    stopsList.add(new AddressAfterCreating(plainAddress));
                }
            }
        }

        if (stopsList != null && !stopsList.isEmpty()) {
            stopsBlock.setVisibility(View.VISIBLE);

            // Removing old rows first keeps repeated fills from stacking duplicate stops.
            if (stopsBlock.getChildCount() > 0) {
                stopsBlock.removeAllViews();
            }

            for (int i = 0, size = stopsList.size(); i < size; i++) {
                final AddressAfterCreating address = stopsList.get(i);

                if (address != null) {
                    final View stopView = getSingleAddressView();

                    if (stopView != null) {
                        final TextView addressPlaceholder = stopView.findViewById(R.id.address_placeholder);
                        final TextView addressTitle = stopView.findViewById(R.id.address_title);
                        final TextView addressSubtitle = stopView.findViewById(R.id.address_subtitle);
                        final TextView startTime = stopView.findViewById(R.id.stop_time_start);
                        final TextView endTime = stopView.findViewById(R.id.stop_time_end);

                        // Drop a trailing comma left by the address builder
                        String fullAddressTitle = address.buildFullAddress(AddressAfterCreating.Direction.ARRIVAL, " ").trim();
                        // The length check keeps a lone "," as is; e.g. "Street 5," becomes
                        // "Street 5", while "Street 5" is left unchanged.
                        if (fullAddressTitle.length() > 1 && fullAddressTitle.endsWith(",")) {
                            fullAddressTitle = fullAddressTitle.substring(0, fullAddressTitle.length() - 1);
                        }

                        // Same rule as the arrival: with a group name the address is the title and
                        // the group the subtitle, otherwise the address goes to the placeholder;
                        // both fall back to the display title when the full address is empty.
                        if (!TextUtils.isEmpty(address.findGroupName())) {
                            if (fullAddressTitle.isEmpty()) {
                                fullAddressTitle = AddressAfterCreating.buildDisplayTitle(address, AddressAfterCreating.Direction.ARRIVAL, ", ");
                            }

                            addressPlaceholder.setText(null);
                            addressTitle.setText(fullAddressTitle);
                            addressSubtitle.setText(address.findGroupName());
                        } else {
                            if (fullAddressTitle.isEmpty()) {
                                fullAddressTitle = AddressAfterCreating.buildDisplayTitle(address, AddressAfterCreating.Direction.ARRIVAL, ", ");
                            }

                            addressTitle.setText(null);
                            addressSubtitle.setText(null);
                            addressPlaceholder.setText(fullAddressTitle);
                        }

                        // The row is added before its params are read below, because only addView
                        // gives it LinearLayout.LayoutParams.
                        stopsBlock.addView(stopView);

                        final String stopTimeIso = address.getStopTime();

                        if (stopTimeIso != null && !stopTimeIso.isEmpty()) {
                            final Calendar calendarStart = OrderDateUtils.parseIsoDate(stopTimeIso);
                            final int duration = address.getStopDuration();
                            // The end time is the start plus the stop duration in seconds; e.g. a
                            // start of 14:05 with a duration of 300 gives an end of 14:10.
                            final Calendar calendarEnd = Calendar.getInstance();
                            calendarEnd.setTime(calendarStart.getTime());
                            calendarEnd.add(Calendar.SECOND, duration);

                            startTime.setText(OrderDateUtils.formatTime(calendarStart));
                            endTime.setText(OrderDateUtils.formatTime(calendarEnd));
                            startTime.setVisibility(VISIBLE);
                            endTime.setVisibility(VISIBLE);
                        } else {
                            // Without a stop time, placeholders fill the row; STATUS removes the
                            // time columns with GONE, while other types use INVISIBLE so each row
                            // keeps the same width.
                            startTime.setText("00:00");
                            endTime.setText("00:00");
                            startTime.setVisibility(displayType == DisplayType.STATUS ? GONE : INVISIBLE);
                            endTime.setVisibility(displayType == DisplayType.STATUS ? GONE : INVISIBLE);
                        }

                        // Every row except the last gets a smallest_margin bottom gap, so with
                        // three stops only the first two get it.
                        if (i < size - 1) {
                            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) stopView.getLayoutParams();
                            final int bottomMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
                            layoutParams.setMargins(0, 0, 0, bottomMargin);
                            stopView.setLayoutParams(layoutParams);
                        }
                    }
                }
            }
        } else {
            stopsBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Returns early when isViewAttached() is false or no data source is set. Each step reads
     * displayType, ordersHistoryItem and updatedOrder directly, and updateTotalAmount runs last so
     * its departure-title margin is the one that holds.
     */
    @Override
    public void fillContainer() {
        if (!isViewAttached() || (ordersHistoryItem == null && updatedOrder == null)) {
            return;
        }

        updateBackground();
        updateOrderHeader();
        updateDriverMove();
        updateDepartureInfo();
        updateStops();
        updateArrivalInfo();
        updateIcons();
        updateTotalAmount();
    }

    /**
     * Takes effect on the next fillContainer call.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * When set, this takes priority over any updatedOrder in every step that checks both.
     */
    public void setOrdersHistoryItem(OrdersHistoryItem ordersHistoryItem) {
        this.ordersHistoryItem = ordersHistoryItem;
    }

    /**
     * Sets a white background at once, which a later fillContainer in DETAIL replaces with the
     * rounded background.
     */
    public void setUpdatedOrder(OrderModel updatedOrder) {
        this.updatedOrder = updatedOrder;
        rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }
}
