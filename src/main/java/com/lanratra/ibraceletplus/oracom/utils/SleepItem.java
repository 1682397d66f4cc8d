/*
 * Pairs an integer sleep type with a float angle; the constructor stores both through the setters,
 * which apply no checks.
 */
package com.lanratra.ibraceletplus.oracom.utils;

public class SleepItem {
	private int mType ;
	private float mAngle ;
	public SleepItem(int type,float angle) {
		this.setmType(type);
		this.setmAngle(angle);
	}
	public int getmType() {
		return mType;
	}
	public void setmType(int mType) {
		this.mType = mType;
	}
	public float getmAngle() {
		return mAngle;
	}
	public void setmAngle(float mAngle) {
		this.mAngle = mAngle;
	}
	
	
}
