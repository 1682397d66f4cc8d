// Stands in for the snowdream android-autoupdater library (not on Maven Central): the callbacks of an update check, all on the main thread.
package com.github.snowdream.android.app.updater;

import com.github.snowdream.android.app.downloader.DownloadTask;

public abstract class AbstractUpdateListener {

    public void onStart() {
    }

    public abstract void onShowUpdateUI(UpdateInfo info);

    public abstract void onShowNoUpdateUI();

    public abstract void onShowUpdateProgressUI(UpdateInfo info, DownloadTask task, int percent);

    /** Called when a forced update is refused. */
    public abstract void ExitApp();

    public void onFinish() {
    }
}
