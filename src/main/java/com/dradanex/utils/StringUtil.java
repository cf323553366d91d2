package com.dradanex.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.MessageFormat;

public class StringUtil {

	/**
	 * MessageFormat is not thread-safe, so this shared instance is only used while holding its
	 * lock.
	 */
	private static final MessageFormat mf = new MessageFormat("");

	public final static byte[] getBytes(String str, Charset charset) {
		// An unsupported charset name yields this empty array.
		byte[] b = new byte[0];
		try {
			b = str.getBytes(charset.name());
		} catch (final UnsupportedEncodingException e) {}
		return b;
	}

	/**
	 * Builds a <code>String</code> from the specified pattern and arguments. This method is synchronized on a shared {@link MessageFormat} instance.
	 * @param pattern The MessageFormat string pattern. Can't be null.
	 * @param arguments The objects to be formatted into the message. Can't be null.
	 * @return A String built from pattern and arguments.
	 */
	public static String formatMessage (String pattern, Object ... arguments) {
		String r = "";
		synchronized (StringUtil.mf) {
			try {
				StringUtil.mf.applyPattern(pattern);
				r = StringUtil.mf.format(arguments);
			} catch (final IllegalArgumentException e) {
				// A malformed pattern is returned unformatted instead of throwing.
				r = pattern;
			}
		}
		return r;
	}
}
