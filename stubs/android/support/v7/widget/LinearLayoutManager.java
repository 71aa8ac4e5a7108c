/*
 * Stand-in for the Android support library's LinearLayoutManager: only the members this app
 * calls, handing on to the platform ListView inside the RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	/**
	 * The context is ignored: rows always run vertically, as the platform ListView lays them out.
	 */
	public LinearLayoutManager(Context context) {
	}

	/** The first row wholly inside the list, or -1 when there is none. */
	public int findFirstCompletelyVisibleItemPosition() {
		// Before setLayoutManager this throws NullPointerException; the library's manager, holding
		// no rows, gives -1.
		ListView list = recyclerView.listView;
		for (int i = 0, count = list.getChildCount(); i < count; i++) {
			View row = list.getChildAt(i);
			if (row.getTop() >= list.getPaddingTop() && row.getBottom() <= list.getHeight() - list.getPaddingBottom())
				return list.getFirstVisiblePosition() + i;
		}
		return -1;
	}

	public void scrollToPosition(int position) {
		recyclerView.listView.setSelection(position);
	}
}
