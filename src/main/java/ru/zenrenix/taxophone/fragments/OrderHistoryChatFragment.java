/*
 * Hosts a ChatView in history mode for one order history item. The host passes the item and
 * listener through setters, and onResume pushes both into the view, shows it, fills it, and asks
 * an OrdersHistoryActivity host to show its chat top bar. onPause hides the view again and
 * onDestroy releases it, so each resume rebuilds the chat from the latest item.
 */
package ru.zenrenix.taxophone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

public class OrderHistoryChatFragment extends BaseFragment {

    private ChatView chatView;

    private OrdersHistoryItem historyItem;
    private ChatView.ChatViewListener listener;

    public void setListener(ChatView.ChatViewListener listener) {
        this.listener = listener;
    }

    public void setHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_history_chat, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chatView = view.findViewById(R.id.chat_view);
        // The work mode is set once per view creation, before any resume fills the view.
        chatView.setWorkMode(ChatView.WorkMode.HISTORY);
    }

    @Override
    public void onResume() {
        super.onResume();

        // chatView is null until onViewCreated; the setters can be called earlier because the
        // values are only applied here.
        if (chatView != null) {
            chatView.setListener(listener);
            chatView.setHistoryItem(historyItem);
            chatView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
            chatView.fillContainer();
        }

        // The top bar call is made only when the host is an OrdersHistoryActivity; any other host
        // gets no bar change.
        if (getActivity() instanceof OrdersHistoryActivity){
            ((OrdersHistoryActivity) getActivity()).showChatTopBar();
        }
    }

    @Override
    public void onPause() {
        chatView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (chatView != null){
            chatView.release();
        }

        super.onDestroy();
    }
}
