/*
 * Checks how Book formats durations and sizes, using books built in memory from BookInfo and
 * ChapterInfo with no download.
 */
package com.ixvelix.ciandoaudioplayer.data;

import static org.junit.Assert.assertEquals;

import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.ixvelix.ciandoaudioplayer.AppHarness;

import org.junit.Test;

public class BookTest extends AppHarness {

	private static final long KB = 1024;

	/** A book of chapters of the given sizes, each one lasting the given millis. */
	private static Book book(long millis, long... sizes) {
		BookInfo info = new BookInfo();
		info.setBookId("101");
		info.setCoverUrl("file:/nowhere/cover.png");
		for (int i = 0; i < sizes.length; i++) {
			// Chapter numbers are three digits starting at 001, and every chapter gets the same
			// duration.
			ChapterInfo chapter = new ChapterInfo(String.format("%03d", i + 1), "key", sizes[i], null);
			chapter.setDurationMillis(millis);
			info.addChapter(chapter);
		}
		return new Book(info);
	}

	@Test
	public void durationsShowHoursMinutesSecondsAndDaysFromOneDay() {
		// 3599999 ms is 3599.999 s and shows as 0:59:59, so leftover millis are dropped, not
		// rounded up.
		assertEquals("0:59:59", Book.convertDurationFromLongToString(3599999));
		assertEquals("1day, 0:00:00", Book.convertDurationFromLongToString(86400000));
		assertEquals("2day, 1:01:01", Book.convertDurationFromLongToString(2 * 86400000 + 3661000));
	}

	@Test
	public void aBooksDurationIsTheSumOfItsChapters() {
		// Two chapters of 2255000 ms add up to 4510 s, which is 1 h 15 min 10 s.
		assertEquals("1:15:10", book(2255000, 1, 1).getDuration());
	}

	@Test
	public void sizesTakeTheNextUnitOnlyAboveItsThreshold() {
		assertEquals("ca. 1.50 KB", book(0, KB, KB / 2).getTotalSize());
		// Two half-MB chapters make exactly 1048576 bytes, yet the total still shows in KB, so MB
		// is used only above 1024 KB.
		assertEquals("ca. 1024.00 KB", book(0, KB * KB / 2, KB * KB / 2).getTotalSize());
		assertEquals("ca. 1.50 MB", book(0, KB * KB, KB * KB / 2).getTotalSize());
		assertEquals("ca. 3.00 GB", book(0, KB * KB * KB, 2 * KB * KB * KB).getTotalSize());
	}
}
