/*
 * Builds the player screen under Robolectric and checks its track list. Once started, the list has
 * one row per entry of the screen's title array, each row showing its title in order, and the list
 * holds no adapter once the screen is destroyed. Each test creates an AppHost before building the
 * activity.
 */
package com.ixlerel.dev6716.app753457;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

	@Test
	public void opensWithThePlaylistTracks() {
		new AppHost();
		Audioplayer_1590204568_246cfa4089 screen =
				Robolectric.buildActivity(Audioplayer_1590204568_246cfa4089.class).setup().get();
		AppHost.idle();

		RecyclerView list = screen.findViewById(R.id.recycler);
		// Without a measure and a layout the RecyclerView binds no rows, and
		// findViewHolderForAdapterPosition below would return null.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		String[] titles = screen.getResources().getStringArray(R.array.Audioplayer_1590204568_246cfa4089_track_titles);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
			assertEquals(titles[i], title.getText().toString());
		}
	}

	@Test
	public void trackListDropsItsAdapterWhenTheScreenCloses() {
		new AppHost();
		ActivityController<Audioplayer_1590204568_246cfa4089> controller =
				Robolectric.buildActivity(Audioplayer_1590204568_246cfa4089.class).setup();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		assertNotNull(list.getAdapter());

		// The list view was fetched before teardown, so the check reads that same view after
		// destroy.
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
	}
}
