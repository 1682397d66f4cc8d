/*
 * Holds a single package-private compile-time logging flag, set to false.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

class MyDebug {
	static final boolean LOG = false;
}
