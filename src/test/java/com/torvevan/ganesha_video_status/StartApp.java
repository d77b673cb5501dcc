/*
 * Runs the app once against a live content server and prints what a user would see: the video
 * titles shown in the list and the titles in the options menu. It asserts nothing, so it fails
 * only when no adapter appears within ten seconds.
 */
package com.torvevan.ganesha_video_status;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevan.ganesha_video_status.utils.ContentUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app against the content server at -Dcontent.url and prints its list and menu:
 * mvn -q test -Dtest=StartApp -Dcontent.url=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Without -Dcontent.url, the URL already in ContentUrls is kept.
        ContentUrls.baseUrl = System.getProperty("content.url", ContentUrls.baseUrl);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.video_list_view);
        LocalContentServer.waitUntil(() -> list.getAdapter() != null);
        // Builds the row views so that getChildCount covers every video.
        shadowOf(list).populateItems();
        System.out.println("Videos:");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.video_title)).getText());
        }
        Menu menu = new RoboMenu(activity);
        // Calling onCreateOptionsMenu directly inflates the menu into the RoboMenu for printing.
        activity.onCreateOptionsMenu(menu);
        System.out.println("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  " + menu.getItem(i).getTitle());
        }
    }
}
