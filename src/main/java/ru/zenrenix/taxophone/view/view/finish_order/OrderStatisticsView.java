/*
 * Rebuilds a list of label and value rows each time fillContainer runs, choosing its source by the
 * display type. In completion mode the rows come from OrderManager's current order and
 * PaymentManager's options, with the payment split passed through InvoiceParams; in history mode
 * from the stored history item. The display type and history item are plain fields, so they have
 * to be set before fillContainer. The whole view hides when no row was added.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * The sums of a trip, one line each. On the finish screen ("completion") they are the current
 * order's cost and route length and how its payment is split; in the history ("history") the
 * past order's total and the system it was paid by.
 */
public class OrderStatisticsView extends BaseViewContainerLayout {

    /**
     * Any display type other than the history string is filled as completion.
     */
    public static final String DISPLAY_TYPE_COMPLETION = "completion";
    public static final String DISPLAY_TYPE_HISTORY = "history";

    /**
     * How the cost of an order is split between the ways of paying it.
     */
    public static class InvoiceParams {
        /**
         * Each value is a sum; addInvoiceRows adds a row only for one above zero. cacheValue is
         * filled from the cash value of the options and goes on the cash row, commValue on the
         * commission row.
         */
        public final double bonusValue;
        public final double cacheValue;
        public final double cashlessValue;
        public final double cardValue;
        public final double commValue;
        /** The kind of cashless account the order is charged to; null for none */
        public final String cashlessType;
        /** Null when the order is not paid by a card system */
        public final OrdersHistoryItem.PaySystem paySystem;

        /**
         * Stores the values as given, with no checks.
         */
        public InvoiceParams(double bonusValue, double cacheValue, double cashlessValue, double cardValue,
                             double commValue, String cashlessType, OrdersHistoryItem.PaySystem paySystem) {
            this.bonusValue = bonusValue;
            this.cacheValue = cacheValue;
            this.cashlessValue = cashlessValue;
            this.cardValue = cardValue;
            this.commValue = commValue;
            this.cashlessType = cashlessType;
            this.paySystem = paySystem;
        }
    }

    private LinearLayout rowsContainer;
    /**
     * Completion until setCurrentDisplayType says otherwise.
     */
    private String displayType = DISPLAY_TYPE_COMPLETION;
    /**
     * Read only in history mode; null there gives no rows.
     */
    private OrdersHistoryItem historyItem;

    public OrderStatisticsView(Context context) {
        super(context);
        initView();
    }

    public OrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_statistics_view, this, true);
        rowsContainer = findViewById(R.id.statistics_rows);
    }

    public void setCurrentDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public void setCurrentHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
    }

    @Override
    public void fillContainer() {
        // Cleared first, so repeated fills replace the rows instead of adding to them.
        rowsContainer.removeAllViews();
        if (DISPLAY_TYPE_HISTORY.equals(displayType)) {
            fillHistory();
        } else {
            fillCompletion();
        }
        // Hidden when nothing was added, for example with no current order or no history item.
        setVisibility(rowsContainer.getChildCount() > 0 ? VISIBLE : GONE);
    }

    private void fillCompletion() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The cost row is always first when there is an order.
        addRow(R.string.order_statistics_cost, paymentManager.formatAmount(order.getCostFinal()));
        // The length is divided by 1000.0 for the kilometre string: 12500 gives 12.5; zero or less
        // gives no row.
        if (order.getRouteLength() > 0) {
            addRow(R.string.order_statistics_distance,
                    getContext().getString(R.string.order_statistics_distance_km, order.getRouteLength() / 1000.0));
        }

        PaymentOptions options = paymentManager.getOptions();
        if (options != null) {
            // Google Pay is checked before card, so an order flagged as both is labelled Google
            // Pay; neither gives a null pay system.
            InvoiceParams invoice = new InvoiceParams(options.getBonusValue(), options.getCashValue(),
                    options.getCashlessValue(), options.getCardValue(), options.getCommissionValue(), null,
                    order.isGooglePayPayment() ? OrdersHistoryItem.PaySystem.GOOGLE_PAY
                            : order.isCardPayment() ? OrdersHistoryItem.PaySystem.CARD : null);
            addInvoiceRows(invoice);
        }
    }

    /**
     * Rows go in a fixed order: cash, cashless, card, bonus, commission.
     */
    private void addInvoiceRows(InvoiceParams invoice) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (invoice.cacheValue > 0) {
            addRow(R.string.order_statistics_cash, paymentManager.formatAmount(invoice.cacheValue));
        }
        if (invoice.cashlessValue > 0) {
            addRow(R.string.order_statistics_cashless, paymentManager.formatAmount(invoice.cashlessValue));
        }
        if (invoice.cardValue > 0) {
            // The card sum is labelled Google Pay only for that pay system, and as a card
            // otherwise, null included.
            addRow(invoice.paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY
                    ? R.string.order_statistics_google_pay : R.string.order_statistics_card,
                    paymentManager.formatAmount(invoice.cardValue));
        }
        if (invoice.bonusValue > 0) {
            addRow(R.string.order_statistics_bonus, paymentManager.formatAmount(invoice.bonusValue));
        }
        if (invoice.commValue > 0) {
            addRow(R.string.order_statistics_commission, paymentManager.formatAmount(invoice.commValue));
        }
    }

    private void fillHistory() {
        if (historyItem == null) {
            return;
        }
        // History shows only two rows, the total and how it was paid.
        addRow(R.string.order_statistics_cost, PaymentManager.getInstance().formatAmount(historyItem.getTotalSum()));

        OrdersHistoryItem.PaySystem paySystem = historyItem.getPaySystem();
        // A null pay system is shown as cash; any system other than Google Pay as a card.
        int payment = paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY ? R.string.order_statistics_google_pay
                : paySystem != null ? R.string.order_statistics_card : R.string.order_statistics_cash;
        addRow(R.string.order_statistics_paid_by, getContext().getString(payment));
    }

    private void addRow(int labelRes, String value) {
        // Inflated without attaching so the container's layout params apply, then added explicitly
        // below.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_statistics_row, rowsContainer, false);
        ((TextView) row.findViewById(R.id.statistics_label)).setText(labelRes);
        ((TextView) row.findViewById(R.id.statistics_value)).setText(value);
        rowsContainer.addView(row);
    }
}
