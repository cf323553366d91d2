/*
 * Serves as a process-wide singleton that ties a device id provider and the late-bound params to
 * the rest of the SDK. Config and library are fetched from the params on every call, while the
 * hash kit and the service client are built on first use and then reused. Listeners sit in
 * copy-on-write lists that notifiers can iterate while listeners are added or removed. Playback
 * state lives in currentStream and currentBookId: getPlayStream sets both, closePlayStream clears
 * both, and getCheckedLibrary passes the current book id, or an empty string when none is set,
 * into the library check.
 */
package com.dradanex.drm.client;

import com.dradanex.drm.client.http.MultiThreadedServiceClient;
import com.dradanex.drm.client.http.ServiceClient;
import com.dradanex.drm.client.listener.AppStatusListener;
import com.dradanex.drm.client.listener.ClientNotifier;
import com.dradanex.drm.client.listener.LibraryListener;
import com.dradanex.drm.data.AppConfig;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.data.ClientAdapterLateBoundParams;
import com.dradanex.drm.data.Library;
import com.dradanex.drm.data.PlayStatus;
import com.dradanex.drm.data.PlayStatusBean;
import com.dradanex.drm.data.PlayStreamBean;
import com.dradanex.drm.exception.Issue;
import com.dradanex.drm.exception.RemovedBooksIssue;
import com.dradanex.drm.toolkit.CryptKit;
import com.dradanex.drm.toolkit.HashKit;
import com.dradanex.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one entry point of the SDK: it hands out the shared config, library, hash kit and service
 * client, keeps the listeners and opens the decrypted chapter streams.
 */
public final class ClientAdapter {

	/**
	 * volatile so that the lock-free getInstance() sees the adapter published inside the
	 * synchronized block of the two-argument factory.
	 */
	private static volatile ClientAdapter INSTANCE;

	private final IDeviceIdProvider deviceIdProvider;
	private final ClientAdapterLateBoundParams lateBoundParams;
	/**
	 * Copy-on-write lists hand each iteration a snapshot, so adding or removing a listener during
	 * a notification does not throw ConcurrentModificationException.
	 */
	private final Collection<LibraryListener> libraryListeners = new CopyOnWriteArrayList<LibraryListener>();
	private final Collection<AppStatusListener> appStatusListeners = new CopyOnWriteArrayList<AppStatusListener>();
	private HashKit hashKit;
	private MultiThreadedServiceClient serviceClient;
	/**
	 * Owned by the adapter from a successful getPlayStream until closePlayStream closes it; both
	 * methods are synchronized on the adapter.
	 */
	private InputStream currentStream;
	private String currentBookId;

	private ClientAdapter(IDeviceIdProvider deviceIdProvider, ClientAdapterLateBoundParams lateBoundParams) {
		this.deviceIdProvider = deviceIdProvider;
		this.lateBoundParams = lateBoundParams;
	}

	/**
	 * Only the first call creates the adapter; later arguments are ignored.
	 */
	public static ClientAdapter getInstance(IDeviceIdProvider deviceIdProvider, ClientAdapterLateBoundParams lateBoundParams) {
		synchronized (ClientAdapter.class) {
			if (INSTANCE == null) {
				INSTANCE = new ClientAdapter(deviceIdProvider, lateBoundParams);
			}
		}
		return INSTANCE;
	}

	/**
	 * Returns null until the two-argument getInstance has run once.
	 */
	public static ClientAdapter getInstance() {
		return INSTANCE;
	}

	public AppConfig getAppConfigInstance() {
		return lateBoundParams.retrieveAppConfigInstance();
	}

	public Library getLibraryInstance() {
		return lateBoundParams.retrieveLibraryInstance();
	}

	/**
	 * Synchronized so that concurrent first callers share one HashKit seeded with the vendor name;
	 * a missing hash algorithm is rethrown unchecked because no caller declares it.
	 */
	public synchronized HashKit getHashKitInstance() {
		if (hashKit == null) {
			try {
				hashKit = new HashKit(AppConfig.getVendorName());
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}
		return hashKit;
	}

	/**
	 * Same lazy pattern as the hash kit; the client gets this adapter, and a malformed service URL
	 * surfaces as a RuntimeException on the first call.
	 */
	public synchronized MultiThreadedServiceClient getServiceClientInstance() {
		if (serviceClient == null) {
			try {
				serviceClient = new MultiThreadedServiceClient(ServiceClient.getURL(), this);
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}
		return serviceClient;
	}

	public String getDeviceId() {
		return deviceIdProvider.getDeviceId();
	}

	public void addLibraryListener(LibraryListener listener) {
		libraryListeners.add(listener);
	}

	public Collection<LibraryListener> getLibraryListeners() {
		return libraryListeners;
	}

	public void addAppStatusListener(AppStatusListener listener) {
		appStatusListeners.add(listener);
	}

	public Collection<AppStatusListener> getAppStatusListeners() {
		return appStatusListeners;
	}

	/**
	 * The library without the books whose licence ran out; the listeners hear of those. Incomplete
	 * books, such as chapters marked requested when the library was read, are fetched again.
	 */
	public List<BookInfo> getCheckedLibrary() {
		try {
			// currentBookId is null before any play and after closePlayStream, so the empty string
			// is passed instead of null.
			return getLibraryInstance().getCheckedLibrary(currentBookId == null ? "" : currentBookId, true,
					getAppConfigInstance(), this);
		} catch (RemovedBooksIssue e) {
			// start() runs the notification apart from this call, so the valid books return at
			// once without waiting for listeners.
			new ClientNotifier(e.getRemovedBooks(), true).start();
			return e.getValidBooks();
		}
	}

	/**
	 * Opens the decrypted stream of a chapter and saves it as the one played last.
	 */
	public synchronized PlayStreamBean getPlayStream(String bookId, String chapterNo) throws Issue, FileNotFoundException {
		BookInfo book = getLibraryInstance().findBook(bookId);
		// A missing book and a missing chapter both end in the same chapter.unknown issue.
		ChapterInfo chapter = (book == null ? null : book.findChapter(chapterNo));

		if (chapter == null) {
			throw new Issue("chapter.unknown");
		}
		if (!chapter.canPlay()) {
			throw new Issue("chapter.not.playable");
		}

		File chapterFile = chapter.getChapterFile();
		// The file is opened before the key is derived; if building the decrypted stream fails, it
		// is closed below, and on success it belongs to currentStream.
		InputStream in = new FileInputStream(chapterFile);
		// The key hash covers the chapter key, its crypt parameter and the app secret, in that
		// order.
		String hCode = getHashKitInstance().createParameterHash(
				Arrays.asList(new Object[] { chapter.getKey(), chapter.getCryptParam(), getAppConfigInstance().getSecret() }));

		try {
			currentStream = new CryptKit().getDecryptedStream(hCode, in);
		} catch (Exception e) {
			FileUtil.tryClose(in);
			throw new Issue(e);
		}
		// Reached only after decryption succeeded, so a failed open leaves the previous book id
		// and saved item untouched.
		currentBookId = bookId;
		PlayStatus.getInstance(this).saveCurrentItem(bookId, chapterNo, book);

		// The length given is that of the chapter file as stored on disk.
		return new PlayStreamBean(currentStream, chapterFile.length(), chapterNo, 0);
	}

	/**
	 * After this, getCheckedLibrary again passes an empty book id.
	 */
	public synchronized void closePlayStream() {
		FileUtil.tryClose(currentStream);
		currentStream = null;
		currentBookId = null;
	}

	/**
	 * PlayStatus is looked up anew, so the bean holds the item and position saved most recently.
	 */
	public PlayStatusBean getLastPlayStatus() {
		PlayStatus playStatus = PlayStatus.getInstance(this);

		return new PlayStatusBean(playStatus.getSavedItem(), playStatus.getSavedPosition());
	}
}
