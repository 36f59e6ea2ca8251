package ru.zenrenix.taxophone.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.OrderHistoryDetailFragment;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The options of an order in the history. Each option reports the order to the listener method
 * that the history screen carries it out with (the method names there do not tell the action):
 * track - onMapClicked, chat with the driver - onFeedbackRequested, repeat the way back -
 * onShareRequested, a new order from the departure - onCancelRequested, a new order to the
 * arrival - onHistoryItemDeleted, delete from the history - onCrewDetailsRequested.
 */
public class OrderHistoryOptionsDialog extends BaseDialogFragment {

    private OrdersHistoryItem historyItem;
    private OrderHistoryDetailFragment.ActionListener listener;

    public void setHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
    }

    public void setListener(OrderHistoryDetailFragment.ActionListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_order_history_options, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setButtonAction(view, R.id.dialog_track_button, () -> listener.onMapClicked(historyItem));
        setButtonAction(view, R.id.dialog_chat_button, () -> listener.onFeedbackRequested(historyItem));
        setButtonAction(view, R.id.dialog_reverse_button, () -> listener.onShareRequested(historyItem));
        setButtonAction(view, R.id.dialog_departure_button, () -> listener.onCancelRequested(historyItem));
        setButtonAction(view, R.id.dialog_arrival_button, () -> listener.onHistoryItemDeleted(historyItem));
        setButtonAction(view, R.id.dialog_delete_button, () -> listener.onCrewDetailsRequested(historyItem));
    }
}
