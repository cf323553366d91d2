/*
 * Turns library events from the DRM client adapter into one status-bar notification per book, and
 * holds a Wi-Fi lock while subclasses download. onCreate takes the adapter, library, settings and
 * network helper from the application object, registers the service as a library listener and
 * registers a receiver for book deletion; onDestroy removes the listener, cancels all
 * notifications, unregisters the receiver, stops the timer and releases the lock. Subclasses call
 * beforeHandleIntent before any work, and it throws when no network can be used. The running flag,
 * also saved in settings, is cleared by listener callbacks (a finished import with a null book,
 * expired media, a failed library fetch) so that a subclass polling it can stop. Notification ids
 * are DOWNLOAD_NOTIFICATION plus the numeric book id, so each new event for a book replaces that
 * book's earlier notification.
 */
package com.ixvelix.ciandoaudioplayer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixvelix.ciandoaudioplayer.PlayerApplication;
import com.ixvelix.ciandoaudioplayer.R;
import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;
import com.ixvelix.ciandoaudioplayer.util.NetworkHelper;
import com.ixvelix.ciandoaudioplayer.util.SettingsUtil;
import com.ixvelix.ciandoaudioplayer.util.Toaster;
import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.client.listener.LibraryListener;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.data.Library;
import com.dradanex.drm.exception.Issue;
import com.dradanex.utils.StringUtil;

import java.io.File;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DownloadBaseService extends Service implements LibraryListener {
    private static final String TAG = DownloadBaseService.class.getSimpleName();

    /**
     * Senders must use these string values, which are not the same as the constant names.
     */
    public static final String ACTION_IMPORT_MISSING_CHAPTERS = "ACTION_MISSING_CHAPTERS";
    public static final String ACTION_IMPORT_REMOTE_LIBRARY = "ACTION_REMOTE_LIBARY";
    public static final String ACTION_IMPORT_BOOK_FROM_FILE = "ACTION_BOOK_FROM_FILE";
    public static final String ACTION_IMPORT_NEXT_CHAPTERS = "ACTION_NEXT_CHAPTERS";
    /**
     * Broadcast by broadcastCoverDownloaded, with the book id in the "bookId" extra.
     */
    public static final String NOTIFY_COVER_DOWNLOADED = "NOTIFY_COVER_DOWNLOADED";
    
    /**
     * Base of every notification id: book "42" uses DOWNLOAD_NOTIFICATION + 42, and a cover for an
     * unknown book uses the base plus 0.
     */
    protected static final int DOWNLOAD_NOTIFICATION = R.string.pull_to_refresh_pull_label;
    /**
     * DownloadService reads this header and parameter to name a downloaded file.
     */
    protected static final String CONTENT_DISPOSITION = "Content-Disposition";
    protected static final String FILE_NAME = "filename";
    protected static final int PENDING_INTENT_REQUEST_CODE = R.id.gridview;
    protected static final Integer BUFFER_SIZE = 4096;

    /**
     * Volatile so that a change made on one thread, such as in a listener callback, is seen by a
     * worker thread polling it.
     */
    protected volatile boolean running = false;
    /**
     * Created once in assureLocks and released only in releaseLocks, which runs from onDestroy.
     */
    private  volatile WifiManager.WifiLock mWifiLock;
    /**
     * Message of the RuntimeException thrown by assureLocks; DownloadService compares exception
     * messages against it to detect this case.
     */
    protected static final String NOTIFY_NO_CONNECTION = "No_connection_available_cannot_download.";
    protected PendingIntent pendingIntent;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder nBuilder;
    protected SettingsUtil settings;
    private NetworkHelper networkHelper;
    protected ClientAdapter clientAdapter;
    protected Library library;
    /**
     * Created on the first book deletion and cancelled in onDestroy.
     */
    private Timer mTimer;

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerActivity.ACTION_DELETE_BOOK.equals(intent.getAction())) {
                // The "bookId" extra must hold a numeric string; parseInt throws otherwise.
                String bId = intent.getExtras().getString("bookId");
                final int bookId = Integer.parseInt(bId);

                // Cancelling once is not enough while a download for this book may still post
                // progress. The task cancels the same id every second, 31 times from 0 to 30
                // seconds, and then stops itself. The service's one timer runs the tasks of all
                // deleted books and ends when the service is destroyed.
                if (mTimer == null) {
                    mTimer = new Timer();
                }
                mTimer.scheduleAtFixedRate(new TimerTask() {
                    private int i = 0;

                    public void run() {
                        mNotificationManager.cancel(DownloadBaseService.DOWNLOAD_NOTIFICATION + bookId);
                        // i is compared before it is incremented, so the run calls with i from 0
                        // to 30 all cancel, and the call where i is 30 also cancels the task;
                        // purge then drops cancelled tasks from the timer queue.
                        if (i++ == 30) {
                            cancel();
                            mTimer.purge();
                        }
                    }
                }, 0, 1000);
            }
        }
    };

    @Override
	public void onCreate() {
		super.onCreate();
        Log.i(TAG, "DownloadBaseService.onCreate");
		this.clientAdapter = this.getPlayerApplication().getClientAdapterInstance();
		// Registering here makes the adapter deliver libraryChanged, mediaImportFinished,
		// mediaExpired and libraryError to this service.
		this.clientAdapter.addLibraryListener(this);
        this.library = this.getPlayerApplication().getLibraryInstance();
		nBuilder = new NotificationCompat.Builder(this);
        this.mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        // NEW_TASK is added because the activity is started from a service context, which has no
        // task of its own.
        pendingIntent = PendingIntent.getActivity(
				getApplicationContext(),
				PENDING_INTENT_REQUEST_CODE,
				new Intent(this, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				0);
        this.settings = this.getPlayerApplication().getSettings();
        networkHelper = this.getPlayerApplication().getNetworkHelper();
        // Registered last, after mNotificationManager is set, because the receiver's timer task
        // uses it.
        this.registerIntentReceiver();
	}

	@Override
	public void onDestroy() {
        Log.i(TAG, "DownloadBaseService.onDestroy");
        this.clientAdapter.getLibraryListeners().remove(this);
		this.mNotificationManager.cancelAll();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is swallowed so teardown goes on.
        try{
            this.unregisterReceiver(this.mIntentReceiver);
        } catch (IllegalArgumentException e) {
        }
        if (this.mTimer != null) {
            // Stops any pending per-book cancel tasks along with the timer thread.
            this.mTimer.cancel();
        }
        this.releaseLocks();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
	    // Returns a new binder on each bind; its getService hands the bound client this service
	    // instance.
	    return new FakeBinder();
	}
	
	/**
	 * Binder that gives bound clients direct access to this service.
	 */
	public class FakeBinder extends Binder {
	    public DownloadBaseService getService() {
	        return DownloadBaseService.this;
	    }
	}
	
	private PlayerApplication getPlayerApplication() {
		return ((PlayerApplication) this.getApplication());
	}
    
	/**
	 * Throws a RuntimeException with NOTIFY_NO_CONNECTION when no network is usable.
	 */
	protected void beforeHandleIntent () {
		// makes sure a network is available and the wifi lock is held
        this.assureLocks();
	}

    /**
     * Work is done only when no lock is held: the network is checked first, then the lock is
     * created once if a WifiManager exists, then acquired. Because it is acquired only when not
     * held, one release in releaseLocks frees it. If the lock is already held, the network is not
     * checked again.
     */
    private void assureLocks() {
        if (this.mWifiLock == null || !this.mWifiLock.isHeld()) {
            if (!this.networkHelper.canDownload()) {
                Toaster.getInstance().toast(this, R.string.msg_network_not_available);
                throw new RuntimeException(DownloadBaseService.NOTIFY_NO_CONNECTION);
            }
            if (this.mWifiLock == null) {
                WifiManager wifiM = this.networkHelper.getWifiManager();
                if (wifiM != null)
                    this.mWifiLock = wifiM.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
            }
            if (this.mWifiLock != null) {
                Log.d(TAG, "WifiLock.acquire()");
                this.mWifiLock.acquire();
            } else {
                Log.d(TAG, "no wifi log possible");
            }
        }
    }

    private void releaseLocks() {
        if (this.mWifiLock != null && this.mWifiLock.isHeld()) {
            this.mWifiLock.release();
        }
    }
	
	/**
	 * The text before the first '#' becomes the title and the rest the content text; null or empty
	 * text gives the title "Audio Book:" with empty content. A null pi is replaced by a one-shot
	 * intent that opens nothing.
	 */
	protected void notify(int id, int icon, CharSequence tickerText, 
			int max, int progress, boolean ongoing, PendingIntent pi
	) {
		if (pi == null)
			pi = this.buildPendingActivityIntent(new Intent());
		String[] contentText;
		if (tickerText == null || tickerText.length()==0) {
			contentText = new String[] {"Audio Book:", ""};
		} else {
			contentText = tickerText.toString().split("#", 2);
		}
		String txt = contentText[1];
		StringBuilder tick=new StringBuilder();
		// Ticker shortening: 15 characters or fewer are kept whole; a 17-character text becomes
		// its first 15 plus "..."; a 30-character text becomes its first 15, "...", then
		// characters 20 to 29 (start = max(30-10, 18) = 20).
		if (txt.length()>15) {
			tick.append(txt.subSequence(0, 15));
			tick.append("...");
			if (txt.length()>18) {
				int start = Math.max(txt.length()-10, 18);
				tick.append(txt.subSequence(start, txt.length()));
			}
		} else {
			tick.append(txt);
		}
		// The builder is shared between calls, and each call sets every field it uses, so nothing
		// from an earlier notification carries over.
		NotificationCompat.Builder xBuilder = nBuilder
				.setOngoing(ongoing)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
				.setSmallIcon(icon)
				.setContentTitle(contentText[0])
				.setContentText(txt)
				.setTicker(tick.toString())
				.setContentIntent(pi)
				;
        // A negative max, such as the -1 used for an unknown book or an error, shows an
        // indeterminate bar instead of progress.
        if (max >= 0)
			xBuilder.setProgress(max, progress, false);
		else
			xBuilder.setProgress(0, 0, true);
		Notification notification = xBuilder.build();

        // Send the notification.
		mNotificationManager.notify(id, notification);
	}
	
	/**
	 * Request code 0 with FLAG_ONE_SHOT, so the intent can be sent only once.
	 */
	private PendingIntent buildPendingActivityIntent(Intent intent) {
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
	}
	
	private PendingIntent buildPendingServiceIntent(Intent intent) {
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
	}
	
	protected void broadcastCoverDownloaded(BookInfo book) {
		Intent intent = new Intent();
		intent.putExtra("bookId", book.getBookId());
		intent.setAction(NOTIFY_COVER_DOWNLOADED);
		sendBroadcast(intent);
	}
	
	@Override
	public void libraryChanged(File coverOrChapterFile, String context, ChapterInfo chapter) {
		Log.i(TAG, "libraryChanged "+context);
		try {
			if ("coverDownload".equals(context )) {
				// The book id is the name of the directory that holds the cover file.
				String bId = coverOrChapterFile.getParentFile().getName();
				BookInfo b=clientAdapter.getLibraryInstance().findBook(bId);
				if (b != null)
					broadcastCoverDownloaded(b);
				String tickerText;
				// When no book matches, a generic text is shown under id 0 with an indeterminate
				// bar.
				if (b == null) { 
					tickerText = this.getString(R.string.msg_download_started0);
					bId="0";
				} else {
					tickerText = StringUtil.formatMessage(
						this.getString(R.string.msg_download_started),
						b.getTitle());
				}
				notify(DOWNLOAD_NOTIFICATION + Integer.parseInt(bId), 
						android.R.drawable.stat_sys_download, tickerText, 
						b == null ? -1 : b.getChapterCount(), 0, true, null);
				Log.i(TAG, "libraryChanged "+tickerText);
			} else if ("chapterDownload".equals(context)) {
				String chNo;
				BookInfo b;
				// Chapter number and book are read under the chapter's lock, so both come from the
				// same state.
				synchronized (chapter) {
					chNo = chapter.getChapterNo();
					b=chapter.getBookInfo();
				}
				// Percentage of local chapters, e.g. 3 of 12 gives "25.0"; String.format uses the
				// default locale, so the separator may be a comma.
				String tickerText = StringUtil.formatMessage(
						this.getString(R.string.msg_chapter_downloaded),
						b.getTitle(),
						String.format("%.1f", 100.0*b.getLocalChapterCount()/b.getChapterCount()),
						chNo);
				Intent intent = new Intent(MusicService.ACTION_PLAY);
				intent.setClass(this, MusicService.class);
				intent.setData(new Uri.Builder().scheme(b.getBookId()).authority(chNo).build());
				notify(DOWNLOAD_NOTIFICATION + Integer.parseInt(b.getBookId()), 
						android.R.drawable.stat_sys_download, tickerText,
						b.getChapterCount(), b.getExistingChapterCount(), 
						true, this.buildPendingServiceIntent(intent));
				Log.i("libraryChanged", tickerText);
			}
		} catch (Exception e) {
			// Any failure in the callback is only logged, so it does not reach the caller.
			Log.e("libraryChanged", e.getMessage(), e);
		}
	}

	@Override
	public void mediaImportFinished(BookInfo bookInfo, 
			int successCount, int failCount) {
		try {
            // Nothing imported and nothing failed: the book's notification is removed and no
            // result is shown.
            if (failCount == 0 && successCount == 0) {
                if (bookInfo != null) {
                    int bookId = Integer.parseInt(bookInfo.getBookId());
                    this.mNotificationManager.cancel(DOWNLOAD_NOTIFICATION + bookId);
                }
                return;
            }
            try {
			int bookId = Integer.parseInt(bookInfo.getBookId());
			Intent intent;
			// After any success, tapping the notification starts playback of chapter "001";
			// otherwise it sends an empty intent.
			if (successCount > 0) {
				intent = new Intent(MusicService.ACTION_PLAY);
				intent.setClass(this, MusicService.class);
				intent.setData(new Uri.Builder().scheme(bookInfo.getBookId()).authority("001").build());
			} else {
				intent = new Intent();
			}
	        PendingIntent pIntent = this.buildPendingServiceIntent(intent);
			String tickerText=null;
			// Example with 10 chapters: 0 fails gives "downloaded"; 0 successes, 10 fails and 0
			// chapters on disk gives "failed", but only if the book is still incomplete; 3
			// successes and 2 fails gives "partly downloaded".
			if (failCount == 0) {
				tickerText = StringUtil.formatMessage(
						this.getString(R.string.msg_downloaded),
						bookInfo.getTitle());
				this.notify(DOWNLOAD_NOTIFICATION + bookId, 
						android.R.drawable.stat_sys_download_done, tickerText,
						bookInfo.getChapterCount(), bookInfo.getExistingChapterCount(), 
						false, pIntent);
			} else if (successCount == 0 && bookInfo.getExistingChapterCount() == 0 
					&& failCount >= bookInfo.getChapterCount()) {
				if (bookInfo.isIncomplete()) {
					tickerText = StringUtil.formatMessage(
							this.getString(R.string.msg_download_failed), bookInfo.getTitle());
					this.notify(DOWNLOAD_NOTIFICATION + bookId, 
							android.R.drawable.ic_dialog_alert, tickerText,
							bookInfo.getChapterCount(), bookInfo.getExistingChapterCount(), 
							false, pIntent);
				}
			} else {
				String strFailCount;
				// When the book is complete or no chapters were requested, the count is shown with
				// " Cover", e.g. "1 Cover".
				if (bookInfo.isIncomplete() && bookInfo.getChapterRequestCount()>0) {
					strFailCount = Integer.valueOf(failCount).toString();
				} else {
					strFailCount = Integer.valueOf(failCount).toString() + " Cover";
				}
				tickerText = StringUtil.formatMessage(
						this.getString(R.string.msg_partly_downloaded),
						bookInfo.getTitle(),
						strFailCount);
				this.notify(DOWNLOAD_NOTIFICATION + bookId, 
						android.R.drawable.stat_sys_warning, tickerText,
						bookInfo.getChapterCount(), bookInfo.getExistingChapterCount(), 
						false, pIntent);
			}
			Log.i(TAG, "mediaImportFinished: failCount: "+Integer.toString(failCount)+" successCount: "+Integer.toString(successCount));
			Log.i(TAG, "mediaImportFinished "+tickerText);
            }
            catch(Exception e) {
                Log.e(TAG, "mediaImportFinished "+e.getMessage(), e);
            }
		}
        finally {
            // A null book marks the end of a whole import run: running is cleared, which releases
            // a DownloadService thread waiting on it.
            if (bookInfo == null)
                this.setRunning(false);
		}
	}

	@Override
	public void mediaExpired(Collection<BookInfo> expiredItems, boolean stopPlay) {
		// Each expired book gets an alert with an indeterminate bar, and running is cleared once
		// after the loop.
		for (BookInfo b : expiredItems) {
			String tickerText = StringUtil.formatMessage(this.getString(R.string.msg_book_expired),
                    b.getTitle());

			this.notify(DOWNLOAD_NOTIFICATION + Integer.parseInt(b.getBookId()),
					android.R.drawable.ic_dialog_alert, tickerText,
					-1, 0, false, null);
			Log.i(TAG, "mediaExpired "+tickerText);
		}
        this.setRunning(false);
	}

	@Override
	public void libraryError(Issue issue, String context, ChapterInfo chapter) {
		Log.d(TAG, "libraryError "+context);
		if (issue != null) {
			Log.e(TAG, issue.getGeneralizedMessage()+";"+issue.getLocalizedMessage());
		}
		// Failed cover downloads are only logged.
		if ("coverDownload".equals(context)) {
			// failed cover downloads are not reported
		} else if ("chapterDownload".equals(context)) {
			String chNo;
			BookInfo b;
			synchronized (chapter) {
				chNo = chapter.getChapterNo();
				b=chapter.getBookInfo();
			}
			// The message joins the title, the chapter number and the issue's localized text.
			String tickerText = StringUtil.formatMessage(
					this.getString(R.string.msg_download_error), 
					b.getTitle(), chNo,
					issue.getLocalizedMessage());
			this.notify(DOWNLOAD_NOTIFICATION + Integer.parseInt(b.getBookId()), 
					android.R.drawable.ic_dialog_alert, tickerText, 
					-1, 0, false, null);
		} else if ("fetchUserLibrary".equals(context)) {
            // A failed library fetch ends the run, so a worker waiting on running stops.
            this.setRunning(false);
		}
	}

    protected void setRunning(boolean running) {
        this.running = running;
        // Saved under "isDownloading" so the download state can be read through the settings
        // outside this service.
        settings.saveBoolean("isDownloading", running);
    }

    private void registerIntentReceiver() {
        //  intent filter to receive Delete Action
        IntentFilter f = new IntentFilter();
        f.addAction(PlayerActivity.ACTION_DELETE_BOOK);
        //  register intent filter
        this.registerReceiver(this.mIntentReceiver, f);
    }
}
