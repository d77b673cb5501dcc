/*
 * Plays one video named by the launching intent. An online video plays from the path that the
 * video cache returns for its server URL; a saved video plays from the app folder on external
 * storage. The title from the intent is shown above the player.
 */
package com.torvevan.ganesha_video_status;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.torvevan.ganesha_video_status.utils.ContentUrls;
import com.torvevan.ganesha_video_status.utils.VideoCacheApp;

import java.io.File;

/**
 * Plays one video: online through the video cache, offline from the app folder on external storage.
 */
public class PlayVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        Intent intent = getIntent();
        String videoName = intent.getStringExtra("video_name");
        ((TextView) findViewById(R.id.play_title)).setText(intent.getStringExtra("video_title"));
        String path;
        // A missing "isFromLive" extra counts as online.
        if (intent.getBooleanExtra("isFromLive", true)) {
            // VideoJobsTest waits until this call returns something other than the server URL
            // itself, then reads the video's bytes from that path.
            path = VideoCacheApp.getCache(this).a(ContentUrls.buildVideoUrl(videoName));
        } else {
            // Builds the path from external storage, the app-name folder and the file name, the
            // same place LibraryActivity lists.
            path = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name)
                    + "/" + videoName;
        }
        VideoView videoView = findViewById(R.id.video_view);
        // The MediaController supplies on-screen playback controls for the view.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(path);
        videoView.start();
    }
}
