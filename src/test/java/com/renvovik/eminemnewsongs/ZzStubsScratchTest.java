package com.renvovik.eminemnewsongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ZzStubsScratchTest {
	static class H extends RecyclerView.ViewHolder { int pos; H(View v) { super(v); } }
	static int created, bound;
	@Test public void list() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> menus = new ArrayList<>();
		final String[] data = new String[50];
		for (int i = 0; i < 50; i++) data[i] = "row " + i;
		RecyclerView rv = new RecyclerView(a, null);
		rv.setHasFixedSize(true);
		LinearLayoutManager lm = new LinearLayoutManager(a);
		rv.setLayoutManager(lm);
		RecyclerView.Adapter<H> ad = new RecyclerView.Adapter<H>() {
			public H onCreateViewHolder(ViewGroup p, int t) { created++; TextView tv = new TextView(p.getContext()); tv.setHeight(100);
				final H h = new H(tv);
				tv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() { public void onCreateContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i) { menus.add("menu " + h.pos); m.add("x"); } });
				tv.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { return v.showContextMenu(); } });
				return h; }
			public void onBindViewHolder(H h, int pos) { bound++; h.pos = pos; ((TextView) h.itemView).setText(data[pos]); }
			public int getItemCount() { return data.length; }
		};
		rv.setAdapter(ad);
		a.setContentView(rv, new ViewGroup.LayoutParams(480, 800));
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) rv.getChildAt(0);
		System.out.println("children " + lv.getChildCount() + " created " + created + " bound " + bound + " first " + lm.findFirstCompletelyVisibleItemPosition() + " h=" + lv.getHeight());
		lm.scrollToPosition(20);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("after scroll first " + lm.findFirstCompletelyVisibleItemPosition() + " text " + ((TextView) lv.getChildAt(0)).getText() + " created " + created + " bound " + bound);
		data[20] = "changed";
		ad.notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("rebind text " + ((TextView) lv.getChildAt(0)).getText());
		View row = lv.getChildAt(2);
		System.out.println("long " + row.performLongClick() + " menus " + menus + " focusable " + row.isFocusable());
		// touch long-press
		lv.scrollListBy(150);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("after scrollBy first " + lm.findFirstCompletelyVisibleItemPosition());
	}
	@Test public void themeAndDialog() {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new android.content.Intent("com.renvovik.eminemnewsongs.audio.action.START", null, app, AudioService.class), new android.content.ComponentName(app, AudioService.class), new ServiceBinder<>(Robolectric.setupService(AudioService.class)));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new android.content.Intent(app, AudioCacheService.class), new android.content.ComponentName(app, AudioCacheService.class), new ServiceBinder<>(Robolectric.setupService(AudioCacheService.class)));
		Audio232259 a = Robolectric.buildActivity(Audio232259.class).setup().get();
		System.out.println("toolbar_theme id " + Integer.toHexString(ThemeAttributes.getThemeResourceId(a, R.attr.toolbar_theme)) + " style " + Integer.toHexString(R.style.ToolbarTheme));
		System.out.println("color " + Integer.toHexString(ThemeAttributes.getColor(a, R.attr.colorPrimary)) + " missing " + ThemeAttributes.getColor(a, android.R.attr.colorForeground));
		System.out.println("title " + a.getActionBar().getTitle() + " opts " + a.getActionBar().getDisplayOptions());
		LinearLayout controls = a.findViewById(R.id.music_controls);
		System.out.println("controls bg " + controls.getBackground());
		TextView tt = a.findViewById(R.id.track_title);
		System.out.println("title color " + Integer.toHexString(tt.getCurrentTextColor()));
		System.out.println("name " + ActivityNames.getActivityName(a, 0) + " / " + ActivityNames.getActivityName(a, -1));
		final int[] which = {0};
		android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(a).b("msg").a(new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { which[0] = w; } });
		b.a.f = "T"; b.a.k = "Cancel"; b.a.l = null;
		android.app.AlertDialog d = b.a();
		d.show();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("dialog " + ShadowDialog.getLatestDialog() + " " + d.getButton(DialogInterface.BUTTON_POSITIVE).getText() + " " + d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("which " + which[0]);
		// list rows
		RecyclerView rv = a.findViewById(R.id.recycler);
		ListView lv = (ListView) rv.getChildAt(0);
		System.out.println("rows " + lv.getChildCount() + " adapter " + rv.getAdapter());
		View row = lv.getChildAt(0);
		System.out.println("long " + (row != null && row.performLongClick()));
		// menu
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(a);
		MenuItem item = menu.add(0, 1, 0, "r");
		try { android.support.v4.view.MenuItemCompat.b(item); System.out.println("av " + item.getActionView()); } catch (Throwable t) { System.out.println("menucompat " + t); }
		android.support.v4.view.MenuItemCompat.a(item); System.out.println("av " + item.getActionView());
		System.out.println("perm " + android.support.v4.content.ContextCompat.checkSelfPermission(a, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}
}
