/*
 * Checks that PKCS7PaddedInputStream hands out whole blocks, with the last block filled out past
 * the source's end. It also checks that the block size shrinks to fit the caller's room, and that
 * bytes which do not fit are kept for the next read. The source yields 1..n, so each buffer
 * position shows which input byte landed there.
 */
package com.dradanex.drm.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PKCS7PaddedInputStreamTest {

	/**
	 * Values start at 1 rather than 0, so a 0 left in a buffer marks a position no read wrote.
	 */
	private static InputStream source(int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (i + 1);
		}
		return new ByteArrayInputStream(bytes);
	}

	@Test
	public void aShortReadIsPaddedWithSevensToWholeBlocks() throws Exception {
		InputStream in = new PKCS7PaddedInputStream(source(5));
		byte[] buffer = new byte[8];

		// The count of 8 is the five source bytes plus three fill bytes. The next read returns -1
		// once that padded block has been handed out.
		assertEquals(8, in.read(buffer, 0, 8));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 7, 7, 7 }, buffer);
		assertEquals(-1, in.read(buffer, 0, 8));
	}

	@Test
	public void aCountIsRoundedUpToWholeBlocks() throws Exception {
		InputStream in = new PKCS7PaddedInputStream(source(10), 4);
		byte[] buffer = new byte[8];

		// With a block of 4, asking for 5 rounds up to 8, two whole blocks, because the buffer has
		// room for them.
		assertEquals(8, in.read(buffer, 0, 5));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, buffer);
		// Asking for 2 rounds up to 4: bytes 9 and 10 plus two fill bytes. Positions 4 to 7 keep 5
		// to 8 from the earlier read.
		assertEquals(4, in.read(buffer, 0, 2));
		assertArrayEquals(new byte[] { 9, 10, 7, 7, 5, 6, 7, 8 }, buffer);
	}

	@Test
	public void theBlockHalvesToFitTheBufferAndBelowTwoNothingIsRead() throws Exception {
		InputStream in = new PKCS7PaddedInputStream(source(3), 8);
		byte[] small = new byte[2];

		// Room for one byte halves the block of 8 to 4, 2 and then 1, which is below two, so 0 is
		// returned. A room of two gives a block of 2.
		assertEquals(0, in.read(new byte[1], 0, 1));
		assertEquals(2, in.read(small, 0, 2));
		assertArrayEquals(new byte[] { 1, 2 }, small);
	}

	@Test
	public void aReadIntoTheEndOfTheBufferKeepsWhatDoesNotFit() throws Exception {
		InputStream in = new PKCS7PaddedInputStream(source(10), 4);
		byte[] buffer = new byte[8];

		// Only 2 of the 4-byte block fit at offset 6. The next read starts with the kept 3 and 4,
		// then 5 and 6, and positions 4 and 5 stay 0.
		assertEquals(2, in.read(buffer, 6, 2));
		assertEquals(4, in.read(buffer, 0, 4));
		assertArrayEquals(new byte[] { 3, 4, 5, 6, 0, 0, 1, 2 }, buffer);
	}
}
