/*
 * Checks HashKit's time-limited tokens and its parameter hashes. A token is made for a start time
 * in seconds, a window in hours and a parameter list. It validates only inside that window and
 * with the same parameters. Prolonged tokens append a tail after the 32-character secret, from
 * which createAdjustedTimeValidSecret rebuilds the secret.
 */
package com.dradanex.drm.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

public class HashKitTest {

	/**
	 * In seconds, like now, which divides milliseconds by 1000.
	 */
	private static final long HOUR = 3600;
	private final List<Object> params = List.of("4711", "101");
	private final long now = System.currentTimeMillis() / 1000;

	@Test
	public void aTokenValidatesInsideItsWindowOnly() throws Exception {
		HashKit hk = new HashKit("ExampleVendor");
		// Half an hour old with a one-hour window is valid; two hours old is not.
		String fresh = hk.createTimeValidTokenForTime(now - HOUR / 2, 1.0, params, false);
		String old = hk.createTimeValidTokenForTime(now - 2 * HOUR, 1.0, params, false);

		assertTrue(hk.validateTimeValidToken(fresh, 1.0, params));
		assertFalse(hk.validateTimeValidToken(fresh, 1.0, List.of("4711", "102")));
		assertFalse(hk.validateTimeValidToken(old, 1.0, params));
	}

	@Test
	public void prolongedTailsCarryTheirHours() throws Exception {
		HashKit hk = new HashKit("ExampleVendor");
		String whole = hk.createTimeValidTokenForTime(now - HOUR / 2, 2.0, params, true);
		String fraction = hk.createTimeValidTokenForTime(now - HOUR / 2, 1.5, params, true);
		String expired = hk.createTimeValidTokenForTime(now - 3 * HOUR, 1.5, params, true);

		// A whole window of 2.0 gives a 16-character tail, ending in eight characters for the 2
		// hours.
		assertEquals(32 + 16, whole.length());
		assertEquals("00000002", whole.substring(40));
		// A window of 1.5 adds eight more characters for the fraction, after "00000001" for the
		// whole hour.
		assertEquals(32 + 24, fraction.length());
		assertEquals("00000001" + "1dcd6500", fraction.substring(40));
		// the tail alone tells the window: accepted now, refused once it has passed
		assertEquals(whole.substring(0, 32), hk.createAdjustedTimeValidSecret(whole.substring(32), params));
		assertEquals(fraction.substring(0, 32), hk.createAdjustedTimeValidSecret(fraction.substring(32), params));
		// Started 3 hours ago with a 1.5-hour window, the tail no longer rebuilds the secret.
		assertNotEquals(expired.substring(0, 32), hk.createAdjustedTimeValidSecret(expired.substring(32), params));
	}

	@Test
	public void thePrimitiveHashIsAnUnsaltedMd5OfTheJoinedValues() throws Exception {
		HashKit vendor = new HashKit("ExampleVendor");
		// The expected value is MD5 of "abc" as 32 lowercase hex digits.
		String md5 = String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest("abc".getBytes(StandardCharsets.UTF_8))));

		// The values are joined with nothing between them, so ["ab", "c"] and ["a", "bc"] hash
		// alike, and the constructor's string plays no part.
		assertEquals(md5, vendor.createPrimitiveParameterHash(List.of("ab", "c")));
		assertEquals(md5, new HashKit("").createPrimitiveParameterHash(List.of("a", "bc")));
		// the parameter hash keeps the values apart and is salted
		assertNotEquals(vendor.createParameterHash(List.of("ab", "c")), vendor.createParameterHash(List.of("a", "bc")));
		assertNotEquals(vendor.createParameterHash(List.of("ab", "c")), new HashKit("").createParameterHash(List.of("ab", "c")));
	}
}
