package com.torvevan.ganesha_video_status;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevan.ganesha_video_status.utils.ContentUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String title(ListView list, int row) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(row).findViewById(R.id.video_title)).getText().toString();
    }

    @Test
    public void listsTheServersVideosAndSavesTheListForTheDay() throws Exception {
        try (LocalContentServer server = new LocalContentServer()) {
            server.put("Ganesh Aarti.mp4", "video");
            server.put("Ganesh Aarti.jpg", "thumb");
            server.put("Modak.mp4", "video");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.video_list_view);
            LocalContentServer.waitUntil(() -> list.getAdapter() != null);

            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Ganesh Aarti", title(list, 0));
            assertEquals("Modak", title(list, 1));
            SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
            assertEquals("[\"Ganesh Aarti.jpg\",\"Ganesh Aarti.mp4\",\"Modak.mp4\"]",
                    prefs.getString(ContentUrls.savedVideoListKey, null));
            assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                    prefs.getString(ContentUrls.savedDateKey, null));
        }
    }
}
