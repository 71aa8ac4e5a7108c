package com.renvovik.eminemnewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExploreTest {
    @Test
    public void explore() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        Audio232259 a = Robolectric.buildActivity(Audio232259.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) a.recyclerView.getChildAt(0);
        View row = list.getChildAt(1);
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("title " + shadowOf(d).getTitle());
        android.widget.Adapter ad = d.getListView().getAdapter();
        for (int i = 0; i < ad.getCount(); i++) System.out.println("item " + ad.getItem(i));
        Menu m = shadowOf(a).getOptionsMenu();
        System.out.println("menu " + m + " refresh " + (m == null ? null : m.findItem(R.id.refresh)));
        long t0 = System.currentTimeMillis(); Thread.sleep(20);
        System.out.println("elapsed test " + (System.currentTimeMillis() - t0));
        a.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("row0 " + ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText());
        System.out.println("started " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Intent save = new Intent("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.action.SAVE", null, a, Audio232259_PlaylistManager.class).putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILENAME", "x.json");
        Audio232259_PlaylistManager.setCurrentPlaylist(a.recyclerView.getAdapter() == null ? null : ((AudioListAdapter) a.recyclerView.getAdapter()).playlist);
        Robolectric.buildService(Audio232259_PlaylistManager.class, save).create().startCommand(0, 1);
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        System.out.println("status " + Audio232259_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        System.out.println("bc " + shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
    }
}
