// Stands in for the UITableView library (br.com.dina.ui, not on Maven Central): rows queued by addViewItem are
// laid out by commit() as one rounded group with dividers; a tap on a row reports its index to the ClickListener.
package br.com.dina.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import br.com.dina.ui.model.ViewItem;

public class UITableView extends RelativeLayout {

    public interface ClickListener {
        void onClick(int index);
    }

    private final LinearLayout list;
    private final List<ViewItem> items = new ArrayList<ViewItem>();
    private ClickListener clickListener;

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable group = new GradientDrawable();
        group.setColor(Color.WHITE);
        group.setCornerRadius(8 * d);
        group.setStroke(Math.max(1, (int) d), 0xFFCCCCCC);
        list.setBackground(group);
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(0xFFCCCCCC);
        divider.setSize(0, Math.max(1, (int) d));
        list.setDividerDrawable(divider);
        list.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        addView(list, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void addViewItem(ViewItem item) {
        items.add(item);
    }

    public int getCount() {
        return items.size();
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void commit() {
        list.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            View row = items.get(i).getView();
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(index);
                    }
                }
            });
            list.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }
}
