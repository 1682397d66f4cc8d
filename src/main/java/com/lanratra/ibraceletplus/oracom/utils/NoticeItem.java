package com.lanratra.ibraceletplus.oracom.utils;

/** Element type of NoticeItems; no code creates one yet. */
public class NoticeItem {
}
