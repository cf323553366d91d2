/*
 * Issue under the fixed key books.corrupted with error code -1, holding the affected books exactly
 * as passed in, for callers to read back.
 */
package com.dradanex.drm.exception;

import com.dradanex.drm.data.BookInfo;

import java.util.Collection;

public class CorruptedBooksIssue extends Issue {

	private static final long serialVersionUID = -6452443971635756703L;
	private Collection<BookInfo> corruptedBooks = null;

	public CorruptedBooksIssue(Collection<BookInfo> books) {
		super("books.corrupted", -1);
		corruptedBooks = books;
	}

	public Collection<BookInfo> getCorruptedBooks() {
		return corruptedBooks;
	}
}
