/*
 * Tests importing a .wp1 book file that is opened with the app. Each test registers the demo user,
 * declines the offered books, fetches a .wp1 from the service under /wp1/, the customer id and the
 * book id, and opens it in a new PlayerActivity through an ACTION_VIEW intent, either as a local
 * file or as the link. imported polls until the book is in the library with playable chapters, a
 * local extended cover and a provider entry. IssueListener captures import errors so a changed
 * file can be shown to be refused without anything being added.
 */
package com.ixvelix.ciandoaudioplayer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dradanex.drm.client.listener.LibraryListener;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.exception.Issue;
import com.ixvelix.ciandoaudioplayer.AppHarness;
import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public class ImportBookFileTest extends AppHarness {

	@Test
	public void importsABookFileFromAFileAndFromALink() throws Throwable {
		registerWithoutBooks();

		openWithTheApp(Uri.fromFile(downloadWp1("101")));
		// The import completes asynchronously, so the test polls for the book rather than checking
		// right after the intent.
		waitFor("book 101 from the file", () -> imported("101"));
		// The second book is opened straight from the service link rather than from a saved file.
		openWithTheApp(Uri.parse(wp1Url("102")));
		waitFor("book 102 from the link", () -> imported("102"));

		for (String bookId : new String[] { "101", "102" }) {
			BookInfo book = app().getLibraryInstance().findBook(bookId);
			assertNotNull(app().getLibraryProvider().getBook(bookId));
			assertTrue(new File(new java.net.URI(book.getCoverUrl())).exists());
			assertTrue(new File(new java.net.URI(book.getExtendedCoverUrl())).exists());
			for (ChapterInfo chapter : book.getChapters()) {
				assertArrayEquals(service.audio(bookId, chapter.getChapterNo()), playStream(bookId, chapter.getChapterNo()));
			}
		}
	}

	@Test
	public void aBookFileWithABadStampImportsNothing() throws Exception {
		registerWithoutBooks();
		File file = downloadWp1("101");
		String xml = Files.readString(file.toPath(), StandardCharsets.UTF_8);
		// Changing only the title text inside the file must be enough for the import to reject it.
		Files.writeString(file.toPath(), xml.replace("A Walk by the River", "A Run by the River"), StandardCharsets.UTF_8);
		AtomicReference<Issue> refused = new AtomicReference<>();
		// The listener is added before the file is opened so the import's error cannot be missed.
		app().getClientAdapterInstance().addLibraryListener(new IssueListener(refused));

		openWithTheApp(Uri.fromFile(file));
		waitFor("the refusal", () -> refused.get() != null);
		assertEquals("media-file.manipulated", refused.get().getMessage());
		assertTrue(app().getLibraryInstance().getLibrary().isEmpty());
		// No folder for book 101 may be left in the external data dir.
		assertFalse(new File(app().getAppConfigInstance().getExternalDataDir(), "101").exists());
	}

	/** Registers the demo user and declines the books offered after it. */
	private void registerWithoutBooks() {
		launch();
		answerRegisterPrompt(DEMO_USER, DEMO_PASSWORD);
		waitForTheBooksOffered().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/** As when a .wp1 link or file is opened with the app. */
	private static void openWithTheApp(Uri uri) {
		// setup() takes the activity through create, start and resume, so the intent is handled as
		// it would be on a real open.
		Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
	}

	private static String wp1Url(String bookId) {
		return service.getUrl() + "/wp1/" + app().getAppConfigInstance().getCustomerId() + "/" + bookId + ".wp1";
	}

	private static File downloadWp1(String bookId) throws Exception {
		File file = new File(app().getCacheDir(), bookId + ".wp1");
		try (InputStream in = new URL(wp1Url(bookId)).openStream()) {
			Files.write(file.toPath(), in.readAllBytes());
		}
		return file;
	}

	private static boolean imported(String bookId) {
		BookInfo book = app().getLibraryInstance().findBook(bookId);
		return book != null && book.getChapters().stream().allMatch(ChapterInfo::canPlay)
				&& book.getExtendedCoverUrl().startsWith("file:") && app().getLibraryProvider().getBook(bookId) != null;
	}

	private static final class IssueListener implements LibraryListener {
		private final AtomicReference<Issue> issue;

		IssueListener(AtomicReference<Issue> issue) {
			this.issue = issue;
		}

		@Override
		public void libraryError(Issue ex, String context, ChapterInfo chapter) {
			// Only errors reported in the file-import context are kept, and all other contexts are
			// ignored.
			if (CONTEXT_IMPORT_FILE.equals(context)) {
				issue.set(ex);
			}
		}

		@Override
		public void libraryChanged(File file, String context, ChapterInfo chapter) {
		}

		@Override
		public void mediaImportFinished(BookInfo book, int success, int fail) {
		}

		/**
		 * The remaining callbacks are left empty because the test needs only libraryError.
		 */
		@Override
		public void mediaExpired(Collection<BookInfo> books, boolean stopped) {
		}
	}
}
