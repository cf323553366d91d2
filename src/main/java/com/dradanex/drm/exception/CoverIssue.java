package com.dradanex.drm.exception;

import com.dradanex.drm.data.BookInfo;

public class CoverIssue extends Issue {
	
	private static final long serialVersionUID = -7163990062043857863L;
	
	private String serviceMsg;
	private String bookTitle;
	private String bookId;
	private String oriMsg;

	/**
	 * 
	 * @param message the message key
	 * @param serviceMessage the message of the service. Null value is ok
	 * @param respCode the error code
	 * @param bookInfo indicate the failed-book, may be null
	 */
	public CoverIssue(String message, String serviceMessage, int respCode, BookInfo bookInfo) {
		// A null serviceMessage shows as "null" in the message text.
		super(message + " : serviceMessage={" + serviceMessage + "}", respCode);
		oriMsg = message;
		this.serviceMsg = serviceMessage;
		// Without a book, bookId and bookTitle stay null, and MessageFormat prints the title
		// argument as "null".
		if (bookInfo != null) {
			this.bookTitle = bookInfo.getTitle();
			this.bookId = bookInfo.getBookId();
		}
	}

	public String getBookId() {
		return bookId;
	}

	@Override
	public String getGeneralizedMessage() {
		return (oriMsg == null) ? super.getMessage() : 
			   ((isThrownMessage(oriMsg)) ? generalizedMessage(errorCode) : oriMsg);
	}

	@Override
	public String getLocalizedMessage() {
		return oriMsg == null ? super.getLocalizedMessage() : 
				isThrownMessage(oriMsg) ? 
				getLocalizedMessageEx(generalizedMessage(errorCode)) : 
				formatMessage(getLocalizedMessageEx(oriMsg), bookTitle, serviceMsg);
	}
}
