package com.dradanex.drm.client.listener;

import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.exception.Issue;

import java.io.File;
import java.util.Collection;

/**
 * {@link LibraryListener} is used as the API between this SDK and
 * the handling of library-related events.
 */
public interface LibraryListener {
    /**
     * Operation names passed as the context argument of libraryChanged and libraryError, so a
     * listener can tell fetching, importing, chapter and cover events apart. ClientNotifier is a
     * Thread, so handlers called from its run() method may run on that thread rather than the
     * caller's.
     */
    String CONTEXT_FETCH_LIBRARY = "fetchUserLibrary";
    String CONTEXT_IMPORT_FILE = "importLibraryFromFile";
    String CONTEXT_CHAPTER_DOWNLOAD = "chapterDownload";
    String CONTEXT_COVER_DOWNLOAD = "coverDownload";

    /**
     * Publish an updated user's library.
     *
     * @param file
     * @param context
     * @param chapterInfo
     */
    void libraryChanged(File file, String context, ChapterInfo chapterInfo);

    /**
     * Publish the result of a media import.
     *
     * @param bookInfo
     */
    void mediaImportFinished(BookInfo bookInfo, int totalSuccess, int totalFail);

    /**
     * Publish an exception that occurred during a library-function, such as
     * fetching the library, fetching book-chapter or cover files, or importing
     * files into the library.
     *
     * @param ex
     * @param context
     * @param chapterInfo
     */
    void libraryError(Issue ex, String context, ChapterInfo chapterInfo);

    /**
     * Publish the list of items after the user's offline license expired.
     *
     * @param bookInfoCollection List of all expired items
     * @param playbackStopped    Indicate if the player stopped immediately
     */
    void mediaExpired(Collection<BookInfo> bookInfoCollection, boolean playbackStopped);
}
