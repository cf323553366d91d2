package com.dradanex.drm.client.listener;

import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.exception.Issue;

import java.io.File;
import java.util.Collection;

/**
 * Used to delegate an event to all event-listener asynchronously.
 */
public class ClientNotifier extends Thread {

    /**
     * Shared by all notifiers and filled on first use by getClientAdapterInstance(), so later
     * notifiers reuse the same adapter.
     */
    private static volatile ClientAdapter clientAdapter = null;

    /**
     * Each constructor sets this to exactly one listener interface; run() uses it to choose which
     * listener collection to notify.
     */
    private Class<?> notificationType = null;
    private String context = null;
    private Object data = null;
    private Object[] counts = null;
    private File file = null;
    private Issue issue = null;
    private boolean stop = false;

    /**
     * Prepare an import-finished-notification for the {@link #run()} method.
     *
     * @param bookInfo
     * @param totalSuccess
     * @param totalFail
     */
    public ClientNotifier(BookInfo bookInfo, int totalSuccess, int totalFail) {
        notificationType = LibraryListener.class;
        data = bookInfo;
        // Totals are boxed here and cast back to Integer in notifyLibraryListener(); only this
        // constructor sets counts.
        counts = new Object[]{totalSuccess, totalFail};
    }

    /**
     * Prepare an app-issue-notification for the {@link #run()} method.
     *
     * @param issue
     * @param context
     */
    public ClientNotifier(Issue issue, String context) {
        notificationType = AppStatusListener.class;
        this.issue = issue;
        this.context = context;
    }

    /**
     * Prepare a library-issue-notification for the {@link #run()} method.
     *
     * @param issue
     * @param context
     */
    public ClientNotifier(Issue issue, String context, ChapterInfo chapterInfo) {
        notificationType = LibraryListener.class;
        this.issue = issue;
        this.context = context;
        this.data = chapterInfo;
    }

    /**
     * Prepare a library-changed-notification for the {@link #run()} method.
     *
     * @param file
     * @param context
     */
    public ClientNotifier(File file, String context, ChapterInfo chapterInfo) {
        notificationType = LibraryListener.class;
        this.file = file;
        this.context = context;
        this.data = chapterInfo;
    }

    /**
     * Prepare a app-status-changed-notification for the {@link #run()} method.
     *
     * @param context
     */
    public ClientNotifier(String context) {
        notificationType = AppStatusListener.class;
        this.context = context;
    }

    /**
     * Prepare a media-expired-notification for the {@link #run()} method.
     *
     * @param bookInfoCollection collection of expired books
     * @param stopPlaying        true if the playback needs to be stopped immediately
     */
    public ClientNotifier(Collection<BookInfo> bookInfoCollection, boolean stopPlaying) {
        notificationType = LibraryListener.class;
        data = bookInfoCollection;
        stop = stopPlaying;
    }

    /**
     * Send the events to the corresponding event handlers of all registered listeners.
     */
    @Override
    public void run() {
        // Only the two listener types are handled; any other type notifies nothing.
        if (notificationType == AppStatusListener.class) {
            notifyListeners(getClientAdapterInstance().getAppStatusListeners());
        } else if (notificationType == LibraryListener.class) {
            notifyListeners(getClientAdapterInstance().getLibraryListeners());
        }
    }

    /**
     * Sends the events to the listeners.
     *
     * @param instances
     * @param <T>
     */
    private <T> void notifyListeners(Collection<T> instances) {
        if (instances != null) {
            for (T instance : instances) {
                // Both the notification type and the instance's own type must match, so entries of
                // the wrong interface are skipped rather than cast.
                if (notificationType == LibraryListener.class && instance instanceof LibraryListener) {
                    notifyLibraryListener((LibraryListener) instance);
                }
                if (notificationType == AppStatusListener.class && instance instanceof AppStatusListener) {
                    notifyAppStatusListener((AppStatusListener) instance);
                }
            }
        }
    }

    /**
     * Use the {@link AppStatusListener} to publish events related to the app status.
     *
     * @param instance
     */
    private void notifyAppStatusListener(AppStatusListener instance) {
        // The presence of an issue alone decides between the success and the error handler; the
        // context is passed either way.
        if (issue == null) {
            instance.appStatusChanged(context);
        } else {
            instance.appStatusError(issue, context);
        }
    }

    /**
     * Use the {@link LibraryListener} to publish events related to the library.
     *
     * @param instance
     */
    private void notifyLibraryListener(LibraryListener instance) {
        // Dispatch order matters: an issue wins over a file, and only with neither set is the kind
        // of data inspected. The final branch is reached for an import notification whose bookInfo
        // was null, where counts still holds both totals.
        if (issue != null) {
            instance.libraryError(issue, context, (ChapterInfo) data);
        } else if (file == null) {
            if (data instanceof Collection) {
                Collection<BookInfo> expired = (Collection<BookInfo>) data;
                instance.mediaExpired(expired, stop);
            } else if (data instanceof BookInfo) {
                instance.mediaImportFinished((BookInfo) data, (Integer) counts[0], (Integer) counts[1]);
            } else {
                instance.mediaImportFinished(null, (Integer) counts[0], (Integer) counts[1]);
            }
        } else {
            instance.libraryChanged(file, context, (ChapterInfo) data);
        }
    }

    /**
     * Fetches the adapter from ClientAdapter on first use and caches it in the static field.
     */
    private ClientAdapter getClientAdapterInstance() {
        if (clientAdapter == null) {
            clientAdapter = ClientAdapter.getInstance();
        }
        return clientAdapter;
    }
}
