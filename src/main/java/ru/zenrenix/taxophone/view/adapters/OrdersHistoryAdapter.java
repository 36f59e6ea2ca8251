/*
 * Adapter for the order history list. Each row is an OrdersHistoryAddressView built in code, with
 * full width and wrapped height. The list comes from OrderDataManager at construction. setOrders
 * and setItems only swap the reference, so refresh must follow to redraw. removeItem only sends
 * change notices and leaves the list itself to the caller. Binding sets the item, switches the
 * view to the LIST display type, fills it, then calls onItemBound.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.core.history.OrderDataManager;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

public class OrdersHistoryAdapter extends BaseRecyclerAdapter<OrdersHistoryAdapter.OrdersHistoryViewHolder> {

    /**
     * May become null through setOrders. getItemCount then reports 0, so no row is bound.
     */
    private List<OrdersHistoryItem> orders;

    public OrdersHistoryAdapter() {
        super();
        this.orders = OrderDataManager.getInstance().getHistoryItems();
    }

    @Override
    public void onBindViewHolder(@NonNull OrdersHistoryViewHolder holder, int position) {
        holder.bind(orders.get(position), position);
    }

    @Override
    public OrdersHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created in code, not inflated, so the layout params are set here for the row to span the
        // list's width.
        FrameLayout historyItemView = new OrdersHistoryAddressView(parent.getContext());
        historyItemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new OrdersHistoryViewHolder(historyItemView);
    }

    public void setOrders(List<OrdersHistoryItem> orders) {
        // Sends no notify call. Without refresh, the list keeps showing the old rows.
        this.orders = orders;
    }

    /** The same as setOrders */
    public void setItems(List<OrdersHistoryItem> items) {
        setOrders(items);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Tells the list that the row at this position goes; the caller then removes the item from the
     * list it shares with this adapter. The rows below bind again, so that a tap reports the new
     * position of its row.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
        // Counts from getItemCount at the time of the call. With 5 items and position 1, rows from
        // 1 onward are rebound: max(0, 5 - 1 - 1) = 3. The max keeps the count from going negative
        // when the position is at or past the end.
        notifyItemRangeChanged(position, Math.max(0, getItemCount() - 1 - position));
    }

    @Override
    public int getItemCount() {
        return orders != null ? orders.size() : 0;
    }

    class OrdersHistoryViewHolder extends RecyclerView.ViewHolder {

        private final OrdersHistoryAddressView addressView;

        OrdersHistoryViewHolder(View itemView) {
            super(itemView);
            // The cast relies on onCreateViewHolder being the only place that creates these
            // holders.
            addressView = (OrdersHistoryAddressView) itemView;
        }

        void bind(OrdersHistoryItem orderHistoryItem, int position) {
            // A null item leaves the recycled view as it was and skips onItemBound.
            if (orderHistoryItem != null) {
                addressView.setOrdersHistoryItem(orderHistoryItem);
                // The display type is set before fillContainer, so the view fills itself in list
                // form.
                addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST);

                addressView.fillContainer();
                onItemBound(addressView, position);
            }
        }
    }
}
