/*
 * Wraps a DRM library BookInfo as a map holding title, author and cover entries, and exposes its
 * metadata along with formatted values. The constructor fills the map and the release year once,
 * while loadCover and updateBook refresh only the cover entry. Chapter titles are built lazily
 * into a cached sorted list, and getLargeCover caches a decoded bitmap. Static helpers turn
 * milliseconds into h:mm:ss text with an optional day prefix, and bytes into GB, MB or KB text.
 */
package com.ixvelix.ciandoaudioplayer.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvelix.ciandoaudioplayer.R;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.utils.StringUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Book extends HashMap<String, Object> {

	private static final long serialVersionUID = -8562005709414841729L;
	private BookInfo bookInfo;
	private String releaseDate;
	private List<String> titles;
	/**
	 * Zero-length array handed to toArray, so each call to getChapterTitles gets a freshly
	 * allocated array sized to the list.
	 */
	private String[] titlesStr = new String[] {};
	/**
	 * Set once the extended cover file decodes and kept afterwards, so later calls return it
	 * without checking the file again.
	 */
	private Bitmap largeCover;

	public static final String TITLE = "title";
	public static final String AUTHOR = "author";
	public static final String COVER = "cover";
	public static final String LARGE_COVER = "large_cover";
	/**
	 * Formats only the year, in the device's default locale.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.getDefault());
	private static final Long SECOND_MILLIS = 1000L;
	private static final Long MINUTE_MILLIS = SECOND_MILLIS * 60L;
	private static final Long HOUR_MILLIS = MINUTE_MILLIS * 60L;
	private static final Long DAY_MILLIS = HOUR_MILLIS * 24L;
	private static final Double K_BYTE = 1024.0d;
	private static final Double M_BYTE = K_BYTE * 1024.0d;
	private static final Double G_BYTE = M_BYTE * 1024.0d;

	public Book(BookInfo bookInfo) {
		this.bookInfo = bookInfo;
		initBook();
		this.titles = new ArrayList<String>();
	}

	public void updateBook() {
		loadCover();
	}

	/**
	 * Title and author are copied into the map only here, so later changes to BookInfo are not
	 * mirrored in those entries.
	 */
	private void initBook() {
		this.put(TITLE, bookInfo.getTitle());
		this.put(AUTHOR, bookInfo.getAuthor());

		loadCover();

		releaseDate = format.format(new Date(bookInfo.getReleaseDate()));
	}

	/**
	 * COVER holds the cover URI string when it is a file URI naming an existing file, and
	 * otherwise the launcher drawable's resource id, so readers must handle either a String or an
	 * Integer. If the URI cannot be parsed, the exception is swallowed and any previous entry
	 * stays.
	 */
	public void loadCover() {
		try {
			if (bookInfo.getCoverUrl().startsWith("file") && new File(new URI(bookInfo.getCoverUrl())).exists()) {
				this.put(COVER, bookInfo.getCoverUrl());
			} else {
				this.put(COVER, R.drawable.ic_launcher);
			}
		} catch (URISyntaxException e) {
			// don't care
		}
	}

	/**
	 * Decodes the extended cover from its file URI path when that file exists. Until a decode
	 * succeeds, the default cover is decoded from resources on every call and is not cached.
	 */
	public Bitmap getLargeCover(Resources resource) {
		try {
			if (bookInfo.getExtendedCoverUrl().startsWith("file") && new File(new URI(bookInfo.getExtendedCoverUrl())).exists()) {
				largeCover = BitmapFactory.decodeFile(new URI(bookInfo.getExtendedCoverUrl()).getPath());
			}
		} catch (URISyntaxException e) {
			// don't care
		}

		if (largeCover == null) {
			return BitmapFactory.decodeResource(resource, R.drawable.default_cover);
		}

		return largeCover;
	}

	public BookInfo getBookInfo() {
		return bookInfo;
	}

	// provide all methods of bookInfo

	public String getBookId() {
		return bookInfo.getBookId();
	}

	public String getTitle() {
		return bookInfo.getTitle();
	}

	public String getAuthor() {
		return bookInfo.getAuthor();
	}

	public String getPublisher() {
		return bookInfo.getPublisher();
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public int getChapterCount() {
		return bookInfo.getChapterCount();
	}

	public List<ChapterInfo> getChapters() {
		return bookInfo.getChapters();
	}

	public ChapterInfo findChapter(String chapterNo) {
		return bookInfo.findChapter(chapterNo);
	}

	public ChapterInfo getChapter(int idx) {
		return bookInfo.getChapter(idx);
	}

	/**
	 * Rebuilds only while the cached list holds fewer titles than the book has chapters. Only
	 * playable chapters are added, formatted from their chapter number, and duplicate titles are
	 * skipped. The list is sorted as plain strings before it is copied out.
	 */
	public synchronized String[] getChapterTitles(Resources resources) {
		if (titles.size() < getChapterCount()) {
			for (ChapterInfo chapter : getChapters()) {
				if (chapter.canPlay()) {
					String msgChapterFormat = resources.getString(R.string.msg_chapter_title);
					String chapterTitle = StringUtil.formatMessage(msgChapterFormat, chapter.getChapterNo());
					if (chapterTitle != null && !titles.contains(chapterTitle)) {
						titles.add(chapterTitle);
					}
				}
			}
		}

		Collections.sort(titles);
		return titles.toArray(titlesStr);
	}

	public String getDuration() {
		return convertDurationFromLongToString(bookInfo.getDurationMillis());
	}

	public String getDuration(int index) {
		return convertDurationFromLongToString(bookInfo.getChapter(index).getDurationMillis());
	}

	public String getTotalSize() {
		return convertTotalSizeFromLongToString(bookInfo.getByteLength());
	}

	public String getIsbn13() {
		return bookInfo.getIsbn13();
	}

	public String getSpeaker() {
		return bookInfo.getSpeaker();
	}

	public String getAgeLimit(Resources r) {

		if (bookInfo.getAgeLimit() == null) {
			return r.getString(R.string.play_bookinfo_detail_na_content);
		} else {
			return bookInfo.getAgeLimit().toString();
		}

	}

	/**
	 * Splits off whole days, hours, minutes and seconds in turn. For example, 90061000 ms leaves
	 * 3661000 after one day, then 1 hour, 1 minute and 1 second, giving "1day, 1:01:01". Hours are
	 * not padded, while minutes and seconds are padded to two digits.
	 */
	public static String convertDurationFromLongToString(long durationMillis) {
		long day = 0L;
		if (durationMillis >= DAY_MILLIS) {
			day = (int) (durationMillis / DAY_MILLIS);
		}

		long hour = 0L;
		if (((durationMillis - (DAY_MILLIS * day)) >= HOUR_MILLIS)) {
			hour = (durationMillis - (DAY_MILLIS * day)) / HOUR_MILLIS;
		}

		long minute = 0L;
		if (((durationMillis - (DAY_MILLIS * day)) - (HOUR_MILLIS * hour)) >= MINUTE_MILLIS) {
			minute = (((durationMillis - (DAY_MILLIS * day)) - (HOUR_MILLIS * hour)) / MINUTE_MILLIS);
		}

		long second = (((durationMillis - (DAY_MILLIS * day)) - (HOUR_MILLIS * hour)) - (MINUTE_MILLIS * minute)) / SECOND_MILLIS;

		String totalDuration = hour + ":" + convertNumber(minute) + ":" + convertNumber(second);

		if (day != 0L) {
			totalDuration = day + "day, " + totalDuration;
		}

		return totalDuration;
	}

	private static String convertNumber(long number) {
		if (number < 10L) {
			return "0" + number;
		}
		return number + "";
	}

	/**
	 * Picks the largest unit the size exceeds. For example, 1536 bytes gives 1536 / 1024 = "ca.
	 * 1.50 KB", with the decimal separator taken from the default locale.
	 */
	private static String convertTotalSizeFromLongToString(long byteLength) {

		double result = 0d;
		String unit = "";

		if (byteLength > G_BYTE) {
			result = byteLength / G_BYTE;
			unit = "GB";

		} else if (byteLength > M_BYTE) {
			result = byteLength / M_BYTE;
			unit = "MB";

		} else if (byteLength > K_BYTE) {
			result = byteLength / K_BYTE;
			unit = "KB";
		}

		return "ca. " + String.format(Locale.getDefault(), "%.2f", result) + " " + unit;
	}

	/**
	 * Clears the requested flag on every chapter; LibraryProvider calls this before dropping a
	 * book.
	 */
	public void removeRequest() {
		for (ChapterInfo chapter : bookInfo.getChapters()) {
			chapter.setRequested(false);
		}
	}

	@Override
	public String toString() {
		return "Book [bookInfo=" + bookInfo.getBookId() + ": " + bookInfo + "]";
	}
}
