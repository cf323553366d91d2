/*
 * Checks that Storage.decode maps the exact upper-case names to their constants and sends any
 * other input, lowercase or null, to EXTERNAL.
 */
package com.ixvelix.ciandoaudioplayer.util;

import static org.junit.Assert.assertEquals;

import com.ixvelix.ciandoaudioplayer.util.SettingsUtil.Storage;

import org.junit.Test;

public class SettingsUtilTest {

	@Test
	public void storageDecodesItsNamesAndFallsBackToExternal() {
		assertEquals(Storage.INTERNAL, Storage.decode("INTERNAL"));
		assertEquals(Storage.EXTERNAL, Storage.decode("EXTERNAL"));
		// Matching is case-sensitive: lowercase "internal" is not INTERNAL.
		assertEquals(Storage.EXTERNAL, Storage.decode("internal"));
		assertEquals(Storage.EXTERNAL, Storage.decode(null));
	}
}
