/*
 * Drives MainActivity under Robolectric against a LocalContentServer. The tests cover the daily
 * fetch and save of the list, the choice between the saved list, a fresh fetch and the no-network
 * toast, and every options-menu entry including the privacy policy screen. startList and title
 * share the steps of building the activity, waiting for its adapter and reading a row's title.
 */
package com.torvevan.ganesha_video_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevan.ganesha_video_status.utils.AppActions;
import com.torvevan.ganesha_video_status.utils.ContentUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String title(ListView list, int row) {
        return ((TextView) LocalContentServer.row(list, row).findViewById(R.id.video_title)).getText().toString();
    }

    private static ListView startList() throws Exception {
        // setup() runs create, start and resume, so onCreate has already chosen between the saved
        // list and a fetch.
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.video_list_view);
        // The adapter is set either at once from today's saved list or only after the fetch
        // finishes, so this wait covers both cases.
        LocalContentServer.waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void listsTheServersVideosAndSavesTheListForTheDay() throws Exception {
        try (LocalContentServer server = new LocalContentServer()) {
            server.put("Ganesh Aarti.mp4", "video");
            server.put("Ganesh Aarti.jpg", "thumb");
            server.put("Modak.mp4", "video");
            ListView list = startList();

            // Three files are served but only the two ".mp4" names become rows; the ".jpg" name is
            // filtered out by addVideos.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Ganesh Aarti", title(list, 0));
            assertEquals("Modak", title(list, 1));
            SharedPreferences prefs = list.getContext().getSharedPreferences(list.getContext().getPackageName(), 0);
            // The stored value is the server's raw answer, including the ".jpg" name, and not the
            // filtered rows.
            assertEquals("[\"Ganesh Aarti.jpg\",\"Ganesh Aarti.mp4\",\"Modak.mp4\"]",
                    prefs.getString(ContentUrls.savedVideoListKey, null));
            // The saved date must match MainActivity's today() format for the next start to skip
            // the fetch.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                    prefs.getString(ContentUrls.savedDateKey, null));
        }
    }

    @Test
    public void startsFromTheListSavedTodayElseFetchesOrAsksForANetwork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
        try (LocalContentServer server = new LocalContentServer()) {
            server.put("Fresh.mp4", "video");
            // commit() writes synchronously, so the activity started next sees the seeded values.
            prefs.edit().putString(ContentUrls.savedVideoListKey, "[\"Saved.mp4\"]")
                    .putString(ContentUrls.savedDateKey, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                    .commit();
            // The server offers "Fresh.mp4", yet "Saved" appears, which shows that no fetch
            // happened.
            assertEquals("Saved", title(startList(), 0));
            // Any date other than today makes the next start fetch again.
            prefs.edit().putString(ContentUrls.savedDateKey, "2020-01-01").commit();
            assertEquals("Fresh", title(startList(), 0));
        }
        // The second start above saved the server's list. Without clearing it, the offline start
        // below would show that list and no toast would appear.
        prefs.edit().clear().commit();
        // With no active network, the offline branch runs; the server is already closed at this
        // point.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Please connect to Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensTheLibraryShareRatePagesAndPolicy() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_library);
        assertEquals(LibraryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.menu_share_app);
        // The share entry starts a chooser that wraps the send intent in EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.torvevan.ganesha_video_status"));
        shadow.clickMenuItem(R.id.menu_rate_app);
        assertEquals("Please Rate 5 star to Video Status", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity consumes the intent, so each check sees only the intent started
        // by the click just before it.
        assertEquals("market://details?id=com.torvevan.ganesha_video_status", shadow.getNextStartedActivity().getDataString());
        // Only "com." names are opened in the store.
        new AppActions(activity).openAppStore("org.example.app");
        // Returns null because nothing was started.
        assertNull(shadow.getNextStartedActivity());
        shadow.clickMenuItem(R.id.menu_more_apps);
        assertTrue(shadow.getNextStartedActivity().getDataString().contains("store/apps/developer"));

        shadow.clickMenuItem(R.id.menu_privacy_policy);
        Intent privacy = shadow.getNextStartedActivity();
        // The menu marks its privacy intent with fromMenu=true.
        assertTrue(privacy.getBooleanExtra("fromMenu", false));
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        // The policy text is the first child of the layout root's first child, the scrolling
        // container.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(policy.getString(R.string.privacy_policy_text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }
}
