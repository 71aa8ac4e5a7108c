/*
 * Stand-in for the Android support library's RecyclerView: only the members this app calls. The
 * rows are shown and scrolled by a platform ListView inside, whose adapter creates and binds them
 * through the RecyclerView.Adapter, keeping each row's ViewHolder in the row's tag.
 */
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {

	final ListView listView;
	private Adapter<?> adapter;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context);
		addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/** The platform list sizes itself from its own layout, so there is nothing to keep. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		// Unlike the library, the manager lays nothing out; it only reaches the inner ListView
		// through this reference.
		layout.recyclerView = this;
	}

	public void setAdapter(Adapter<?> adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter == null ? null : new RowAdapter(adapter));
	}

	public Adapter<?> getAdapter() {
		return adapter;
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		final DataSetObservable observable = new DataSetObservable();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			observable.notifyChanged();
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}

	/** Hands the ListView's row requests on to the RecyclerView.Adapter. */
	private static class RowAdapter extends BaseAdapter {
		private final Adapter<ViewHolder> adapter;

		@SuppressWarnings("unchecked")
		RowAdapter(Adapter<?> adapter) {
			this.adapter = (Adapter<ViewHolder>) adapter;
		}

		@Override
		public int getCount() {
			return adapter.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Always view type 0: this stub's Adapter has no getItemViewType to override,
				// unlike the library's.
				holder = adapter.onCreateViewHolder(parent, 0);
				holder.itemView.setTag(holder);
			} else {
				// The tag holds the ViewHolder, so a row's itemView must not have its tag set
				// elsewhere or this cast fails.
				holder = (ViewHolder) convertView.getTag();
			}
			adapter.onBindViewHolder(holder, position);
			return holder.itemView;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// The observers live on the app's Adapter, so its notifyDataSetChanged reaches the
			// ListView; the library's Adapter also offers per-item notifications, absent here.
			adapter.observable.registerObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.observable.unregisterObserver(observer);
		}
	}
}
