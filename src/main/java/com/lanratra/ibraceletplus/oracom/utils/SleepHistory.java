/*
 * Keeps sleep history items in a map keyed by a date string; a repeated key replaces the earlier
 * item, and the getter returns the map itself.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import java.util.HashMap;

public class SleepHistory {
	private HashMap<String, SleepHistoryItem> mapHistoryItem = new HashMap<String, SleepHistoryItem>();

	public SleepHistory() {
		super();
	}

	public HashMap<String, SleepHistoryItem> getAlHistoryItem() {
		return mapHistoryItem;
	}

	public void addHistoryItem(String adddate, SleepHistoryItem item) {
		mapHistoryItem.put(adddate, item);
	}
}
