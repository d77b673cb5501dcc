/*
 * Starts a content server for the tests as a separate JVM process serving a fresh temporary
 * folder. The constructor creates the category folder, launches stubs/ContentServer.java, reads
 * the server's URL from its first output line and points ContentUrls.baseUrl at it. Tests then
 * drop files in with put and stop the process with close. The static helpers let the job tests
 * reach list rows, saved files and finished background work under Robolectric.
 */
package com.torvevan.ganesha_video_status;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.torvevan.ganesha_video_status.utils.ContentUrls;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/ContentServer.java over a temporary folder, as the README's start command does; with the
 * helpers the job tests share.
 */
final class LocalContentServer implements AutoCloseable {
    final File category;
    final String url;
    private final Process process;

    LocalContentServer() throws IOException {
        File root = Files.createTempDirectory("content").toFile();
        category = new File(root, ContentUrls.categoryName);
        category.mkdirs();
        // Uses the running JVM's own java binary to launch the single source file directly.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ContentServer.java", "0",
                root.getPath()).redirectErrorStream(true).start();
        // Blocks until the server prints its first line. Because stderr is merged into stdout, an
        // early error line would be read as the URL.
        url = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // baseUrl is a static field, so each new server redirects every later request the app
        // makes, including those in other tests.
        ContentUrls.baseUrl = url;
    }

    byte[] put(String name, String content) throws IOException {
        // getBytes() uses the platform charset; the returned bytes are what tests compare
        // downloads against.
        byte[] bytes = content.getBytes();
        Files.write(new File(category, name).toPath(), bytes);
        return bytes;
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** The row view at this position of a list. */
    static View row(ListView list, int position) {
        // Under Robolectric a ListView has no layout pass, so populateItems builds the child
        // views; getChildAt returns null past the last row.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** A file in the app folder on external storage, where the app saves videos. */
    static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Video Status/" + name);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 passes of 20 ms give the ten-second limit. Idling the main looper each pass runs
        // posted work such as AsyncTask results.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out");
    }
}
