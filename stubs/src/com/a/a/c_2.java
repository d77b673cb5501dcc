// Stand-in for the image loader the app calls as c_2.b(context).a(source).a(imageView): a drawable id
// is set directly, a file path is decoded from the file, an http(s) URL is fetched on a background
// thread and set on the main thread.
package com.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class c_2 {
    private int resourceId;
    private String source;

    /** A loader for this context. */
    public static c_2 b(Context context) {
        return new c_2();
    }

    /** Loads a drawable resource. */
    public c_2 a(int resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    /** Loads a file path or an http(s) URL. */
    public c_2 a(String source) {
        this.source = source;
        return this;
    }

    /** Shows the image in the view; an image that can't be read leaves the view as it is. */
    public void a(final ImageView view) {
        if (source == null) {
            view.setImageResource(resourceId);
        } else if (source.startsWith("http://") || source.startsWith("https://")) {
            final String url = source;
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in = new URL(url).openStream()) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.setImageBitmap(bitmap);
                                }
                            });
                        }
                    } catch (IOException e) {
                        Log.w("c_2", "Could not load " + url, e);
                    }
                }
            }).start();
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(source);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
