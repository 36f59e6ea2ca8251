package ru.zenrenix.taxophone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.history.OrderDataManager;
import ru.zenrenix.taxophone.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.adapters.OrdersHistoryAdapter;

/**
 * The list of the client's past orders, as OrderDataManager holds them. A tap on an order asks
 * the listener for its details; each time the list shows again, the listener puts the list title
 * back.
 */
public class OrdersListFragment extends BaseFragment {

    public interface Listener extends OrderHistoryDetailFragment.ActionListener {
        void onTitleReset();
    }

    private Listener listener;
    private OrdersHistoryAdapter adapter;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Null until the fragment's view has been created.
     */
    public OrdersHistoryAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.orders_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new OrdersHistoryAdapter();
        adapter.setOnItemClickListener(this::onOrderClick);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listener != null) {
            listener.onTitleReset();
        }
    }

    private void onOrderClick(int position) {
        List<OrdersHistoryItem> items = OrderDataManager.getInstance().getHistoryItems();
        // The position comes from the row bound for it; the list may have shrunk since.
        if (listener != null && items != null && position >= 0 && position < items.size()) {
            listener.onAddressRequested(items.get(position));
        }
    }
}
