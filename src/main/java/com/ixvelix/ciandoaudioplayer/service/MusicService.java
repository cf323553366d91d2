package com.ixvelix.ciandoaudioplayer.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixvelix.ciandoaudioplayer.PlayerApplication;
import com.ixvelix.ciandoaudioplayer.R;
import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;
import com.ixvelix.ciandoaudioplayer.play.AudioFocusChangeListenerHelper;
import com.ixvelix.ciandoaudioplayer.play.MusicFocusChangeListener;
import com.ixvelix.ciandoaudioplayer.play.WebServerTask;
import com.ixvelix.ciandoaudioplayer.util.NetworkHelper;
import com.ixvelix.ciandoaudioplayer.util.SettingsUtil;
import com.ixvelix.ciandoaudioplayer.util.Toaster;
import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.data.Library;
import com.dradanex.utils.Os;

import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener, 
	MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MusicFocusChangeListener, WebServerTask.StreamingListener, 
	DialogInterface.OnClickListener {

	// The tag we put on debug messages
	final static String TAG = "WebaComPlayer." + "MusicService";

	// Unique player app
	private static final String THIS_PACKAGE = MusicService.class.getPackage().getName();

	// These are the Intent actions that we are prepared to handle.
	public static final String ACTION_TOGGLE_PLAYBACK = THIS_PACKAGE + ".action.TOGGLE_PLAYBACK";
	public static final String ACTION_PLAY = THIS_PACKAGE + ".action.PLAY";
	public static final String ACTION_PAUSE = THIS_PACKAGE + ".action.PAUSE";
	public static final String ACTION_STOP = THIS_PACKAGE + ".action.STOP";
	public static final String ACTION_SKIP = THIS_PACKAGE + ".action.SKIP";
	public static final String ACTION_REWIND = THIS_PACKAGE + ".action.REWIND";
	// Broadcast notifications sent about the playback status
	public static final String NOTIFY_PROGRESS = THIS_PACKAGE + ".notify.PROGRESS";
	public static final String NOTIFY_PLAY_START = THIS_PACKAGE + ".notify.PLAY_START";
	public static final String NOTIFY_PAUSE = THIS_PACKAGE + ".notify.PAUSE";
	public static final String NOTIFY_STOPED = THIS_PACKAGE + ".notify.STOPED";
	
	// The volume we set the media player to when we lose audio focus, but are allowed to reduce
	// the volume instead of stopping playback.
	public static final float DUCK_VOLUME = 0.1f;

	// Ressource to Service
	private SettingsUtil settings;
	private ClientAdapter clientAdapter;
	private Library lib;

	// our media player
	MediaPlayer mPlayer = null;

	// our AudioFocusHelper object, if it's available (it's available on SDK level >= 8)
	// If not available, this will be null. Always check for null before using!
	AudioFocusChangeListenerHelper mAudioFocusHelper = null;

	// indicates the state our service:
	enum State {
		Stopped, // media player is stopped and not prepared to play
		Preparing, // media player is preparing...
		Playing, // playback active (media player ready!). (but the media player may actually be
		// paused in this state if we don't have audio focus. But we stay in this state
		// so that we know we have to resume playback once we get focus back)
		Paused // playback paused (media player ready!)
	};

	State mState = State.Stopped;

	// if in Paused state, this indicates whether we should resume playback now that we get the focus back.
	enum PauseReason {
		UserRequest, // paused by user request
		FocusLoss, // paused because of audio focus loss
	};

	PauseReason mPauseReason = PauseReason.UserRequest;

	// audio focus state
	enum AudioFocus {
		NoFocusNoDuck, // we don't have audio focus, and can't duck
		NoFocusCanDuck, // we don't have focus, but can play at a low volume ("ducking")
		Focused // we have full audio focus
	}

	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	// title of the song we are currently playing
	String mSongTitle = "";

	final int NOTIFICATION_ID = 1;

	NotificationManager mNotificationManager;
	NotificationCompat.Builder mNotificationBuilder = null;

	// 再生中のItem
	private ChapterInfo playingItem = null;
	private ChapterInfo waitingItem = null;
	// the chapter that onError retried last, which an error does not retry again until a chapter completes
	private ChapterInfo retriedItem = null;
	private Timer mTimer = null;
	public static final Integer PROGRESS_MAX_VALUE = 1000;

	// playback states passed to setPlaybackState
	private final int COMP_PLAYSTATE_PLAYING = 3;
	private final int COMP_PLAYSTATE_PAUSED = 2;
	private final int COMP_PLAYSTATE_STOPPED = 1;

	public MusicService() {
		super();
	}

	/**
	 * An existing player is reset so that setDataSource can be called on it again.
	 */
	private void createMediaPlayerIfNeeded() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();

			// Make sure the media player will acquire a wake-lock while
			// playing. If we don't do that, the CPU might go to sleep while the
			// song is playing, causing playback to stop.
			//
			// Remember that to use this, we have to declare the
			// android.permission.WAKE_LOCK permission in AndroidManifest.xml.
			mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

			// we want the media player to notify us when it's ready preparing, and when it's done playing:
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
		}
		else
			mPlayer.reset();
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "debug: Creating service");

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mNotificationBuilder = new NotificationCompat.Builder(super.getApplicationContext());
		clientAdapter = getPlayerApplication().getClientAdapterInstance();
		lib = getPlayerApplication().getLibraryInstance();
		settings = getPlayerApplication().getSettings();

		// Below SDK 8 there is no focus API, so focus is treated as always held.
		if (Build.VERSION.SDK_INT >= 8) {
			mAudioFocusHelper = new AudioFocusChangeListenerHelper(getApplicationContext(), this);
		} else {
			mAudioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus
		}
	}

	/**
	 * Called when we receive an Intent. When we receive an intent sent to us via startService(), this
	 * is the method that gets called. So here we react appropriately depending on the Intent's action,
	 * which specifies what is being requested of us.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		Log.i(TAG, "onStartCommand: " + action);

		// Expects an intent with a non-null action. Unknown actions are ignored. START_NOT_STICKY
		// means the system does not restart the service with a null intent.
		if(action.equals(ACTION_TOGGLE_PLAYBACK)) { processTogglePlaybackRequest(); }
		else if(action.equals(ACTION_PLAY)){ processPlayRequest(intent.getData()); }
		else if(action.equals(ACTION_PAUSE)){ processPauseRequest(); }
		else if(action.equals(ACTION_SKIP)){ processSkipRequest(); }
		else if (action.equals(ACTION_STOP)){ processStopRequest(); }
		else if (action.equals(ACTION_REWIND)){ processRewindRequest(); }

		// Means we started the service, but don't want it to
		// restart in case it's killed.
		return START_NOT_STICKY;
	}

	void processTogglePlaybackRequest() {
		// Preparing counts as not paused, so toggling calls pause, which does nothing outside
		// Playing.
		if(mState == State.Paused || mState == State.Stopped) {
			processPlayRequest(null);
		} else {
			processPauseRequest();
		}
	}

	/**
	 * 再生実施
	 */
	void processPlayRequest(Uri uData) {
		tryToGetAudioFocus();

		if (mState == State.Stopped) {
			// If we're stopped, just go ahead to the next song and start playing
			if (uData == null) {
				playNextSong(null, null);
			}
			else {
				// A PLAY Uri carries the book id as its scheme and the chapter number as its
				// authority. This is the same form the download request is built with in onClick.
				playNextSong(uData.getScheme(), uData.getAuthority());
			}
		} else if (mState == State.Paused) {
			// If we're paused, just continue playback and restore the 'foreground service' state.
			mState = State.Playing;
			// Resuming from Paused reuses the prepared player, and the timer cancelled by pause is
			// restarted.
			setUpAsForeground(mSongTitle + " (playing)");
			configAndStartMediaPlayer();
			resetProgressUpdateTimer();
		}

		setPlaybackState(COMP_PLAYSTATE_PLAYING);
	}

	private void setPlaybackState(int state) {
	}
	/**
	 * 再生停止(一時停止)
	 */
	void processPauseRequest() {
		if (mState == State.Playing) {
			// Pause media player and cancel the 'foreground service' state.
			mState = State.Paused;
			mPlayer.pause();
			// This drops foreground status and the timer, but keeps the prepared MediaPlayer and
			// its web server stream, which the player reads on when resumed.
			relaxResources(false); // while paused, we always retain the MediaPlayer

			Intent pause = new Intent();
			pause.setAction(NOTIFY_PAUSE);
			pause.putExtra("playingItem", playingItem.getChapterNo());
			sendPlayStatusBroadcast(pause);
		}

		setPlaybackState(COMP_PLAYSTATE_PAUSED);
	}
	/**
	 * はじめから実行
	 */
	void processRewindRequest() {
		if (mState == State.Playing || mState == State.Paused) {
			// Rewind works only with a prepared player, in Playing or Paused. Otherwise it does
			// nothing.
			mPlayer.seekTo(0);
		}
	}

	/**
	 * 次の章
	 */
	void processSkipRequest() {
		if (mState == State.Playing || mState == State.Paused) {
			tryToGetAudioFocus();
			// Skip fully releases the player and ends the web server before the next chapter is
			// chosen.
			relaxResources(true);
			playNextSong(null, null);
		}
	}
	/**
	 * 再生終了実施
	 */
	void processStopRequest() {
		processStopRequest(false);
	}

	void processStopRequest(boolean force) {
		// force lets callers stop from Stopped or Preparing, where a normal stop request is
		// ignored.
		if (mState == State.Playing || mState == State.Paused || force) {
			mState = State.Stopped;

			// let go of all resources...
			relaxResources(true);
			giveUpAudioFocus();

			// service is no longer necessary. Will be started again if needed.

			//こっちはきっと何もしないのが新apiに近い
			setPlaybackState(COMP_PLAYSTATE_STOPPED);

			Intent stop = new Intent();
			stop.setAction(NOTIFY_STOPED);
			sendPlayStatusBroadcast(stop);
			//これはサービス全体の終了
			stopSelf();
		}
	}

	/**
	 * Releases resources used by the service for playback. This includes the "foreground service"
	 * status and notification, the progress timer and possibly the MediaPlayer with its web server.
	 *
	 * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
	 */
	private void relaxResources(boolean releaseMediaPlayer) {
		// stop being a foreground service
		stopForeground(true);

		// stop and release the Media Player, if it's available
		if (releaseMediaPlayer && mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
		//終了
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}

		//物理的なのはこれ
		if(webServerTask != null) {
			//終了
			if (releaseMediaPlayer) {
				endWebServer();
			}
		}

	}

	private void endWebServer(){

		//Webサーバの終了
		try {
			//物理停止
			webServerTask.stop();
			//猶予を与える 300 * 3 = 900ms
			webServerTask.cancel(false);
			// Up to three waits of 300 ms, giving 900 ms in total, before the task is cancelled
			// with interruption.
			int cnt = 3;
			try {
				for (; (cnt > 0 && !webServerTask.isCancelled()); cnt--) {
					Thread.sleep(300);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//終了していなければ破棄
			if (!webServerTask.isCancelled()) {
				webServerTask.cancel(true);
			}
		}
		catch (NullPointerException e) {
		}
		// The task is always cleared here, so later status broadcasts save "isPlaying" as false.
		webServerTask = null;
	}

	private void giveUpAudioFocus() {
		// The state drops to NoFocusNoDuck only when abandoning focus succeeded.
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
			mAudioFocus = AudioFocus.NoFocusNoDuck;
		}
	}

	/**
	 * Reconfigures MediaPlayer according to audio focus settings and starts/restarts it. This
	 * method starts/restarts the MediaPlayer respecting the current audio focus state. So if
	 * we have focus, it will play normally; if we don't have focus, it will either leave the
	 * MediaPlayer paused or set it to a low volume, depending on what is allowed by the
	 * current focus settings. This method assumes mPlayer != null, so if you are calling it,
	 * you have to do so from a context where you are sure this is the case.
	 */
	private void configAndStartMediaPlayer() {
		// Without focus, the player is paused but mState stays Playing, so onGainedAudioFocus
		// knows to resume.
		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			// If we don't have audio focus and can't duck, we have to pause, even if mState
			// is State.Playing. But we stay in the Playing state so that we know we have to resume
			// playback once we get the focus back.
			if (mPlayer.isPlaying()) mPlayer.pause();
			return;
		} else if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
			// we'll be relatively quiet
			mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
		} else {
			mPlayer.setVolume(1.0f, 1.0f); // we can be loud
		}

		// NOTIFY_PLAY_START is sent only when start() is actually called, not when only the volume
		// changes.
		if (!mPlayer.isPlaying()) {
			mPlayer.start();

			Intent startPlay = new Intent();
			startPlay.setAction(NOTIFY_PLAY_START);
			startPlay.putExtra("playingItem", playingItem.getChapterNo());
			sendPlayStatusBroadcast(startPlay);
		}
	}

	/**
	 * 音声フォーカスをとりにいく
	 */
	private void tryToGetAudioFocus() {
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus())
			mAudioFocus = AudioFocus.Focused;
	}

	//----------------------------------------------------------------------------

	// 次に再生する章を決める
	// とりあえずは本IDあり（を終えた）-＞指定本が空-＞あるところまで-＞ないのでエラーもどし
	void playNextSong(String sBookId, String sChapterNo) {
		Log.i(TAG, "playNextSong: " + sBookId + ":" + sChapterNo);

		// The state is set to Stopped before a chapter is chosen, so the stop calls below must
		// pass force=true. Without it, processStopRequest would see Stopped and do nothing.
		mState = State.Stopped;
		relaxResources(false); // release everything except MediaPlayer and web server (ended below)

		try {
			// With no book given and a chapter playing, continue with the chapter after the
			// current one in the same book.
			if (sBookId == null && playingItem != null) {
				BookInfo bI = playingItem.getBookInfo();
				sBookId = bI.getBookId();
				sChapterNo = bI.findNextChapter(playingItem.getChapterNo()).getChapterNo();
			}
			// Selection order: the requested chapter, then that book's first chapter, then the
			// first playable chapter anywhere in the library. It stays null when the library is
			// empty or nothing can play.
			playingItem = null;	// 次曲が決まるまでは現在の曲を消して
			if (lib.getLibrary().size() > 0) {					// 次曲を探す「まずは指定本から」
				//ここでの指定本は現在（の本）に戻った本----------------------------------------
				if (sBookId != null) {
					BookInfo bI = lib.findBook(sBookId);
					if (bI != null) {
						playingItem = bI.findChapter(sChapterNo);
						if (playingItem == null) {
							if (bI.getChapterCount() > 0) {
								playingItem = bI.getChapter(0);
							}
						}
					}
				}
				//----------------------------------------------------------------------------
				if (playingItem == null) {
					for (BookInfo bI : lib.getLibrary()) {
						if (bI.getChapterCount() > 0) {
							for (ChapterInfo cI : bI.getChapters()) {
								if (cI.canPlay()) {
									playingItem = cI;
									break;
								}
							}
							if (playingItem != null) {
								break;
							}
						}
					}
				}
				//こんどはNGでも決まった曲の細かい条件（ラストネクストの判断）はとりいれない
				if ((playingItem != null) && (!playingItem.canPlay())) {
					tryDownloadNext(playingItem);
					playingItem = null;	// ここでは消す
					processStopRequest(true);
					return;
				}
			}
			Log.i(TAG, "playingItem: " + playingItem);
			if (playingItem == null) {
				postToast(R.string.play_msg_no_available_file);
				processStopRequest(true);
			} else {
				// Preparing lasts until the web server calls onPortSelected and the player is
				// prepared.
				mSongTitle = playingItem.getBookInfo().getTitle() + " - " + playingItem.getChapterNo();
				mState = State.Preparing;
				setUpAsForeground(mSongTitle + " (loading)");
				configOrStartWebServer(playingItem);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Exception in play", e);
			relaxResources(true);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * This method sets up the media player once the web server port is known.
	 */
	@Override
	public void onPortSelected(int port) {
		//ポートをもらったらMediaPlayerの出番
		streamFinishedAbnormal = false;
		// The player is built only once the web server reports its port, for the chapter that
		// playNextSong chose. The abnormal-end flag is cleared so the new stream starts clean.
		setUpPlayer(playingItem, port);
	}

	private void setUpPlayer(ChapterInfo itemToPlay, int port) {
		try {

			initPlayer();

			Uri uriPlayer = new Uri.Builder()
					.scheme("http")
					.encodedAuthority("127.0.0.1:" + port)
					.path("/" + itemToPlay.getBookInfo().getBookId() + "/" + itemToPlay.getChapterNo())
					.build();
			mPlayer.setDataSource(uriPlayer.toString());

			preparePlayer();

		} catch (Exception e) {
			Log.e(TAG, "Exception in play", e);
			relaxResources(true);
		}
	}

	private void initPlayer() throws Exception {
		// set up MediaPlayer
		createMediaPlayerIfNeeded();

		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	private void preparePlayer() throws Exception {
		setPlaybackState(COMP_PLAYSTATE_PLAYING);
		try {
			Log.i(TAG, "prepare player");
			// Synchronous prepare. On failure the state falls back to Stopped, the player, web
			// server and focus are all released without rethrowing, and NOTIFY_STOPED is sent.
			mPlayer.prepare();
			Log.i(TAG, "player prepared");
			// The progress timer starts only after a successful prepare.
			resetProgressUpdateTimer();

		} catch (Exception e) {
			Log.e(TAG, "Exception in prepare", e);
			setPlaybackState(COMP_PLAYSTATE_STOPPED);
			mState = State.Stopped;
			relaxResources(true);
			giveUpAudioFocus();
			Intent stop = new Intent();
			stop.setAction(NOTIFY_STOPED);
			sendPlayStatusBroadcast(stop);
		}
	}

	/** Called when media player is done playing current song. */
	@Override
	public void onCompletion(MediaPlayer player) {
		// 最終章の場合のみ、再生を中止し、それ以外は次の章へ進む
		Log.d(TAG, "MediaPlayer.onCompletion");
		retriedItem = null;	// a chapter played to its end is retried again after a later error
		if (playingItem == null) {
			processSkipRequest();
		}
		else {
			// The current chapter is compared with the book's chapter at index count-1. Playback
			// stops after the last chapter and otherwise skips to the next. With no current
			// chapter, skipping picks the first playable chapter in the library.
			if (playingItem.equals(playingItem.getBookInfo().getChapter(playingItem.getBookInfo().getChapterCount() - 1))) {
				processStopRequest();
			}
			else {
				processSkipRequest();
			}
		}
	}

	/** Called when media player is done preparing. */
	@Override
	public void onPrepared(MediaPlayer player) {
		// The media player is done preparing. That means we can start playing if we have audio focus.

		mState = State.Playing;
		updateNotification(mSongTitle + " (playing)");
		configAndStartMediaPlayer();
	}

	/** Updates the notification. */
	void updateNotification(String text) {
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
			new Intent(getApplicationContext(), PlayerActivity.class),
			PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = mNotificationBuilder
				.setContentText(text)
				.setTicker(text)
				.setContentIntent(pi).build();
		mNotificationManager.notify(NOTIFICATION_ID, n);
	}

	@Override
	public void onStreamFinished(Exception e) {
		if (e != null) {
			streamFinishedAbnormal = true;
		}
		else {
			streamFinishedAbnormal = false;
		}

		if (streamFinishedAbnormal) {
			Log.e(TAG, "MediaPlayer.onStreamFinished: " + e, e);
		}

		// Only a SocketException whose message contains "sendto failed" stops playback and shows
		// the device-not-supported dialog, and only while not Stopped and with a player present.
		// Other stream errors only set streamFinishedAbnormal, which updateProgress uses to move
		// on once the position stops advancing.
		if ((mState != State.Stopped) && (mPlayer != null) && (e instanceof SocketException)) {
			SocketException se = (SocketException) e;
			// この端末では再生できない場合
			if (se.getMessage().contains("sendto failed")) {
				processStopRequest(true);
				postToastDialog("", getString(R.string.play_msg_play_not_support_on_this_device));
			}
		}
	}

    /**
     * 再生時プログレスの格納
     */
    private int lastProgressPosition = 0;
    /**
     * 再生時プログレス加算値の格納
     */
    private int progressIncrement = 0;
	private volatile boolean streamFinishedAbnormal = false;
    /**
     * 再生時の本プログレスタイマー設定<br><br>
     * 本再生時のプログレスタイマーを設定し、プログレス上昇（カウントアップ）を実行する。
     */
    private void resetProgressUpdateTimer() {
	    // Only one progress timer may run, so any earlier one is cancelled first.
	    if (mTimer != null) {
		    mTimer.cancel();
		    mTimer.purge();
	    }
	    if (mPlayer != null) {
		    mTimer = new Timer();
		    // Ticks on the Timer's own thread, first immediately and then every 1000 ms, and runs
		    // updateProgress on the main thread, as all other player work.
		    mTimer.scheduleAtFixedRate(new TimerTask() {
			    @Override
			    public void run() {
				    Toaster.getInstance().getHandler().post(new Runnable() {
					    @Override
					    public void run() {
						    updateProgress();
					    }
				    });
			    }
		    }, 0, 1000);
	    }
    }

    /**
     * プログレスの更新<br><br>
     */
    private void updateProgress() {
	    synchronized (this) {
		    if (mPlayer != null) {
			    if (mPlayer.isPlaying()) {
				    //現在の位置を取得
				    final int currentPosition = mPlayer.getCurrentPosition();

					// The increment is measured between one-second ticks. For example, 12000 ms
					// then 13000 ms gives 1000, and an unchanged position gives 0.
					progressIncrement = currentPosition - lastProgressPosition;
					lastProgressPosition = currentPosition;

				    Intent prog = new Intent();
				    prog.setAction(NOTIFY_PROGRESS);
				    prog.putExtra("pos",currentPosition);
				    sendPlayStatusBroadcast(prog);

					// ストリームが異常終了し、再生位置が進まなくなった場合は次へ
					if (streamFinishedAbnormal && (10 < Os.getAndroidApiLevel())) {
						if (0 == progressIncrement) {
							Log.d(TAG, "updateProgress: processSkipRequest");
							if (playingItem == null) {
								processSkipRequest();
							} else {
								if (playingItem.equals(playingItem.getBookInfo().getChapter(playingItem.getBookInfo().getChapterCount() - 1))) {
									processStopRequest();
								} else {
									processSkipRequest();
								}
							}
						}
					}
			    }
		    }
	    }
    }

    /**
     * 次チャプターのダウンロード要求<br><br>
     * @param cI 次チャプター
     */
    private void tryDownloadNext(ChapterInfo cI) {

	    {
			// The NOTIFY_STOPED broadcast is sent before the prompt. When reached from
			// playNextSong, the forced stop that follows sends it again.
			Intent stop = new Intent();
		    stop.setAction(NOTIFY_STOPED);
		    sendPlayStatusBroadcast(stop);
	    }


	    NetworkHelper nh = getPlayerApplication().getNetworkHelper();
	    if (nh.canDownload()) {
		    // ダウンロード対象
		    waitingItem = cI;
		    // ダウンロード可能の場合、ダウンロードするかを確認する
		    postYesNoDialog(getString(R.string.play_msg_next_chapter_miss), getString(R.string.play_msg_do_you_want_do_download));
	    } else {
		    // ダウンロード不要
		    waitingItem = null;
		    // ダウンロード不可
		    postToast(getString(R.string.play_msg_next_chapter_miss) + " " + getString(R.string.msg_network_not_available));
	    }
    }

    /**
     * Yes No ダイアログの表示<br><br>
     * @param title タイトル
     * @param msg メッセージ
     */
    private void postYesNoDialog(final String title, final String msg) {
	    new Handler().post(new Runnable() {
		    public void run() {
			    // The dialog is shown from a service context, so its window type is set to
			    // TYPE_SYSTEM_ALERT. The code posts it through a Handler bound to the calling
			    // thread's looper.
			    AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
				    .setTitle(title)
				    .setMessage(msg)
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .setNegativeButton(android.R.string.no, null)
				    .setPositiveButton(android.R.string.yes, MusicService.this)
				    .create();
			    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			    dialog.setCanceledOnTouchOutside(false);
			    dialog.show();
		    }
	    });
    }

    /**
     * トーストの表示<br><br>
     * @param resId メッセージ
     */
    private void postToast(final int resId) {
	    Toaster.getInstance().toast(this, resId, Toast.LENGTH_LONG);
    }

    /**
     * トーストの表示<br><br>
     * @param msg メッセージ
     */
    private void postToast(final String msg) {
	    Toaster.getInstance().toast(this, msg, Toast.LENGTH_LONG);
    }

	/**
	 * ダイアログの表示<br><br>
	 * @param title タイトル
	 * @param msg メッセージ
	 */
	private void postToastDialog(final String title, final String msg) {

		Toaster.getInstance().getHandler().post(new Runnable() {
			public void run() {
			AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
					.setTitle(title)
					.setMessage(msg)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(android.R.string.yes, null)
					.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			}
		});
	}

    /**
     * ダイアログのYesアクション<br><br>
     * @param dialog
     * @param which
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
	    Log.i(TAG, "onClick: Yes was pressed");
	    dialog.dismiss();
	    Intent intent = new Intent();
	    intent.setAction("ACTION_NEXT_CHAPTERS");
	    intent.setClass(this, DownloadService.class);
	    // The book id goes in the scheme and the chapter number in the authority, matching what
	    // ACTION_PLAY reads back. Only the positive button reaches this listener.
	    intent.setData((new Uri.Builder()).scheme(waitingItem.getBookInfo().getBookId()).authority(waitingItem.getChapterNo()).build());
	    startService(intent);
	    waitingItem = null;
    }

    private void sendPlayStatusBroadcast(Intent intent) {
	    // "isPlaying" records whether a web server task exists, not whether the MediaPlayer is
	    // playing.
	    settings.saveBoolean("isPlaying", (webServerTask != null));
		if (playingItem != null && playingItem.getBookInfo() != null) {
			settings.saveString("playingBookId", playingItem.getBookInfo().getBookId());
		}
	    this.sendBroadcast(intent);
    }

	private volatile WebServerTask webServerTask = null;
	private void configOrStartWebServer(ChapterInfo itemToPlay){

		//自生地への再アクセスに必要
		if (webServerTask != null)  {
			endWebServer();
		}

		webServerTask = new WebServerTask(getApplicationContext(),
				clientAdapter, this, itemToPlay);
		//the real work
		webServerTask.execute(10011);
		Log.i(TAG, "web server is running");
	}

	/**
	 * Makes this service a foreground service.
	 *
	 * @param statusText The status text to show.
	 */
	private void setUpAsForeground(String statusText) {
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
			new Intent(getApplicationContext(), PlayerActivity.class),
			PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = mNotificationBuilder
				.setOngoing(true)
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setSmallIcon(R.drawable.ic_stat_playing)
				.setContentTitle(getText(R.string.app_name))
				.setContentText(statusText)
				.setTicker(statusText)
				.setContentIntent(pi).build();
		//状態　＋　Notificationの確定
		startForeground(NOTIFICATION_ID, n);
	}

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The two branches differ only in logging. The code labels extra -1004 as MEDIA_ERROR_IO.
        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            Log.e(TAG, "Error: what=" + String.valueOf(what) + ", extra=MEDIA_ERROR_IO");
        } else {
            Log.e(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));
        }

	    boolean wasPlaying = (mState == State.Playing);

	    //relaxResources()の前にステータスバーを取るべき失敗時用の
		setPlaybackState(COMP_PLAYSTATE_STOPPED);

	    mState = State.Stopped;
        relaxResources(true);
        giveUpAudioFocus();

        // After an error during playback, the same chapter is retried once through playNextSong.
        // Otherwise, and after an error of the retry, the service stays Stopped.
        if (wasPlaying && playingItem != null && playingItem != retriedItem) {
	        retriedItem = playingItem;
	        playNextSong(playingItem.getBookInfo().getBookId(), playingItem.getChapterNo());
        }

        return true; // true indicates we handled the error
    }

	@Override
	public void onGainedAudioFocus() {
		Toast.makeText(getApplicationContext(), getString(R.string.play_msg_gain_audio_foucus), Toast.LENGTH_SHORT).show();
		mAudioFocus = AudioFocus.Focused;

		// restart media player with new focus settings
		if (mState == State.Playing){
				configAndStartMediaPlayer();
		}
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

		// start/restart/pause media player with new focus settings
		if (mPlayer != null && mPlayer.isPlaying())
			configAndStartMediaPlayer();
	}

	@Override
	public void onDestroy() {
		// Service is being killed, so make sure we release our resources
		mState = State.Stopped;
		relaxResources(true);
		giveUpAudioFocus();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private PlayerApplication getPlayerApplication() {
		return (PlayerApplication) getApplication();
	}
}
