/*
 * Checks that PlayStatus keeps the current item and position through forceReloadProps. It also
 * checks that removing the item clears both, while the removed item stays readable as the stopped
 * item.
 */
package com.dradanex.drm.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.ixvelix.ciandoaudioplayer.AppHarness;

import org.junit.Before;
import org.junit.Test;

public class PlayStatusTest extends AppHarness {

	private PlayStatus status;

	/**
	 * Runs before each test: item "101"/"002" at position 1024 of 5000 is saved on the instance
	 * bound to the app's client adapter.
	 */
	@Before
	public void playing() {
		status = PlayStatus.getInstance(app().getClientAdapterInstance());
		status.saveCurrentItem("101", "002", null);
		status.saveCurrentPosition(1024L, 5000L);
	}

	@Test
	public void theCurrentItemAndPositionSurviveAReload() {
		status.forceReloadProps();

		assertArrayEquals(new String[] { "101", "002" }, status.getSavedItem());
		assertArrayEquals(new long[] { 1024L, 5000L }, status.getSavedPosition());
	}

	@Test
	public void removingTheCurrentItemKeepsItAsStopped() {
		status.removeCurrentItem();
		// The reload makes the assertions read what was stored, not only what is in memory.
		status.forceReloadProps();

		assertNull(status.getSavedItem());
		assertNull(status.getSavedPosition());
		assertArrayEquals(new String[] { "101", "002" }, status.getStoppedItem());
	}
}
