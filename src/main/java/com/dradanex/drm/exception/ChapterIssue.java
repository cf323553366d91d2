/*
 * Issue for a failure tied to one chapter of a book. It keeps the chapter number, the book and the
 * book's title. The text handed to Issue appends chapterNo and bookId for logs, while the bare
 * message key is kept apart so localization can look it up and fill in the chapter number and
 * title.
 */
package com.dradanex.drm.exception;

import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;

public class ChapterIssue extends Issue {

	private static final long serialVersionUID = 3227744823773219700L;
	private String chapNo;
	private BookInfo bookInfo;
	private String bookTitle;
	private String oriMsg;

	/**
	 * The chapter and its book info must be non-null, since both are read before any check.
	 */
	public ChapterIssue(String message, int errorCode, ChapterInfo chapter) {
		super(message + " : chapterNo={" + chapter.getChapterNo()
				+ "}, bookId={" + chapter.getBookInfo().getBookId() + "}", errorCode);
		oriMsg = message;
		this.chapNo = chapter.getChapterNo();
		this.bookInfo = chapter.getBookInfo();
		this.bookTitle = bookInfo.getTitle();
	}

	public ChapterIssue(String message, int errorCode, BookInfo bookInfo, String chapterNo) {
		super(message + " : chapterNo={" + chapterNo + "}, bookId={"
				+ bookInfo.getBookId() + "}", errorCode);
		oriMsg = message;
		this.chapNo = chapterNo;
		this.bookInfo = bookInfo;
		this.bookTitle = bookInfo.getTitle();
	}

	public String getChopterNo() {
		return chapNo;
	}

	public BookInfo getBookInfo() {
		return bookInfo;
	}

	@Override
	public String getGeneralizedMessage() {
		return (oriMsg == null) ? super.getMessage() : 
			   ((isThrownMessage(oriMsg)) ? generalizedMessage(errorCode) : oriMsg);
	}

	@Override
	public String getLocalizedMessage() {
		// The arguments fill {0} with the chapter number and {1} with the title; only the no-space
		// key also gets the error code as {2}.
		return oriMsg == null ? super.getLocalizedMessage() : 
				isThrownMessage(oriMsg) ? 
				getLocalizedMessageEx(generalizedMessage(errorCode)) :
				"no.space.left.on.device".equals(oriMsg) ?
				formatMessage(getLocalizedMessageEx(oriMsg), chapNo, bookTitle, Integer.valueOf(getErrorCode())) :
				formatMessage(getLocalizedMessageEx(oriMsg), chapNo, bookTitle);
	}
	
}
