// Stands in for the UITableView library (br.com.dina.ui, not on Maven Central): one row of a UITableView.
package br.com.dina.ui.model;

import android.view.View;

public class ViewItem {
    private final View view;

    public ViewItem(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
