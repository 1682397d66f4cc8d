// Stands in for the snowdream android-autoupdater library (not on Maven Central): the <updateInfo> the check fetched.
package com.github.snowdream.android.app.updater;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UpdateInfo {
    String appName, packageName, versionName, apkUrl;
    int versionCode;
    boolean forceUpdate;
    final Map<String, String> updateTips = new HashMap<String, String>(); // language, or "default" -> text

    String tips() {
        String tips = updateTips.get(Locale.getDefault().getLanguage());
        return tips != null ? tips : updateTips.get("default");
    }
}
