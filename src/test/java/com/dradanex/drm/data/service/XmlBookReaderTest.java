/*
 * Exercises XmlBookReader on library XML. A library saved through Library.addBookAndSave must read
 * back field for field, and an edit to the saved file must be reported as manipulated. The cid and
 * version attributes decide whether a library is imported. markAndroidRequestedChapters decides,
 * against real free space, which chapters to request. Each test first sets customer id "4711",
 * which the reader compares with the XML's cid; the HashKit comes from the client adapter.
 */
package com.dradanex.drm.data.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradanex.drm.data.AppConfig;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.data.Library;
import com.dradanex.drm.exception.Issue;
import com.dradanex.drm.exception.XmlImportIssue;
import com.dradanex.drm.toolkit.HashKit;
import com.ixvelix.ciandoaudioplayer.AppHarness;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** XmlBookReader with LibReader, and android.impl's LibWriter through Library.save. */
public class XmlBookReaderTest extends AppHarness {

	/**
	 * Holds the customer id and data folders, and is handed to each reader.
	 */
	private AppConfig config;
	private HashKit hk;

	@Before
	public void customer() {
		config = app().getAppConfigInstance();
		config.saveCustomerId("4711");
		hk = app().getClientAdapterInstance().getHashKitInstance();
	}

	/**
	 * Flattens every book field and one line per chapter into a single string. One assertEquals
	 * then compares whole libraries and shows the differing field on failure.
	 */
	private static String describe(List<BookInfo> books) {
		StringBuilder sb = new StringBuilder();
		for (BookInfo b : books) {
			sb.append(Arrays.asList(b.getBookId(), b.getTitle(), b.getAuthor(), b.getPublisher(), b.getIsbn13(), b.getSpeaker(),
					b.getDirector(), b.getComposer(), b.getAgeLimit(), b.getReleaseDate(), b.getCoverUrl(),
					b.getExtendedCoverUrl(), b.getRemoteCoverUrl(), b.getRemoteExtendedCoverUrl()));
			for (ChapterInfo c : b.getChapters()) {
				sb.append('\n').append(c.getChapterNo()).append(' ').append(c.getKey()).append(' ').append(c.getByteLength())
						.append(' ').append(c.getCryptParam()).append(' ').append(c.getDurationMillis()).append(' ')
						.append(c.isRequested()).append(' ').append(c.isDeleted());
			}
		}
		return sb.toString();
	}

	/**
	 * Links the chapter both ways, setBookInfo and addChapter, with key "key" plus its number, as
	 * a chapter read from XML would be.
	 */
	private static ChapterInfo chapter(BookInfo book, String no, long length, String cryptParam) {
		ChapterInfo chapter = new ChapterInfo(no, "key" + no, length, cryptParam);
		chapter.setBookInfo(book);
		book.addChapter(chapter);
		return chapter;
	}

	/**
	 * Parses an in-memory UTF-8 string with the same kit and config that a file read uses.
	 */
	private XmlBookReader read(String xml) {
		return new XmlBookReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), hk, config);
	}

	@Test
	public void aWrittenLibraryReadsBackEqualWithItsStamp() throws Exception {
		Library library = app().getLibraryInstance();
		BookInfo book = new BookInfo();
		book.setBookId("101");
		book.setTitle("A Walk by the River");
		book.setAuthor("Jo Sample");
		book.setPublisher("Stand-in Audio");
		book.setIsbn13("9790000001015");
		book.setSpeaker("Kim Reader");
		book.setAgeLimit(false);
		book.setReleaseDate(1551398400000L);
		book.setCoverUrl("file:/data/101/cover.png");
		book.setExtendedCoverUrl("file:/data/101/large-cover.png");
		book.setRemoteCoverUrl("http://127.0.0.1/101/cover.png");
		book.setRemoteExtendedCoverUrl("http://127.0.0.1/101/large-cover.png");
		// The three chapters cover a duration, a deleted flag, and a requested flag with a null
		// crypt param. The other two crypt params are 16 and 24 characters long.
		chapter(book, "001", 4848, "0123456789abcdef").setDurationMillis(600000);
		chapter(book, "002", 4048, "0123456789abcdef01234567").setDeleted(true);
		chapter(book, "003", 5648, null).setRequested(true);
		assertTrue(library.addBookAndSave(book));

		// addBookAndSave writes library.xml into the data folder; this reader opens that file.
		File xml = new File(config.getDataDir(), "library.xml");
		XmlBookReader reader = new XmlBookReader(xml, hk, config);
		assertNull(reader.getError());
		// Equal descriptions show that every field and flag survives writing and reading.
		assertEquals(describe(List.of(book)), describe(reader.getLibrary()));

		// Only the title text changes, not the stamp, so the stamp no longer matches the content
		// and the read reports media-file.manipulated.
		Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replace("A Walk", "A Run"));
		assertEquals("media-file.manipulated", new XmlBookReader(xml, hk, config).getError().getMessage());
	}

	@Test
	public void anotherCustomerOrVersionIsAnImportIssue() {
		// A bare media element with matching cid and version 1.0 gives no error, so each failure
		// below comes only from the one changed attribute.
		assertNull(read("<media cid=\"4711\" version=\"1.0\"/>").getError());

		Issue customer = read("<media cid=\"0815\" version=\"1.0\"/>").getError();
		assertTrue(customer instanceof XmlImportIssue);
		assertEquals("The library belongs to another customer (0815).", customer.getLocalizedMessage());
		Issue version = read("<media cid=\"4711\" version=\"2.0\"/>").getError();
		assertTrue(version instanceof XmlImportIssue);
		assertEquals("The library version 2.0 is not supported.", version.getLocalizedMessage());
	}

	@Test
	public void chaptersAreRequestedWhileTwiceTheirSizeFits() {
		// Sizes are fractions of the real free space on the external data folder: a's 002 and b's
		// 001 take 60% each, c's 001 takes 30%.
		long free = config.getExternalDataDirFile().getFreeSpace();
		BookInfo a = new BookInfo();
		BookInfo b = new BookInfo();
		BookInfo c = new BookInfo();
		a.setBookId("1");
		b.setBookId("2");
		c.setBookId("3");
		chapter(a, "001", 1000, null);
		chapter(a, "002", free * 6 / 10, null);
		chapter(a, "003", 1000, null);
		chapter(b, "001", free * 6 / 10, null);
		chapter(c, "001", free * 3 / 10, null);

		// a's 001 is requested, since 2 × 1000 bytes fit. a's 002 needs 120% and is refused. b's
		// 001 is forced and counts its 60%, so c's 001 would need another 60%, 120% in all.
		List<BookInfo> forced = app().getLibraryInstance().markAndroidRequestedChapters(List.of(a, b, c), 0);

		assertTrue(a.getChapter(0).isRequested());
		assertFalse(a.getChapter(1).isRequested());
		assertFalse(a.getChapter(2).isRequested()); // none after one that did not fit
		assertFalse(b.getChapter(0).isRequested() || c.getChapter(0).isRequested());
		// a forced first chapter counts as taken: c's would fit otherwise
		assertEquals(List.of(b, c), forced);
	}
}
