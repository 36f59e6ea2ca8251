package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.domain.push.PushMessagingService;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrderCreationTest;

/**
 * Pushes come while the app runs, through the messaging service the manifest declares (as does a new push token,
 * which the server gets): each shows as a notification whose tap opens PushActivity, which routes by the push's type;
 * a second push to the open PushActivity routes by its own data.
 */
@RunWith(RobolectricTestRunner.class)
public class PushEntryTest {
    private static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void aNewsPushOpensTheNewsList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        // The current group id is read once and then used as the news push's tm_key and for both
        // unread counts, so all three refer to one group.
        String group = VtmGroupProvider.getInstance().getCurrentGroupId();

        // the host gives the install a new push token: the server gets it for the signed-in client
        messagingService(app).onNewToken("fcm-token-2");
        // The token reaches the server off this thread, so this waits up to 100 rounds of 50 ms,
        // about five seconds, for the server's token for the phone to match before asserting.
        for (int i = 0; i < 100 && !"fcm-token-2".equals(stand.server.config.pushTokens.get(PHONE)); i++) {
            Thread.sleep(50);
        }
        assertEquals("fcm-token-2", stand.server.config.pushTokens.get(PHONE));

        Map<String, String> sharing = new HashMap<>();
        sharing.put("type", "sharing");
        Intent tap = tapTheNotificationOf(app, sharing);
        ActivityController<PushActivity> push = Robolectric.buildActivity(PushActivity.class, tap).setup();
        Intent next = InitialActivityTest.nextStarted(push.get());
        assertNotNull("a sharing push routes", next);
        assertEquals(SharingActivity.class.getName(), next.getComponent().getClassName());

        Map<String, String> news = new HashMap<>();
        news.put("type", "news");
        news.put("news_id", "7");
        news.put("header", "Night rides");
        news.put("body", "Night rides are cheaper this week.");
        news.put("tm_key", group);
        news.put("create_time", "20261215040000");
        news.put("is_action", "true");
        // The count is taken before the push so the check at the end can expect exactly one more.
        long unread = NewsRepository.getInstance().getUnreadCount(group);
        tap = tapTheNotificationOf(app, news);
        // newIntent gives the second tap to the same PushActivity, which must route by the new
        // intent's data rather than the data it was created with.
        push.newIntent(tap);
        next = InitialActivityTest.nextStarted(push.get());
        assertNotNull("a news push routes", next);
        assertEquals(NewsActivity.class.getName(), next.getComponent().getClassName());
        // With is_action true, the route gives action_mode 1, so the promotions show first.
        assertEquals("the promotions first", 1, next.getIntExtra("action_mode", 0));
        // Storing the pushed news does not happen on this thread, so this polls up to about five
        // seconds for the count to move before the final assert.
        for (int i = 0; i < 100 && NewsRepository.getInstance().getUnreadCount(group) == unread; i++) {
            Thread.sleep(50);
        }
        assertEquals("the pushed news counts unread", unread + 1, NewsRepository.getInstance().getUnreadCount(group));
    }

    /** The messaging service of the app as the host finds it: the one the manifest declares for the pushes. */
    static PushMessagingService messagingService(Context context) {
        // Resolving the messaging event action within the app's package checks that the manifest
        // declares exactly this class; the instance returned below is built separately by
        // Robolectric, not taken from the resolution.
        ResolveInfo declared = context.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        assertNotNull("a messaging service is declared", declared);
        assertEquals(PushMessagingService.class.getName(), declared.serviceInfo.name);
        return Robolectric.buildService(PushMessagingService.class).create().get();
    }

    /**
     * The push comes to the messaging service as the host delivers it; gives the intent that the tap on its
     * notification starts.
     */
    public static Intent tapTheNotificationOf(Context context, Map<String, String> data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counting before and after makes sure this message added exactly one notification, even
        // when earlier pushes left theirs shown.
        int before = shadowOf(manager).getAllNotifications().size();
        // A message id from nanoTime keeps each built message distinct.
        messagingService(context).onMessageReceived(new RemoteMessage.Builder("taxophone@fcm.googleapis.com")
                .setMessageId("m" + System.nanoTime()).setData(data).build());
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals("the push shows", before + 1, shown.size());
        // Every shown notification is searched because earlier ones remain; the match is by the
        // data map stored in PUSH_EXTRA, so of two pushes with equal data, the first one found is
        // returned.
        for (Notification notification : shown) {
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            if (data.equals(intent.getSerializableExtra(PushProvider.PUSH_EXTRA))) {
                assertEquals(PushActivity.class.getName(), intent.getComponent().getClassName());
                return intent;
            }
        }
        throw new AssertionError("no notification of the push");
    }
}
