/*
 * Collects notice items in a map keyed by an integer date value; adding under an existing key
 * replaces that item, and the getter returns the map itself.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import java.util.HashMap;

public class NoticeItems {
	private HashMap<Integer, NoticeItem> mapNoticeItems = new HashMap<Integer, NoticeItem>();

	public NoticeItems() {
		super();
	}

	public HashMap<Integer, NoticeItem> getAllNoticeItems() {
		return mapNoticeItems;
	}

	public void addHistoryItem(Integer adddate, NoticeItem item) {
		mapNoticeItems.put(adddate, item);
	}
}
