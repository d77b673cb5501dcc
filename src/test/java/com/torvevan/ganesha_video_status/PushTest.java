/*
 * Exercises PushMessagingService under Robolectric. push fakes the app's process importance, which
 * decides between background and foreground, then delivers a data message with fixed fields. The
 * tests check the posted notification's channel, text, style and tap intent, the picture style for
 * a reachable image, and the outcome of tapping it. They also cover the foreground broadcast path
 * and the silent handling of an empty message.
 */
package com.torvevan.ganesha_video_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.torvevan.ganesha_video_status.utils.ContentUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The "com." prefix matters, because the store page is opened only for names that start with
     * "com.".
     */
    static final String PROMOTED = "com.example.promoted";
    PushMessagingService service;
    NotificationManager notifications;

    @Before
    public void createService() {
        service = Robolectric.setupService(PushMessagingService.class);
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void push(boolean appInForeground, String message, String image) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(service.getPackageName(), 1,
                new String[]{service.getPackageName()});
        // Foreground importance makes the service broadcast; cached importance makes it post a
        // notification.
        process.importance = appInForeground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        Map<String, String> data = new HashMap<>();
        data.put("title", "New app");
        data.put("message", message);
        data.put("timestamp", "2026-08-01 10:00:00");
        data.put("type", "app");
        data.put("notification_message", PROMOTED);
        // Leaving the key out tests the no-image path, where data.get("image") is null.
        if (image != null) {
            data.put("image", image);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    private Notification posted() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Exactly one notification must be present, so tests that push more than once cancel
        // everything in between.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String template(Notification notification) {
        // The template extra holds the class name of the notification's style.
        return notification.extras.getString(Notification.EXTRA_TEMPLATE);
    }

    @Test
    public void backgroundPushPostsANotificationThatOpensMainActivity() {
        push(false, "Try it", null);
        Notification notification = posted();
        assertEquals("Notification", notification.getChannelId());
        assertEquals("New app", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Try it", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without an image the notification uses the inbox style.
        assertEquals(Notification.InboxStyle.class.getName(), template(notification));
        // getSavedIntent reveals the intent the PendingIntent will launch when tapped.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(PROMOTED, tap.getStringExtra("notification_message"));
    }

    @Test
    public void pushWithAnImageShowsThePictureElseThePlainNotification() throws Exception {
        try (LocalContentServer server = new LocalContentServer()) {
            // A real JPEG is copied, because a reachable but undecodable file would not exercise
            // the picture style.
            Files.copy(Paths.get("stubs/sample", ContentUrls.categoryName, "Ganesh Aarti.jpg"),
                    new File(server.category, "offer.jpg").toPath());
            // The category name contains a space, which is encoded as %20 so the URL is valid.
            String folderUrl = server.url + ContentUrls.categoryName.replace(" ", "%20") + "/";
            push(false, "Try it", folderUrl + "offer.jpg");
            assertEquals(Notification.BigPictureStyle.class.getName(), template(posted()));
            // A decoded image also becomes the large icon.
            assertNotNull(posted().getLargeIcon());

            notifications.cancelAll();
            // A URL that the server cannot serve falls back to the inbox style rather than posting
            // nothing.
            push(false, "Try it", folderUrl + "missing.jpg");
            assertEquals(Notification.InboxStyle.class.getName(), template(posted()));

            notifications.cancelAll();
            // A string that is not a URL falls back the same way.
            push(false, "Try it", "offer image");
            assertEquals(Notification.InboxStyle.class.getName(), template(posted()));
        }
    }

    @Test
    public void tappingThePushLogsItAndOpensThePromotedAppsStorePage() {
        push(false, "Try it", null);
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        // Starting MainActivity with the tap's intent reproduces what the user's tap does.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("market://details?id=" + PROMOTED, shadowOf(main).getNextStartedActivity().getDataString());
        // The FirebaseAnalytics log line must name the promoted package.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains(PROMOTED));
    }

    @Test
    public void foregroundPushOpensTheStorePageWithoutANotification() {
        // The activity is created first so that a receiver for the local broadcast exists before
        // the push arrives.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        push(true, "Try it", null);
        // LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so the
        // looper must run before the store intent appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + PROMOTED, shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pushWithAnEmptyMessageShowsNothing() {
        // An empty message gives no notification even in the background.
        push(false, "", null);
        assertEquals(0, shadowOf(notifications).size());
    }
}
