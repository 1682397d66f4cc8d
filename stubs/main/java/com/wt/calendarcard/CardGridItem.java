// Stands in for the CalendarCard library (com.wt.calendarcard, not on Maven Central): the day a CalendarCard cell shows.
package com.wt.calendarcard;

import java.util.Calendar;

public class CardGridItem {
    private final Calendar date;

    public CardGridItem(Calendar date) {
        this.date = date;
    }

    public Calendar getDate() {
        return date;
    }
}
