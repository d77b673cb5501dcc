/*
 * Tests the per-row video jobs: playing, downloading, sharing and deleting. Each test starts a
 * server holding "Ganesh Aarti.mp4" and its ".jpg" and drives row buttons in MainActivity or
 * LibraryActivity. Results are checked through files in the app folder, toasts, notification 101,
 * started intents and FileProvider content. saveVideo seeds the library, and waitUntil runs the
 * main looper until background work finishes.
 */
package com.torvevan.ganesha_video_status;

import static com.torvevan.ganesha_video_status.LocalContentServer.row;
import static com.torvevan.ganesha_video_status.LocalContentServer.saved;
import static com.torvevan.ganesha_video_status.LocalContentServer.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.torvevan.ganesha_video_status.utils.ContentUrls;
import com.torvevan.ganesha_video_status.utils.VideoCacheApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    LocalContentServer server;
    byte[] video;

    @Before
    public void startServer() throws Exception {
        server = new LocalContentServer();
        // The returned bytes are the exact content a download or share must reproduce.
        video = server.put("Ganesh Aarti.mp4", "the video's bytes");
        server.put("Ganesh Aarti.jpg", "thumbnail");
        // FileProvider caches its roots for the process; each test has its own external storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static ListView list(Activity activity) throws Exception {
        ListView list = activity.findViewById(R.id.video_list_view);
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** A saved video with a real image as its thumbnail dot-file. */
    private static byte[] saveVideo(String name) throws Exception {
        // Passing "" yields the app folder itself, which must exist before files are written into
        // it.
        saved("").mkdirs();
        // The "saved " prefix makes these bytes differ from the server's, so a share that read the
        // server copy would fail.
        byte[] bytes = ("saved " + name).getBytes();
        Files.write(saved(name + ".mp4").toPath(), bytes);
        // A real image is needed because the library test waits for Glide to decode the thumbnail
        // into a bitmap drawable.
        Files.copy(Paths.get("stubs/sample", ContentUrls.categoryName, "Ganesh Aarti.jpg"), saved("." + name + ".jpg").toPath());
        return bytes;
    }

    private static Intent waitForStart(Activity activity) throws Exception {
        // peek leaves the intent in place for the next line to take.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertShared(Intent chooser, Context context, byte[] expected) throws Exception {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream URI must use the app's FileProvider authority.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.torvevan.ganesha_video_status.provider", uri.getAuthority());
        // Reading through the content resolver proves the URI resolves to a file holding exactly
        // the expected bytes.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(expected, in.readAllBytes());
        }
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.torvevan.ganesha_video_status"));
    }

    @Test
    public void tappingARowPlaysTheCachedVideo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(list(main), 0).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Ganesh Aarti", play.getStringExtra("video_title"));
        assertTrue(play.getBooleanExtra("isFromLive", false));

        String url = ContentUrls.buildVideoUrl("Ganesh Aarti.mp4");
        // The test waits for the cache to return something other than the plain URL, meaning a
        // local copy is ready to play.
        waitUntil(() -> !VideoCacheApp.getCache(main).a(url).equals(url));
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        String path = shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath();
        // The player's path must hold the server's bytes.
        assertArrayEquals(video, Files.readAllBytes(Paths.get(path)));
        assertEquals("Ganesh Aarti", ((TextView) player.findViewById(R.id.play_title)).getText().toString());
    }

    @Test
    public void downloadSavesTheVideoAndItsThumbnail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(list(main), 0).findViewById(R.id.l_download).performClick();
        // The toast marks the video download; the thumbnail can still be arriving, so it gets its
        // own wait below.
        waitUntil(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(video, Files.readAllBytes(saved("Ganesh Aarti.mp4").toPath()));
        // "thumbnail" is 9 bytes, so the wait ends once the dot-file has been written in full.
        waitUntil(() -> saved(".Ganesh Aarti.jpg").length() == "thumbnail".length());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Downloads report under notification id 101.
        Notification notification = shadowOf(manager).getNotification(101);
        assertEquals("Download complete", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void eachDownloadNotificationOpensItsOwnVideo() throws Exception {
        // The second video becomes row 1, after "Ganesh Aarti.mp4".
        server.put("Modak Festival.mp4", "other video");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = list(main);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int position = 0; position < 2; position++) {
            // Resetting makes the wait see only the toast from this row's download, not the
            // previous row's.
            ShadowToast.reset();
            row(list, position).findViewById(R.id.l_download).performClick();
            waitUntil(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast()));
            // Both downloads reuse id 101, so this reads the latest notification, and its tap
            // intent must name that row's video.
            Intent tap = shadowOf(shadowOf(manager).getNotification(101).contentIntent).getSavedIntent();
            assertEquals(position == 0 ? "Ganesh Aarti.mp4" : "Modak Festival.mp4", tap.getStringExtra("video_name"));
        }
    }

    @Test
    public void aFailedDownloadOrShareIsReportedAndSharesNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = list(main);
        // Deleting the file on the server after the list is shown leaves a row whose download must
        // fail.
        new File(server.category, "Ganesh Aarti.mp4").delete();
        row(list, 0).findViewById(R.id.l_download).performClick();
        waitUntil(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(101);
        assertEquals("Download failed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ShadowToast.reset();
        row(list, 0).findViewById(R.id.l_share).performClick();
        // Share downloads the file first, so it reports the same failure.
        waitUntil(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must be dismissed and no chooser started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void shareOnlineDownloadsToTheTempFileAndSharesIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(list(main), 0).findViewById(R.id.l_share).performClick();
        // The progress dialog is shown as soon as share is clicked, before any download has
        // finished.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertShared(waitForStart(main), main, video);
        // The dialog is dismissed once the chooser has started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void libraryListsSavedVideosAndPlaysSharesAndDeletesThem() throws Exception {
        byte[] saved = saveVideo("Modak");
        saveVideo("Aarti");
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ListView list = list(library);
        // Only the two ".mp4" files count; their ".jpg" dot-files are skipped.
        assertEquals(2, list.getAdapter().getCount());
        // The names are sorted, so "Aarti" is row 0 and "Modak" row 1.
        assertEquals("Modak", ((TextView) row(list, 1).findViewById(R.id.video_title)).getText().toString());
        ImageView thumb = row(list, 1).findViewById(R.id.video_thumb);
        waitUntil(() -> thumb.getDrawable() instanceof GlideBitmapDrawable);

        row(list, 1).performClick();
        Intent play = shadowOf(library).getNextStartedActivity();
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        // A library row plays straight from the saved file, not through the cache.
        assertEquals(saved("Modak.mp4").getPath(),
                shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());

        row(list, 1).findViewById(R.id.l_share).performClick();
        // The shared bytes are the saved copy's, which differ from the server's.
        assertShared(waitForStart(library), library, saved);

        // Deleting removes both the video and its thumbnail dot-file, then the row, and "Modak"
        // moves up to row 0.
        row(list, 0).findViewById(R.id.l_delete).performClick();
        assertFalse(saved("Aarti.mp4").exists());
        assertFalse(saved(".Aarti.jpg").exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Modak", ((TextView) row(list, 0).findViewById(R.id.video_title)).getText().toString());
    }

    @Test
    public void deletingARowWhoseFileIsGoneKeepsTheRow() throws Exception {
        saveVideo("Modak");
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ListView list = list(library);
        // The file is removed behind the list's back, so the delete click finds nothing to delete.
        saved("Modak.mp4").delete();
        row(list, 0).findViewById(R.id.l_delete).performClick();
        // The row stays because the list is only trimmed after a successful delete.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void withoutANetworkDownloadAndShareWriteNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = list(main);
        server.close();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(list, 0).findViewById(R.id.l_download).performClick();
        // The toast is checked at once, with no wait, because the network check happens
        // synchronously in the click.
        assertEquals("Please connect to Internet", ShadowToast.getTextOfLatestToast());
        row(list, 0).findViewById(R.id.l_share).performClick();
        assertEquals("Please connect to Internet", ShadowToast.getTextOfLatestToast());
        // The pause and the idle give any background work that wrongly started a chance to write
        // before the checks.
        Thread.sleep(500);
        shadowOf(main.getMainLooper()).idle();
        // An empty array and not null means the folder exists but is empty, because list() on a
        // missing folder returns null.
        assertArrayEquals(new String[0], saved("").list());
        // The share's temporary file sits in "VideoStatusTemp", next to the app folder.
        assertFalse(new File(saved("").getParentFile(), "VideoStatusTemp/shared_video.mp4").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
