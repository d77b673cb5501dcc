// Stand-in for the video cache the app builds in VideoCacheApp: a(url) answers the path of a complete
// cached copy, or starts one background download of the URL into the cache folder and answers the URL.
package com.b.a;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class f {
    private final File folder;
    private final long maxBytes;
    private final Set<String> started = new HashSet<>();

    private f(File folder, long maxBytes) {
        this.folder = folder;
        this.maxBytes = maxBytes;
    }

    /** The cached copy's path when complete; else the URL, while a download of it runs. */
    public synchronized String a(final String url) {
        final File file = new File(folder, name(url));
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        if (started.add(url)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(url, file);
                }
            }).start();
        }
        return url;
    }

    private void download(String url, File file) {
        File temp = new File(folder, file.getName() + ".download");
        try {
            folder.mkdirs();
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Could not rename " + temp);
            }
            trim();
        } catch (IOException e) {
            Log.w("f", "Could not cache " + url, e);
            temp.delete();
        } finally {
            synchronized (this) {
                started.remove(url);
            }
        }
    }

    /** Deletes the oldest files while the folder holds more than maxBytes. */
    private synchronized void trim() {
        File[] files = folder.listFiles();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private static String name(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class a {
        private final Context context;
        private long maxBytes = 512L * 1024 * 1024;

        public a(Context context) {
            this.context = context.getApplicationContext();
        }

        /** The most bytes the cache keeps. */
        public a a(long maxBytes) {
            this.maxBytes = maxBytes;
            return this;
        }

        /** Builds the cache in the app's cache folder. */
        public f a() {
            return new f(new File(context.getCacheDir(), "video-cache"), maxBytes);
        }
    }
}
