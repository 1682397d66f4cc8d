/*
 * Holds one sleep record's awake, light and deep counts, their rates and goal rates, all plain
 * ints with no range checks. The constructor fills only the three counts; every rate starts at 0
 * until a setter or add changes it.
 */
package com.lanratra.ibraceletplus.oracom.utils;

public class SleepHistoryItem {
	private int mAwake ;
	private int mLight ;
	private int mDeep ;
	private int mAwakeRate ;
	private int mLightRate ;
	private int mDeepRate ;
	private int mAwakeGoalRate ;
	private int mLightGoalRate ;
	private int mDeepGoalRate ;
	
	
	/**
	 * Setter order does not matter here, since each setter writes only its own field.
	 */
	public SleepHistoryItem(int awake,int light,int deep) {
		this.setmDeep(deep);
		this.setmLight(light);
		this.setmAwake(awake);
	}
	public int getmAwake() {
		return mAwake;
	}
	public void setmAwake(int mAwake) {
		this.mAwake = mAwake;
	}
	public int getmLight() {
		return mLight;
	}
	public void setmLight(int mLight) {
		this.mLight = mLight;
	}
	public int getmDeep() {
		return mDeep;
	}
	public void setmDeep(int mDeep) {
		this.mDeep = mDeep;
	}
	
	public void addAwake(int mAwake) {
		this.mAwake += mAwake;
	}
	public void addLight(int mLight) {
		this.mLight += mLight;
	}
	public void addDeep(int mDeep) {
		this.mDeep += mDeep;
	}
	
	/**
	 * Sums another item into this one field by field: the three counts and three rates are added,
	 * and goal rates are left as they were. Example: (awake 10, light 20, deep 30) plus (5, 5, 5)
	 * gives (15, 25, 35). A null item throws NullPointerException.
	 */
	public void add(SleepHistoryItem item) {
		mAwake += item.getmAwake();
		mLight += item.getmLight();
		mDeep += item.getmDeep();
		mAwakeRate += item.getmAwakeRate();
		mLightRate += item.getmLightRate();
		mDeepRate += item.getmDeepRate();
	}
	
	public int getmAwakeRate() {
		return mAwakeRate;
	}
	public void setmAwakeRate(int mAwakeRate) {
		this.mAwakeRate = mAwakeRate;
	}
	public int getmLightRate() {
		return mLightRate;
	}
	public void setmLightRate(int mLightRate) {
		this.mLightRate = mLightRate;
	}
	public int getmDeepRate() {
		return mDeepRate;
	}
	public void setmDeepRate(int mDeepRate) {
		this.mDeepRate = mDeepRate;
	}
	public int getmAwakeGoalRate() {
		return mAwakeGoalRate;
	}
	public void setmAwakeGoalRate(int mAwakeGoalRate) {
		this.mAwakeGoalRate = mAwakeGoalRate;
	}
	public int getmLightGoalRate() {
		return mLightGoalRate;
	}
	public void setmLightGoalRate(int mLightGoalRate) {
		this.mLightGoalRate = mLightGoalRate;
	}
	public int getmDeepGoalRate() {
		return mDeepGoalRate;
	}
	public void setmDeepGoalRate(int mDeepGoalRate) {
		this.mDeepGoalRate = mDeepGoalRate;
	}
	
	
	
}
