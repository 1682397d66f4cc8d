/*
 * Supplies the list shown in the slide menu. The list comes from mListData through an adapter that
 * draws each item as a padded TextView, with an icon and a background chosen by the item's state.
 * onCreate fills in the single dashboard entry. A click passes the row position, as a string, to
 * the host activity through Callbacks.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.widget.SlideMenuItem;

/**
 * The slide menu of DupMainActivity. Only tag 0, the dashboard, has a screen behind it.
 */
public class DupSlideListFragment extends ListFragment {

	/**
	 * The host activity must implement this, because onListItemClick casts getActivity() to it.
	 */
	public interface Callbacks {
		public void onItemSelected(String id);
	}

	/**
	 * The adapter reads this list on each call, so callers that change it must call
	 * getmAdapter().notifyDataSetChanged() before the list shows the change.
	 */
	public List<SlideMenuItem> mListData = new ArrayList<SlideMenuItem>();

	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SlideMenuItem item = mListData.get(position);
			// Recycled rows are reused as they are, so every visible property is set again below.
			TextView tv = convertView == null ? new TextView(getActivity()) : (TextView) convertView;
			// Padding is in raw pixels, not dp.
			tv.setPadding(20, 20, 20, 20);
			tv.setText(item.getmTitle());
			tv.setCompoundDrawablesWithIntrinsicBounds(item.getmIconRes(), 0, 0, 0);
			// A state of 1 gets the selected background; any other value gets the normal one.
			tv.setBackgroundResource(item.getmState() == 1 ? R.drawable.dup_sharp_radius_10_selected
					: R.drawable.dup_sharp_radius_10_normal);
			return tv;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListData.add(new SlideMenuItem(2, R.drawable.home_highlight, getString(R.string.slide_menu_dashboard), 0, 0));
		setListAdapter(mAdapter);
	}

	public BaseAdapter getmAdapter() {
		return mAdapter;
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// getListView throws until the fragment's view exists, so this must be called after
		// onCreateView.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		((Callbacks) getActivity()).onItemSelected(String.valueOf(position));
	}
}
