/*
 * Binds each element of the orders list to one row, choosing an order or a draft path by the
 * item's runtime type. setOrders swaps in the caller's list and redraws all rows. onBindViewHolder
 * passes the item and its position to the holder's bind. That method runs one binder per row
 * section: id, cost, departure, stops, arrival, status and crew. It then reports the row to
 * onItemBound. The binders read the OrderManager, CrewTypeManager, PaymentManager,
 * OrderDataManager and ServerClock singletons when they run, so a row shows those values as they
 * were at its last bind. The adapter also holds the application context for strings, dimensions
 * and inflating stop rows.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.history.OrderDataManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderItem;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

/**
 * Binds a mixed list of created orders (Order) and drafts (OrderModel) into the same row
 * layout. Holders are reused across both kinds, so each bind path must set or clear every view it
 * depends on. Items of any other OrderItem type bind nothing.
 */
public class OrdersAdapter extends BaseRecyclerAdapter<OrdersAdapter.OrderViewHolder> {

    /**
     * The application instance rather than a screen's context, so this adapter does not hold on to
     * any screen. It supplies strings, dimensions and the LayoutInflater for stop rows.
     */
    private final Context context;
    /**
     * Starts empty, so the list shows no rows until setOrders is called. It must not be set to
     * null, since getItemCount calls size() on it.
     */
    private List<OrderItem> orders;

    public OrdersAdapter() {
        super();
        this.context = TaxophoneApplication.instance();
        this.orders = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        // The position is passed along only so bind can hand it to onItemBound after every section
        // is filled.
        holder.bind(orders.get(position), position);
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the XML layout params of the row are applied. attachToRoot is
        // false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_orders, parent, false);
        return new OrderViewHolder(view);
    }

    public void setOrders(List<OrderItem> orders) {
        // The caller's list is kept by reference. Later changes to it show only after another
        // notify call.
        this.orders = orders;
        // Redraws every visible row, because nothing tells which items changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Looks up every row view once per inflated layout. The same holder is then reused for orders
     * and drafts alike.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup ordersContainer;
        private final TextView orderIdView;
        private final TextView orderHeaderView;
        private final TextView totalAmountView;

        private final ImageView departureIconView;
        private final ImageView destinationIconView;
        private final TextView departureTitleView;
        private final TextView departureSubtitleView;
        private final TextView departurePlaceholderView;
        private final TextView arrivalTitleView;
        private final TextView arrivalSubtitleView;
        private final TextView arrivalPlaceholderView;
        private final LinearLayout stopsBlock;

        private final TextView statusView;
        private final TextView crewView;
        private final TextView crewNumberView;

        OrderViewHolder(View itemView) {
            super(itemView);

            // Passed to onItemBound at the end of bind, not used for any text.
            ordersContainer = itemView.findViewById(R.id.item_orders_view);
            orderIdView = itemView.findViewById(R.id.order_item_id);
            orderHeaderView = itemView.findViewById(R.id.order_item_header);
            totalAmountView = itemView.findViewById(R.id.total_amount);

            departureIconView = itemView.findViewById(R.id.departure_icon);
            destinationIconView = itemView.findViewById(R.id.destination_icon);
            departureTitleView = itemView.findViewById(R.id.departure_title);
            departureSubtitleView = itemView.findViewById(R.id.departure_subtitle);
            departurePlaceholderView = itemView.findViewById(R.id.departure_placeholder);
            arrivalTitleView = itemView.findViewById(R.id.arrival_title);
            arrivalSubtitleView = itemView.findViewById(R.id.arrival_subtitle);
            arrivalPlaceholderView = itemView.findViewById(R.id.arrival_placeholder);
            stopsBlock = itemView.findViewById(R.id.stops_block);

            statusView = itemView.findViewById(R.id.order_status);
            crewView = itemView.findViewById(R.id.assigned_crew);
            crewNumberView = itemView.findViewById(R.id.assigned_crew_number);
        }

        /**
         * Rebuilds the stop rows from nothing on each bind, one inflated row per non-null address.
         * Each row shows the address text as title plus group name as subtitle when a group name
         * exists, or only as placeholder text otherwise. Stop times are hidden and the title gets
         * a small left margin. The method shows stopsBlock itself, so callers only hide it.
         */
        private void addStopViews(List<AddressAfterCreating> stops) {
            stopsBlock.setVisibility(View.VISIBLE);
            // Needed because holders are reused: without it a row would keep the previous item's
            // stop rows and add new ones after them.
            if (stopsBlock.getChildCount() > 0) {
                stopsBlock.removeAllViews();
            }

            int stopsCount = stops.size();
            AddressAfterCreating address;
            TextView placeholderView;
            TextView titleView;
            TextView subtitleView;
            TextView startTimeView;
            TextView endTimeView;

            // Null entries are skipped, so the number of rows can be smaller than stopsCount.
            for (int index = 0; index < stopsCount; index++) {
                address = stops.get(index);
                if (address != null) {
                    View stopView = createStopView();
                    // If no inflater is available, createStopView returns null and that stop gets
                    // no row, with nothing logged.
                    if (stopView != null) {
                        placeholderView = stopView.findViewById(R.id.address_placeholder);
                        titleView = stopView.findViewById(R.id.address_title);
                        subtitleView = stopView.findViewById(R.id.address_subtitle);
                        startTimeView = stopView.findViewById(R.id.stop_time_start);
                        endTimeView = stopView.findViewById(R.id.stop_time_end);

                        final AddressAfterCreating.Direction direction = AddressAfterCreating.Direction.ARRIVAL;
                        String nonEmptyFullAddressStr;
                        // The full address is joined with spaces and trimmed before the comma rule
                        // below. For example, "Main St 5," becomes "Main St 5". A string of length
                        // 1 such as "," is kept as it is.
                        String addressStr = address.buildFullAddress(direction, " ").trim();

                        // Drop a trailing comma left after the last address part
                        if (addressStr.length() > 1) {
                            nonEmptyFullAddressStr = addressStr.endsWith(",") ? addressStr.substring(0, addressStr.length() - 1) : addressStr;
                        } else {
                            nonEmptyFullAddressStr = addressStr;
                        }

                        String groupName = address.findGroupName();
                        if (!TextUtils.isEmpty(groupName)) {
                            // If the address text is empty, the title falls back to
                            // buildDisplayTitle with ", " between parts.
                            String title = nonEmptyFullAddressStr.isEmpty() ? AddressAfterCreating.buildDisplayTitle(address, direction, ", ") : nonEmptyFullAddressStr;
                            placeholderView.setText(null);
                            titleView.setText(title);
                            subtitleView.setText(groupName);
                        } else {
                            String addressStr1 = address.buildFullAddress(direction, " ").trim();
                            if (addressStr1.length() > 1) {
                                addressStr1 = addressStr1.endsWith(",") ? addressStr1.substring(0, addressStr1.length() - 1) : addressStr1;
                            }
                            String title = addressStr1.isEmpty() ? AddressAfterCreating.buildDisplayTitle(address, direction, ", ") : addressStr1;
                            // Title and subtitle are cleared so that only the placeholder style
                            // shows for an address without a group.
                            titleView.setText(null);
                            subtitleView.setText(null);
                            placeholderView.setText(title);
                        }

                        stopsBlock.addView(stopView);

                        // Stop rows in this list never show times, so both time views are hidden
                        // on every row.
                        startTimeView.setVisibility(View.GONE);
                        endTimeView.setVisibility(View.GONE);

                        // The cast requires the title's parent in the stop layout to be a
                        // ConstraintLayout. Any other parent would throw ClassCastException here.
                        ConstraintLayout.LayoutParams tittleLayoutParams = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
                        if (tittleLayoutParams != null) {
                            // getDimension returns pixels as a float, and the cast drops the
                            // fraction.
                            tittleLayoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.small_margin);
                            titleView.setLayoutParams(tittleLayoutParams);
                        }

                    }
                }
            }

        }

        @Nullable
        private View createStopView() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // With a null root, the layout_ attributes on the layout's root element are not
                // applied. addView in stopsBlock then gives the row default LinearLayout params.
                return inflater.inflate(R.layout.layout_order_history_detail_single_address, null);
            }
            return null;
        }

        /**
         * Looks up the crew type by the id from getSeats. It returns an empty string when that id
         * has no crew type. Otherwise it returns "~" for a non-fixed-cost type, or nothing for a
         * fixed-cost type, followed by the locale cost format filled with the payment description
         * and the final cost.
         */
        private String formatCost(Order order) {
            int crewTypeId = order.getSeats();
            CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId);

            String priceMarker = "";
            String costText;
            if (crewType != null) {
                priceMarker = crewType.isFixedCost() ? "" : "~";
                costText = String.format(LocaleManager.getInstance().getCostFormat(), PaymentManager.getInstance().getPaymentDescription(), order.getCostFinal());

                return priceMarker + costText;
            }
            return "";
        }

        /**
         * Gives null when the arrival text is null or empty. Otherwise it parses the text to a
         * Date and subtracts the current time as converted by ServerClock. More than one minute
         * left is shown as whole minutes: 150000 ms divides to 2, because integer division drops
         * the rest. Exactly 60000 ms, less, or a time already past shows the "arrive now" string.
         * The clock is read on every call.
         */
        public String formatWaitTime(Order order) {
            String waitTimeString = order.getArrivalText();
            long waitTime;
            String waitTimeText = null;

            if (!TextUtils.isEmpty(waitTimeString)) {
                Date waitTimeDate = OrderDateUtils.parseDateAfterMinutes(waitTimeString);
                waitTime = waitTimeDate.getTime() - ServerClock.getInstance().toServerTime(new Date()).getTime();
                if (waitTime > 60000) {
                    waitTime = waitTime / 60000;
                    waitTimeText = context.getString(R.string.time_minutes_abbr, waitTime);
                } else {
                    waitTimeText = context.getString(R.string.available_crews_time_to_arrive_now_2);
                }
            }
            return waitTimeText;
        }

        /**
         * Reads the crew type selected app-wide, not the type of the row being bound. No selected
         * type counts as not enabled.
         */
        private boolean isCurrentCrewTypeEnabled() {
            CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
            return currentCrewType != null && currentCrewType.isEnabled();
        }

        /**
         * Sets all arrival views to VISIBLE on every call, because bindPreOrderArrival may have
         * set them to GONE in this reused holder. The arrival is the order's last stop. With a
         * group name, the title joins address parts with a space and the subtitle shows the group.
         * Without one, the placeholder joins parts with ", " and falls back to getTitle when that
         * text is empty. With no last stop, all three texts are cleared but stay visible.
         */
        private void bindOrderArrival(Order order) {
            destinationIconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_arrival, R.color.accent));
            destinationIconView.setVisibility(View.VISIBLE);
            arrivalTitleView.setVisibility(View.VISIBLE);
            arrivalSubtitleView.setVisibility(View.VISIBLE);
            arrivalPlaceholderView.setVisibility(View.VISIBLE);
            AddressAfterCreating arrivalAddress = order.getLastStop();

            if (arrivalAddress != null) {
                String nonEmptyFullAddressStr;
                AddressAfterCreating.Direction direction;

                if (!TextUtils.isEmpty(arrivalAddress.findGroupName())) {
                    direction = AddressAfterCreating.Direction.ARRIVAL;
                    nonEmptyFullAddressStr = arrivalAddress.buildFullAddress(direction, " ");
                    String groupName = arrivalAddress.findGroupName();
                    String title = nonEmptyFullAddressStr.isEmpty() ? AddressAfterCreating.buildDisplayTitle(arrivalAddress, direction, ", ") : nonEmptyFullAddressStr;
                    arrivalPlaceholderView.setText(null);
                    arrivalTitleView.setText(title);
                    arrivalSubtitleView.setText(groupName);
                } else {
                    String fullAddressStr = arrivalAddress.buildFullAddress(AddressAfterCreating.Direction.ARRIVAL, ", ");
                    String title = fullAddressStr.isEmpty() ? arrivalAddress.getTitle() : fullAddressStr;
                    arrivalTitleView.setText(null);
                    arrivalSubtitleView.setText(null);
                    arrivalPlaceholderView.setText(title);
                }
            } else {
                arrivalTitleView.setText(null);
                arrivalSubtitleView.setText(null);
                arrivalPlaceholderView.setText(null);
            }
        }

        private void bindPreOrderArrival(OrderModel preOrder) {
            // Draft arrival is shown only while the order is synced and the selected crew type is
            // not enabled. In any other state the whole arrival section is hidden.
            if (OrderManager.getInstance().isOrderSynced() && !isCurrentCrewTypeEnabled()) {

                destinationIconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_arrival, R.color.accent));
                destinationIconView.setVisibility(View.VISIBLE);
                arrivalTitleView.setVisibility(View.VISIBLE);
                arrivalSubtitleView.setVisibility(View.VISIBLE);
                arrivalPlaceholderView.setVisibility(View.VISIBLE);
                AddressBeforeCreating arrivalAddress = preOrder.getArrivalAddress();

                if (arrivalAddress != null) {
                    // Wrapping the draft address lets it use the same formatting helpers as a
                    // created order's stops.
                    AddressAfterCreating arrivalAddressAfterCreating = new AddressAfterCreating(arrivalAddress);

                    String nonEmptyFullAddressStr;
                    AddressAfterCreating.Direction direction;
                    if (!TextUtils.isEmpty(arrivalAddressAfterCreating.findGroupName())) {
                        direction = AddressAfterCreating.Direction.ARRIVAL;
                        nonEmptyFullAddressStr = arrivalAddressAfterCreating.buildFullAddress(direction, " ");
                        String groupName = arrivalAddressAfterCreating.findGroupName();
                        String title = nonEmptyFullAddressStr.isEmpty() ? AddressAfterCreating.buildDisplayTitle(arrivalAddressAfterCreating, direction, ", ") : nonEmptyFullAddressStr;
                        arrivalPlaceholderView.setText(null);
                        arrivalTitleView.setText(title);
                        arrivalSubtitleView.setText(groupName);
                    } else {
                        String fullAddressStr = arrivalAddressAfterCreating.buildFullAddress(AddressAfterCreating.Direction.ARRIVAL, ", ");
                        String title = fullAddressStr.isEmpty() ? arrivalAddressAfterCreating.getTitle() : fullAddressStr;
                        arrivalTitleView.setText(null);
                        arrivalSubtitleView.setText(null);
                        arrivalPlaceholderView.setText(title);
                    }
                } else {
                    // A draft with no arrival address shows the empty-address text instead of a
                    // blank row.
                    arrivalPlaceholderView.setText(R.string.orders_activity_empty_address);
                    arrivalTitleView.setText(null);
                    arrivalSubtitleView.setText(null);
                }
            } else {
                arrivalTitleView.setText(null);
                arrivalSubtitleView.setText(null);
                arrivalPlaceholderView.setText(null);
                destinationIconView.setImageDrawable(null);
                arrivalTitleView.setVisibility(View.GONE);
                arrivalSubtitleView.setVisibility(View.GONE);
                arrivalPlaceholderView.setVisibility(View.GONE);
                destinationIconView.setVisibility(View.GONE);
                // This also hides stops that bindPreOrderStops has just shown, because bind calls
                // this method after it.
                stopsBlock.setVisibility(View.GONE);
            }
        }

        private void bindCrew(Order order) {
            Crew crew = order.getCrew();
            String crewName;

            if (crew != null) {
                crewName = String.format("%s %s", crew.getFirstName(), crew.getLastName());
                if (crewName != null && !crewName.isEmpty()) {
                    crewView.setText(crewName);
                    crewView.setVisibility(View.VISIBLE);
                } else {
                    crewView.setText(null);
                    crewView.setVisibility(View.GONE);
                }
                // The crew number is shown only when it is non-null and non-empty, independent of
                // the name.
                String crewNumber = crew.getCrewNumber();
                if (crewNumber != null && !crewNumber.isEmpty()) {
                    crewNumberView.setText(crewNumber);
                    crewNumberView.setVisibility(View.VISIBLE);
                } else {
                    crewNumberView.setText(null);
                    crewNumberView.setVisibility(View.GONE);
                }
            } else {
                crewView.setText(null);
                crewView.setVisibility(View.GONE);

                crewNumberView.setText(null);
                crewNumberView.setVisibility(View.GONE);
            }
        }

        /**
         * Drafts have no crew. Both views are cleared so a reused holder does not show the
         * previous order's driver.
         */
        private void clearCrew() {
            crewView.setText(null);
            crewView.setVisibility(View.GONE);
            crewNumberView.setText(null);
            crewNumberView.setVisibility(View.GONE);
        }

        /**
         * No binder changes the visibility of the departure views, so they keep the setting from
         * the layout. Unlike the arrival, the group branch here joins address parts with ", ", and
         * the icon comes from getTintedIconDrawable.
         */
        private void bindOrderDeparture(Order order) {
            departureIconView.setImageDrawable(BitmapUtils.getTintedIconDrawable(R.drawable.ic_departure, R.color.accent));
            AddressAfterCreating departureAddress = order.getFirstStop();

            if (departureAddress != null) {
                String nonEmptyFullAddressStr;
                AddressAfterCreating.Direction direction;
                String groupName;
                if (!TextUtils.isEmpty(departureAddress.findGroupName())) {
                    direction = AddressAfterCreating.Direction.DEPARTURE;
                    nonEmptyFullAddressStr = departureAddress.buildFullAddress(direction, ", ");
                    groupName = departureAddress.findGroupName();
                    String title = nonEmptyFullAddressStr.isEmpty() ? AddressAfterCreating.buildDisplayTitle(departureAddress, direction, ", ") : nonEmptyFullAddressStr;
                    departurePlaceholderView.setText(null);
                    departureTitleView.setText(title);
                    departureSubtitleView.setText(groupName);
                } else {
                    String fullAddressStr = departureAddress.buildFullAddress(AddressAfterCreating.Direction.DEPARTURE, ", ");
                    // Here groupName holds the placeholder text: the joined address, or getTitle
                    // when that is empty.
                    groupName = fullAddressStr.isEmpty() ? departureAddress.getTitle() : fullAddressStr;
                    departureTitleView.setText(null);
                    departureSubtitleView.setText(null);
                    departurePlaceholderView.setText(groupName);
                }
            } else {
                departureTitleView.setText(null);
                departureSubtitleView.setText(null);
                departurePlaceholderView.setText(null);
            }
        }

        /**
         * Same rules as bindOrderDeparture. The draft's departure address is wrapped first, and a
         * missing address clears all three texts.
         */
        private void bindPreOrderDeparture(OrderModel preOrder) {
            departureIconView.setImageDrawable(BitmapUtils.getTintedIconDrawable(R.drawable.ic_departure, R.color.accent));

            AddressBeforeCreating departureAddress = preOrder.getDepartureAddress();

            if (departureAddress != null) {
                AddressAfterCreating departureAddressAfterCreating = new AddressAfterCreating(departureAddress);

                String nonEmptyFullAddressStr;
                AddressAfterCreating.Direction direction;
                String groupName;
                if (!TextUtils.isEmpty(departureAddressAfterCreating.findGroupName())) {
                    direction = AddressAfterCreating.Direction.DEPARTURE;
                    nonEmptyFullAddressStr = departureAddressAfterCreating.buildFullAddress(direction, ", ");
                    groupName = departureAddressAfterCreating.findGroupName();
                    String title = nonEmptyFullAddressStr.isEmpty() ? AddressAfterCreating.buildDisplayTitle(departureAddressAfterCreating, direction, ", ") : nonEmptyFullAddressStr;
                    departurePlaceholderView.setText(null);
                    departureTitleView.setText(title);
                    departureSubtitleView.setText(groupName);
                } else {
                    String fullAddressStr = departureAddressAfterCreating.buildFullAddress(AddressAfterCreating.Direction.DEPARTURE, ", ");
                    groupName = fullAddressStr.isEmpty() ? departureAddressAfterCreating.getTitle() : fullAddressStr;
                    departureTitleView.setText(null);
                    departureSubtitleView.setText(null);
                    departurePlaceholderView.setText(groupName);
                }
            } else {
                departureTitleView.setText(null);
                departureSubtitleView.setText(null);
                departurePlaceholderView.setText(null);
            }
        }

        /**
         * Reverses clearOrderId. The header shows the key found by the order's create time,
         * formatted by OrderDataManager.
         */
        private void bindOrderId(Order order) {
            OrderDataManager dataManager = OrderDataManager.getInstance();
            String orderIdText = dataManager.getOrderIdText(order);

            orderIdView.setText(orderIdText);
            orderIdView.setVisibility(View.VISIBLE);
            String orderNum1CText = dataManager.findOrderKey(order.getCreateTime());
            String orderNum1CWithPrefix = dataManager.formatOrderKey(orderNum1CText);

            orderHeaderView.setText(orderNum1CWithPrefix);
            orderHeaderView.setVisibility(View.VISIBLE);
        }

        /**
         * INVISIBLE rather than GONE keeps the space of both views, so draft rows keep the same
         * layout as order rows.
         */
        private void clearOrderId() {
            orderIdView.setText(null);
            orderIdView.setVisibility(View.INVISIBLE);

            orderHeaderView.setText(null);
            orderHeaderView.setVisibility(View.INVISIBLE);
        }

        /**
         * Maps the server state string to an index, then the index to status text. A null state
         * clears the status text. Preorders show the accepted message only when
         * both an arrive time and a payment are present.
         */
        private void bindOrderStatus(Order order) {
            if (!order.isPreOrder()) {
                String orderState = order.getState();
                // bindOrderStatus never changes the status view's visibility. Only
                // bindUncreatedStatus sets it, to VISIBLE.
                if (orderState == null) {
                    statusView.setText(null);
                    return;
                }
                int state;
                switch (orderState) {
                    case "in_queue":
                        state = 0;
                        break;
                    case "crew_assigned":
                        state = 1;
                        break;
                    case "crew_at_place":
                        state = 2;
                        break;
                    case "client_inside":
                        state = 3;
                        break;
                    case "calc_completed":
                        state = 4;
                        break;
                    case "pay_type_defined":
                        state = 5;
                        break;
                    case "finished":
                        state = 6;
                        break;
                    case "aborted":
                        state = 7;
                        break;
                    case "waiting_confirm":
                        state = 8;
                        break;
                    case "driver_refused":
                        state = 9;
                        break;
                    case "moving_to_source_address":
                        state = 10;
                        break;
                    // "new" maps to 11, but the second switch has no case 11, so it shows the
                    // default auto-search text, like any unknown state (-1).
                    case "new": {
                        state = 11;
                        break;
                    }
                    default:
                        state = -1;
                        break;
                }

                switch (state) {
                    case 0:
                        statusView.setText(context.getString(R.string.order_in_queue));
                        break;
                    case 1:
                        // The row is cleared when there is no arrival text. The "arrive now"
                        // string is shown alone. Any other wait gets a prefix, a space and then
                        // the minutes text, and the prefix is empty when the crew is arriving now.
                        if (formatWaitTime(order) == null) {
                            statusView.setText(null);
                        } else if (formatWaitTime(order).equalsIgnoreCase(context.getString(R.string.available_crews_time_to_arrive_now_2))) {
                            statusView.setText(formatWaitTime(order));
                        } else {
                            String statusPrefix = order.isArrivingNow() ? "" : context.getString(R.string.available_crews_status_elapsed_time);
                            statusView.setText(String.format("%s %s", statusPrefix, formatWaitTime(order)));
                        }

                        break;
                    // Moving to the departure address shows the same "arrive now" text as a wait
                    // of a minute or less.
                    case 10:
                        statusView.setText(context.getString(R.string.available_crews_time_to_arrive_now_2));
                        break;
                    case 2:
                        statusView.setText(context.getString(R.string.available_crews_status_crew_arrived_to_departure_address));
                        break;
                    case 3:
                        statusView.setText(context.getString(R.string.available_crews_status_on_the_way));
                        break;
                    // Both calculation done and payment type defined show one shared text.
                    case 4:
                    case 5:
                        statusView.setText(context.getString(R.string.order_state_pay_type_defined_desc));
                        break;
                    case 6:
                        statusView.setText(context.getString(R.string.order_list_state_complete));
                        break;
                    case 7:
                        statusView.setText(context.getString(R.string.finish_order_cancelled_warning_msg));
                        break;
                    case 8:
                        statusView.setText(context.getString(R.string.available_crews_status_checking_availability));
                        break;
                    case 9:
                        statusView.setText(context.getString(R.string.order_state_driver_refused_desc));
                        break;
                    default:
                        statusView.setText(context.getString(R.string.order_list_state_auto_search));
                }

            }
            else {
                String arriveTime = order.getArriveTime();
                DefaultValues payment = order.getPayment();
                if (arriveTime != null && payment != null) {
                    // The order time text is built with the flag set to true. Its meaning lies in
                    // OrderDateUtils.
                    String statusText = context.getString(R.string.pre_order_accepted_message, OrderDateUtils.getOrderTimeText(order, true));
                    statusView.setText(statusText);
                } else {
                    statusView.setText(null);
                }
            }
        }

        /**
         * Every draft row shows the same uncreated text, and the view is made visible here.
         */
        private void bindUncreatedStatus() {
            statusView.setText(context.getString(R.string.order_list_state_uncreated));
            statusView.setVisibility(View.VISIBLE);
        }

        /**
         * Keeps only the non-null intermediate stops. For example, [null, A] gives one row for A,
         * while [null] or an empty list hides the block. getIntermediateStops must not return
         * null, since isEmpty is called on it.
         */
        private void bindOrderStops(Order order) {
            List<AddressAfterCreating> stops = order.getIntermediateStops();
            List<AddressAfterCreating> nonEmptyStops;
            if (!stops.isEmpty()) {
                nonEmptyStops = new ArrayList<>();

                for (AddressAfterCreating stop : stops) {
                    if (stop != null) {
                        nonEmptyStops.add(stop);
                    }
                }

                if (!nonEmptyStops.isEmpty()) {
                    addStopViews(nonEmptyStops);
                    return;
                }
            }

            stopsBlock.setVisibility(View.GONE);
        }

        /**
         * Same filtering as bindOrderStops, but each draft address is wrapped before addStopViews.
         * getIntermediateAddresses must not return null.
         */
        private void bindPreOrderStops(OrderModel preOrder) {
            List<AddressBeforeCreating> stops = preOrder.getIntermediateAddresses();
            List<AddressAfterCreating> nonEmptyStops;
            if (!stops.isEmpty()) {
                nonEmptyStops = new ArrayList<>();

                for (AddressBeforeCreating stop : stops) {
                    if (stop != null) {
                        nonEmptyStops.add(new AddressAfterCreating(stop));
                    }
                }

                if (!nonEmptyStops.isEmpty()) {
                    addStopViews(nonEmptyStops);
                    return;
                }
            }

            stopsBlock.setVisibility(View.GONE);
        }

        private void bindOrderCost(Order order) {
            // The cost shows only while driver call is enabled. Otherwise the view is made
            // INVISIBLE, which keeps its space.
            if (OrderManager.getInstance().isDriverCallEnabled()) {
                if (order == null) return;

                String amount;
                if (OrderManager.getInstance().isCrewCodeRequired()) {
                    // When a crew code is required, the final cost uses the deposit format and
                    // gets no "~" marker.
                    amount = PaymentManager.getInstance().formatDeposit(order.getCostFinal());
                } else {
                    // formatCost gives an empty string for an unknown crew type, and the view is
                    // still made visible.
                    amount = formatCost(order);
                }

                totalAmountView.setText(amount);
                totalAmountView.setVisibility(View.VISIBLE);
            } else {
                totalAmountView.setText(null);
                totalAmountView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Uses the preliminary cost for the draft's crew type when both exist: "~" unless the type
         * has a fixed cost or the cost is at most 0, then the deposit or amount format. For
         * example, a cost of 0 on a non-fixed type shows no "~". Without preliminary info, a known
         * crew type shows a "from minimal cost" text. Every other case ends at the hidden view at
         * the bottom.
         */
        private void bindPreOrderCost(OrderModel preOrder) {
            if (OrderManager.getInstance().isDriverCallEnabled()) {
                PaymentManager paymentManager = PaymentManager.getInstance();
                int crewTypeId = preOrder.getCrewTypeId();
                String priceMarker = "";
                CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId);

                OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                if (preliminaryInfo != null && crewType != null) {
                    OrderPreliminaryInfo.Cost costPerCrew = preliminaryInfo.getCostFor(crewType);

                    // If the preliminary info has no entry for this crew type, the code skips the
                    // minimal-cost text and ends with the view hidden.
                    if (costPerCrew != null) {
                        priceMarker = crewType.isFixedCost() || costPerCrew.getCost() <= 0 ? "" : "~";

                        String cost;
                        if (OrderManager.getInstance().isCrewCodeRequired()) {
                            cost = paymentManager.formatDeposit(costPerCrew.getCost());
                            totalAmountView.setText(String.format("%s%s", priceMarker, cost));
                            totalAmountView.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            cost = paymentManager.formatAmount(costPerCrew.getCost());
                        }

                        totalAmountView.setText(String.format("%s%s", priceMarker, cost));
                        totalAmountView.setVisibility(View.VISIBLE);
                        return;
                    }
                } else {
                    String cost = null;
                    // The deposit variant is shown for any minimal cost. The amount variant needs
                    // a minimal cost above 0.
                    if (OrderManager.getInstance().isCrewCodeRequired() && crewType != null) {
                        cost = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), paymentManager.formatDeposit(crewType.getMinimalCost()));
                        totalAmountView.setText(cost);
                        totalAmountView.setVisibility(View.VISIBLE);
                        return;
                    } else if (crewType != null && crewType.getMinimalCost() > 0) {
                        cost = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), paymentManager.formatAmount(crewType.getMinimalCost()));
                        totalAmountView.setText(cost);
                        totalAmountView.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }

            totalAmountView.setText(null);
            totalAmountView.setVisibility(View.INVISIBLE);
        }

        /**
         * Each path sets every section, either binding or clearing it, because holders are shared
         * between orders and drafts. For drafts, arrival must run after stops, since it can hide
         * the stops block. onItemBound comes last, after all views are filled.
         */
        void bind(OrderItem orderItem, int position) {
            if (orderItem instanceof Order) {
                Order order = (Order) orderItem;
                bindOrderId(order);
                bindOrderCost(order);
                bindOrderDeparture(order);
                bindOrderStops(order);
                bindOrderArrival(order);
                bindOrderStatus(order);
                bindCrew(order);
                onItemBound(ordersContainer, position);
            } else if (orderItem instanceof OrderModel) {
                OrderModel preOrder = (OrderModel) orderItem;
                clearOrderId();
                bindPreOrderCost(preOrder);
                bindUncreatedStatus();
                clearCrew();
                bindPreOrderDeparture(preOrder);
                bindPreOrderStops(preOrder);
                bindPreOrderArrival(preOrder);
                onItemBound(ordersContainer, position);
            }
        }
    }
}
