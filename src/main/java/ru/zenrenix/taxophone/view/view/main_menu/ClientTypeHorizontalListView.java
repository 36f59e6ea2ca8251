/*
 * Shows the account's clients in a horizontal RecyclerView and, while selectable, lets the user
 * switch the selected client. The list comes from the AccountHolder singleton. It is loaded at
 * construction, reloaded by fillContainer whenever AccountHolder emits a client change, and each
 * reload scrolls to the selected client. A tap passes through onItemClick and waits 100 ms.
 * selectClient then stores the new client, forces a crew type reload and notifies the listener.
 * The client-change subscription lives from construction until unsubscribe, which the owner must
 * call to dispose it.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.view.adapters.ClientTypeAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class ClientTypeHorizontalListView extends BaseViewContainerLayout {

    private RecyclerView recyclerView;

    /**
     * Kept so that unsubscribe can dispose it; set to null after disposal.
     */
    private Disposable subscription;

    private ClientTypeAdapter adapter;

    private ClientTypeListener listener;

    /**
     * False by default, so taps and list scrolling are blocked until setSelectable(true) is
     * called.
     */
    private boolean selectable;

    public ClientTypeHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_client_type_horizontal_list_view, this, true);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.addOnItemTouchListener(getOnItemTouchListener());

        setupAdapter();
        setupLayoutManager();
        subscribeToUserChanges();
    }

    private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
        return new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // This listener only reports touches. The inherited onInterceptTouchEvent returns
                // false, so the RecyclerView still handles the gesture itself.
                int action = e.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    if (listener != null) {
                        listener.onTouchStart();
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (listener != null) {
                        listener.onTouchEnd();
                    }
                }
                return super.onInterceptTouchEvent(rv, e);
            }
        };
    }

    /**
     * Returns the index of the first non-null client equal to the selected one. It returns 0 when
     * the list or the selection is null or when nothing matches. For example, clients [A, B, C]
     * with B selected give 1.
     */
    private int getPositionOfSelectedClientInfo() {
        List<BonusInfo> clientInfoList = AccountHolder.getInstance().getClients();
        if (clientInfoList == null) {
            return 0;
        }

        BonusInfo selected = AccountHolder.getInstance().getSelectedClient();
        if (selected == null) {
            return 0;
        }

        final int size = clientInfoList.size();
        for (int i = 0; i < size; i++) {
            BonusInfo temp = clientInfoList.get(i);
            if (temp == null) {
                continue;
            }

            if (temp.equals(selected)) {
                return i;
            }
        }

        return 0;
    }

    private void setupLayoutManager() {
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(),
                RecyclerView.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // While not selectable, this consumes touches that reach the RecyclerView itself, which
        // stops it from scrolling. Item taps are checked again in onItemClick.
        recyclerView.setOnTouchListener((view, motionEvent) -> onTouch(view, motionEvent));
    }

    private void setupAdapter() {
        adapter = new ClientTypeAdapter();

        final AccountHolder accountHolder = AccountHolder.getInstance();
        // The items are loaded once here, and fillContainer replaces them on each client change.
        adapter.setItems(accountHolder.getClients());
        adapter.setOnItemClickListener((position) -> onItemClick(accountHolder, position));
    }

    private boolean onTouch(View v, MotionEvent event) {
        return !selectable;
    }

    private void selectClient(AccountHolder accountHolder, int position) {
        // The user is marked authorized before the tap is checked, so this runs even when the
        // tapped client is already selected.
        AuthManager.getInstance().setAuthorized(true);
        BonusInfo clientInfo = accountHolder.getClients().get(position);

        BonusInfo selectedClientInfo = AccountHolder.getInstance().getSelectedClient();

        // Acts only when the tapped client differs from a non-null current selection. Tapping the
        // selected client, or having no selection at all, changes nothing. For example, with A
        // selected, tapping C at position 2 selects C and scrolls to 2.
        if (clientInfo != null && selectedClientInfo != null && !selectedClientInfo.equals(clientInfo)) {
            accountHolder.setSelectedClient(clientInfo);
            CrewTypeManager.getInstance().setReloadRequired(true);
            CrewTypeManager.getInstance().refresh();
            adapter.notifyDataSetChanged();
            // Any stops-disabled setting is reset whenever the client changes.
            if (AppSettings.getInstance().isStopsDisabled()) {
                AppSettings.getInstance().resetStopsDisabled();
            }
            int positionOfSelectedClientInfo = getPositionOfSelectedClientInfo();
            recyclerView.smoothScrollToPosition(positionOfSelectedClientInfo);

            if (listener != null) {
                listener.onClientChanged();
            }

            notifyUserChanged();
        }
    }

    private void onItemClick(AccountHolder accountHolder, int position) {
        if (selectable) {
            // Selection runs 100 ms after the tap, through a Handler on the calling thread's
            // Looper. selectable is checked at tap time, not when the delayed call runs.
            new Handler().postDelayed(() -> selectClient(accountHolder, position), 100);
        }
    }

    /**
     * The emitted client is ignored; the whole list is reloaded from AccountHolder.
     */
    private void onUserLoaded(BonusInfo info) throws Exception {
        fillContainer();
    }

    private void notifyUserChanged() {
        Analytics.getInstance().logEvent("on_user_change", new Bundle());
    }

    private void subscribeToUserChanges() {
        subscription = AccountHolder.getInstance()
                .getClientChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUserLoaded,
                        t -> AppLogger.getInstance().logError(t));
    }

    @Override
    protected void fillContainer() {
        // Replaces the adapter items and redraws them all, then scrolls to the selected client, or
        // to 0 when none matches.
        adapter.setItems(AccountHolder.getInstance().getClients());
        adapter.notifyDataSetChanged();
        final int position = getPositionOfSelectedClientInfo();

        recyclerView.smoothScrollToPosition(position);
    }

    public void unsubscribe() {
        // Repeat calls do nothing, because the field is set to null after disposal.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    public void setListener(ClientTypeListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // A non-selectable list is dimmed to 55% opacity.
        float alpha = selectable ? 1f : 0.55f;
        setAlpha(alpha);
    }

    /**
     * onTouchStart and onTouchEnd mirror ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the list;
     * onClientChanged follows a completed client switch.
     */
    public interface ClientTypeListener {
        void onClientChanged();

        void onTouchStart();

        void onTouchEnd();
    }
}
