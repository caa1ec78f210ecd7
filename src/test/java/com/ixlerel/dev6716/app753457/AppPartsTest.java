/*
 * Checks two standalone pieces of the app. Glide, created for the application, must pick up the
 * app's configured decode format, which is read back through the private getDecodeFormat accessor.
 * ColumnGridLayoutManager must choose its span count from the list's width, both when it is
 * attached to a list that is already laid out and when it has to wait for a later layout pass.
 */
package com.ixlerel.dev6716.app753457;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

	@Test
	public void glideTakesTheManifestsModule() {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
	}

	/**
	 * Width 1080 with the 600 wide secondary column and a minimum of 2 gives 4 columns, at once
	 * when the list is laid out (and each time it is attached), else once its first layout gives
	 * it a width.
	 */
	@Test
	public void columnGridPicksTheSpanCountClosestToTheColumnWidth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		activity.setContentView(list);
		layOut(list, 1080);
		ColumnGridLayoutManager laidOut = new ColumnGridLayoutManager(activity, 2);
		list.setLayoutManager(laidOut);
		assertEquals(4, laidOut.getSpanCount());
		// Attached again, as on a return to the screen, it starts from the minimum again.
		list.setLayoutManager(null);
		list.setLayoutManager(laidOut);
		assertEquals(4, laidOut.getSpanCount());

		layOut(list, 0);
		ColumnGridLayoutManager waiting = new ColumnGridLayoutManager(activity, 2);
		list.setLayoutManager(waiting);
		assertEquals(2, waiting.getSpanCount());
		layOut(list, 1080);
		// The global-layout callback is dispatched by hand so that the waiting manager sees the
		// new 1080 width and recomputes.
		list.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(4, waiting.getSpanCount());
		list.setLayoutManager(null);
		list.setLayoutManager(waiting);
		assertEquals(4, waiting.getSpanCount());
	}

	/**
	 * Measures at exactly the given width and a fixed height of 800, then lays out at the origin;
	 * a width of 0 leaves the list with no width to divide.
	 */
	private static void layOut(View view, int width) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, 800);
	}
}
