/*
 * Issue under the fixed key books.expired with error code -1, carrying two book lists as given:
 * the books removed and the books still valid.
 */
package com.dradanex.drm.exception;

import com.dradanex.drm.data.BookInfo;

import java.util.List;

public class RemovedBooksIssue extends Issue {

	private static final long serialVersionUID = -3939115296076756638L;
	
	private List<BookInfo> removedBooks = null;
	private List<BookInfo> validBooks = null;
	
	public RemovedBooksIssue(List<BookInfo> removedBooks, List<BookInfo> validBooks) {
		super("books.expired", -1);
		this.removedBooks = removedBooks;
		this.validBooks = validBooks;
	}

	public List<BookInfo> getRemovedBooks() {
		return removedBooks;
	}

	public List<BookInfo> getValidBooks() {
		return validBooks;
	}
}
