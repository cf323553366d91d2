/*
 * Checks how Issue turns a message and HTTP code into a generalized key and localized text. An
 * HTML page or exception trace sent with an error code becomes a server.issue key. Known keys are
 * localized, and unknown keys pass through as they are, as do messages with codes 0 or 200.
 * ChapterIssue puts the chapter, book title and free bytes into its text.
 */
package com.dradanex.drm.exception;

import static org.junit.Assert.assertEquals;

import com.dradanex.drm.data.BookInfo;

import org.junit.Test;

public class IssueTest {

	private static final String PAGE = "<html><body><h1>Internal Server Error</h1></body></html>";

	@Test
	public void serverPagesAndTracesBecomeAGeneralText() {
		// Code 500 has its own key and text, while 403 with the same page gets the general error
		// text.
		Issue page500 = new Issue(PAGE, 500);
		assertEquals("server.issue.500", page500.getGeneralizedMessage());
		assertEquals("The service had an internal error.", page500.getLocalizedMessage());
		assertEquals("The service answered with an error.", new Issue(PAGE, 403).getLocalizedMessage());
		// An exception trace with 502, a code without its own key, maps to server.issue.other.
		assertEquals("server.issue.other", new Issue("java.net.SocketException: Connection reset", 502).getGeneralizedMessage());
	}

	@Test
	public void theServicesOwnMessagesAndCodes0And200AreKept() {
		// A key the service itself sends is localized even with an error code, not replaced by
		// server text.
		assertEquals("The password is wrong.", new Issue("password.wrong", 403).getLocalizedMessage());
		assertEquals(PAGE, new Issue(PAGE, 0).getGeneralizedMessage());
		assertEquals(PAGE, new Issue(PAGE, 200).getLocalizedMessage());
	}

	@Test
	public void anUnknownKeyIsShownAsItself() {
		assertEquals("no.such.key", new Issue("no.such.key").getLocalizedMessage());
	}

	@Test
	public void noSpaceLeftShowsTheFreeBytes() {
		BookInfo book = new BookInfo();
		book.setBookId("101");
		book.setTitle("A Walk by the River");

		// The 512 passed in is shown as the free bytes, next to chapter "002" and the book's
		// title.
		assertEquals("No space left on the device for chapter 002 of \"A Walk by the River\" (512 bytes free).",
				new ChapterIssue("no.space.left.on.device", 512, book, "002").getLocalizedMessage());
	}
}
