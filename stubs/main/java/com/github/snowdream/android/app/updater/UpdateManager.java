// Stands in for the snowdream android-autoupdater library (not on Maven Central): fetches the <updateInfo> XML
// at checkUrl on a worker thread and offers its version when it is newer than the installed one. Without a
// listener it asks with a dialog, downloads apkUrl and starts the installer.
package com.github.snowdream.android.app.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.github.snowdream.android.app.downloader.DownloadTask;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {

    public UpdateManager(Context context) {
    }

    public void check(Context context, UpdateOptions options) {
        check(context, options, new DefaultListener(context));
    }

    public void check(final Context context, final UpdateOptions options, final AbstractUpdateListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        listener.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateInfo info = null;
                boolean newer = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(options.checkUrl).openConnection();
                    try {
                        info = parse(conn.getInputStream());
                    } finally {
                        conn.disconnect();
                    }
                    newer = (!options.checkPackageName || context.getPackageName().equals(info.packageName))
                            && info.versionCode > context.getPackageManager()
                                    .getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (Exception e) {
                    Log.w("UpdateManager", "update check failed", e);
                    info = null;
                }
                final UpdateInfo found = info;
                final boolean offer = newer;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (offer) {
                            listener.onShowUpdateUI(found);
                        } else if (found != null) {
                            listener.onShowNoUpdateUI();
                        }
                        listener.onFinish();
                    }
                });
            }
        }).start();
    }

    static UpdateInfo parse(InputStream in) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, null);
        UpdateInfo info = new UpdateInfo();
        boolean tips = false;
        for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
            if (event == XmlPullParser.END_TAG && p.getName().equals("updateTips")) {
                tips = false;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = p.getName();
            if (tips) {
                info.updateTips.put(tag, p.nextText().trim());
            } else if (tag.equals("updateTips")) {
                tips = true;
            } else if (tag.equals("appName")) {
                info.appName = p.nextText().trim();
            } else if (tag.equals("packageName")) {
                info.packageName = p.nextText().trim();
            } else if (tag.equals("versionCode")) {
                info.versionCode = Integer.parseInt(p.nextText().trim());
            } else if (tag.equals("versionName")) {
                info.versionName = p.nextText().trim();
            } else if (tag.equals("forceUpdate")) {
                info.forceUpdate = Boolean.parseBoolean(p.nextText().trim());
            } else if (tag.equals("apkUrl")) {
                info.apkUrl = p.nextText().trim();
            }
        }
        return info;
    }

    /** The UI of a check without a listener: ask, download with a progress dialog, then install. */
    private static class DefaultListener extends AbstractUpdateListener implements DownloadTask.Listener {
        private final Context context;
        private UpdateInfo info;
        private ProgressDialog progress;

        DefaultListener(Context context) {
            this.context = context;
        }

        @Override
        public void onShowUpdateUI(UpdateInfo updateInfo) {
            info = updateInfo;
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(info.appName + " " + info.versionName)
                    .setMessage(info.tips())
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            download();
                        }
                    });
            if (info.forceUpdate) {
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ExitApp();
                    }
                });
            } else {
                builder.setNegativeButton("Later", null);
            }
            builder.show();
        }

        private void download() {
            progress = new ProgressDialog(context);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMax(100);
            progress.setCancelable(false);
            progress.show();
            new DownloadTask(info.apkUrl, new File(context.getExternalFilesDir(null), "update.apk")).start(this);
        }

        @Override
        public void onProgress(DownloadTask task, int percent) {
            onShowUpdateProgressUI(info, task, percent);
        }

        @Override
        public void onShowUpdateProgressUI(UpdateInfo updateInfo, DownloadTask task, int percent) {
            progress.setProgress(percent);
        }

        @Override
        public void onDone(DownloadTask task, File file) {
            progress.dismiss();
            if (file == null) {
                Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show();
                return;
            }
            context.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        @Override
        public void onShowNoUpdateUI() {
            Toast.makeText(context, "No update", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void ExitApp() {
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }
}
