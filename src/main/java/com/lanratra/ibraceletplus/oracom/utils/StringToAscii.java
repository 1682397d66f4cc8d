/*
 * Turns a string into a run of uppercase hex digits, one group per byte of its default-charset
 * encoding, with no separator and no zero padding.
 */
package com.lanratra.ibraceletplus.oracom.utils;

//To convert Character set that is in string to Ascii values 
public class StringToAscii {

	private static String toHexUtil(int c) {
		String hexStr = "";
		switch (c) {
		case 10:
			hexStr += "A";
			break;
		case 11:
			hexStr += "B";
			break;
		case 12:
			hexStr += "C";
			break;
		case 13:
			hexStr += "D";
			break;
		case 14:
			hexStr += "E";
			break;
		case 15:
			hexStr += "F";
			break;
		default:
			hexStr += c;
		}
		return hexStr;
	}

	public static String toHex(int n) {
		StringBuilder sb = new StringBuilder();
		// Recursion emits the high digits first: 255 gives toHex(15) "F" then "F", so "FF"; 65
		// gives "41".
		if (n / 16 == 0) {
			return toHexUtil(n);
		} else {
			String t = toHex(n / 16);
			int nn = n % 16;
			sb.append(t).append(toHexUtil(nn));
			return sb.toString();
		}
	}

	public static String parseAscii(String str) {
		StringBuilder sb = new StringBuilder();
		byte[] bs = str.getBytes();
		for (int i = 0; i < bs.length; i++) {
			// The mask turns each signed byte into 0..255; a byte of 10 yields just "A".
			sb.append(toHex(bs[i] & 0xff));
		}
		return sb.toString();
	}

}
