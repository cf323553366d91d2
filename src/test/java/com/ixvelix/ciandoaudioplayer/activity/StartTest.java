/*
 * Launches PlayerActivity with the plain Robolectric runner, with no harness and no registration,
 * and checks the first screen: three labelled tabs, a Library list that is visible and empty, and
 * no Play controls yet.
 */
package com.ixvelix.ciandoaudioplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelix.ciandoaudioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void opensOnLibraryTabWithThreeTabs() {
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
		PlayerActivity activity = controller.get();

		View tabLibrary = activity.findViewById(R.id.tab_library);
		assertEquals("Library", ((TextView) tabLibrary.findViewById(R.id.tab_item_text)).getText().toString());
		assertEquals("Play", ((TextView) activity.findViewById(R.id.tab_play).findViewById(R.id.tab_item_text)).getText().toString());
		assertEquals("Info", ((TextView) activity.findViewById(R.id.tab_info).findViewById(R.id.tab_item_text)).getText().toString());

		// the library list, empty so far, with its text
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertTrue(((View) list.getParent()).isShown());
		// Header and footer rows are subtracted so that only book rows count, and zero means no
		// book is listed.
		assertEquals(0, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// findViewById returns null for btn_play, so the Play tab's controls are not in the view
		// tree at start.
		assertEquals(null, activity.findViewById(R.id.btn_play));
	}
}
