/*
 * Keeps sport history items in a map keyed by a date string; a repeated key replaces the earlier
 * item, and the getter returns the map itself.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import java.util.HashMap;

public class SportHistory {
	private HashMap<String, SportHistoryItem> mapHistoryItem = new HashMap<String, SportHistoryItem>();

	public SportHistory() {
		super();
	}

	public HashMap<String, SportHistoryItem> getAlHistoryItem() {
		return mapHistoryItem;
	}

	public void addHistoryItem(String adddate, SportHistoryItem item) {
		mapHistoryItem.put(adddate, item);
	}
}
