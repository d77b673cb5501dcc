/*
 * Builds the offline library from the app folder on external storage. onCreate lists that folder,
 * sorts the names and drops dot-files, then passes the rest to MainActivity.addVideos. addVideos
 * keeps the ".mp4" names and fills three index-aligned lists, and the adapter is built from those
 * lists. removeVideo later trims all three lists at one index and tells the adapter to redraw.
 */
package com.torvevan.ganesha_video_status;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import com.torvevan.ganesha_video_status.adapter.VideoListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the videos saved in the app folder on external storage. Names starting with "." are the
 * saved thumbnails, not videos.
 */
public class LibraryActivity extends Activity {
    /**
     * Row i is made of titles[i], videoNames[i] and thumbNames[i], so every change must touch all
     * three lists at the same index.
     */
    List<String> titles = new ArrayList<>(), videoNames = new ArrayList<>(), thumbNames = new ArrayList<>();
    VideoListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        File folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        // list() returns null when the folder does not exist, and the check below then leaves the
        // library empty instead of failing.
        String[] names = folder.list();
        List<String> fileNames = new ArrayList<>();
        if (names != null) {
            // Sorting sets the row order: "Aarti.mp4" becomes row 0 and "Modak.mp4" row 1.
            Arrays.sort(names);
            for (String name : names) {
                if (!name.startsWith(".")) {
                    fileNames.add(name);
                }
            }
        }
        // The lists are still empty here, so addVideos fills them from index 0.
        MainActivity.addVideos(fileNames, titles, videoNames, thumbNames);
        adapter = new VideoListAdapter(this, titles, videoNames, thumbNames, false);
        ((ListView) findViewById(R.id.video_list_view)).setAdapter(adapter);
    }

    /** Drops the row at this position, after its file is deleted. */
    public void removeVideo(int position) {
        // All three lists shrink before the adapter is notified, so the redraw never sees lists of
        // unequal length; a position outside 0..size-1 throws IndexOutOfBoundsException.
        titles.remove(position);
        videoNames.remove(position);
        thumbNames.remove(position);
        adapter.notifyDataSetChanged();
    }
}
