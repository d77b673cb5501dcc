// Stand-in for the file downloader the app calls as h.a(context).b(url).b(file): fetches the URL into
// the file, creating its folder, on the calling thread.
package com.c.b;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class h {
    private String url;

    /** A downloader for this context. */
    public static h a(Context context) {
        return new h();
    }

    /** The URL to fetch. */
    public h b(String url) {
        this.url = url;
        return this;
    }

    /** Downloads into the file; a failed download leaves no file. */
    public void b(File file) {
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.w("h", "Could not download " + url, e);
            file.delete();
        }
    }
}
