/*
 * Gathers app actions that need a Context: a network check, store and developer page launches,
 * push topic subscription with notification tap logging, sharing a video file or the app link, and
 * a background thumbnail fetch. The constructor fixes the package name, store URL, device ID and
 * preferences from the given Context, and the methods use that same Context to start activities
 * and read resources.
 */
package com.torvevan.ganesha_video_status.utils;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.torvevan.ganesha_video_status.PrivacyPolicyActivity;
import com.torvevan.ganesha_video_status.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.koushikdutta.ion.Ion;

import java.io.File;

public class AppActions {
    Context context;
    String packageName;
    String storeUrl;
    /**
     * Used by openDeveloperPage both for the first intent and for the fallback.
     */
    String developerUrl = "https://play.google.com/store/apps/developer?id=Example+Studio";
    String androidId;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    public AppActions(Context context) {
        this.context = context;
        packageName = context.getPackageName();
        // this is unique for every device
        androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        storeUrl = "https://play.google.com/store/apps/details?id=" + packageName;
        // The preferences file is named after the package; one editor is created here and kept for
        // reuse.
        prefs = context.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAndroidId() {
        return androidId;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Tells only whether some active network exists, not whether it reaches the internet.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        return activeNetwork != null;
    }

    public void openPrivacyPolicy() {
        Intent i = new Intent(context, PrivacyPolicyActivity.class);
        i.putExtra("fromMenu", true);
        context.startActivity(i);
    }

    BroadcastReceiver pushReceiver;

    /**
     * Subscribes to a fixed public topic and to a topic named after the package, then registers
     * pushReceiver for local broadcasts. The receiver's filter admits only "pushNotification", so
     * the "registrationComplete" branch never runs. A launch intent whose notification_message is
     * non-empty counts as a notification tap and is logged at once.
     */
    public void registerPushReceiver(Intent intent) {
        String PUBLIC_CHANNEL = "mayin";
        String PACKAGE_CHANNEL = packageName;
        FirebaseMessaging.getInstance().subscribeToTopic(PUBLIC_CHANNEL);
        FirebaseMessaging.getInstance().subscribeToTopic(PACKAGE_CHANNEL);
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                    logNotificationClick(intent);
                }
            }
        };
        // registering the receiver for new notification
        LocalBroadcastManager.getInstance(context).registerReceiver(pushReceiver, new IntentFilter("pushNotification"));
        // when the app is opened from a notification
        if (intent != null && intent.getStringExtra("notification_message") != null) {
            // A null or empty message skips logging.
            if (!intent.getStringExtra("notification_message").equals("")) {
                logNotificationClick(intent);
            }
        }
    }


    /**
     * notification_message carries a package name. Logging is best-effort, and the store page
     * opens in finally whether or not logging worked.
     */
    private void logNotificationClick(Intent intent) {
        String pkg = intent.getStringExtra("notification_message");
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, pkg);
            firebaseAnalytics.logEvent("notification_click", bundle);
        } catch (Exception ignored) {
        } finally {
            openAppStore(pkg);
        }
    }


    public void openAppStore(String packageName) {
        // Names not starting with "com." are ignored silently.
        if (!packageName.startsWith("com.")) {
            return;
        }
        String url = "https://play.google.com/store/apps/details?id=" + packageName;
        String market = "market://details?id=" + packageName;
        Uri uri = Uri.parse(market);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The market: scheme needs a store app; if no activity handles it, the web store page is
        // opened instead.
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void shareVideo(String filePath, boolean shareToWhatsApp) {
        File file = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        // The authority string must match the FileProvider declared for this app, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, "com.torvevan.ganesha_video_status.provider", file);
        // With the flag set, the intent is pinned to package com.whatsapp, so the chooser offers
        // only that app.
        if (shareToWhatsApp) {
            intent.setPackage("com.whatsapp");
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "Hey check out \u2764 *\"" + context.getString(R.string.app_name) + "\"* \u2764 app at: \n" + storeUrl);
        context.startActivity(Intent.createChooser(intent, "Share Status via"));
    }

    /**
     * Skips the fetch when the dot-prefixed file already exists in the app folder; otherwise Ion
     * writes it on a new thread from the same server path scheme as the videos.
     */
    public void downloadThumbnail(final String thumbName) {
        final String url = ContentUrls.buildVideoUrl(thumbName);
        final File thumbFile = new File(
                Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.app_name),
                "." + thumbName);
        if (thumbFile.exists()) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Ion.with(context).load(url).write(thumbFile);
            }
        });
        thread.start();
    }

    public void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out *\"" + context.getString(R.string.app_name) + "\"* app at: \n\n" + storeUrl);
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, "Share App using"));
    }

    public void rateApp() {
        Toast.makeText(context, "Please Rate 5 star to " + context.getString(R.string.app_name), Toast.LENGTH_SHORT).show();
        openAppStore(packageName);
    }

    public void openDeveloperPage() {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(developerUrl));
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_NO_HISTORY);
        // If no activity takes the flagged intent, a plain intent for the same URL is tried.
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(developerUrl)));
        }
    }

}
