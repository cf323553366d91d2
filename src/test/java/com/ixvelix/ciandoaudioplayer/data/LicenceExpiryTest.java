/*
 * Checks what happens to downloaded books once their licence window passes. The shared service is
 * given a short licence, books are downloaded, and ranOut is polled until each book's time hash
 * has left the stored hash list. A library reload must then remove each expired book with a
 * notification, a toast listing it, and its library.xml entry and folder. A book downloaded under
 * a long licence must stay playable, and longLicences puts the service back to 720 hours after
 * every test.
 */
package com.ixvelix.ciandoaudioplayer.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.ixvelix.ciandoaudioplayer.AppHarness;
import com.ixvelix.ciandoaudioplayer.R;
import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LicenceExpiryTest extends AppHarness {

	/** 0.002 h: the licence windows of the chapters pass after 7.2 s. */
	private static final double SHORT_LICENCE = 0.002;

	@After
	public void longLicences() {
		// The service setting outlives the test, so without this reset later tests would get
		// licences that run out within seconds.
		service.setLicenceHours(720);
	}

	@Test
	public void booksWhoseLicenceRanOutAreRemovedAtTheNextReload() throws Exception {
		service.setLicenceHours(SHORT_LICENCE);
		PlayerActivity activity = launchWithBooks();
		// A copy is taken because the removal changes the library list that this test checks
		// against later.
		List<BookInfo> books = new ArrayList<>(app().getLibraryInstance().getLibrary());
		waitFor("the licences to run out", () -> books.stream().allMatch(LicenceExpiryTest::ranOut));

		// back on the Library tab, the library is reloaded
		activity.findViewById(R.id.tab_info).performClick();
		activity.findViewById(R.id.tab_library).performClick();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the expired notifications", () -> books.stream().allMatch(b -> shadowOf(nm).getAllNotifications().stream()
				.anyMatch(n -> "Licence expired".equals(String.valueOf(shadowOf(n).getContentTitle()))
						&& (b.getTitle() + " was removed").equals(String.valueOf(shadowOf(n).getContentText())))));
		waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.msg_books_expired)));
		String library = Files.readString(new File(app().getAppConfigInstance().getDataDir(), "library.xml").toPath());
		for (BookInfo book : books) {
			// The toast lists each removed book on its own line as the title, a tab, then the
			// author.
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("\n" + book.getTitle() + "\t" + book.getAuthor()));
			assertNull(app().getLibraryProvider().getBook(book.getBookId()));
			assertFalse(library.contains("id=\"" + book.getBookId() + "\""));
			assertFalse(new File(book.getBookPath()).exists());
		}
	}

	@Test
	public void anExpiredBookIsRemovedWhileABookWithALongLicenceStays() throws Throwable {
		service.setLicenceHours(SHORT_LICENCE);
		PlayerActivity activity = launch();
		answerRegisterPrompt(DEMO_USER, DEMO_PASSWORD);
		// The first book is downloaded under the short licence and the second under 720 hours.
		BookInfo shortOne = download("A Walk by the River");
		service.setLicenceHours(720);
		Thread.sleep(1600); // the client asks the service for the library at most every 1.5 s
		// After the 1.5 s interval has passed, the refresh fetches the offer again for the second
		// download.
		libraryOf(activity).setRefreshing();
		BookInfo longOne = download("Tea & Toast: Kitchen Tales (Café Edition)");
		waitFor("the short licence to run out", () -> ranOut(shortOne));

		// The reload is what removes the expired book, so the removal is waited for rather than
		// asserted at once.
		app().getLibraryProvider().reloadLibrary(false);
		waitFor("the removal", () -> app().getLibraryProvider().getBook(shortOne.getBookId()) == null);
		assertNull(app().getLibraryInstance().findBook(shortOne.getBookId()));
		assertNotNull(app().getLibraryProvider().getBook(longOne.getBookId()));
		for (ChapterInfo chapter : longOne.getChapters()) {
			// Opening and closing every chapter's play stream fails the test by exception if a
			// chapter of the long-licence book can no longer be played.
			app().getClientAdapterInstance().getPlayStream(longOne.getBookId(), chapter.getChapterNo()).getInputStream().close();
		}
	}

	/** The book's time hash is no longer the one its last download stored. */
	private static boolean ranOut(BookInfo book) {
		return !app().getAppConfigInstance().getHashList().contains(app().getLibraryInstance().generateBookTimeHash(book));
	}

	/** Chooses the book of that title among those offered and waits until it is on the device. */
	private BookInfo download(String title) {
		AlertDialog choice = waitForTheBooksOffered();
		for (int i = 0; i < choice.getListView().getCount(); i++) {
			// Every offered item whose text equals the title is clicked, so duplicate titles would
			// all be chosen.
			if (title.equals(choice.getListView().getItemAtPosition(i))) {
				shadowOf(choice.getListView()).performItemClick(i);
			}
		}
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the downloading flag to clear and for the book to be present with every
		// chapter playable, so the findFirst().get() below has a match.
		waitFor(title + " on the device", () -> !app().getSettings().isDownloading() && app().getLibraryInstance().getLibrary().stream()
				.anyMatch(b -> b.getTitle().equals(title) && b.getChapters().stream().allMatch(ChapterInfo::canPlay)));
		return app().getLibraryInstance().getLibrary().stream().filter(b -> b.getTitle().equals(title)).findFirst().get();
	}
}
