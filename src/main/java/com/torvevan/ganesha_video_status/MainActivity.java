/*
 * Shows the server's video list, fetching it no more than once per day. onCreate reads the saved
 * list and its date from SharedPreferences. It shows today's saved list as it is, starts
 * FetchListTask when a network is available, and otherwise falls back to showSavedVideos. The task
 * downloads the listing off the main thread, and onPostExecute parses it through showVideos. Only
 * a listing that parses is stored, together with today's date. showVideos turns file names into
 * rows through addVideos, which LibraryActivity also uses. The options menu hands each entry to
 * AppActions.
 */
package com.torvevan.ganesha_video_status;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.torvevan.ganesha_video_status.adapter.VideoListAdapter;
import com.torvevan.ganesha_video_status.utils.AppActions;
import com.torvevan.ganesha_video_status.utils.ContentUrls;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the category's videos from the content server. The list is fetched at most once a day: a
 * start on a day that has a saved list shows it without fetching.
 */
public class MainActivity extends Activity {
    AppActions helper;
    ListView listView;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        listView = findViewById(R.id.video_list_view);
        helper = new AppActions(this);
        // The launching intent also goes to the helper; PushTest shows that an intent from a
        // tapped push then opens the promoted package's store page.
        helper.registerPushReceiver(getIntent());
        // Tests open this same file by package name to seed or read the saved list.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String savedList = prefs.getString(ContentUrls.savedVideoListKey, null);
        // The date test is plain string equality with today(), so a list saved before local
        // midnight gets fetched again on the next start.
        if (savedList != null && today().equals(prefs.getString(ContentUrls.savedDateKey, null))) {
            // No network check happens on this path, so today's list shows even offline.
            showVideos(savedList);
        } else if (helper.isNetworkAvailable()) {
            new FetchListTask().execute(ContentUrls.buildCategoryUrl());
        } else {
            // Without a network the date is ignored: a saved list from any earlier day is shown,
            // and a toast appears only when nothing usable is saved.
            showSavedVideos();
        }
    }

    private static String today() {
        // Locale.US keeps the digits and pattern stable whatever the device locale is, so saved
        // dates compare equal as strings.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Adds a row for each ".mp4" name: the title is its base name, the thumbnail its base name with
     * ".jpg".
     */
    public static void addVideos(List<String> fileNames, List<String> titles, List<String> videoNames,
                                 List<String> thumbNames) {
        for (String name : fileNames) {
            if (name.endsWith(".mp4")) {
                // The ".mp4" suffix is four characters, so "Modak.mp4" (length 9) yields "Modak"
                // and the thumbnail name "Modak.jpg". A name that does not end in lowercase
                // ".mp4", such as "Modak.jpg", adds no row.
                String baseName = name.substring(0, name.length() - 4);
                titles.add(baseName);
                videoNames.add(name);
                thumbNames.add(baseName + ".jpg");
            }
        }
    }

    /** Shows the server's JSON array of file names; false when it isn't one. */
    private boolean showVideos(String json) {
        List<String> fileNames = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            // Every name is parsed before any row is built, so a bad element leaves the current
            // list on screen.
            for (int i = 0; i < array.length(); i++) {
                fileNames.add(array.getString(i));
            }
        } catch (JSONException e) {
            Log.d("MainActivity", "Not a video list: " + e);
            // Returning false lets callers fall back to the saved list instead of showing an empty
            // screen.
            return false;
        }
        List<String> titles = new ArrayList<>(), videoNames = new ArrayList<>(), thumbNames = new ArrayList<>();
        addVideos(fileNames, titles, videoNames, thumbNames);
        // The last argument is true here and false in LibraryActivity.
        listView.setAdapter(new VideoListAdapter(this, titles, videoNames, thumbNames, true));
        return true;
    }

    private void showSavedVideos() {
        String savedList = prefs.getString(ContentUrls.savedVideoListKey, null);
        // A saved list that fails to parse is treated the same as a missing one and triggers the
        // toast.
        if (savedList == null || !showVideos(savedList)) {
            Toast.makeText(this, "Please connect to Internet", Toast.LENGTH_SHORT).show();
        }
    }

    /** Fetches the category listing off the main thread; the answer is null when the fetch fails. */
    class FetchListTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // try-with-resources closes the stream on both success and failure; a malformed URL
            // also surfaces as an IOException and yields null.
            try (InputStream input = new URL(urls[0]).openStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                int count;
                // read returns -1 at end of stream, which ends the loop; each chunk holds up to
                // 4096 bytes.
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }
                // Decoding happens once, after all bytes are in, so a multi-byte UTF-8 character
                // split across two reads still decodes intact.
                return output.toString("UTF-8");
            } catch (IOException e) {
                Log.d("MainActivity", "List fetch failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String answer) {
            // Runs on the main thread. Only an answer that showVideos accepts is saved, so a
            // failed or malformed fetch never overwrites a good saved list. Both keys go in one
            // edit, which keeps the list and its date together.
            if (answer != null && showVideos(answer)) {
                prefs.edit()
                        .putString(ContentUrls.savedVideoListKey, answer)
                        .putString(ContentUrls.savedDateKey, today())
                        .apply();
            } else {
                showSavedVideos();
            }
        }
    }

    /** Called by the adapter after it opens the player from this list. */
    public void onVideoOpened() {
        // The first commit gives this hook no task.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_library:
                startActivity(new Intent(this, LibraryActivity.class));
                return true;
            case R.id.menu_share_app:
                helper.shareApp();
                return true;
            case R.id.menu_rate_app:
                helper.rateApp();
                return true;
            case R.id.menu_more_apps:
                helper.openDeveloperPage();
                return true;
            case R.id.menu_privacy_policy:
                helper.openPrivacyPolicy();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
