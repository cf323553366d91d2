/*
 * Tests deleting a book through the Library tab's context menu, starting from the library that
 * launchWithBooks fills. One test plays and stops the first book, confirms the delete, and then
 * checks every place the book lived: notifications, the ACTION_DELETE_BOOK broadcast, the list
 * rows, the provider, library.xml, the book folder and the Play tab. The other test records the
 * book as playing in the settings and expects the delete to be refused with a toast, leaving the
 * book and its files in place. chooseDelete calls the fragment's context menu methods directly
 * instead of doing a real long press.
 */
package com.ixvelix.ciandoaudioplayer.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixvelix.ciandoaudioplayer.AppHarness;
import com.ixvelix.ciandoaudioplayer.R;
import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;
import com.ixvelix.ciandoaudioplayer.data.Book;
import com.ixvelix.ciandoaudioplayer.util.SettingsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DeleteBookTest extends AppHarness {

	@Test
	public void aConfirmedDeleteRemovesTheBookEverywhere() throws Exception {
		// Each media source is reported as 5000 ms long so the host's media player can prepare and
		// play the chapter.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		PlayerActivity activity = launchWithBooks();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The first book row sits right after any header rows, so its position equals the header
		// count.
		int position = list.getHeaderViewsCount();
		Book book = (Book) list.getItemAtPosition(position);
		// the book was played and stopped: the Play tab still shows it
		shadowOf(list).performItemClick(position);
		waitFor("playing", () -> app().getSettings().isPlaying());
		activity.findViewById(R.id.btn_stop).performClick();
		waitFor("the stop", () -> !app().getSettings().isPlaying());
		assertEquals(book.getTitle(), text(activity, R.id.txt_bookinfo_title));

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Before the delete, some notification carries the book's title as its text, and after the
		// delete every such notification must be gone.
		assertTrue(shadowOf(nm).getAllNotifications().stream()
				.anyMatch(n -> book.getTitle().equals(String.valueOf(shadowOf(n).getContentText()))));

		activity.findViewById(R.id.tab_library).performClick();
		chooseDelete(activity, position);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete book \"" + book.getTitle() + "\"", shadowOf(confirm).getMessage().toString());
		// The positive button confirms the delete, and the removal finishes asynchronously, which
		// is why the checks below wait.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor("the book's notifications cancelled", () -> shadowOf(nm).getAllNotifications().stream()
				.noneMatch(n -> book.getTitle().equals(String.valueOf(shadowOf(n).getContentText()))));
		// findFirst().get() throws, and so fails the test, if no ACTION_DELETE_BOOK broadcast was
		// sent; that broadcast must carry the book's id as the extra bookId.
		Intent deleted = shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> PlayerActivity.ACTION_DELETE_BOOK.equals(i.getAction())).findFirst().get();
		assertEquals(book.getBookId(), deleted.getStringExtra("bookId"));
		list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			assertFalse(book.equals(list.getItemAtPosition(i)));
		}
		assertEquals(1, app().getLibraryProvider().getBooks().size());
		String library = Files.readString(new File(app().getAppConfigInstance().getDataDir(), "library.xml").toPath());
		assertFalse(library.contains("id=\"" + book.getBookId() + "\""));
		assertFalse(new File(book.getBookInfo().getBookPath()).exists());

		activity.findViewById(R.id.tab_play).performClick();
		// With the stopped book gone, the Play tab falls back to the app name as its title and
		// disables Play.
		assertEquals(activity.getString(R.string.app_name), text(activity, R.id.txt_bookinfo_title));
		assertFalse(activity.findViewById(R.id.btn_play).isEnabled());
	}

	@Test
	public void theBookThatPlaysIsNotDeleted() {
		PlayerActivity activity = launchWithBooks();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		int position = list.getHeaderViewsCount();
		Book book = (Book) list.getItemAtPosition(position);
		// The latest dialog is kept so the test can show later that no confirm dialog was opened.
		Dialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
		// as MusicService records it while it plays that book
		app().getSettings().saveBoolean(SettingsUtil.IS_PLAYING, true);
		app().getSettings().saveString(SettingsUtil.PLAYING_BOOK_ID, book.getBookId());

		chooseDelete(activity, position);
		waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(book.getTitle() + " is playing and can not be deleted.", ShadowToast.getTextOfLatestToast());
		// assertSame confirms that the refusal shows only a toast and opens no new dialog.
		assertSame(lastDialog, ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(app().getLibraryInstance().findBook(book.getBookId()));
		assertTrue(book.getBookInfo().getChapter(0).getChapterFile().exists());
	}

	/** Long-press on the row, then "delete" in the context menu. */
	private static void chooseDelete(PlayerActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		LibraryFragment library = (LibraryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The child index equals the adapter position only while the list is scrolled to its top,
		// and the position also serves as the row id.
		library.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
		library.onContextItemSelected(menu.findItem(R.id.action_delete_book));
	}

	private static String text(PlayerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
