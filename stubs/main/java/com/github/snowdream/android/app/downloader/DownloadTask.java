// Stands in for the snowdream android-downloader library (not on Maven Central): GETs one URL into a file on a
// worker thread, reporting the percent done and the end on the main thread.
package com.github.snowdream.android.app.downloader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {

    public interface Listener {
        void onProgress(DownloadTask task, int percent);

        /** file is null when the download failed. */
        void onDone(DownloadTask task, File file);
    }

    private final String url;
    private final File file;

    public DownloadTask(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public void start(final Listener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File done = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    long total = conn.getContentLength(), read = 0;
                    int last = -1;
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            read += n;
                            final int percent = total > 0 ? (int) (read * 100 / total) : 0;
                            if (percent != last) {
                                last = percent;
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onProgress(DownloadTask.this, percent);
                                    }
                                });
                            }
                        }
                        done = file;
                    } finally {
                        out.close();
                        in.close();
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    Log.w("DownloadTask", "download of " + url + " failed", e);
                }
                final File result = done;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDone(DownloadTask.this, result);
                    }
                });
            }
        }).start();
    }
}
