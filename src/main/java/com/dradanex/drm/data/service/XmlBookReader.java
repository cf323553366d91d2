package com.dradanex.drm.data.service;

import com.dradanex.drm.data.AppConfig;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.exception.Issue;
import com.dradanex.drm.toolkit.HashKit;
import com.dradanex.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Reads a library XML into BookInfo objects and checks its stamp; a failed check is kept in error,
 * not thrown.
 */
public class XmlBookReader {

	private LibReader libParser;
	private List<BookInfo> lib;
	private HashKit hk = null;
	private Issue error = null;
	private String customerId = null;
	protected File libFile;
	/**
	 * Shared by all instances and set once, by the first constructor that runs; configs passed to
	 * later constructors are ignored.
	 */
	private static volatile AppConfig appConfig = null;


	public XmlBookReader(File xmlFile, HashKit hk, AppConfig config) {
		assureAppConfig(config);
		this.hk = hk;
		lib = new ArrayList<BookInfo>(3);
		libFile = xmlFile;
		if (libFile.isDirectory()) {
			// File.delete only removes an empty directory; when it does, exists() below is false
			// and the library starts empty.
			libFile.delete(); // delete a library file when it is a folder
		}
		if (libFile.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(libFile);
				loadLib(in);
			} catch (FileNotFoundException ex) {
			} finally {
				FileUtil.tryClose(in);
			}
		}
	}


	public XmlBookReader( InputStream xmlStream, HashKit hk, AppConfig config) {
		assureAppConfig(config);
		this.hk = hk;
		lib = new ArrayList<BookInfo>(3);
		loadLib(xmlStream);
		libFile = null;
	}


	public XmlBookReader(InputStream xmlStream, HashKit hk) {
		this(xmlStream, hk, null);
	}

	/**
	 * The class lock keeps two first constructions from both setting appConfig; a null config
	 * falls back to AppConfig.getInstance().
	 */
	private void assureAppConfig(AppConfig config) {
		synchronized (XmlBookReader.class) {
			if (appConfig == null) {
				if (config == null) {
					appConfig = AppConfig.getInstance();
				} else {
					appConfig = config;
				}
			}
		}
	}

	public XmlBookReader(File xmlFile, HashKit hk) {
		this(xmlFile, hk, AppConfig.getInstance());
	}

	private synchronized void assureLibParser() {
		if (libParser == null) {
			libParser = new LibReader();
		}
	}


	private void loadLib(InputStream in) {
		this.assureLibParser();
		try {
			// The XML's customer id is read into customerId but dropped just below when the config
			// already has one.
			customerId = libParser.readDocument(in, lib, appConfig.getCustomerId());
			if (appConfig.getCustomerId() != null) {
				// a customer id has been given, the value from XML can be 
				// diminished.
				customerId = null;
			}
			//validate library
			if (lib != null && lib.size() > 0
					&& !this.calculateCRC32Hash().equals(libParser.getStamp())) {
				throw new Issue("media-file.manipulated");
			}
		} catch (Issue ex) {
			error = ex;
		}
	}

	/**
	 * mark the chapters of the given books as requested, as far as 
	 * free disk space allows.
	 * 
	 * @param bookIdList It is supposed to be separated by '/'. 
	 * null or "*" means all books.
	 * 
	 * @param maxChapterCount A filter is used to indicate the maximum 
	 * chapter count. A value of 0 or less means no limit.
	 * 
	 * @return the books whose first chapter does not fit into the 
	 * free disk space, or null when no book is selected.
	 */
	public List<BookInfo> markAndroidRequestedChapters(String bookIdList, 
			int maxChapterCount) {

		List<BookInfo> forceDownloadBooks;
		// Ids are split on '/', so "a/b" selects books "a" and "b"; the order of the ids does not
		// matter.
		if (bookIdList != null && !"*".equals(bookIdList)) {
			String[] bookIds = bookIdList.split("/");
			forceDownloadBooks = markAndroidRequestedChapters(maxChapterCount, 
					Arrays.asList(bookIds));
		} else {
			forceDownloadBooks = markAndroidRequestedChapters(maxChapterCount, null);
		}
		return forceDownloadBooks;
	}

	/**
	 * mark the chapters of the given books as requested, as far as 
	 * free disk space allows.
	 * 
	 * @param bookIdList null or an empty list means all books.
	 * 
	 * @param maxChapterCount A filter is used to indicate the maximum 
	 * chapter count. A value of 0 or less means no limit.
	 * 
	 * @return the books whose first chapter does not fit into the 
	 * free disk space, or null when no book is selected.
	 */
	public List<BookInfo> markAndroidRequestedChapters(int maxChapterCount, 
			List<String> bookIdList) {

		if (bookIdList == null || bookIdList.size() == 0) {
			return markAndroidRequestedChapters(lib, maxChapterCount);
		} else { // specific book list is given

			// Books are taken in lib order; a repeated id still selects its book once.
			ArrayList<BookInfo> bookList = new ArrayList<BookInfo>(bookIdList.size());

			for (BookInfo book : lib) {
				if (bookIdList.contains(book.getBookId())) {
					bookList.add(book);
				}
			}
			try {
				return markAndroidRequestedChapters(bookList, maxChapterCount);
			} finally {
				// Only the temporary selection is cleared; the returned list is a different
				// object.
				bookList.clear();
				bookList.trimToSize();
			}
		}
	}

	/**
	 * mark the chapters of the given books as requested, chapter by 
	 * chapter across all books, as long as twice the chapter size fits 
	 * into the free disk space. When a chapter does not fit, no further 
	 * chapters of that book are marked.
	 * 
	 * @param bookList the books to consider.
	 * 
	 * @param maxChapterCount A filter is used to indicate the maximum 
	 * chapter count. A value of 0 or less means no limit.
	 * 
	 * @return the books whose first chapter does not fit into the 
	 * free disk space, or null when bookList is null or empty.
	 */
	public List<BookInfo> markAndroidRequestedChapters(List<BookInfo> bookList, 
			int maxChapterCount) {

		if (bookList == null || bookList.size() == 0) {
			return null;
		} else {
			String cNo; // chapter No.
			ChapterInfo c;
			// retrieve the maximum chapter count
			int maxChapters; {

				int[] chapterSizes = new int[bookList.size()];
				int i = 0;
				for (BookInfo b : bookList) {
					chapterSizes[i++] = b.getChapterCount();
				}
				Arrays.sort(chapterSizes);
				maxChapters = chapterSizes[chapterSizes.length - 1];
			}
			// A smaller positive limit caps the rounds; 0 or less keeps the largest count.
			if (maxChapterCount > 0 && maxChapterCount < maxChapters) {
				maxChapters = maxChapterCount;
			}
			// retrieve the actually available free disk space
			long freeSpace = appConfig.getExternalDataDirFile().getFreeSpace();
			// ids of the books for which no further chapters are marked
			ArrayList<String> bookFinished = new ArrayList<String> (bookList.size());
			// the books whose first chapter does not fit into the free space
			ArrayList<BookInfo> forceDownloadBooks = new ArrayList<BookInfo>(3);
			// search the book list "horizontally"
			for (int cIdx = 1; cIdx <= maxChapters; cIdx++) {
				// Chapter numbers are three-digit zero-padded: 1 gives "001", 12 gives "012";
				// Locale.ENGLISH keeps ASCII digits.
				cNo = String.format(Locale.ENGLISH, "%03d", cIdx);
				// search a matched chapter
				synchronized (bookList) { // a sync is necessary
					for (BookInfo b : bookList) {
						if (bookFinished.contains(b.getBookId())) { // a book is already satisfied
							continue;
						}
						// cIdx must not exceed the book's chapter count; a missing or already
						// local chapter skips the book for this round only.
						if (cIdx > b.getChapterCount()) {
							continue;
						}
						c = b.findChapter(cNo);
						if (c == null) { // chapter not found
							continue;
						}
						if (c.isLocal() && !c.isDeleted()) {
							// already stored locally
							continue;
						}
						// Twice the size must be free, but only the size is deducted: a 40 MB
						// chapter needs more than 80 MB free and leaves freeSpace 40 MB lower.
						if (c.getByteLength() * 2L < freeSpace) {
							// mark as requested
							c.setRequested(true);
							// consider about the consumed space
							freeSpace -= c.getByteLength();
							continue;
						}
						// space is insufficient: only the first chapter 
						// of a book is reported for forced download
						if ("001".equals(cNo)) {
							forceDownloadBooks.add(b);
							// consider about the consumed space
							freeSpace -= c.getByteLength(); 
						}
						// to avoid other chapters being downloaded
						bookFinished.add(b.getBookId());
					} // end iterating booklist
					// when all books are finished, break the whole search
					if (bookFinished.size() == bookList.size()) {
						break;
					}
				} // end sync downloading
			} // end downloading "horizontally"
			bookFinished.clear();
			bookFinished.trimToSize();
			return forceDownloadBooks;
		}
	}




	/**
	 * @return stamp (customer id excluded)
	 */
	protected String calculateCRC32Hash() {
		StringBuilder sb = new StringBuilder();
		for (BookInfo book : lib) {
			// lock the book while its fields are read
			synchronized (book) {
				sb.append(book.getBookId());
				// for all chapters
				for (final ChapterInfo chap : book.getChapters()) {
					// The crypt parameter counts only for local chapters, so making a chapter
					// local changes the stamp.
					if (chap.isLocal()) {
						sb.append(chap.getCryptParam());
					}
					sb.append(chap.getByteLength());
					sb.append(chap.getKey()).append(chap.getChapterNo());
					if (chap.getDurationMillis() > 0) {
						sb.append(Long.toString(chap.getDurationMillis()));
					}
				}
				// common fields
				sb.append(book.getCoverUrl());
				sb.append(book.getTitle());
				sb.append(book.getPublisher());
				sb.append(book.getAuthor());
				sb.append(book.getIsbn13());
				if (book.getSpeaker() != null) {
					sb.append(book.getSpeaker()); // optional field
				}
				if (book.getDirector() != null) {
					sb.append(book.getDirector()); // optional field
				}
				if (book.getComposer() != null) {
					sb.append(book.getComposer()); // optional field
				}
				if (book.getAgeLimit() != null) {
					sb.append(book.getAgeLimit()); // optional field
				}
				// extended cover URL
				sb.append(book.getExtendedCoverUrl());
				if (book.getReleaseDate() > 0) {
					// release date
					sb.append(book.getReleaseDate());
				}
			}
		}
		// START: utf-8 encode
		byte[] rawData = sb.toString().getBytes(Charset.forName("UTF-8"));
		sb.delete(0, sb.length());
		// END
		Checksum checksum = new CRC32();
		checksum.update(rawData, 0, rawData.length);
		// The CRC32 value ranges from 0 to 2^32-1 and is boxed as a Long for the hash call.
		Long crc32 = checksum.getValue();
		checksum.reset();
		return hk.createParameterHash(Arrays.asList(new Object[] { crc32 }));
	}

	public void reloadLib() {
		if (libFile != null && libFile.exists()) {
			try {
				if (lib != null && lib.size() > 0) {
					lib.clear();
				}
				loadLib(new FileInputStream(libFile));
			} catch (FileNotFoundException ex) {
			}
		}
	}

	/**
	 * Returns the live list; reloadLib clears and refills this same list.
	 */
	public List<BookInfo> getLibrary() {
		return lib;
	}

	public final Issue getError() {
		return error;
	}

	public final String getCustomerId() {
		return customerId;
	}
}
