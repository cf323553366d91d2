/*
 * Keeps an in-memory list of Book wrappers in step with the DRM client's checked library and the
 * stored Library, and notifies the list adapter after each change. reloadLibrary adds books not
 * yet present by id. removeLibrary clears chapter requests and deletes from both the list and the
 * saved library. A background Runnable fetches books missing on this device and reports their
 * titles to the download listener, and the user's picks collect in willDownloadLibrary. setAdapter
 * must be called before reloading or removing, and setDownloadListener before
 * checkNotDownloadLibrary.
 */
package com.ixvelix.ciandoaudioplayer.data;

import android.util.Log;
import android.widget.BaseAdapter;

import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.data.AppConfig;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.Library;
import com.dradanex.drm.data.service.XmlBookReader;
import com.dradanex.drm.exception.Issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LibraryProvider {

	private final static String TAG = LibraryProvider.class.getSimpleName();
	private AppConfig appConfig;
	private ClientAdapter clientAdapter;
	private Library library;
	private LibraryDownloadListener downloadListener;

	/**
	 * Null until the background check stores the service result; clearWillDownloadLibrary resets
	 * it to null.
	 */
	private volatile List<BookInfo> notDownladLibrary = null;
	private volatile List<BookInfo> willDownloadLibrary = new ArrayList<BookInfo>();
	private volatile List<Book> books = new ArrayList<Book>();

	private BaseAdapter adapter;

	public LibraryProvider(AppConfig appConfig, ClientAdapter clientAdapter, Library library) {
		this.appConfig = appConfig;
		this.clientAdapter = clientAdapter;
		this.library = library;
	}

	// accessors
	public List<Book> getBooks() {
		return books;
	}

	// Library

	public synchronized int reloadLibrary(boolean shouldClear) {

		// Returns 0 without touching the list when the app is not registered. Also returns 0,
		// without notifying the adapter, when the client yields no library. Otherwise it returns
		// the list size after books with unknown ids are appended.
		int bookCount = 0;
		if (!appConfig.isRegistered()) {
			return bookCount;
		}
		if (shouldClear) {
			books.clear();
		}
		Log.i(TAG, "reloadLibrary");
		List<BookInfo> bookInfos = clientAdapter.getCheckedLibrary();
		if (bookInfos != null) {
			for (BookInfo bookInfo : bookInfos) {
				if (!contains(bookInfo)) {
					books.add(new Book(bookInfo));
				}
			}
			adapter.notifyDataSetChanged();
			bookCount = books.size();
		}
		return bookCount;
	}

	/**
	 * Adds a wrapper for an unknown id, or refreshes only the cover of the existing one.
	 */
	public void reloadLibrary(BookInfo bookInfo) {

		if (getBook(bookInfo) == null) {
			Book book = new Book(bookInfo);
			books.add(book);
		} else {
			getBook(bookInfo).updateBook();
		}
		adapter.notifyDataSetChanged();
	}

	// dispose

	public synchronized void removeLibrary(Collection<BookInfo> expiredItems) {
		for (BookInfo b : expiredItems) {
			removeLibrary(b);
		}
	}

	/**
	 * An id with no matching wrapper resolves to null, which the Book overload ignores.
	 */
	public synchronized void removeLibrary(BookInfo bookInfo) {
		removeLibrary(getBook(bookInfo));
	}

	public synchronized void removeLibrary(Book book) {
		if (book != null) {
			book.removeRequest();
			if (contains(book)) {
				books.remove(book);
			}
			// The saved library entry is removed by id even when the wrapper was not in the list.
			library.removeBookAndSave(book.getBookId());
			adapter.notifyDataSetChanged();
		}
	}

	// temp library

	public void checkNotDownloadLibrary() {
		if (appConfig.isRegistered()) {
			new Thread(checkNotDownloadLibrary).start();
		}
	}

	/**
	 * which is an index into notDownladLibrary, so this is only valid after the background check
	 * has stored its result.
	 */
	public void willDownloadLibraryClicked(int which, boolean isChecked) {
		synchronized (willDownloadLibrary) {
			if (isChecked) {
				willDownloadLibrary.add(notDownladLibrary.get(which));
			} else {
				willDownloadLibrary.remove(notDownladLibrary.get(which));
			}
		}
	}

	public void clearWillDownloadLibrary() {
		willDownloadLibrary.clear();
		notDownladLibrary = null;
	}

	// fetches the books missing on this device and reports their titles to the listener
	private Runnable checkNotDownloadLibrary = new Runnable() {

		@Override
		public void run() {
			try {
				// Sends the local book ids joined with '+' and receives the books missing from
				// them.
				XmlBookReader bookR = clientAdapter.getServiceClientInstance().getMissingBookInfoEx(library.getBookIdListAsString('+'));
				notDownladLibrary = bookR.getLibrary();
				String[] libraryTitles = new String[bookR.getLibrary().size()];
				for (int i = 0; i < bookR.getLibrary().size(); i++) {
					libraryTitles[i] = bookR.getLibrary().get(i).getTitle();
				}
				// Runs on the background thread. Titles keep the order of notDownladLibrary, so
				// click indexes match; if an Issue is thrown, the titles are null and the error
				// text is passed instead.
				downloadListener.checkNotDownloadLibraryFinished(libraryTitles, null);

			} catch (Issue e) {
				downloadListener.checkNotDownloadLibraryFinished(null, e.getLocalizedMessage());
			}
		}
	};

	// helpers

	public Book getBook(String bookId) {
		// Linear search by id that returns null when no book matches; bookId must not be null.
		Book book = null;
		for (Book b : books) {
			if (bookId.equals(b.getBookId())) {
				book = b;
				break;
			}
		}
		return book;
	}

	public Book getBook(BookInfo bookInfo) {
		return getBook(bookInfo.getBookId());
	}

	public Book getBook(int index) {
		return books.get(index);
	}

	public BookInfo getBookInfo(String bookId) {
		return library.findBook(bookId);
	}

	public boolean contains(BookInfo bookInfo) {
		return getBook(bookInfo) != null;
	}

	public boolean contains(Book book) {
		return books.contains(book);
	}

	public List<BookInfo> getWillDownloadLibrary() {
		return willDownloadLibrary;
	}

	public List<BookInfo> getNotDownladLibrary() {
		return notDownladLibrary;
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	public void setDownloadListener(LibraryDownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}

}
