package ru.zenrenix.taxophone.domain.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import retrofit2.Response;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.preferences.AppPreferences;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

/**
 * The push the app was opened with, and the push settings.
 * <p>
 * A push is a map of texts: "type" (order, bundle, auth, sharing, news, chat), "order_id",
 * "bundle_id", "state" (of the order), "vtm_id" (the group the push belongs to), "shared" ("true"
 * for an order shared with this client), "chat_message", and the news fields ("is_action", ...).
 * <p>
 * The push token of this install is registered with the server together with the client's choice
 * to get pushes (register_push_token).
 * <p>
 * A push that comes (onPushReceived, from PushMessagingService) shows as a notification; its tap
 * opens PushActivity with the push under PUSH_EXTRA, and PushActivity routes by the push's type.
 */
public class PushProvider {
    private static final String TYPE_ORDER = "order";
    private static final String TYPE_BUNDLE = "bundle";
    private static final String TYPE_AUTH = "auth";
    private static final String TYPE_SHARING = "sharing";
    private static final String TYPE_NEWS = "news";

    /** The extra of PushActivity's intent that holds the push (a HashMap of texts). */
    public static final String PUSH_EXTRA = "ru.zenrenix.taxophone.push_extra";

    private static final String CHANNEL_NEWS = "news";
    private static final String CHANNEL_DEFAULT = "default";

    private static final String PUSH_DISABLED = "push_disabled";
    private static final String PUSH_TOKEN = "push_token";

    private static PushProvider instance;

    private Map<String, String> extras;
    private String type;
    private String orderId;
    private String bundleId;
    private String orderState;
    private String chatNotification;
    private boolean vtmChanged;
    private boolean orderAborted;
    /** The push setting the server last accepted in this run, null before. */
    private Boolean syncedEnabled;

    private PushProvider() {
    }

    public static synchronized PushProvider getInstance() {
        if (instance == null) {
            instance = new PushProvider();
        }
        return instance;
    }

    // region The push

    /** Takes the fields of a push; null forgets the last one. */
    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
        orderId = extras != null ? extras.get("order_id") : null;
        bundleId = extras != null ? extras.get("bundle_id") : null;
        orderState = extras != null ? extras.get("state") : null;
        chatNotification = extras != null ? extras.get("chat_message") : null;
    }

    public Map<String, String> getPayload() {
        return extras;
    }

    public Map<String, String> getActionParams() {
        return extras;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** True when no push waits to be routed. */
    public boolean isHandled() {
        return type == null;
    }

    public boolean isOrderPush() {
        return TYPE_ORDER.equals(type);
    }

    public boolean isBundlePush() {
        return TYPE_BUNDLE.equals(type);
    }

    public boolean isAuthPush() {
        return TYPE_AUTH.equals(type);
    }

    public boolean isSharingPush() {
        return TYPE_SHARING.equals(type);
    }

    public boolean isNewsPush() {
        return TYPE_NEWS.equals(type);
    }

    public boolean hasNews() {
        return isNewsPush();
    }

    public boolean isNewsAvailable() {
        return isNewsPush();
    }

    public boolean hasUnreadNews() {
        return isNewsPush();
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public boolean hasOrder() {
        return !TextUtils.isEmpty(orderId);
    }

    /** The id of the special-transport order of a bundle push. */
    public String getOrderGuid() {
        return orderId;
    }

    public void setOrderGuid(String orderGuid) {
        this.orderId = orderGuid;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getBundleGuid() {
        return bundleId;
    }

    public void setBundleGuid(String bundleGuid) {
        this.bundleId = bundleGuid;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public void setOrderAborted(boolean orderAborted) {
        this.orderAborted = orderAborted;
    }

    public boolean isShared() {
        return extras != null && "true".equals(extras.get("shared"));
    }

    public boolean hasChatNotification() {
        return chatNotification != null;
    }

    public void setChatNotification(String chatNotification) {
        this.chatNotification = chatNotification;
    }

    /** The id of the group the push belongs to. */
    public String getVtmId() {
        return extras != null ? extras.get("vtm_id") : null;
    }

    /** True when the push belongs to another group than the chosen one. */
    public boolean isVtmChangeRequired() {
        String vtmId = getVtmId();
        return !TextUtils.isEmpty(vtmId) && !vtmId.equals(VtmGroupProvider.getInstance().getCurrentGroupId());
    }

    public boolean isVtmChanged() {
        return vtmChanged;
    }

    public void setVtmChanged(boolean vtmChanged) {
        this.vtmChanged = vtmChanged;
    }

    /**
     * A push came: a news push counts among the unread news of its group, and the push shows as a
     * notification whose tap opens PushActivity.
     */
    public void onPushReceived(Context context, Map<String, String> data) {
        boolean news = TYPE_NEWS.equals(data.get("type"));
        if (news) {
            NewsItem item = NewsRepository.getInstance().parseItem(data);
            if (item != null) {
                NewsRepository.getInstance().onNewsArrived(item);
            }
        }

        Intent intent = new Intent(context, PushActivity.class);
        intent.putExtra(PUSH_EXTRA, new HashMap<>(data));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int id = (int) System.currentTimeMillis();
        PendingIntent tap = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channel = news ? CHANNEL_NEWS : CHANNEL_DEFAULT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(channel, context.getString(news
                    ? R.string.push_provider_channel_name_news : R.string.push_provider_channel_name_default),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        String title = data.get("header") != null ? data.get("header") : data.get("title");
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_push_notification)
                .setContentTitle(title != null ? title : context.getString(R.string.app_name))
                .setContentText(data.get("body") != null ? data.get("body") : data.get("message"))
                .setAutoCancel(true)
                .setContentIntent(tap);
        NotificationManagerCompat.from(context).notify(id, notification.build());
    }

    // endregion

    // region Push settings

    public boolean isPushEnabled() {
        return !AppPreferences.getInstance().getBoolean(PUSH_DISABLED);
    }

    /** Stores the choice; a signed-in client's choice also goes to the server. */
    public void setPushEnabled(boolean enabled) {
        AppPreferences.getInstance().putBoolean(PUSH_DISABLED, !enabled);
        if (AuthManager.getInstance().hasAuthToken()) {
            sync(true)
                    .subscribeOn(Schedulers.io())
                    .subscribe(synced -> { }, AppLogger.getInstance()::logCaughtError);
        }
    }

    /**
     * Registers the push token and the push setting with the server; unless forced, only when the
     * server does not have this setting yet. True when the server accepted it.
     */
    public Single<Boolean> sync(boolean force) {
        boolean enabled = isPushEnabled();
        if (!force && Boolean.valueOf(enabled).equals(syncedEnabled)) {
            return Single.just(true);
        }
        return Single.fromCallable(() -> {
            Response<JsonObject> response = ZenreNixApi.getInstance().request("register_push_token",
                    "auth_token", AuthManager.getInstance().getSavedUserId(),
                    "token", getPushToken(),
                    "enabled", enabled);
            if (response == null || !response.isSuccessful() || response.body() == null) {
                throw new IOException("register_push_token: no answer");
            }
            boolean accepted = response.body().get("code").getAsInt() == 0;
            if (accepted) {
                syncedEnabled = enabled;
            }
            return accepted;
        });
    }

    /** A new push token of this install (from PushMessagingService): a signed-in client's goes to the server. */
    public void setPushToken(String token) {
        AppPreferences.getInstance().putString(PUSH_TOKEN, token);
        if (AuthManager.getInstance().hasAuthToken()) {
            sync(true)
                    .subscribeOn(Schedulers.io())
                    .subscribe(synced -> { }, AppLogger.getInstance()::logCaughtError);
        }
    }

    /** The push token of this install: the messaging service's, or one made once until it gives one. */
    private synchronized String getPushToken() {
        String token = AppPreferences.getInstance().getString(PUSH_TOKEN);
        if (token == null) {
            token = UUID.randomUUID().toString();
            AppPreferences.getInstance().putString(PUSH_TOKEN, token);
        }
        return token;
    }

    // endregion
}
