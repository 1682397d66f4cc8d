/*
 * Orders device items by signal strength, higher first, then by address text.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import java.util.Comparator;

/** Strongest signal first, ties by address. */
public class ComparatorBleDeviceItem implements Comparator<BleDeviceItem> {
    @Override
    public int compare(BleDeviceItem a, BleDeviceItem b) {
        if (a.getRssi() != b.getRssi()) {
            // For example, rssi -40 against -70 gives -70 - (-40) = -30, so the -40 device sorts
            // first.
            return b.getRssi() - a.getRssi();
        }
        // On equal rssi both addresses must be non-null, or compareTo throws NullPointerException.
        return a.getBleDeviceAddress().compareTo(b.getBleDeviceAddress());
    }
}
