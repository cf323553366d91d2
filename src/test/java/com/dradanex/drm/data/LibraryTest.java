/*
 * Tests the library checks on a registered harness app: a user id, secrets and customer id are
 * saved before each test, and books get real chapter files of LENGTH bytes. One pair of cases
 * covers the time-hash list: the first check stores the hashes as its baseline, and a book whose
 * stored hash no longer matches is dropped from disk and reported to library listeners. The other
 * pair covers forceAndroidRequestedBooks, which marks the first chapter of a forced book as
 * requested after freeing chapter files of local books.
 */
package com.dradanex.drm.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.client.listener.LibraryListener;
import com.dradanex.drm.exception.Issue;
import com.dradanex.drm.toolkit.HashKit;
import com.ixvelix.ciandoaudioplayer.AppHarness;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LibraryTest extends AppHarness {

	private static final int LENGTH = 100;
	private AppConfig config;
	private Library library;

	@Before
	public void registered() {
		config = app().getAppConfigInstance();
		config.saveUserIdAndSecrets(DEMO_USER, "user-secret", "device-secret");
		config.saveCustomerId("4711");
		library = app().getLibraryInstance();
	}

	/** A one-hour licence tail as the service issues it at the given second. */
	private static String licence(long issuedAt) throws Exception {
		// Drops the first 32 characters of the one-hour token and uses the rest as the chapter
		// licence.
		return new HashKit(AppConfig.getVendorName()).createTimeValidTokenForTime(issuedAt, 1.0, List.of(), true).substring(32);
	}

	private static long now() {
		// Seconds since the epoch, the unit the licence helper takes.
		return System.currentTimeMillis() / 1000;
	}

	private BookInfo localBook(String id, int chapters) throws Exception {
		return localBook(id, chapters, now());
	}

	/** A book in the library whose chapters were downloaded at the given second. */
	private BookInfo localBook(String id, int chapters, long downloadedAt) throws Exception {
		BookInfo book = new BookInfo();
		book.setBookId(id);
		for (int i = 1; i <= chapters; i++) {
			// Numbers are zero-padded, so i = 1 gives 001; each file gets LENGTH zero bytes so the
			// chapter exists on disk.
			ChapterInfo chapter = new ChapterInfo(String.format("%03d", i), "key" + i, LENGTH, licence(downloadedAt));
			chapter.setBookInfo(book);
			chapter.getChapterFile().getParentFile().mkdirs();
			Files.write(chapter.getChapterFile().toPath(), new byte[LENGTH]);
			book.addChapter(chapter);
		}
		// The book must be accepted and saved, or the test stops here.
		assertTrue(library.addBookAndSave(book));
		return book;
	}

	@Test
	public void theFirstHashListIsTheBaseline() throws Throwable {
		BookInfo a = localBook("201", 2);
		BookInfo b = localBook("202", 1);

		// Both books come back in the order they were added.
		assertEquals(List.of(a, b), library.getCheckedLibrary("", false, config, app().getClientAdapterInstance()));
		assertEquals(Set.of(library.generateBookTimeHash(a), library.generateBookTimeHash(b)), config.getHashList());
	}

	@Test
	public void aBookWhoseHashChangedIsRemovedAndListenersHearOfIt() throws Exception {
		// Two hours ago, past the end of a one-hour licence.
		long downloaded = now() - 2 * 3600;
		BookInfo a = localBook("201", 2);
		BookInfo b = localBook("202", 3, downloaded); // not a's chapter layout: a time hash has no book id
		// the hashes stored as each book came: b's at its download, within its one-hour licence
		HashKit then = new HashKit(config.getUserSecret()) {
			@Override
			protected long getTimeInSeconds() {
				return downloaded;
			}
		};
		config.saveHashList(new LinkedHashSet<>(List.of(library.generateBookTimeHash(a), b.generateTimeHash(then))));
		ClientAdapter adapter = app().getClientAdapterInstance();
		BlockingQueue<Collection<BookInfo>> expired = new LinkedBlockingQueue<>();
		adapter.addLibraryListener(new LibraryListener() {
			public void mediaExpired(Collection<BookInfo> books, boolean playbackStopped) {
				expired.add(books);
			}

			public void libraryChanged(File file, String context, ChapterInfo chapter) {}

			public void mediaImportFinished(BookInfo book, int totalSuccess, int totalFail) {}

			public void libraryError(Issue ex, String context, ChapterInfo chapter) {}
		});

		// Only a survives; the listener hears of b apart from this call, hence the poll with a
		// ten-second timeout.
		assertEquals(List.of(a), adapter.getCheckedLibrary());
		assertEquals(List.of(b), new ArrayList<>(expired.poll(10, TimeUnit.SECONDS)));
		assertFalse(new File(b.getBookPath()).exists());
		// The stored list is rewritten to hold a's hash alone.
		assertEquals(Set.of(library.generateBookTimeHash(a)), config.getHashList());
	}

	@Test
	public void aForcedBookGetsItsFirstChapterByFreeingChaptersOfLocalBooks() throws Exception {
		BookInfo local = localBook("201", 3);
		BookInfo forced = new BookInfo();
		forced.setBookId("301");
		// A 150-byte first chapter with no licence and no file on the device.
		ChapterInfo first = new ChapterInfo("001", "key1", LENGTH + LENGTH / 2, null);
		forced.addChapter(first);

		// With no forced book the result is -1; with one it is 1.
		assertEquals(-1, library.forceAndroidRequestedBooks(List.of(local), List.of()));
		assertEquals(1, library.forceAndroidRequestedBooks(List.of(local), List.of(forced)));

		assertTrue(first.isRequested());
		// freed from the last chapter backwards, as far as needed; the first one stays
		assertTrue(local.getChapter(0).exists() && local.getChapter(0).getChapterFile().exists());
		for (ChapterInfo freed : List.of(local.getChapter(1), local.getChapter(2))) {
			assertTrue(freed.isDeleted());
			assertFalse(freed.getChapterFile().exists());
		}
	}

	@Test
	public void aForcedBookFreesTheShortfallAcrossLocalBooks() throws Exception {
		BookInfo one = localBook("201", 2);
		BookInfo two = localBook("202", 2);
		BookInfo forced = new BookInfo();
		forced.setBookId("301");
		ChapterInfo first = new ChapterInfo("001", "key1", LENGTH + LENGTH / 2, null);
		forced.addChapter(first);

		// each local book can free one chapter, which together covers the first chapter
		assertEquals(1, library.forceAndroidRequestedBooks(List.of(one, two), List.of(forced)));
		assertTrue(first.isRequested());
		assertEquals(List.of(one, two), library.getLibrary());
		assertTrue(one.getChapter(0).getChapterFile().exists() && two.getChapter(0).getChapterFile().exists());
	}
}
