package com.lanratra.ibraceletplus.oracom;

/** Whether debug logging is enabled. */
class MyDebug{
	/**
	 * A compile-time constant, so every class reading it must be rebuilt after a change.
	 */
	final static boolean LOG = false;
}
