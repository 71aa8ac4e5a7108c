/*
 * Robolectric smoke run that launches the app through its manifest launcher intent, draws the
 * resumed activity's window into a 480x800 PNG and prints each TextView text found under the
 * recycler view. The activity class comes from the launch intent rather than being named, so the
 * run follows whatever the manifest marks as launcher. AppHost.bindServices runs before the
 * activity is built and AppHost.idle after setup, the same order TrackInfoTest uses.
 */
package com.renvovik.eminemnewsongs;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would: the manifest's launcher intent, the activity brought to
 * resumed, its screen written to target/screen.png and the list's rows printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull(launch);
		// asSubclass throws ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		AppHost.bindServices();
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		AppHost.idle();

		View screen = activity.getWindow().getDecorView();
		// At mdpi one dp is one pixel, so the w480dp-h800dp qualifiers, these exact measure specs
		// and the bitmap all agree at 480x800. Without measure and layout, draw would paint views
		// that have no size.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and a missing target folder makes this
		// throw FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
		printRows(activity.findViewById(R.id.recycler));
	}

	/**
	 * Walks depth-first in child order. A null view, or one that is neither a TextView nor a
	 * ViewGroup, prints nothing.
	 */
	private static void printRows(View view) {
		if (view instanceof TextView) {
			System.out.println("Row: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printRows(group.getChildAt(i));
		}
	}
}
