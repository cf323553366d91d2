/*
 * Shows the audiobook chosen for playback, with its cover, details, chapter chooser, transport
 * buttons, progress bar and a volume bar, and controls MusicService by sending it intents. The
 * buttons and the chapter spinner send play, pause, stop, skip and rewind actions, and the service
 * answers with broadcasts that a receiver, registered in onResume, turns into progress, button and
 * chapter updates. The shared state is the playing book, the playing chapter and the isPlaying
 * flag: setPlayInfo, the last play status loaded in setRefreshing, the spinner and the broadcasts
 * all set them. Chapter titles reach the spinner through a Timer that polls until the adapter
 * holds every chapter. Views are looked up in onStart, so every method that touches them needs
 * onStart to have run first.
 */
package com.ixvelix.ciandoaudioplayer.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvelix.ciandoaudioplayer.R;
import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;
import com.ixvelix.ciandoaudioplayer.data.Book;
import com.ixvelix.ciandoaudioplayer.data.LibraryProvider;
import com.ixvelix.ciandoaudioplayer.service.MusicService;
import com.ixvelix.ciandoaudioplayer.util.Toaster;
import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.data.PlayStatusBean;
import com.dradanex.utils.StringUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class PlayFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = PlayFragment.class.getSimpleName();
	
	/**
	 * Written by the click handlers and the broadcast receiver. Read when deciding whether a
	 * chapter change restarts playback and which of play or pause is shown.
	 */
	private volatile Boolean isPlaying = false;
	/**
	 * Milliseconds the volume bar stays visible after it is opened or after a drag ends.
	 */
	private static final Integer VOLUME_DISPLAY_LENGHT = 2 * 1000;

	private View content;
	private View detail;
	private View cover;
	private ImageView largeCover;
	private Spinner spinner;
	private TextView title;
	private TextView author;
	private TextView speaker;
	private TextView publisher;
	private TextView releaseDate;
	private TextView totalDuration;
	private TextView totalSize;
	private TextView ageLimit;
	private TextView isbn;
	private TextView currentTime;
	private TextView totalTime;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private SeekBar progress;
	private SeekBar volume;

	/**
	 * Volatile because the Timer thread reads it as well as the main thread.
	 */
	private volatile Book playingBook;
	private volatile ChapterInfo playingChapter;

	private LibraryProvider libraryProvider;
	private ClientAdapter clientAdapter;
	/**
	 * Rebuilds the adapter only when it holds fewer entries than the book has titles, so a full
	 * list is left alone. For example, 3 entries and 5 titles gives a clear followed by 5 adds.
	 * Null titles are skipped, so the count can stay short and the timer keeps polling. Clearing
	 * drops the spinner's selection, which is why setSpinnerSelection runs again at the end.
	 */
	private Runnable updateChapterTitles = new Runnable() {
		@Override
		public void run() {
			String[] titles = playingBook.getChapterTitles(getResources());
			if(chapterTitlAdapter.getCount() < titles.length) {
				chapterTitlAdapter.clear();
				for (String title: titles) { if(title == null) continue;
					chapterTitlAdapter.add(title);
				}
				chapterTitlAdapter.notifyDataSetChanged();
				setSpinnerSelection();
			}
		}
	};
	private Timer mTimer;
	private ArrayAdapter<String> chapterTitlAdapter;
	private AudioManager audioManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		libraryProvider = getPlayerApplication().getLibraryProvider();
		clientAdapter = getPlayerApplication().getClientAdapterInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu is never called and the volume action does not
		// appear. audioManager must be set here because findViews, run later in onStart, reads the
		// stream's maximum volume from it.
		setHasOptionsMenu(true);
		audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_play, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		initChapterTitleAdapter();
		findViews();
		setListeners();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(playingBook != null) {
			prepareForPlay();
			resetProgressMax();
		}
		registerIntentReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume starts the title timer again.
		if(mTimer != null) mTimer.cancel();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "PlayFragment.onDestory");
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example when onResume never ran. That case is ignored.
		try {
			getActivity().unregisterReceiver(mIntentReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.volume, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (R.id.action_volume == item.getItemId()) {
			volume.setVisibility(volume.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			Toaster.getInstance().getHandler().postDelayed(dismissVolumeSeekBar, VOLUME_DISPLAY_LENGHT);
		}
		
		return true;
	}

	/**
	 * Views are looked up in the activity's hierarchy rather than the fragment's own view, so this
	 * only works once the inflated layout is attached. onStart is the first point where that
	 * holds.
	 */
	private void findViews() {
		content = getActivity().findViewById(R.id.bookinfo_content);
		detail = getActivity().findViewById(R.id.bookinfo_detail);
		cover = getActivity().findViewById(R.id.bookinfo_cover);
		largeCover = (ImageView) getActivity().findViewById(R.id.img_bookinfo_large_cover);
		spinner = (Spinner) getActivity().findViewById(R.id.chapte_chooser);
		spinner.setAdapter(chapterTitlAdapter);
		title = findTextView(R.id.txt_bookinfo_title);
		author = findTextView(R.id.txt_bookinfo_author);
		speaker = findTextView(R.id.txt_bookinfo_speaker);
		publisher = findTextView(R.id.txt_bookinfo_publisher);
		releaseDate = findTextView(R.id.txt_bookinfo_release_date);
		totalDuration = findTextView(R.id.txt_bookinfo_total_duration);
		totalSize = findTextView(R.id.txt_bookinfo_total_size);
		ageLimit = findTextView(R.id.txt_bookinfo_age_limit);
		isbn = findTextView(R.id.txt_bookinfo_isbn);
		currentTime = findTextView(R.id.txt_current_time);
		totalTime = findTextView(R.id.txt_total_time);
		playButton = findButton(R.id.btn_play);
		pauseButton = findButton(R.id.btn_pause);
		stopButton = findButton(R.id.btn_stop);
		nextButton = findButton(R.id.btn_next);
		prevButton = findButton(R.id.btn_prev);
		progress = (SeekBar) getActivity().findViewById(R.id.progress);
		volume = (SeekBar) getActivity().findViewById(R.id.volume);
		// Gives the bar the same 0..max range as the stream's volume index, so a progress value
		// can be passed straight to setStreamVolume.
		volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}

	private TextView findTextView(int id) {
		return (TextView) getActivity().findViewById(id);
	}

	private ImageButton findButton(int id) {
		return (ImageButton) getActivity().findViewById(id);
	}

	private void setListeners() {
		content.setOnClickListener(this);
		spinner.setOnItemSelectedListener(chapterChooseListener);
		playButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		volume.setOnSeekBarChangeListener(volumeChangeListener);
	}

	private void initChapterTitleAdapter() {
		chapterTitlAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		chapterTitlAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Polls every 2000 ms, starting at once, until the adapter holds as many entries as the book
	 * has chapters. The adapter work is posted to the Toaster handler instead of running on the
	 * Timer thread. Ticks with no book, or while the fragment is not added, do nothing and keep
	 * the timer running. An earlier timer is cancelled first, and onPause cancels it too.
	 */
	private void updateChapterTitleAdapter() {
		if(mTimer != null) mTimer.cancel();
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if(playingBook == null) return;
				if(isAdded()) {
					if(chapterTitlAdapter.getCount() >= playingBook.getChapterCount()) {
						mTimer.cancel();
						mTimer.purge();
					} else {
						Toaster.getInstance().getHandler().post(updateChapterTitles);
					}
				}
			}
		}, 0, 2000);
	}
	
	/**
	 * If the saved status has no book id, playingBook keeps its earlier value, and the chapter is
	 * still picked from the status for that book. If there is no chapter number, the first chapter
	 * is used.
	 */
	private void loadLastPlayStatus() {
		PlayStatusBean psb = clientAdapter.getLastPlayStatus();
		if(psb.getBookId() != null) {
			playingBook = libraryProvider.getBook(psb.getBookId());
			prepareForPlay();
		}
		
		if (playingBook != null) {
			if(psb.getChapterNo() != null) {
				playingChapter = playingBook.findChapter(psb.getChapterNo());
			} else {
				playingChapter = playingBook.getChapter(0);
			}
			setSpinnerSelection();
		}
	}

	/**
	 * Builds the chapter's title from the msg_chapter_title string and looks it up in the adapter.
	 * A title that is not found gives -1, and the selection falls back to 0. Setting the selection
	 * fires chapterChooseListener, which does nothing when that chapter is already playingChapter.
	 */
	private void setSpinnerSelection() {
		if(playingChapter != null) {
			String title = StringUtil.formatMessage(getResources().getString(R.string.msg_chapter_title), playingChapter.getChapterNo());
			int position = chapterTitlAdapter.getPosition(title);
			spinner.setSelection(position >= 0 && position <= chapterTitlAdapter.getCount() ? position : 0);
		}
	}

	/**
	 * Starts the title timer for the current book and fills the cover and detail views. With no
	 * book nothing changes.
	 */
	private void prepareForPlay() {
		if(playingBook != null) {
			
			updateChapterTitleAdapter();
			
			largeCover.setImageBitmap(playingBook.getLargeCover(getResources()));
			
			title.setText(playingBook.getTitle());
			author.setText(playingBook.getAuthor());
			speaker.setText(playingBook.getSpeaker());
			publisher.setText(playingBook.getPublisher());
			releaseDate.setText(playingBook.getReleaseDate());
			totalDuration.setText(playingBook.getDuration());
			totalSize.setText(playingBook.getTotalSize());
			ageLimit.setText(playingBook.getAgeLimit(getResources()));
			isbn.setText(playingBook.getIsbn13());
		}
	}

	/**
	 * After each call exactly one of cover and detail is visible. INVISIBLE keeps the hidden
	 * view's space in the layout.
	 */
	private void toggleDetailAndCover() {
		if (cover.getVisibility() == View.VISIBLE) {
			cover.setVisibility(View.INVISIBLE);
			detail.setVisibility(View.VISIBLE);
		} else {
			detail.setVisibility(View.INVISIBLE);
			cover.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * GONE lets the visible button take the slot of the hidden one, so play and pause share a
	 * place on screen.
	 */
	private void toggleButtons() {
		if (isPlaying) {
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets progress to 0 and the bar's length to the current chapter's duration in milliseconds,
	 * the same unit the service's "pos" extra uses.
	 */
	private void resetProgressMax() {
		if(playingChapter != null) {
			progress.setProgress(0);
			resetProgressMax(playingChapter.getDurationMillis());
		}
	}

	private void resetProgressMax(long durationMillis) {
		progress.setMax(Long.valueOf(durationMillis).intValue());
		totalTime.setText(Book.convertDurationFromLongToString(durationMillis));
	}

	/**
	 * A bar with max 0 and progress 0 is the state that setRefreshing treats as "nothing loaded
	 * yet", and it then loads the last play status.
	 */
	private void resetProgress() {
		progress.setProgress(0);
		progress.setMax(0);
		currentTime.setText(getString(R.string.play_zero_time));
		totalTime.setText(getString(R.string.play_zero_time));
	}

	private void resetLargeCoverAndTextViews() {
		largeCover.setImageResource(R.drawable.default_cover);
		title.setText(R.string.app_name);
		author.setText(R.string.app_name);
		speaker.setText(R.string.play_bookinfo_detail_speaker_content);
		publisher.setText(R.string.play_bookinfo_detail_speaker_content);
		releaseDate.setText(R.string.play_bookinfo_detail_release_date_content);
		totalDuration.setText(R.string.play_bookinfo_detail_na_content);
		totalSize.setText(R.string.play_bookinfo_detail_na_content);
		ageLimit.setText(R.string.play_bookinfo_detail_na_content);
		isbn.setText(R.string.play_bookinfo_detail_na_content);
	}

	private void play() {
		// The pause button is shown before the service is started. The catch block below undoes
		// this if the intent cannot be built.
		isPlaying = true;
		toggleButtons();
		if(playingChapter == null) {
			// With no chapter chosen, playback starts at the first chapter of the book's info.
			playingChapter = playingBook.getBookInfo().getChapter(0);
		}
		resetProgressMax();
		// Build the intent with the play action; book and chapter go into the data URI
		Intent player = new Intent(MusicService.ACTION_PLAY);
		// The service reads the book id from the URI scheme and the chapter number from the
		// authority. A NullPointerException while building or sending the intent ends the call
		// without starting the service, and play is shown again.
		try {
			Uri uri = new Uri.Builder()
					.scheme(playingBook.getBookId())
					.authority(playingChapter.getChapterNo())
					.build();
			player.setData(uri);
			player.setClass(getActivity(), MusicService.class);
			// Signal the service
			getActivity().startService(player);
		} catch (NullPointerException e) {
			isPlaying = false;
			toggleButtons();
		}
	}

	private void pause() {
		isPlaying = false;
		toggleButtons();
		// Build the intent with the pause action
		Intent pause = new Intent(MusicService.ACTION_PAUSE);
		// Set the service class
		pause.setClass(getActivity(), MusicService.class);
		// Signal the service
		getActivity().startService(pause);
	}

	private void stop() {
		// Clears the progress before the stop is sent. The NOTIFY_STOPED broadcast later restores
		// the bar's length from the current chapter.
		isPlaying = false;
		resetProgress();
		toggleButtons();
		// Build the intent with the stop action
		Intent stop = new Intent(MusicService.ACTION_STOP);
		// Set the service class
		stop.setClass(getActivity(), MusicService.class);
		// Signal the service
		getActivity().startService(stop);
	}

	private void next() {
		// When idle, the spinner just moves one entry forward and stops at the last one. With 5
		// entries, position 2 becomes 3 and position 4 stays 4. The selection listener then
		// updates playingChapter and the bar's length without starting playback.
		if(!isPlaying) {
			int pos = spinner.getSelectedItemPosition();
			pos = pos + 1 < spinner.getCount() ? pos + 1 : spinner.getCount() - 1;
			spinner.setSelection(pos);
		} else {
			if(playingChapter != null && playingBook != null) {
				// While the last chapter of the book plays, the skip is not sent at all.
				if(playingChapter.equals(playingBook.getChapter(playingBook.getChapterCount() - 1))) {
					return;
				}
			}
			resetProgress();
			// Build the intent with the skip action
			Intent next = new Intent(MusicService.ACTION_SKIP);
			// Set the service class
			next.setClass(getActivity(), MusicService.class);
			// Signal the service
			getActivity().startService(next);
		}
	}

	/**
	 * Sent whatever the play state. How far it rewinds is left to the service.
	 */
	private void prev() {
		// Build the intent with the rewind action
		Intent prev = new Intent(MusicService.ACTION_REWIND);
		// Sets the service class
		prev.setClass(getActivity(), MusicService.class);
		// Signal the service
		getActivity().startService(prev);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.bookinfo_content:
				toggleDetailAndCover();
				break;
			case R.id.btn_prev:
				prev();
				break;
			case R.id.btn_play:
				play();
				break;
			case R.id.btn_pause:
				pause();
				break;
			case R.id.btn_stop:
				stop();
				break;
			case R.id.btn_next:
				next();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void setRefreshing() {
		updateChapterTitleAdapter();
		if(progress.getMax() == 0 && progress.getProgress() == 0) {
			loadLastPlayStatus();
			resetProgressMax();
		}
		if(!isPlaying) {
			loadLastPlayStatus();
			if(playingBook != null) {
				playButton.setEnabled(true);
			} else {
				playButton.setEnabled(false);
			}
		}
	}
	
	@Override
	public void setPlayInfo(String bookId, String chapterNo, boolean autoPlay) {
		playingBook = libraryProvider.getBook(bookId);
		playingChapter = playingBook.findChapter(chapterNo);
		if(chapterTitlAdapter != null) chapterTitlAdapter.clear();
		prepareForPlay();
		playButton.setEnabled(true);
		// While a book plays, the service is stopped first, as for a chapter chosen in the spinner.
		if(autoPlay) { if(isPlaying) new Thread(playBySpinner).start(); else play(); }
	}
	
	/**
	 * A pending hide is removed while the user drags, so the bar cannot vanish under the finger.
	 * Releasing schedules the hide again.
	 */
	private final SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Toaster.getInstance().getHandler().postDelayed(dismissVolumeSeekBar, VOLUME_DISPLAY_LENGHT);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Toaster.getInstance().getHandler().removeCallbacks(dismissVolumeSeekBar);
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Changes made in code, such as the setProgress call when the menu opens, do not write
			// back to the stream.
			if(fromUser) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		}
	};
	
	private final Runnable dismissVolumeSeekBar = new Runnable() {
		
		@Override
		public void run() {
			volume.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Turns the chosen title back into a chapter number and switches chapters only when it differs
	 * from playingChapter. While idle it just resets the bar. While playing it restarts playback
	 * on a separate thread through playBySpinner.
	 */
	private final AdapterView.OnItemSelectedListener chapterChooseListener = new AdapterView.OnItemSelectedListener() {

		// strips the text parts of a chapter title, leaving the chapter number
		private Pattern chapterNoPattern = Pattern.compile("[^0-9]{3,}");
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			
			// The pattern removes each run of three or more non-digits. A title such as "Chapter
			// 12" leaves "12", while runs of one or two characters stay, so "1.2" keeps its dot.
			String chapterNo = chapterNoPattern.matcher((String)parent.getSelectedItem()).replaceAll("");
			ChapterInfo c = playingBook.findChapter(chapterNo);
			if(playingChapter == null || !playingChapter.equals(c)) {
				playingChapter = c;
				if(!isPlaying) {resetProgressMax(); return;}
				new Thread(playBySpinner).start();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// nothing to do
		}
	};
	
	/**
	 * Runs on its own thread, so the sleep does not block the handler. stop and play are posted to
	 * the Toaster handler in that order, at least 100 ms apart. play then sends ACTION_PLAY for
	 * the playingChapter already set by the caller. If the sleep is interrupted, play is still
	 * posted.
	 */
	private Runnable playBySpinner = new Runnable() {
		
		@Override
		public void run() {
			Toaster.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() { stop(); }
			});

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			Toaster.getInstance().getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					play();
				}
			});
			
		}
	};
	
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// "pos" is in milliseconds, on the same scale as the bar's max. A missing extra reads
			// as 0.
			if (MusicService.NOTIFY_PROGRESS.equals(intent.getAction())) {
				isPlaying = true;
				currentTime.setText(Book.convertDurationFromLongToString(intent.getExtras().getInt("pos")));
				progress.setProgress(intent.getExtras().getInt("pos"));
			} else if(MusicService.NOTIFY_STOPED.equals(intent.getAction())) {
				isPlaying = false;
				resetProgress();
				// After the reset, the bar's length is restored from the current chapter, so a
				// later setRefreshing does not reload the play status.
				resetProgressMax();
				toggleButtons();
			} else if(MusicService.NOTIFY_PLAY_START.equals(intent.getAction())) {
				isPlaying = true;
				toggleButtons();
				// The spinner follows the chapter the service reports. Because playingChapter is
				// updated first, the selection listener sees the same chapter and does not restart
				// playback.
				if(intent.getExtras().get("playingItem") != null && playingBook != null) {
					playingChapter = playingBook.findChapter(intent.getExtras().getString("playingItem"));
					setSpinnerSelection();
				}
				resetProgressMax();
			} else if(PlayerActivity.ACTION_DELETE_BOOK.equals(intent.getAction())) {
				// The title timer is cancelled for any deleted book. The views are reset only when
				// the deleted book is the one being shown.
				if(mTimer != null) {
					mTimer.cancel();
					mTimer.purge();
				}
				if(intent.getExtras().get("bookId") != null 
						&& playingBook != null 
						&& playingBook.getBookId().equals(intent.getExtras().getString("bookId"))) {
					
					resetProgress();
					resetLargeCoverAndTextViews();
					chapterTitlAdapter.clear();
					chapterTitlAdapter.notifyDataSetChanged();
					// forgotten too, or the next onResume or setRefreshing shows the deleted book again
					playingBook = null;
					playingChapter = null;
					playButton.setEnabled(false);
				}
			}
		}
	};
	
	/**
	 * Called from each onResume. The four actions here are the only ones mIntentReceiver acts on.
	 */
	private void registerIntentReceiver() {
		IntentFilter intentReceiverFilter = new IntentFilter();
		intentReceiverFilter.addAction(MusicService.NOTIFY_PROGRESS);
		intentReceiverFilter.addAction(MusicService.NOTIFY_STOPED);
		intentReceiverFilter.addAction(MusicService.NOTIFY_PLAY_START);
		intentReceiverFilter.addAction(PlayerActivity.ACTION_DELETE_BOOK);
		getActivity().registerReceiver(mIntentReceiver, intentReceiverFilter);
	}
}
