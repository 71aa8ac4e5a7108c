package com.renvovik.eminemnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsAndViewsTest {

	/** An interstitial whose ad shows or not, logging the ad and the caller's action in order. */
	static class Helper extends InterstitialHelperBase {
		/**
		 * Entries in call order: "ad" for each tryShow, "action" when the caller's action runs.
		 */
		final List<String> log = new ArrayList<>();
		final int state;
		final boolean shows;

		Helper(int state, boolean shows) {
			this.state = state;
			this.shows = shows;
		}

		/**
		 * shows drives every availability check, so one flag decides whether the ad appears.
		 */
		@Override protected boolean canShow(Activity context) { return shows; }
		@Override protected boolean isReady() { return shows; }
		@Override protected int getState() { return state; }
		@Override protected boolean tryShow(Activity context) { log.add("ad"); return shows; }
		@Override protected void load() {}

		Runnable action() {
			return () -> log.add("action");
		}
	}

	private static Helper shown(Activity activity, int state, boolean shows) {
		Helper helper = new Helper(state, shows);
		// show reports whether the ad appeared.
		assertEquals(shows, helper.show(activity, helper.action()));
		return helper;
	}

	@Test
	public void theAdAreaStaysEmptyAndGoneWithoutAnAd() {
		Audio232259 activity = AppHost.launch();
		LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
		assertEquals(0, ads.getChildCount());
		assertEquals(View.GONE, ads.getVisibility());
	}

	@Test
	public void anInterstitialRunsTheActionAtItsTiming() {
		Audio232259 activity = AppHost.launch();
		// BEFORE_SHOW runs the action ahead of the ad, AFTER_SHOW after it.
		assertEquals(List.of("action", "ad"), shown(activity, ActionTiming.BEFORE_SHOW, true).log);
		assertEquals(List.of("ad", "action"), shown(activity, ActionTiming.AFTER_SHOW, true).log);

		Helper helper = shown(activity, ActionTiming.ON_CLOSE, true);
		// ON_CLOSE holds the action until the ad is closed.
		assertEquals(List.of("ad"), helper.log);
		helper.onClosed();
		assertEquals(List.of("ad", "action"), helper.log);

		// an ad that can't show runs the action at once, and only once
		helper = shown(activity, ActionTiming.ON_CLOSE, false);
		helper.onClosed();
		assertEquals(List.of("ad", "action"), helper.log);

		// the banner comes back after each interstitial: a stale one is replaced (by none here)
		LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
		helper = new Helper(ActionTiming.AFTER_SHOW, true);
		helper.show(activity, () -> {
			ads.addView(new View(activity));
			ads.setVisibility(View.VISIBLE);
		});
		assertEquals(0, ads.getChildCount());
		assertEquals(View.GONE, ads.getVisibility());
	}

	@Test
	public void anErrorRunsTheActionForOnErrorAndOnCloseOnly() {
		Audio232259 activity = AppHost.launch();
		for (int state : new int[] { ActionTiming.ON_ERROR, ActionTiming.ON_CLOSE }) {
			Helper helper = shown(activity, state, true);
			helper.onError();
			// Both ON_ERROR and ON_CLOSE run the action when the ad fails.
			assertEquals(List.of("ad", "action"), helper.log);
		}
		Helper helper = shown(activity, ActionTiming.ON_ERROR, true);
		helper.onClosed();
		// ON_ERROR does not run the action on a normal close.
		assertEquals(List.of("ad"), helper.log);
	}

	@Test
	public void theReceiverKeepsTheFirstItemPausedWhileAwaiting() {
		Application app = RuntimeEnvironment.getApplication();
		AudioItem first = new AudioItem("track1.ogg", "First", "", AudioItem.Source.ASSET);
		AudioItem second = new AudioItem("track2.ogg", "Second", "", AudioItem.Source.ASSET);
		InterstitialHelperBase.registerReceiver(app);
		// The static state is set directly so the receiver starts out waiting for an item.
		InterstitialHelperBase.awaitingItem = true;
		InterstitialHelperBase.currentItem = null;
		for (AudioItem item : new AudioItem[] { first, second }) {
			Intent paused = new Intent("com.renvovik.eminemnewsongs.broadcast.STATE_CHANGED");
			paused.putExtra("com.renvovik.eminemnewsongs.extra.STATE", AudioService.PlaybackState.Paused.name());
			paused.putExtra("com.renvovik.eminemnewsongs.extra.CURRENT_ITEM", item);
			app.sendBroadcast(paused);
			// Delivers this broadcast before the next is sent, so the two arrive in order.
			AppHost.idle();
		}
		InterstitialHelperBase.unregisterReceiver(app);
		// The second pause does not replace the first item, since waiting ended with the first.
		assertEquals(first, InterstitialHelperBase.currentItem);
		assertFalse(InterstitialHelperBase.awaitingItem);
	}

	@Test
	public void glideDecodesArgb8888() throws Exception {
		// Glide finds the module through the manifest's meta-data; its decode format has no public getter.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		// Glide.get builds the instance with the module, so its decode format reflects the
		// module's setting.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
	}

	@Test
	public void theHeaderKeepsItsAspectWithinTheRootsLimits() {
		Audio232259 activity = AppHost.launch();
		MaxTextureSizeLinearLayout root = activity.findViewById(R.id.root);
		AspectRatioImageView header = activity.findViewById(R.id.header);
		double width = header.getDrawable().getIntrinsicWidth();
		double height = header.getDrawable().getIntrinsicHeight();
		// a tall box: the width bounds the image; a short one: 0.3 of the root's height does
		for (int boxHeight : new int[] { 800, 300 }) {
			// E.g. a 960x320 image: box 800 gives min(0.5, 240/320) = 0.5, so 480x160; box 300
			// gives min(0.5, 90/320) = 0.28125, so 270x90.
			double scale = Math.min(480 / width, 0.3 * boxHeight / height);
			// the limits come from the root's last measure, so a second pass applies them
			for (int pass = 0; pass < 2; pass++) {
				root.forceLayout();
				header.forceLayout();
				root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(boxHeight, MeasureSpec.EXACTLY));
			}
			// Adding .5 before the cast rounds to the nearest pixel.
			assertEquals((int) (width * scale + .5), header.getMeasuredWidth());
			assertEquals((int) (height * scale + .5), header.getMeasuredHeight());
		}
		// in a vertically scrolling box the height is unbounded, so the width alone sets the scale
		header.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(480, header.getMeasuredWidth());
		// E.g. a 960x320 image: 320 * 480 / 960 = 160.
		assertEquals((int) (height * 480 / width + .5), header.getMeasuredHeight());
		// a limiting view that is no ancestor: the walk ends at the window and the spec stands
		AspectRatioImageView unlimited = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.heightRatio, "0.3").build());
		root.addView(unlimited);
		unlimited.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		assertEquals(50, unlimited.getMeasuredHeight());

		// the first hardware-accelerated draw records the canvas's limits, then drawing stops
		assertFalse(root.willNotDraw());
		// A software bitmap canvas is made to report hardware acceleration and fixed limits.
		root.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override public boolean isHardwareAccelerated() { return true; }
			@Override public int getMaximumBitmapWidth() { return 4096; }
			@Override public int getMaximumBitmapHeight() { return 8192; }
		});
		// The limits are kept in static fields and read back here.
		assertEquals(4096, BitmapLimits.maxWidth);
		assertEquals(8192, BitmapLimits.maxHeight);
		assertTrue(root.willNotDraw());
	}
}
