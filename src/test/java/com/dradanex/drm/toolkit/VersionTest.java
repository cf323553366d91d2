/*
 * Captures System.out while Version.main runs and expects exactly "1.0.6", without a line end.
 */
package com.dradanex.drm.toolkit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class VersionTest {

	@Test
	public void mainPrintsTheVersion() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on, so the printed text is in the buffer by the time it is compared.
		System.setOut(new PrintStream(printed, true));
		try {
			Version.main(new String[0]);
		} finally {
			// Restored in finally, so a throwing main does not leave later output redirected.
			System.setOut(out);
		}
		assertEquals("1.0.6", printed.toString());
	}
}
