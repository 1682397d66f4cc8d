/*
 * Holds device items in a map keyed by integer id; re-adding an id replaces its entry, and
 * getAllItems returns the map itself.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import java.util.HashMap;

public class BleDeviceItems {
	private HashMap<Integer, BleDeviceItem> mapItems = new HashMap<Integer, BleDeviceItem>();

	public BleDeviceItems() {
		super();
	}

	public HashMap<Integer, BleDeviceItem> getAllItems() {
		return mapItems;
	}

	public void addItem(Integer id, BleDeviceItem item) {
		mapItems.put(id, item);
	}
}
