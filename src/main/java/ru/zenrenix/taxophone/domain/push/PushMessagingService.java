package ru.zenrenix.taxophone.domain.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The pushes of this install (Firebase Cloud Messaging): a message that comes shows through
 * PushProvider, and a new push token goes to the server with the push setting.
 */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        PushProvider.getInstance().onPushReceived(this, message.getData());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        PushProvider.getInstance().setPushToken(token);
    }
}
