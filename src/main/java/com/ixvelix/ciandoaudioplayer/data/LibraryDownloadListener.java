/*
 * Callbacks through which library code reports the missing-books check, cover downloads, expired
 * books and library changes.
 */
package com.ixvelix.ciandoaudioplayer.data;

import com.dradanex.drm.data.BookInfo;

import java.util.Collection;

public interface LibraryDownloadListener {

	void checkNotDownloadLibraryFinished(String[] libraryTitles, String error);

	void notifyCoverDownloaded(String bookId);

	void notifyCoverDownloaded(BookInfo book);

	void libraryExpired(Collection<BookInfo> expiredItems);

	void notifyLibraryChanged();
}
