package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;

/**
 * The chat with the driver. With an active order (STATE) the messages are the order's, a text
 * typed is handed to the listener to send, and a point of the map can be sent too. For a past
 * order (HISTORY) the messages are loaded from the server and only shown; the map button then
 * shows where the driver was.
 */
public class ChatView extends BaseViewContainerLayout {

    /**
     * The order screen and the history screen hear different events of the chat, so each event
     * has a default and every host overrides those it acts on. The order screen's names for the
     * events both hear (closeChat, onShowMap) lead to the history screen's names by default.
     */
    public interface ChatViewListener {
        /**
         * The typed text is to be sent to the driver.
         */
        default void sendChatMessage(String message) {
        }

        /**
         * The chat was left with its back button.
         */
        default void closeChat() {
            onChatClosed();
        }

        default void onChatClosed() {
        }

        /**
         * A point of the map is to be shown: CHAT to pick one to send, DRIVER_LOCATION to see the
         * driver's.
         */
        default void onShowMap(MarkersDisplayType type) {
            onDriverCoordsRequested(type);
        }

        default void onDriverCoordsRequested(MarkersDisplayType markersType) {
        }

        /**
         * The messages were loaded again; the host passes them on with setMessages.
         */
        default void onChatMessagesReceived() {
        }

        default void onLoadingStarted() {
        }

        default void onLoadingFinished() {
        }

        /**
         * True when the host dealt with the error; otherwise the chat shows that loading failed.
         */
        default boolean onError(Throwable error) {
            return false;
        }

        default void onChatOpened() {
        }

        /**
         * Every message shown is now read.
         */
        default void onMessagesRead() {
        }
    }

    public enum WorkMode {
        STATE,
        HISTORY
    }

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final List<String> messages = new ArrayList<>();

    private TopBarView topBar;
    private NestedScrollView messagesScroll;
    private LinearLayout messagesList;
    private TextView emptyView;
    private TextView noInternetView;
    private ProgressBar progressBar;
    private View inputPanel;
    private EditText input;
    private View sendButton;

    private ChatViewListener listener;
    private WorkMode workMode = WorkMode.STATE;
    private OrderAccelerationsView.DisplayState displayState = OrderAccelerationsView.DisplayState.HIDDEN;
    private Order createdOrder;
    private Crew crew;
    private OrdersHistoryItem historyItem;
    private boolean internetAvailable = true;
    /**
     * How many of the messages have been seen.
     */
    private int readCount;

    public ChatView(Context context) {
        super(context);
        initView();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_view, this, true);

        topBar = findViewById(R.id.top_bar_view);
        messagesScroll = findViewById(R.id.chat_messages_scroll);
        messagesList = findViewById(R.id.chat_messages);
        emptyView = findViewById(R.id.chat_empty);
        noInternetView = findViewById(R.id.chat_no_internet);
        progressBar = findViewById(R.id.chat_progress);
        inputPanel = findViewById(R.id.chat_input_panel);
        input = findViewById(R.id.chat_input);
        sendButton = findViewById(R.id.chat_send);

        topBar.setShouldShowTitle(true);
        topBar.setBackButtonVisibility(true, false);
        topBar.setBackgroundType(MarkerColor.WHITE);
        topBar.setBackBackgroundType(MarkerColor.WHITE);
        topBar.setClickListener(view -> {
            if (listener != null) {
                listener.closeChat();
            }
        });

        sendButton.setOnClickListener(view -> sendMessage());
        findViewById(R.id.chat_map_point).setOnClickListener(view -> {
            if (listener != null) {
                listener.onShowMap(workMode == WorkMode.HISTORY
                        ? MarkersDisplayType.DRIVER_LOCATION : MarkersDisplayType.CHAT);
            }
        });
    }

    public void setListener(ChatViewListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public OrderAccelerationsView.DisplayState getDisplayState() {
        return displayState;
    }

    public void setDisplayState(OrderAccelerationsView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setCreatedOrder(Order order) {
        this.createdOrder = order;
    }

    public void setCrewInfo(Crew crew) {
        this.crew = crew;
        updateTitle();
    }

    public void setHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
    }

    /**
     * The messages of the order's chat, all shown; those added while the chat is hidden are
     * unread.
     */
    public void setMessages(List<String> newMessages) {
        messages.clear();
        if (newMessages != null) {
            messages.addAll(newMessages);
        }
        if (displayState == OrderAccelerationsView.DisplayState.VISIBLE) {
            markRead();
        }
        showMessages();
    }

    /**
     * The messages not yet seen; none while the chat is shown.
     */
    public int getUnreadCount() {
        return Math.max(messages.size() - readCount, 0);
    }

    /**
     * The chat has just been shown: every message is read now.
     */
    public void onShown() {
        fillContainer();
        markRead();
        if (listener != null) {
            listener.onChatOpened();
        }
    }

    public void setInternetAvailable(boolean available) {
        internetAvailable = available;
        noInternetView.setVisibility(available ? GONE : VISIBLE);
        sendButton.setEnabled(available && createdOrder != null && OrderManager.getInstance().isChatAllowed());
    }

    /**
     * Takes the order's messages again (STATE) or loads the past order's chat again (HISTORY).
     */
    public void reloadMessages() {
        if (workMode == WorkMode.HISTORY) {
            loadHistoryMessages();
        } else {
            setMessages(OrderManager.getInstance().getChatMessages());
            if (listener != null) {
                listener.onChatMessagesReceived();
            }
        }
    }

    /**
     * Stops the loads still running.
     */
    public void release() {
        disposables.clear();
    }

    @Override
    public void fillContainer() {
        updateTitle();
        boolean history = workMode == WorkMode.HISTORY;
        inputPanel.setVisibility(history ? GONE : VISIBLE);
        // Writing is possible only for an order that exists and lets the client write.
        boolean canWrite = createdOrder != null && OrderManager.getInstance().isChatAllowed();
        input.setEnabled(canWrite);
        sendButton.setEnabled(canWrite && internetAvailable);

        if (history) {
            loadHistoryMessages();
        } else {
            setMessages(OrderManager.getInstance().getChatMessages());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        hideKeyboard(input);
        super.onDetachedFromWindow();
    }

    private void updateTitle() {
        Crew titleCrew = crew != null ? crew : (historyItem != null ? historyItem.getAssignedCrew() : null);
        String title = titleCrew != null && !TextUtils.isEmpty(titleCrew.getDriverName())
                ? titleCrew.getDriverName() : getContext().getString(R.string.chat_view_title);
        topBar.setTitle(title);
        topBar.fillContainer();
    }

    private void markRead() {
        if (readCount != messages.size()) {
            readCount = messages.size();
            if (listener != null) {
                listener.onMessagesRead();
            }
        }
    }

    private void showMessages() {
        messagesList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (String message : messages) {
            TextView messageView = (TextView) inflater.inflate(R.layout.list_item_chat_message, messagesList, false);
            messageView.setText(message);
            messagesList.addView(messageView);
        }
        emptyView.setVisibility(messages.isEmpty() ? VISIBLE : GONE);
        messagesScroll.post(() -> messagesScroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * The text is handed to the listener and joins the order's messages at once.
     */
    private void sendMessage() {
        String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text) || listener == null) {
            return;
        }
        listener.sendChatMessage(text);
        input.setText(null);

        List<String> orderMessages = OrderManager.getInstance().getChatMessages();
        orderMessages.add(text);
        setMessages(orderMessages);
    }

    private void loadHistoryMessages() {
        if (historyItem == null) {
            return;
        }
        long orderId = historyItem.getOrderId();
        progressBar.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onLoadingStarted();
        }
        disposables.add(Single.fromCallable(() -> requestChat(orderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onHistoryLoaded, this::onHistoryError));
    }

    private void onHistoryLoaded(List<String> loaded) {
        progressBar.setVisibility(GONE);
        emptyView.setText(R.string.chat_view_empty);
        setMessages(loaded);
        if (listener != null) {
            listener.onLoadingFinished();
        }
    }

    private void onHistoryError(Throwable error) {
        progressBar.setVisibility(GONE);
        AppLogger.getInstance().logCaughtError(error);
        if (listener != null) {
            listener.onLoadingFinished();
        }
        if (listener == null || !listener.onError(error)) {
            messages.clear();
            showMessages();
            emptyView.setText(R.string.chat_view_load_error);
        }
    }

    /**
     * The messages of a past order (get_order_chat: {"messages": ["...", ...]}).
     */
    private static List<String> requestChat(long orderId) throws IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance().request("get_order_chat",
                "auth_token", AuthManager.getInstance().getSavedUserId(),
                "order_id", orderId);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("get_order_chat: no answer");
        }
        JsonObject json = response.body();
        int code = json.get("code").getAsInt();
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonObject data = json.has("data") ? json.getAsJsonObject("data") : new JsonObject();
        List<String> loaded = new Gson().fromJson(data.get("messages"), new TypeToken<List<String>>() { }.getType());
        return loaded != null ? loaded : new ArrayList<>();
    }
}
