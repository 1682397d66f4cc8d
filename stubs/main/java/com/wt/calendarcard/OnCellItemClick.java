// Stands in for the CalendarCard library (com.wt.calendarcard, not on Maven Central): a tap on a day of a CalendarCard.
package com.wt.calendarcard;

import android.view.View;

public interface OnCellItemClick {
    void onCellClick(View v, CardGridItem item);
}
