// Stands in for the snowdream android-autoupdater library (not on Maven Central): how often to check; the app only passes 0, check every time, which is what UpdateManager does.
package com.github.snowdream.android.app.updater;

public class UpdatePeriod {
    public UpdatePeriod(int period) {
    }
}
