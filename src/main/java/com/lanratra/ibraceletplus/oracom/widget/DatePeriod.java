/*
 * Holds a begin and an end date as unparsed strings; both start null and nothing checks their
 * order.
 */
package com.lanratra.ibraceletplus.oracom.widget;

public class DatePeriod {
	private String mEndDate;
	private String mBeginDate;
	
	public String getmBeginDate() {
		return mBeginDate;
	}

	public void setmBeginDate(String mBeginDate) {
		this.mBeginDate = mBeginDate;
	}

	public String getmEndDate() {
		return mEndDate;
	}

	public void setmEndDate(String mEndDate) {
		this.mEndDate = mEndDate;
	}
}
