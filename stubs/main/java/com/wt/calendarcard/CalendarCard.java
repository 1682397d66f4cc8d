// Stands in for the CalendarCard library (com.wt.calendarcard, not on Maven Central): the current month's day grid,
// each day shaded by its activity % in DupMainActivity.activitys; a tap on a day of the month reports that day.
package com.wt.calendarcard;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.theme.dup.DupMainActivity;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class CalendarCard extends LinearLayout {
    private final TextView[] cells = new TextView[42];
    private Calendar month;
    private OnCellItemClick onCellItemClick;

    public CalendarCard(Context context) {
        this(context, null);
    }

    public CalendarCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        int height = (int) (40 * getResources().getDisplayMetrics().density);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int first = Calendar.getInstance().getFirstDayOfWeek();
        for (int r = -1; r < 6; r++) { // the weekday header, then six weeks
            LinearLayout row = new LinearLayout(context);
            for (int c = 0; c < 7; c++) {
                TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                if (r < 0) {
                    tv.setText(names[(first - 1 + c) % 7 + 1]);
                } else {
                    tv.setMinHeight(height);
                    tv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cellClicked(v);
                        }
                    });
                    cells[r * 7 + c] = tv;
                }
                row.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row);
        }
        notifyChanges();
    }

    public void setOnCellItemClick(OnCellItemClick onCellItemClick) {
        this.onCellItemClick = onCellItemClick;
    }

    /** Shows the current month again, with the shading read afresh from DupMainActivity.activitys. */
    public void notifyChanges() {
        month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar day = (Calendar) month.clone();
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7));
        for (TextView tv : cells) {
            int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
            boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
            // Unlike the published CalendarCard, a separate library that cannot see this app's
            // DupMainActivity, this stub takes each in-month cell's percent from that map by day
            // of month; out-of-month cells get null and stay unshaded.
            Integer percent = inMonth ? DupMainActivity.activitys.get(dayOfMonth) : null;
            tv.setText(String.valueOf(dayOfMonth));
            tv.setEnabled(inMonth);
            tv.setAlpha(inMonth ? 1f : 0.3f);
            tv.setTag(inMonth ? dayOfMonth : null);
            tv.setBackgroundColor(percent == null ? Color.TRANSPARENT
                    : Color.argb(Math.min(percent, 100) * 255 / 100, 0x4C, 0xAF, 0x50));
            day.add(Calendar.DATE, 1);
        }
    }

    private void cellClicked(View v) {
        if (v.getTag() == null || onCellItemClick == null) {
            return;
        }
        Calendar date = (Calendar) month.clone();
        date.set(Calendar.DAY_OF_MONTH, (Integer) v.getTag());
        onCellItemClick.onCellClick(v, new CardGridItem(date));
    }
}
