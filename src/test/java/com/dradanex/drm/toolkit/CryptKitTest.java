/*
 * Round-trips random audio bytes through CryptKit. A DESede ECB kit with PKCS5 padding must
 * decrypt with the same hex key, and must fail with another key. Short key hashes are filled out
 * by repetition. The app's default kit must stream-decrypt what the PKCS5 kit wrote.
 */
package com.dradanex.drm.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

/** Under Robolectric (as on a device): the app's default kit is DESede/ECB/PKCS7Padding. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptKitTest {

	private static final String KEY = "9de97257b4dffda0d16f2c1c06803a03";
	private static final String OTHER_KEY = "e33b85dfdd69cb2101f36e9ad9eb0323";
	/**
	 * 1001 bytes is not a multiple of the 8-byte block, so padding is always exercised. The seed 7
	 * makes the bytes the same on each run.
	 */
	private final byte[] audio = new byte[1001];
	{
		new Random(7).nextBytes(audio);
	}

	private static byte[] encrypt(CryptKit kit, String key, byte[] plain) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		kit.encryptStream(key, new ByteArrayInputStream(plain), out);
		return out.toByteArray();
	}

	@Test
	public void decryptsWithTheKeyOnly() throws Exception {
		CryptKit kit = new CryptKit("DESede", "DESede/ECB/PKCS5Padding");
		byte[] encrypted = encrypt(kit, KEY, audio);

		// 1001 = 125 × 8 + 1, so padding fills a 126th block: 126 × 8 = 1008.
		assertEquals(1008, encrypted.length);
		// Comparing the leading 1001 bytes shows the output is not the plain audio with padding
		// added.
		assertFalse(Arrays.equals(audio, Arrays.copyOf(encrypted, audio.length)));
		assertArrayEquals(audio, kit.readAndDecryptContent(KEY, new ByteArrayInputStream(encrypted)));
		// the wrong key fails the padding check, which is not taken for content
		assertThrows(IOException.class, () -> kit.readAndDecryptContent(OTHER_KEY, new ByteArrayInputStream(encrypted)));
	}

	@Test
	public void aShortKeyHashIsRepeatedToTheKeyLength() throws Exception {
		CryptKit kit = new CryptKit();
		String shortHash = "0123456789abcdef";

		// A 32-character key converts the same as the key plus its own first 16 characters, 48 in
		// all. A 16-character hash converts the same as three copies of itself.
		assertArrayEquals(kit.hexStringToDESedeByteArray(KEY + KEY.substring(0, 16)), kit.hexStringToDESedeByteArray(KEY));
		assertArrayEquals(kit.hexStringToDESedeByteArray(shortHash + shortHash + shortHash), kit.hexStringToDESedeByteArray(shortHash));
	}

	@Test
	public void theAppsDefaultKitReadsWhatTheServiceEncrypted() throws Exception {
		byte[] encrypted = encrypt(new CryptKit("DESede", "DESede/ECB/PKCS5Padding"), KEY, audio);

		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// transferTo reads the decrypted stream to its end, so the whole chapter is compared.
		new CryptKit().getDecryptedStream(KEY, new ByteArrayInputStream(encrypted)).transferTo(played);
		assertArrayEquals(audio, played.toByteArray());
	}
}
