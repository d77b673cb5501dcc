/*
 * Handles incoming push messages, whose data map carries title, message, timestamp, type, image
 * and the promoted package under "notification_message". If NotificationHelper reports the app in
 * the background, it posts a notification whose tap opens MainActivity with that package.
 * Otherwise it sends a local "pushNotification" broadcast carrying the package, and no
 * notification is posted.
 */
package com.torvevan.ganesha_video_status;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torvevan.ganesha_video_status.utils.NotificationHelper;

import java.util.Map;

/**
 * Receives pushes. In the background it posts a notification that opens MainActivity; in the
 * foreground it hands the promoted package to AppActions' receiver by a local broadcast.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Map.get gives null when the key is absent, and that null is passed on unchanged in
        // either branch.
        String promotedPackage = data.get("notification_message");
        if (NotificationHelper.isAppInBackground(getApplicationContext())) {
            // The extra put on this intent is what MainActivity receives when the notification is
            // tapped.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("notification_message", promotedPackage);
            // Without an image this is sendNotification: the helper checks the URL itself.
            new NotificationHelper(getApplicationContext()).sendNotificationWithImage(data.get("title"),
                    data.get("message"), data.get("timestamp"), data.get("type"), intent, data.get("image"));
        } else {
            // LocalBroadcastManager delivers only within this process, so a receiver registered
            // there must exist to act on it; PushTest creates MainActivity before pushing for this
            // reason.
            Intent pushNotification = new Intent("pushNotification");
            pushNotification.putExtra("notification_message", promotedPackage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        }
    }
}
