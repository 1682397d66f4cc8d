// Stands in for the snowdream android-autoupdater library (not on Maven Central): what UpdateManager.check fetches and checks.
package com.github.snowdream.android.app.updater;

import android.content.Context;

public class UpdateOptions {
    String checkUrl;
    boolean checkPackageName;

    public static class Builder {
        private final UpdateOptions options = new UpdateOptions();

        public Builder(Context context) {
        }

        public Builder checkUrl(String url) {
            options.checkUrl = url;
            return this;
        }

        public Builder updateFormat(UpdateFormat format) { // XML is the only format
            return this;
        }

        public Builder updatePeriod(UpdatePeriod period) { // every check runs
            return this;
        }

        public Builder checkPackageName(boolean check) {
            options.checkPackageName = check;
            return this;
        }

        public UpdateOptions build() {
            return options;
        }
    }
}
