// Stands in for the snowdream android-autoupdater library (not on Maven Central): the format of the update description; the app only uses XML.
package com.github.snowdream.android.app.updater;

public enum UpdateFormat {
    /**
     * Only XML here; the library's UpdateFormat also offers JSON.
     */
    XML
}
