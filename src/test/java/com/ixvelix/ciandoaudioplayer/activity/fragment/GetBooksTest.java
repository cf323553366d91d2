/*
 * Covers fetching the books the service offers and downloading them, along with the cases that
 * must stop or refuse a download. Most tests register the demo user and wait for the offer dialog,
 * then pick or decline books and change one condition: the network state, the device secret or a
 * chapter's expected size. Results are read from the list rows, the library provider,
 * notifications and toasts. The last test calls the cover maker directly on bitmaps written to the
 * cache dir.
 */
package com.ixvelix.ciandoaudioplayer.activity.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.data.service.CoverMakerFactory;
import com.dradanex.drm.data.service.ICoverMaker;
import com.ixvelix.ciandoaudioplayer.AppHarness;
import com.ixvelix.ciandoaudioplayer.R;
import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;
import com.ixvelix.ciandoaudioplayer.data.Book;
import com.ixvelix.ciandoaudioplayer.util.SettingsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

public class GetBooksTest extends AppHarness {

	@Test
	public void pullsTheMissingBooksAndDownloadsThem() throws Throwable {
		PlayerActivity activity = launchWithBooks();

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		StringBuilder titles = new StringBuilder();
		// Only rows currently laid out as children are read, and rows without a title view are
		// skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
			if (title != null) {
				titles.append(title.getText()).append(';');
			}
		}
		for (Book book : app().getLibraryProvider().getBooks()) {
			// The appended ';' makes a match end where a listed title ends, and the collected
			// titles serve as the failure message.
			assertTrue(titles.toString(), titles.indexOf(book.getTitle() + ";") >= 0);
			assertTrue(new File(new URI((String) book.get(Book.COVER))).exists());
			for (ChapterInfo chapter : book.getChapters()) {
				// Each chapter's decrypted play stream must equal the audio bytes the service
				// holds for that chapter.
				assertArrayEquals(service.audio(book.getBookId(), chapter.getChapterNo()), playStream(book.getBookId(), chapter.getChapterNo()));
			}
		}
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		boolean downloaded = false;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// The |= operator keeps the flag true once any notification has the title Download
			// finished.
			downloaded |= String.valueOf(shadowOf(n).getContentTitle()).equals("Download finished");
		}
		assertTrue(downloaded);
	}

	@Test
	public void withoutNetworkTheRefreshSaysSo() {
		PlayerActivity activity = launch();
		answerRegisterPrompt(DEMO_USER, DEMO_PASSWORD);
		// Declining the offer leaves the user registered, with no books chosen, before the network
		// goes away.
		waitForTheBooksOffered().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// the phone goes offline
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null WIFI info together with a disconnected mobile entry is how this test represents no
		// network at all.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileDataOff());

		libraryOf(activity).setRefreshing();
		waitFor("the toast", () -> activity.getString(R.string.msg_network_not_connect).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void withoutWifiOnlyTheBooksDownloadOverWifiWhileMobileDataIsOff() {
		// With the WIFI-only setting off and mobile data reported disconnected, the test asserts
		// nothing more and passes when launchWithBooks returns normally.
		app().getSettings().saveBoolean(SettingsUtil.ONLY_WIFI_DOWNLOAD, false);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileDataOff());

		launchWithBooks();
	}

	/** As a phone reports it, a new state of its mobile data comes as a new NetworkInfo. */
	private static NetworkInfo mobileDataOff() {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void aRequestWithABadTokenIsRefused() {
		launch();
		answerRegisterPrompt(DEMO_USER, DEMO_PASSWORD);
		waitForTheBooksOffered().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// the device secret that signs the requests is not the one the service gave
		app().getAppConfigInstance().saveSecret("0123456789abcdef0123456789abcdef");

		// the client asks the service for the library at most every 1.5 s, so the check is asked again after that
		long[] nextCheck = { System.currentTimeMillis() + 1600 };
		// The check is called again at most every 1.6 s so each call lands after the client's 1.5
		// s interval, and the one-element array carries the next due time across polls.
		waitFor("the refusal", () -> {
			if (System.currentTimeMillis() > nextCheck[0]) {
				nextCheck[0] = System.currentTimeMillis() + 1600;
				app().getLibraryProvider().checkNotDownloadLibrary();
			}
			return "The request was refused: its token is not valid.".equals(ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void aChapterOfTheWrongSizeIsNotKept() {
		launch();
		answerRegisterPrompt(DEMO_USER, DEMO_PASSWORD);
		AlertDialog choice = waitForTheBooksOffered();
		// The first offered book is changed before it is chosen: its expected byte length is
		// raised by 8, so the test expects the received chapter to fall 8 bytes short.
		BookInfo book = app().getLibraryProvider().getNotDownladLibrary().get(0);
		ChapterInfo chapter = book.getChapter(0);
		chapter.setByteLength(chapter.getByteLength() + 8);
		shadowOf(choice.getListView()).performItemClick(0);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the download error", () -> shadowOf(nm).getAllNotifications().stream()
				.anyMatch(n -> String.valueOf(shadowOf(n).getContentText()).contains("has the wrong size")));
		assertTrue(!chapter.exists());
		// No file in the book folder may start with the chapter number, so no partial copy under
		// another name is left either.
		assertEquals(0, new File(book.getBookPath()).listFiles((dir, name) -> name.startsWith(chapter.getChapterNo())).length);
	}

	@Test
	public void aCoverIsCutToItsMiddleSquareAndOneAtSizeIsKept() throws Exception {
		ICoverMaker maker = CoverMakerFactory.getCoverMakerInstance(20, 20);
		// a landscape cover: a blue square between two red bands
		Bitmap wide = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.RED);
		Canvas middle = new Canvas(wide);
		// The clip confines the blue to x 40 to 80, which is the middle 40 by 40 square of the 120
		// by 40 bitmap.
		middle.clipRect(40, 0, 80, 40);
		middle.drawColor(Color.BLUE);
		Bitmap square = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.BLUE);

		// Cut to x 40 to 80 and halved, the wide cover is all blue, so its edge pixels at x 0 and
		// 19 must be blue and neither red band may remain. The 20 by 20 cover is already at the
		// target size and must come out unchanged.
		for (Bitmap cover : new Bitmap[] { wide, square }) {
			File file = new File(app().getCacheDir(), "cover" + cover.getWidth() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				cover.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			maker.resizeImg(file);
			Bitmap made = BitmapFactory.decodeFile(file.getPath());
			assertEquals(20, made.getWidth());
			assertEquals(20, made.getHeight());
			assertEquals(Color.BLUE, made.getPixel(0, 10));
			assertEquals(Color.BLUE, made.getPixel(19, 10));
		}
	}
}
