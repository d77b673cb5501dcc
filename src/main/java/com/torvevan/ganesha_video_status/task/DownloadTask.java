/*
 * Fetches one video over HTTP on an AsyncTask and reports progress through a notification, a
 * progress dialog or both, chosen by the showNotification and showDialog flags. The constructor
 * resolves the source URL from the online flag, creates only the channel, builder and dialog those
 * flags need, and fixes outputFile. onPreExecute may cancel when offline; doInBackground,
 * onProgressUpdate and onPostExecute forward to runDownload, publishDownloadProgress and
 * onDownloadComplete. With the dialog, a successful run ends in finishDownload, which hands the
 * saved file to AppActions.shareVideo. Notification and dialog objects stay null unless their flag
 * was set, and every use here is guarded by that flag.
 */
package com.torvevan.ganesha_video_status.task;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.torvevan.ganesha_video_status.PlayVideoActivity;
import com.torvevan.ganesha_video_status.R;
import com.torvevan.ganesha_video_status.utils.AppActions;
import com.torvevan.ganesha_video_status.utils.ContentUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, String, String> {
    Context context;
    File outputFile;
    /**
     * Progress is a percentage: maxProgress is the 100 end of each bar and progress seeds the
     * notification bar at 0.
     */
    int maxProgress = 100, progress = 0;
    /**
     * Every task posts under this one ID, so a newer task's notification replaces an older one
     * instead of adding a second.
     */
    final int notificationId = 101;
    /**
     * channelId names the channel made in createNotificationChannel; shareTarget matters only as
     * empty or not, in finishDownload.
     */
    String title, fileName, saveDirectory, url, shareTarget, channelId = "my_channel_02";
    Boolean showNotification, showDialog, online;
    ProgressDialog progressDialog;
    AppActions helper;
    NotificationManagerCompat notificationManager;
    NotificationCompat.Builder notificationBuilder;

    public DownloadTask(Context context, String fileName, String title, Boolean online,
                        Boolean showNotification, Boolean showDialog, String shareTo) {
        this.context = context;
        this.title = title;
        this.fileName = fileName;
        helper = new AppActions(context);
        // check if online and assign url accordingly
        if (online) {
            // Online sources use the content server URL; offline ones get a path in the app folder
            // with the name URI-encoded.
            url = ContentUrls.buildVideoUrl(fileName);
        } else {
            url = Environment.getExternalStorageDirectory() +
                    File.separator + context.getString(R.string.app_name) + "/" + Uri.encode(fileName);
        }

        this.showNotification = showNotification;
        this.showDialog = showDialog;
        this.online = online;
        this.shareTarget = shareTo;
        // The channel is created before the builder bound to channelId; below API 26 channel
        // creation returns at once.
        if (showNotification) {
            createNotificationChannel(context);
            notificationManager = NotificationManagerCompat.from(context);
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
        }
        if (showDialog) {
            // saveDirectory and this.fileName must name the same file prepareOutputFile picks,
            // because finishDownload rebuilds the shared path from them.
            if (online) {
                saveDirectory = Environment.getExternalStorageDirectory() +
                        File.separator + context.getString(R.string.tmp_files_dir);
                this.fileName = context.getString(R.string.tmp_filename); // lets name file differently so that old file will be replaced
            } else {
                // lets save this offline file in app's dir
                saveDirectory = Environment.getExternalStorageDirectory() +
                        File.separator + context.getString(R.string.app_name);
            }
            // A determinate 0 to 100 bar the user can't dismiss; only onDownloadComplete or
            // finishDownload closes it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(maxProgress);
            progressDialog.setProgress(0);
        }
        // Called last because it reads showDialog, set above.
        prepareOutputFile();
    }

    /**
     * Returns "" if cancelled, "Download failed" if the download failed, and null otherwise.
     * onDownloadComplete reports a failure and then shares nothing.
     */
    protected String runDownload(String... urls) {
        // Returns early after cancel(true), as when onPreExecute finds no network.
        if (isCancelled()) {
            return "";
        }
        // proceed download if it is online video or if it is not for sharing
        if (online || !showDialog) {
            return downloadFile();
        }
        // Sharing a saved video, offline with the dialog, needs no transfer: null counts as
        // success and finishDownload shares the existing file.
        return null;
    }

    /**
     * Returns null once the whole file is written, else "Download failed".
     */
    private String downloadFile() {
        int count;
        try {
            URL urlObj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            // Asking for identity encoding keeps the body uncompressed, so getContentLength can
            // match the bytes actually read.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.connect();
            // -1 when the server sends no length.
            long max = connection.getContentLength();

            FileOutputStream output = new FileOutputStream(outputFile);

            InputStream input = connection.getInputStream();
            byte data[] = new byte[4096];
            long total = 0;
            while ((count = input.read(data)) > 0) {
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                // Without a Content-Length (-1) no percentage is published.
                if (max > 0) {
                    // The product is taken in long so large files don't overflow; with max 8192
                    // and total 2048 it publishes "25".
                    publishProgress("" + (int) ((total * 100) / max));
                }

                // writing data to file
                output.write(data, 0, count);
            }

            // closing output, input and connection
            output.close();
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            Log.d("Error....", e.toString() + "");
            return "Download failed";
        }
        return null;
    }

    /**
     * Picks the destination: the temporary directory and name when showDialog is set, else the app
     * folder with the given name. mkdir creates only the last directory level.
     */
    private void prepareOutputFile() {
        String fileName, outputDir;
        if (showDialog) {
            // it is for creating tmp file for video
            fileName = context.getString(R.string.tmp_filename);
            outputDir = Environment.getExternalStorageDirectory() + File.separator
                    + context.getString(R.string.tmp_files_dir);
        } else {
            fileName = this.fileName;
            outputDir = Environment.getExternalStorageDirectory() + File.separator
                    + context.getString(R.string.app_name);
        }
        File file = new File(outputDir);
        if (!file.exists()) {
            file.mkdir();
        }
        outputFile = new File(file, fileName);
    }

    /**
     * Only reached with showDialog set, so progressDialog exists; for a live share the path is the
     * temporary directory plus the temporary name.
     */
    private void finishDownload() {
        progressDialog.dismiss();
        String sharedFile;
        if (!online) {
            File file = new File(saveDirectory);
            sharedFile = file.getAbsolutePath() + "/" + this.fileName;
        } else {
            sharedFile = saveDirectory + "/" + this.fileName;
        }
        // The path goes through Uri and back to a string, which shareVideo turns into a File
        // again.
        sharedFile = Uri.parse(sharedFile).toString();
        // open WhatsApp directly when a share target is given
        boolean openWhatsAppDirectly = !shareTarget.equals("");
        helper.shareVideo(sharedFile, openWhatsAppDirectly);
    }

    /**
     * Channels exist only from API 26; creating the same channel ID again is allowed by the
     * platform and does not fail.
     */
    public void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        CharSequence name = context.getString(R.string.app_name);
        String description =context.getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * A cancelled task reports nothing. On success the notification bar is filled; then the dialog
     * path goes on to share, and the notification-only path shows a toast.
     */
    protected void onDownloadComplete(String result) {
        super.onPostExecute(result);
        if (isCancelled()) {
            return;
        }
        if (result != null) {
            // The download failed: report it and share nothing.
            if (showNotification) {
                // setProgress(0, 0, false) removes the bar, and setOngoing(false) lets the user
                // swipe the notification away.
                notificationBuilder.setContentText(result).setOngoing(false).setProgress(0, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
            if (showDialog) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
            return;
        }
        if (showNotification) {
            notificationBuilder.setContentText("Download complete").setOngoing(false).setProgress(maxProgress, maxProgress, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        if (showDialog) {
            finishDownload();
        } else {
            Toast.makeText(context, "Download Complete", Toast.LENGTH_SHORT).show();
        }
    }

    protected void publishDownloadProgress(String... progress) {
        super.onProgressUpdate(progress);
        if (showNotification) {
            // progress[0] is the whole-number string from downloadFile, such as "25", and is
            // parsed back to an int for both bars.
            notificationBuilder.setContentText("Downloading : " + progress[0] + "% complete")
                    .setProgress(maxProgress, Integer.parseInt(progress[0]), false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        if (showDialog) {
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }
    }

    /**
     * The AsyncTask callbacks only forward: doInBackground runs off the main thread, and the other
     * three callbacks run on it.
     */
    @Override
    protected String doInBackground(String... strings) {
        return runDownload(strings);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        publishDownloadProgress(values);
    }

    @Override
    protected void onPostExecute(String s) {
        onDownloadComplete(s);
    }

    @Override
    protected void onPreExecute() {
        // Only online tasks need the network; offline ones skip the check.
        if (online && !helper.isNetworkAvailable()) {
            Toast.makeText(context, "Please connect to Internet", Toast.LENGTH_SHORT).show();
            cancel(true);
        } else {
            if (showNotification) {
                Intent intent = new Intent(context, PlayVideoActivity.class);
                intent.putExtra("video_name", fileName);
                intent.putExtra("video_title", title);
                intent.putExtra("isFromLive", online);
                // clear the task so the player opens on its own
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT means a later task's extras replace this
                // one's in the shared PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Toast.makeText(context, "Download Started...", Toast.LENGTH_SHORT).show();
                notificationBuilder.setContentTitle(title)
                        .setContentText("Downloading : 0% complete")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(pendingIntent)
                        .setProgress(maxProgress, progress, false)
                        .setOngoing(true);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
            // The dialog path shows the dialog and no "Download Started" toast.
            if (showDialog) {
                progressDialog.setTitle("Loading");
                progressDialog.setMessage("Please wait, we are processing video for you...");
                progressDialog.show();
            } else {
                Toast.makeText(context, "Download Started", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
