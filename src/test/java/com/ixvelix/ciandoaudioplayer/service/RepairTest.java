/*
 * Checks that chapter files cut short or deleted on the device are downloaded again: at the next
 * activity start, after the process ends and the app is created anew, and after a book is imported
 * from the remote library. It also checks that a chapter awaiting repair keeps its book in the
 * library. truncate makes the damage. repaired judges a chapter fixed when it is playable and its
 * file has exactly the listed byte length. assertPlays proves a repaired chapter decrypts to
 * service.audio's bytes through the client adapter.
 */
package com.ixvelix.ciandoaudioplayer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.exception.CorruptedBooksIssue;
import com.ixvelix.ciandoaudioplayer.AppHarness;
import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RepairTest extends AppHarness {

	@Test
	public void aDamagedAndAGoneChapterAreFetchedAgainAtTheNextStart() throws Throwable {
		launchWithBooks();
		Thread.sleep(1000); // the download's own repair pass (after the import) ends first
		ChapterInfo damaged = chapter("101", "002");
		ChapterInfo gone = chapter("102", "001");
		truncate(damaged.getChapterFile());
		gone.getChapterFile().delete();

		// A fresh activity start is what triggers the check that finds and fetches the two
		// chapters.
		Robolectric.buildActivity(PlayerActivity.class).setup();
		waitFor("both chapters again", () -> repaired(damaged) && repaired(gone));
		assertPlays(damaged);
		assertPlays(gone);
		app().getLibraryProvider().reloadLibrary(false);
		// Both books stay in the library after the repair, so neither was dropped as broken.
		assertEquals(2, app().getLibraryInstance().getLibrary().size());
	}

	@Test
	public void aDamagedAndAGoneChapterAreFetchedAgainAfterAColdStart() throws Throwable {
		launchWithBooks();
		File damaged = chapter("102", "002").getChapterFile();
		File gone = chapter("102", "001").getChapterFile();
		// the app's process ends; meanwhile one chapter file is cut short and another one deleted
		launched.pause().stop().destroy();
		endProcess();
		truncate(damaged);
		gone.delete();

		// Creates the application again by hand, as a cold start would, before launching.
		app().onCreate();
		launch();
		// Looks the chapters up again after the restart rather than reusing ChapterInfo objects
		// from before it.
		waitFor("both chapters again", () -> repaired(chapter("102", "002")) && repaired(chapter("102", "001")));
		assertPlays(chapter("102", "002"));
		assertPlays(chapter("102", "001"));
	}

	@Test
	public void aDamagedChapterIsFetchedAgainAfterARemoteImport() throws Throwable {
		PlayerActivity activity = launchWithBooks();
		// the client asks the service for the library at most every 1.5 s; the download's own
		// repair pass ends meanwhile
		Thread.sleep(1600);
		// the user deletes book 102 and gets it again; meanwhile a chapter of 101 was damaged
		app().getLibraryProvider().removeLibrary(app().getLibraryInstance().findBook("102"));
		ChapterInfo damaged = chapter("101", "003");
		truncate(damaged.getChapterFile());
		// A refresh asks the service for the library; only book 102 is missing on the device, so
		// the offer lists one entry.
		libraryOf(activity).setRefreshing();
		waitFor("book 102 offered", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getCount() == 1);
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice.getListView()).performItemClick(0);
		// Selects that single entry and confirms the import.
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor("book 102 and the repaired chapter", () -> app().getLibraryInstance().findBook("102") != null
				&& app().getLibraryInstance().findBook("102").getChapters().stream().allMatch(RepairTest::repaired)
				&& repaired(damaged));
		assertPlays(damaged);
	}

	@Test
	public void aChapterAwaitingRepairDoesNotMakeItsBookLookExpired() throws Exception {
		launchWithBooks();
		Thread.sleep(1000); // the download's own repair pass (after the import) ends first
		truncate(chapter("101", "001").getChapterFile());
		// marked deleted and requested, as the Library does when it is built and before a repair
		assertThrows(CorruptedBooksIssue.class, () -> app().getLibraryInstance().checkLibraryFiles());

		app().getLibraryProvider().reloadLibrary(false);
		// Reloading after that check still finds book 101, so a chapter awaiting repair does not
		// remove its book.
		assertNotNull(app().getLibraryInstance().findBook("101"));
	}

	private static ChapterInfo chapter(String bookId, String chapterNo) {
		// Throws NullPointerException if the book is absent, which fails the test.
		return app().getLibraryInstance().findBook(bookId).findChapter(chapterNo);
	}

	private static void truncate(File file) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// Cuts the last 8 bytes, so the file no longer matches its listed length; a file
			// shorter than 8 bytes makes setLength throw.
			raf.setLength(file.length() - 8);
		}
	}

	private static boolean repaired(ChapterInfo chapter) {
		// Length equality also catches a file that is present but still partly written.
		return chapter.canPlay() && chapter.getChapterFile().length() == chapter.getByteLength();
	}

	private static void assertPlays(ChapterInfo chapter) throws Throwable {
		BookInfo book = chapter.getBookInfo();
		// Reads the chapter through the client adapter's play stream, the same path playback uses,
		// and compares the whole decrypted body.
		try (InputStream in = app().getClientAdapterInstance().getPlayStream(book.getBookId(), chapter.getChapterNo()).getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			assertArrayEquals(service.audio(book.getBookId(), chapter.getChapterNo()), out.toByteArray());
		}
	}
}
