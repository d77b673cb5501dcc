/*
 * Posts push notifications on its own channel, created in the constructor. It uses a big-picture
 * layout when an image URL downloads to a bitmap, and an inbox-style plain layout otherwise.
 * sendNotificationWithImage is the one entry point (sendNotification passes no image): it picks a
 * random ID, builds the tap PendingIntent and the sound URI, and hands them to showBigNotification
 * or showPlainNotification. downloadBitmap does blocking network work, so an image URL must not be
 * sent from the main thread. isAppInBackground and parseDate are static and need no instance.
 */
package com.torvevan.ganesha_video_status.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.torvevan.ganesha_video_status.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class NotificationHelper {
    private Context context;
    /**
     * The channel and every builder here use this ID.
     */
    String channelId = "Notification";

    public NotificationHelper(Context context) {
        // Set before the channel is created, because createNotificationChannel reads the app name
        // through this.context.
        this.context = context;
        createNotificationChannel(context);
    }

    private void showBigNotification(Bitmap bitmap, NotificationCompat.Builder builder, int icon, String title,
                                     String message, String timeStamp, PendingIntent resultPendingIntent,
                                     Uri alarmSound, int UID) {
        // The summary line is the message with HTML stripped.
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString());
        bigPictureStyle.bigPicture(bitmap);
        // setWhen is called twice and the later call wins, so the time shown is
        // parseDate(timeStamp), which is 0 when the timestamp doesn't parse.
        Notification notification = builder.setSmallIcon(R.drawable.ic_notification)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSound(alarmSound)
                .setWhen(parseDate(timeStamp))
                .setContentText(message)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setLargeIcon(bitmap)
                .setStyle(bigPictureStyle)
                .build();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // A later post with the same UID replaces this notification.
        notificationManager.notify(UID, notification);
    }


    private void showPlainNotification(NotificationCompat.Builder builder, int icon, String title,
                                       String message, String timeStamp, PendingIntent resultPendingIntent,
                                       Uri alarmSound, int UID) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(message);
        // Same chain as the big layout, without the picture; the large icon is decoded from the
        // icon resource argument.
        Notification notification = builder.setSmallIcon(R.drawable.ic_notification)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSound(alarmSound)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setWhen(parseDate(timeStamp))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                .setContentText(message)
                .setStyle(inboxStyle)
                .build();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(UID, notification);
    }

    /**
     * Method checks if the app is in background or not
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isInBackground;
        // Newer than KITKAT_WATCH, the app counts as foreground only if a process at foreground
        // importance lists this package. Older versions compare only the top activity of the
        // newest task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            isInBackground = true;
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
            isInBackground = cn.getPackageName().equals(context.getPackageName()) ? false : true;
        }

        return isInBackground;
    }

    /**
     * Downloading push notification image before displaying it in
     * the notification tray
     */
    public Bitmap downloadBitmap(String urlString) {
        // Returns null on an IO error or when the stream isn't a decodable image; an opened
        // connection is disconnected in finally either way.
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return bitmap;
    }

    /*
     * Playing notification sound
     */
    public void playSound() {
        // Plays res/raw/notification as a ringtone; any exception is printed and ignored.
        try {
            String path = "android.resource://" + context.getPackageName() + "/raw/notification";
            Uri alarmSound = Uri.parse(path);
            Ringtone ringtone = RingtoneManager.getRingtone(context, alarmSound);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" timestamp into milliseconds, 0 if it can't be parsed
     */
    public static long parseDate(String dateStr) {
        long when = 0;
        // The format uses the default time zone; on a ParseException the trace is printed and when
        // stays 0.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = fmt.parse(dateStr);
            when = date.getTime();
            return when;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return when;
    }

    public void sendNotification(String title, String message, String timeStamp,
                                 String msgType, Intent intent) {
        sendNotificationWithImage(title, message, timeStamp, msgType, intent, null);
    }

    /**
     * Showing notification, with an image when an image url is given
     */
    public void sendNotificationWithImage(String title, String message, String timeStamp,
                                          String msgType, Intent intent, String imageUrl) {
        // A null or empty message posts nothing.
        if (TextUtils.isEmpty(message))
            return;
        Random random = new Random();
        // UID falls in 1 to 1000 and serves as both notification ID and PendingIntent request
        // code.
        int UID = random.nextInt(1000) + 1;
        // Go to Activity while notification clicked
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The caller's intent is changed in place: its flags are replaced and UID is added as an
        // extra.
        intent.putExtra("UID", UID);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code before the
        // new one is made.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, UID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/notification");

        // Checking if an image url is given
        if (!TextUtils.isEmpty(imageUrl)) {
            // If image url is not empty.. trying to downloading.. incase url is broken or bitmap is null we are showing without image
            if (imageUrl != null && imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {
                // Only strings longer than 4 characters that match WEB_URL are fetched; a failed
                // fetch or a non-URL falls back to the plain layout.
                Bitmap bitmap = downloadBitmap(imageUrl);
                if (bitmap != null) {
                    // successfully downloaded image
                    showBigNotification(bitmap, builder, R.mipmap.ic_launcher, title, message, timeStamp, resultPendingIntent, alarmSound, UID);
                } else {
                    // broken url hence show without image
                    showPlainNotification(builder, R.mipmap.ic_launcher, title, message, timeStamp, resultPendingIntent, alarmSound, UID);
                }
            } else {
                // not a web url: show without image
                showPlainNotification(builder, R.mipmap.ic_launcher, title, message, timeStamp, resultPendingIntent, alarmSound, UID);
            }
        } else {  // no image: plain notification with sound
            // Only this no-image branch also plays the sound through playSound.
            showPlainNotification(builder, R.mipmap.ic_launcher, title, message, timeStamp, resultPendingIntent, alarmSound, UID);
            playSound();
        }
    }

    public void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // The name and description come from this.context while the manager comes from the
        // argument; the constructor passes the same Context to both.
        CharSequence name = this.context.getString(R.string.app_name);
        String description =  this.context.getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

}
