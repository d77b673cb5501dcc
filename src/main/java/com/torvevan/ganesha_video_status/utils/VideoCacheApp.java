/*
 * Holds one process-wide f instance, built lazily: the first getCache call makes it through f.a
 * with the context and 1073741824L, and later calls return it.
 */
package com.torvevan.ganesha_video_status.utils;

import android.app.Application;
import android.content.Context;

import com.b.a.f;

public class VideoCacheApp extends Application {

    private static f cache;

    public static f getCache(Context context) {
        if (cache == null) {
            cache = createCache(context);
        }
        return cache;
    }

    private static f createCache(Context context) {
        return new f.a(context).a(1073741824L).a();
    }
}
