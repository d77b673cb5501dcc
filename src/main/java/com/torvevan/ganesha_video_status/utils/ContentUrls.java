/*
 * Builds server URLs for one fixed category: buildCategoryUrl adds it as the dir query parameter,
 * and buildVideoUrl appends the encoded category and file name, so "a b.mp4" ends with
 * "Ganesh%20Chaturthi%20Video%20Status/a%20b.mp4".
 */
package com.torvevan.ganesha_video_status.utils;

import android.net.Uri;

public class ContentUrls {

    public static String baseUrl = "http://content.example/";
    public static String categoryName = "Ganesh Chaturthi Video Status";
    public static String savedVideoListKey = "savedVideoList";
    public static String savedDateKey = "savedDate";

    public static String buildCategoryUrl() {
        return Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("dir", categoryName)
                .build().toString();
    }

    public static String buildVideoUrl(String path) {
        return baseUrl + Uri.encode(categoryName) + "/" + Uri.encode(path);
    }
}
