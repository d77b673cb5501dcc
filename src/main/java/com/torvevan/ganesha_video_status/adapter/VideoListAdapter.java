/*
 * Binds three parallel lists, read at the same position, to list rows: file names, titles and
 * thumbnail names. The rows show either remote videos or videos already saved in the app's folder
 * on external storage. getView reuses rows through a ViewHolder kept in the view tag and picks
 * remote URLs or local paths from isFromLive. It also wires four click handlers: the row opens
 * PlayVideoActivity, download and share each start a DownloadTask with different flags, and delete
 * removes the saved video and its hidden thumbnail file.
 */
package com.torvevan.ganesha_video_status.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torvevan.ganesha_video_status.LibraryActivity;
import com.torvevan.ganesha_video_status.MainActivity;
import com.torvevan.ganesha_video_status.PlayVideoActivity;
import com.torvevan.ganesha_video_status.R;
import com.torvevan.ganesha_video_status.task.DownloadTask;
import com.torvevan.ganesha_video_status.utils.AppActions;
import com.torvevan.ganesha_video_status.utils.ContentUrls;
import com.torvevan.ganesha_video_status.utils.VideoCacheApp;
import com.b.a.f;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends BaseAdapter {
    /**
     * The three lists must hold at least as many entries as videoNames, since getCount uses
     * videoNames alone and getView reads every list at the same position; a shorter titles or
     * thumbs list makes getView throw IndexOutOfBoundsException.
     */
    List<String> videoNames = new ArrayList<>();
    List<String> videoTitles = new ArrayList<>();
    List<String> thumbNames = new ArrayList<>();
    /**
     * Selects remote mode (stream URLs, download button) or saved mode (local paths, delete
     * button); it is also forwarded to PlayVideoActivity.
     */
    Boolean isFromLive = true;
    Context context;
    /**
     * Static, so each new adapter overwrites the inflater held for every instance; the constructor
     * sets it before any getView call can use it.
     */
    private static LayoutInflater inflater = null;
    AppActions helper;

    /**
     * The lists are kept by reference, so a caller that changes them must call
     * notifyDataSetChanged for the rows to follow.
     */
    public VideoListAdapter(Context context, List<String> titles, List<String> videoNames, List<String> videoThumbs, Boolean isFromLive) {
        this.videoTitles = titles;
        this.videoNames = videoNames;
        this.thumbNames = videoThumbs;
        this.isFromLive = isFromLive;
        this.context = context;
        helper = new AppActions(this.context);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return videoNames.size();
    }

    @Override
    public Object getItem(int position) {
        return videoNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById; stored with setTag and read
     * back with getTag.
     */
    public class ViewHolder {
        TextView title;
        ImageView thumb, download, share, loader, delete;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no row is being recycled, so a new one is inflated and given a
        // holder; otherwise the holder attached earlier is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.video_list, null);
            viewHolder = new ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.video_title);
            viewHolder.thumb = convertView.findViewById(R.id.video_thumb);
            viewHolder.download = convertView.findViewById(R.id.l_download);
            viewHolder.share = convertView.findViewById(R.id.l_share);
            viewHolder.loader = convertView.findViewById(R.id.video_loader);
            viewHolder.delete = convertView.findViewById(R.id.l_delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Final so the click listeners below can capture this row's values.
        final String videoName = videoNames.get(position);
        final String videoTitle = videoTitles.get(position);
        final String thumbName = thumbNames.get(position);

        viewHolder.title.setText(videoTitle);

        //Load loader
        Glide.with(context).load(R.drawable.loading).into(viewHolder.loader);
        // Only rows whose layout has a thumbnail view get their thumbnail and their download and
        // delete buttons set.
        if (viewHolder.thumb != null) {
            String videoUrl, thumbUrl, videoDir, thumbUri;
            if (isFromLive) {
                // For a name "a b.mp4", buildVideoUrl gives the base URL, the encoded category, a
                // slash and "a%20b.mp4"; the thumbnail URL is built the same way.
                videoUrl = ContentUrls.buildVideoUrl(videoName);
                thumbUrl = ContentUrls.buildVideoUrl(thumbName);
                // Both URLs are replaced by what the shared f instance's a method returns, and
                // Glide loads the thumbnail from that result.
                f proxy = VideoCacheApp.getCache(context);
                videoUrl = proxy.a(videoUrl);
                thumbUrl = proxy.a(thumbUrl);
                Glide.with(context).load(thumbUrl).into(viewHolder.thumb);
                viewHolder.download.setVisibility(View.VISIBLE);
            } else {
                // Thumbnails sit beside the saved videos with a leading dot, so thumb "x.jpg" is
                // read from ".x.jpg" in the app folder.
                videoDir = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.app_name);
                videoUrl = videoDir + "/" + videoName;
                thumbUri = videoDir + "/." + thumbName;

                // Loads the saved thumbnail, the dot-file downloadThumbnail writes, to thumb ImageView
                Glide.with(context).load(thumbUri).into(viewHolder.thumb);

                // A saved video can't be downloaded again, so its download button is hidden and
                // delete is shown instead.
                viewHolder.download.setVisibility(View.GONE);
                viewHolder.delete.setVisibility(View.VISIBLE);
            }
        }
        //Click video to open in new page
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the row's position as video_id along with its names, title and mode.
                Intent intent = new Intent(context, PlayVideoActivity.class);
                intent.putExtra("video_name", videoName);
                intent.putExtra("video_thumb_name", thumbName);
                intent.putExtra("video_title", videoTitle);
                intent.putExtra("isFromLive", isFromLive);
                intent.putExtra("video_id", position);
                context.startActivity(intent);
                // Only a MainActivity host is told through onVideoOpened, after the player has
                // been launched.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).onVideoOpened();
                }
            }
        });

        //Click to download
        viewHolder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loads thumbnail download task
                helper.downloadThumbnail(thumbName);
                //loads video download task
                DownloadTask downloadTask = new DownloadTask(context, videoName, videoTitle, isFromLive, true, false, "");
                downloadTask.execute("");
            }
        });

        // Share video
        viewHolder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flags mean notification off and dialog on. A live video is fetched to the
                // temporary file and then offered in the share chooser; a saved video skips the
                // fetch and its existing file is shared.
                DownloadTask downloadTask = new DownloadTask(context, videoName, videoTitle, isFromLive, false, true, "");
                downloadTask.execute("");
            }
        });

        //Click to delete
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilt the same way as in getView: the app folder plus videoName, and the
                // dot-prefixed thumbName beside it.
                String filePath = Environment.getExternalStorageDirectory() +
                        File.separator + context.getString(R.string.app_name) + "/" + videoName;
                String videoThumb = Environment.getExternalStorageDirectory() +
                        File.separator + context.getString(R.string.app_name) + "/." + thumbName;
                File file = new File(filePath);
                File videoThumbFile = new File(videoThumb);
                // The thumbnail is deleted and the host told to drop the row only after the video
                // file itself was deleted; if that delete fails, nothing changes, and only a
                // LibraryActivity host gets removeVideo(position).
                if (file.delete()) {
                    videoThumbFile.delete();
                    if (context instanceof LibraryActivity) {
                        ((LibraryActivity) context).removeVideo(position);
                    }
                }
            }
        });
        return convertView;
    }
}
