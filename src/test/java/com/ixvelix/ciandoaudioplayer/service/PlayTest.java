/*
 * Drives the player through Robolectric on a launched library: tapping books, choosing chapters
 * from the context menu and the spinner, the transport buttons, retry after an error, downloading
 * a missing next chapter, tab timers and the volume bar. Each test reads MusicService's state and
 * its MediaPlayer's data source to learn what plays. It then fetches that data source over HTTP
 * from the local stream server and compares the bytes with service.audio for the same chapter. The
 * helpers isPlaying, streamUrl and urlOf share one rule: a chapter plays when the state is Playing
 * and the data source equals that chapter's URL on one of ports 10011 to 10019.
 */
package com.ixvelix.ciandoaudioplayer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.data.PlayStatusBean;
import com.ixvelix.ciandoaudioplayer.AppHarness;
import com.ixvelix.ciandoaudioplayer.R;
import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;
import com.ixvelix.ciandoaudioplayer.activity.fragment.LibraryFragment;
import com.ixvelix.ciandoaudioplayer.data.Book;

import org.junit.Before;
import org.junit.Test;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PlayTest extends AppHarness {

	@Before
	public void mediaOfFiveSeconds() {
		// Every data source reports a 5000 ms duration and no preparation delay, so the shadow
		// players prepare at once; single tests replace this provider.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	@Test
	public void tappingABookPlaysItsFirstChapterFromTheLocalStream() throws Exception {
		PlayerActivity activity = launchWithBooks();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The first position after the header views is the first book row.
		int position = list.getHeaderViewsCount();
		Book book = (Book) list.getItemAtPosition(position);
		shadowOf(list).performItemClick(position);
		waitFor("playing", () -> music() != null && music().mState == MusicService.State.Playing);

		assertEquals(book.getTitle(), ((TextView) activity.findViewById(R.id.txt_bookinfo_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_pause).getVisibility());
		// The bytes fetched from the player's own URL must equal the plain chapter audio, so the
		// server decrypts the stored chapter.
		assertArrayEquals(service.audio(book.getBookId(), "001"), stream(streamUrl(book.getBookId(), "001")));
		PlayStatusBean last = app().getClientAdapterInstance().getLastPlayStatus();
		assertEquals(book.getBookId(), last.getBookId());
		assertEquals("001", last.getChapterNo());
	}

	@Test
	public void tappingAnotherBookWhileOnePlaysPlaysTheTappedBook() throws Exception {
		PlayerActivity activity = launchWithBooks();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		String first = ((Book) list.getItemAtPosition(positionOf(list, 3))).getBookId();
		// as a device's player does, the first book's player holds its stream open, so the book
		// does not go on to its next chapter meanwhile
		List<Socket> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			// The provider runs once for each data source a player is given, so a socket is opened
			// only when the first book's chapter 001 is prepared.
			String url = urlOf(dataSource, first, "001");
			if (url != null) {
				players.add(connect(url));
			}
			// Sixty seconds keeps the first book's chapter far from its end while the second book
			// is tapped.
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		tapTheBookOfThreeChapters(activity);
		activity.findViewById(R.id.tab_library).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) activity.findViewById(android.R.id.list);
		int position = positionOf(list, 2);
		Book other = (Book) list.getItemAtPosition(position);
		shadowOf(list).performItemClick(position);
		waitFor("the tapped book", () -> isPlaying(other.getBookId(), "001"));

		assertEquals(other.getTitle(), ((TextView) activity.findViewById(R.id.txt_bookinfo_title)).getText().toString());
		assertArrayEquals(service.audio(other.getBookId(), "001"), stream(streamUrl(other.getBookId(), "001")));
		// Exactly one prepare of the first book's chapter 001 happened, so switching books did not
		// restart it.
		assertEquals(1, players.size());
	}

	@Test
	public void choosesAChapterFromTheLibraryMenuAndTheSpinner() throws Exception {
		PlayerActivity activity = launchWithBooks();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		int position = positionOf(list, 3);
		Book book = (Book) list.getItemAtPosition(position);
		LibraryFragment library = libraryOf(activity);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Builds the long-press menu of the three-chapter book's row by hand, with that row's view
		// and position and id 0.
		library.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, 0));
		library.onContextItemSelected(menu.findItem(R.id.action_choose_chapter));
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The chooser lists chapter titles from index 0, so "Chapter 002" sits at index 1.
		assertEquals("Chapter 002", chooser.getListView().getItemAtPosition(1));
		shadowOf(chooser.getListView()).performItemClick(1);
		waitFor("chapter 002", () -> isPlaying(book.getBookId(), "002"));

		Spinner chapters = (Spinner) activity.findViewById(R.id.chapte_chooser);
		// The spinner fills later than playback starts, so selecting before it holds three titles
		// could select nothing.
		waitFor("the chapter titles", () -> chapters.getCount() == 3);
		// Index 2 is the third chapter, 003.
		chapters.setSelection(2);
		waitFor("chapter 003", () -> isPlaying(book.getBookId(), "003"));
		assertArrayEquals(service.audio(book.getBookId(), "003"), stream(streamUrl(book.getBookId(), "003")));
	}

	@Test
	public void controlsPauseResumeNextRewindProgressAndStop() throws Exception {
		PlayerActivity activity = launchWithBooks();
		String bookId = tapTheBookOfThreeChapters(activity).getBookId();

		activity.findViewById(R.id.btn_pause).performClick();
		waitFor("the pause", () -> music().mState == MusicService.State.Paused);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_play).getVisibility());
		activity.findViewById(R.id.btn_play).performClick();
		waitFor("playing again", () -> music().mState == MusicService.State.Playing && music().mPlayer.isPlaying());

		// Moves the shadow player to 2000 ms, which the progress label shows as h:mm:ss, here
		// "0:00:02".
		shadowOf(music().mPlayer).setCurrentPosition(2000);
		TextView time = (TextView) activity.findViewById(R.id.txt_current_time);
		waitFor("the progress", () -> "0:00:02".equals(time.getText().toString()));
		activity.findViewById(R.id.btn_prev).performClick();
		// The prev button rewinds the current chapter toward its start rather than going to
		// chapter 001.
		waitFor("the rewind", () -> music().mPlayer.getCurrentPosition() < 1000);

		activity.findViewById(R.id.btn_next).performClick();
		waitFor("chapter 002", () -> isPlaying(bookId, "002"));
		// Ending chapter 002 moves on to 003 by itself.
		shadowOf(music().mPlayer).invokeCompletionListener();
		waitFor("chapter 003 after 002 ended", () -> isPlaying(bookId, "003"));
		// Ending 003, the book's last chapter, stops the service instead of moving on.
		shadowOf(music().mPlayer).invokeCompletionListener();
		waitFor("the stop after the last chapter", () -> music().mState == MusicService.State.Stopped);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_play).getVisibility());

		// Play after the stop starts chapter 003 again, the last chapter played.
		activity.findViewById(R.id.btn_play).performClick();
		waitFor("playing", () -> isPlaying(bookId, "003"));
		activity.findViewById(R.id.btn_stop).performClick();
		waitFor("the stop", () -> music().mState == MusicService.State.Stopped);
	}

	@Test
	public void aResumedChapterPlaysOnWithItsStreamWhileNoPlayerAsksForIt() throws Exception {
		PlayerActivity activity = launchWithBooks();
		String bookId = tapTheBookOfThreeChapters(activity).getBookId();
		activity.findViewById(R.id.btn_pause).performClick();
		waitFor("the pause", () -> music().mState == MusicService.State.Paused);
		activity.findViewById(R.id.btn_play).performClick();
		// four ticks of the progress, a second each, with no request to the stream server
		int ticks = progressTicks();
		// Each tick is one NOTIFY_PROGRESS broadcast, so four more than before the resume prove
		// playback went on.
		waitFor("four ticks", () -> progressTicks() >= ticks + 4);

		assertTrue(isPlaying(bookId, "001"));
		// The stream is fetched only after the ticks, so the ticks never depended on a request to
		// the server.
		assertArrayEquals(service.audio(bookId, "001"), stream(streamUrl(bookId, "001")));
	}

	@Test
	public void aChapterFailingAgainWhenRetriedStops() {
		PlayerActivity activity = launchWithBooks();
		String bookId = tapTheBookOfThreeChapters(activity).getBookId();
		// Keeps the failing player so that the retry can be recognized as a new MediaPlayer
		// instance.
		MediaPlayer failed = music().mPlayer;
		shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// The first I/O error is retried on a fresh player for the same chapter 001.
		waitFor("the retry", () -> music().mPlayer != failed && isPlaying(bookId, "001"));

		shadowOf(music().mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// Asserted without waiting, so the second error must stop the service within the error
		// listener call.
		assertEquals(MusicService.State.Stopped, music().mState);
	}

	@Test
	public void aNextChapterNotOnTheDeviceIsDownloadedWhenWanted() {
		PlayerActivity activity = launchWithBooks();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		int position = positionOf(list, 3);
		BookInfo book = ((Book) list.getItemAtPosition(position)).getBookInfo();
		// Frees chapter 002's storage and saves the library, so the next chapter is missing from
		// the device when 001 ends.
		book.freeStorage("002", 1);
		app().getLibraryInstance().save();
		ChapterInfo second = book.findChapter("002");
		assertFalse(second.exists());
		shadowOf(list).performItemClick(position);
		waitFor("chapter 001", () -> isPlaying(book.getBookId(), "001"));

		// Ending chapter 001 with 002 absent asks whether to download it instead of playing on.
		shadowOf(music().mPlayer).invokeCompletionListener();
		waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The chapter counts as downloaded only when its info says it exists and its file is on
		// disk.
		waitFor("chapter 002 on the device", () -> second.exists() && second.getChapterFile().exists());
	}

	@Test
	public void thePlayTabEndsItsChapterTitleTimersWhileAnotherTabShows() {
		PlayerActivity activity = launch();
		// Threads alive before the tab switches, so only timers started by the play tab are
		// watched.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Two rounds of show and hide catch timers that would pile up when the play tab is shown
		// again.
		for (int i = 0; i < 2; i++) {
			activity.findViewById(R.id.tab_play).performClick();
			activity.findViewById(R.id.tab_library).performClick();
		}

		// java.util.Timer names its threads "Timer-" plus a number, so none of those new threads
		// may outlive the tab switches.
		waitFor("the chapter title timers to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
	}

	@Test
	public void theVolumeBarSetsTheMusicVolume() {
		PlayerActivity activity = launch();
		activity.findViewById(R.id.tab_play).performClick();
		SeekBar volume = (SeekBar) activity.findViewById(R.id.volume);
		// The volume bar is hidden until the menu item shows it.
		shadowOf(activity).clickMenuItem(R.id.action_volume);
		assertEquals(View.VISIBLE, volume.getVisibility());

		// Calls the listener as a user's drag would, with fromUser true, because setProgress alone
		// does not mark the change as the user's.
		shadowOf(volume).getOnSeekBarChangeListener().onStartTrackingTouch(volume);
		volume.setProgress(3);
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// After three seconds with no touch the bar hides again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.INVISIBLE, volume.getVisibility());
	}

	@Test
	public void aStreamOfAGoneOrUnplayableChapterIsRefused() throws Exception {
		PlayerActivity activity = launchWithBooks();
		BookInfo book = tapTheBookOfThreeChapters(activity).getBookInfo();
		String url = streamUrl(book.getBookId(), "001");

		File file = book.findChapter("001").getChapterFile();
		File moved = new File(file.getPath() + ".away");
		// With the chapter file renamed away, the server sends no bytes and a toast explains.
		assertTrue(file.renameTo(moved));
		assertEquals(0, stream(url).length);
		waitFor("the toast", () -> activity.getString(R.string.play_msg_file_not_found).equals(ShadowToast.getTextOfLatestToast()));

		// Restores the file but marks the chapter deleted, which the server refuses with a
		// different toast.
		moved.renameTo(file);
		book.findChapter("001").setDeleted(true);
		assertEquals(0, stream(url).length);
		waitFor("the toast", () -> "This chapter cannot be played yet.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the book of three chapters in the library and waits until its first chapter plays. */
	private Book tapTheBookOfThreeChapters(PlayerActivity activity) {
		// Uses positionOf with three chapters, so the tests that call this need such a book in the
		// library.
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		int position = positionOf(list, 3);
		Book book = (Book) list.getItemAtPosition(position);
		shadowOf(list).performItemClick(position);
		waitFor("chapter 001", () -> isPlaying(book.getBookId(), "001"));
		return book;
	}

	/** The list position of the first book with that many chapters. */
	private static int positionOf(ListView list, int chapters) {
		// Scans the rows after the headers in list order and takes the first Book with the wanted
		// chapter count, skipping rows that are not books.
		for (int position = list.getHeaderViewsCount(); position < list.getCount(); position++) {
			Object item = list.getItemAtPosition(position);
			if (item instanceof Book && ((Book) item).getChapterCount() == chapters) {
				return position;
			}
		}
		// An AssertionError, not a return of -1, so a library without such a book fails the test
		// at once.
		throw new AssertionError("no book of " + chapters + " chapters");
	}

	private boolean isPlaying(String bookId, String chapterNo) {
		// A missing service or any state other than Playing means nothing plays, whatever data
		// source the player holds.
		if (music() == null || music().mState != MusicService.State.Playing) {
			return false;
		}
		try {
			// streamUrl throws AssertionError when the data source is not this chapter's URL,
			// which turns into false here.
			streamUrl(bookId, chapterNo);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	private static int progressTicks() {
		// Counts every NOTIFY_PROGRESS broadcast the app has sent so far; callers compare two
		// counts rather than one absolute value.
		return (int) shadowOf(app()).getBroadcastIntents().stream()
				.filter(intent -> MusicService.NOTIFY_PROGRESS.equals(intent.getAction())).count();
	}

	private MusicService music() {
		return runningService(MusicService.class);
	}

	/** The URL that MusicService gave its player, which the local stream server answers. */
	private String streamUrl(String bookId, String chapterNo) {
		// Matches the current player's data source, so after a switch it names the new player's
		// chapter.
		String url = urlOf(shadowOf(music().mPlayer).getDataSource(), bookId, chapterNo);
		if (url == null) {
			throw new AssertionError("not playing " + bookId + "/" + chapterNo);
		}
		return url;
	}

	/** The local stream server's URL of the chapter, if the data source is that, else null. */
	private static String urlOf(DataSource dataSource, String bookId, String chapterNo) {
		for (int port = 10011; port < 10020; port++) {
			String url = "http://127.0.0.1:" + port + "/" + bookId + "/" + chapterNo;
			// DataSource equality compares the whole URL, so the book, chapter and port must all
			// match.
			if (dataSource.equals(DataSource.toDataSource(url))) {
				return url;
			}
		}
		return null;
	}

	/** Connects to the stream server as a player does, without asking for the stream yet. */
	private static Socket connect(String url) {
		try {
			// Opens a TCP connection to the URL's port and sends nothing, holding a connection to
			// the server as a device's player does.
			return new Socket("127.0.0.1", new URL(url).getPort());
		} catch (IOException e) {
			// Wrapped unchecked so that the media info provider lambda can call it.
			throw new UncheckedIOException(e);
		}
	}

	static byte[] stream(String url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			byte[] buffer = new byte[4096];
			// Stops at end of stream (-1); a read of 0 bytes also ends the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// the server announces the encrypted file's length and ends after the decrypted bytes
		}
		// Returns whatever arrived before an error, so a refused stream gives an empty array.
		return out.toByteArray();
	}
}
