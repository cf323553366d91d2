/*
 * Handles the DRM client's library events, but only expiry does anything. It shows a toast listing
 * the expired books and removes them through the application's LibraryProvider.
 */
package com.ixvelix.ciandoaudioplayer.data;

import com.ixvelix.ciandoaudioplayer.PlayerApplication;
import com.ixvelix.ciandoaudioplayer.R;
import com.ixvelix.ciandoaudioplayer.util.Toaster;
import com.dradanex.drm.client.listener.LibraryListener;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.exception.Issue;

import java.io.File;
import java.util.Collection;

public class LibraryListenerExpiredImpl implements LibraryListener {

	private PlayerApplication application;

	public LibraryListenerExpiredImpl(PlayerApplication application) {
		this.application = application;
	}

	@Override
	public void libraryChanged(File coverOrChapterFile, String context, ChapterInfo chapter) {

	}

	@Override
	public void mediaImportFinished(BookInfo bookInfo, int successCount, int failCount) {
		// NOP
	}

	@Override
	public void mediaExpired(Collection<BookInfo> expiredItems, boolean stopPlay) {
		// The message starts with the expiry text, followed by one line per book with title and
		// author separated by a tab. Removal clears chapter requests and deletes each book from
		// the list and the saved library.
		StringBuffer sb = new StringBuffer(application.getResources().getString(R.string.msg_books_expired));

		for (BookInfo bi : expiredItems) {
			sb.append("\n").append(bi.getTitle());
			sb.append("\t").append(bi.getAuthor());
		}

		Toaster.getInstance().toast(application, sb.toString());

		application.getLibraryProvider().removeLibrary(expiredItems);
	}

	@Override
	public void libraryError(Issue issue, String context, ChapterInfo chapter) {
	}

}
