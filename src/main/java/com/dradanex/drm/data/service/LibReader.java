/*
 * Parses a library XML document with SAX into a list of BookInfo objects supplied by the caller,
 * and returns the customer id. The inner LibParser creates a book for each audiobook element and a
 * chapter for each chapter element, attaching chapters to the most recent book. It fills the
 * book's text fields from buffered character data when their end tag arrives. A customer id or
 * version mismatch on the media element aborts parsing with an "xml-import" SAXException, which
 * readDocument turns into an XmlImportIssue; other failures are printed and yield null.
 */
package com.dradanex.drm.data.service;

import com.dradanex.drm.data.AppConfig;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.exception.Issue;
import com.dradanex.drm.exception.XmlImportIssue;
import com.dradanex.utils.Os;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LibReader extends DefaultHandler {

	/**
	 * Set only after a parse succeeds; a failed read leaves the previous value.
	 */
	private String crcStamp;
	public String getStamp() {
		return crcStamp;
	}

	/**
	 * Reads the library XML into lib.
	 * 
	 * @return the customer id, or null if reading failed
	 */
	public String readDocument(InputStream is, List<BookInfo> lib, String customerId) throws Issue {
		
		// A new handler is made per call; lib is appended to, not cleared.
		LibParser libParser = new LibParser(lib, customerId);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities or DTDs
		trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser;
		try {
			parser = factory.newSAXParser();
			parser.parse(is, libParser);

			crcStamp = libParser.getCrcStamp();
			
			return libParser.getCustomerId();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();

		} catch (SAXException e) {
			// This prefix marks LibParser's own checks; the issue carries the cid and version
			// found in the file.
			if (e.getMessage().startsWith("xml-import"))
				throw new XmlImportIssue(e.getMessage(), libParser.getCustomerId(), libParser.getVersion());

			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Also reached when parser configuration or I/O fails.
		return null;
	}
	
	/**
	 * An unsupported feature is ignored, so parsing still proceeds with that parser's default
	 * setting.
	 */
	private static void trySetFeature(SAXParserFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (Exception e) {
			// feature not supported by this parser
		}
	}
	
	class LibParser extends DefaultHandler {
		
		private String customerId;
		private String version;
		
		private StringBuilder tmpVal = new StringBuilder();
		private String crcStamp;
		
		private List<BookInfo> readLib;

		public LibParser(List<BookInfo> lib, String customerId) {
			this.readLib = lib;
			this.customerId = customerId;
		}

		public String getCustomerId() {
			return customerId;
		}

		public String getCrcStamp() {
			return crcStamp;
		}
		
		public String getVersion() {
			return version;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attribs) throws SAXException {
			if ("media".equals(qName)) {
				String attribCID = attribs.getValue("cid");
				// A media element without cid returns here, skipping the version check as well.
				if (attribCID == null)
					return;
				
				// With no expected id, the file's id is adopted; otherwise it must match exactly,
				// and the file's id is stored before throwing so the issue reports it.
				if (customerId == null) {
					customerId = attribCID;
				} else 
				if (customerId.compareTo(attribCID) != 0) {
					customerId = attribCID;
					throw new SAXException("xml-import: customerId wrong");
				}

				String attribVersion = attribs.getValue("version");
				// Prefix match: app version "2.1.3" accepts file version "2.1" or "2"; a missing
				// version attribute is accepted.
				if (attribVersion != null && !AppConfig.getVersion().startsWith(attribVersion)) {
					version = attribVersion;
					throw new SAXException("xml-import: version wrong");
				}
						
			} else if ("audiobook".equals(qName)) {
				BookInfo tmpBook = new BookInfo();
				tmpBook.setBookId(attribs.getValue("id"));
				// The book is added at once, so later chapter and text elements reach it through
				// getLastBookInfo.
				readLib.add(tmpBook);
				
			} else if ("chapter".equals(qName)) {
				
				String s = attribs.getValue("x");
				// A whitespace-only "x" is handled as no crypt parameter.
				if (s != null && s.trim().length() == 0)
					// treat an empty attribute as absent
					s = null;
				
				String sByteLen = attribs.getValue("blen");
				long lByteLength = 0;
				// Values that are not plain digits, such as "-1" or "", leave the length at 0.
				if (sByteLen != null && sByteLen.matches("\\d+"))
					lByteLength = Long.parseLong(sByteLen);
				
				ChapterInfo tmpChapter = new ChapterInfo(
						attribs.getValue("no"),
						attribs.getValue("key"),
						lByteLength,
						s);
				
				// String.valueOf turns a missing attribute into "null", which fails the digit
				// pattern, so the duration stays unset.
				if (String.valueOf(attribs.getValue("duration")).matches("\\d+"))
					tmpChapter.setDurationMillis(Long.parseLong(attribs
							.getValue("duration")));
				
				// Deleted and requested flags are read only on Android.
				if (Os.isAndroid()) {
					if ("y".equals(attribs.getValue("deleted")))
						tmpChapter.setDeleted(true);
					
					if ("y".equals(attribs.getValue("requested")))
						tmpChapter.setRequested(true);
				}
				
				tmpChapter.setBookInfo(getLastBookInfo()); // back reference
				getLastBookInfo().addChapter(tmpChapter);
				
			}

			// delete allocated buffer
			int oldLen = tmpVal.length();
			// Clearing at every start tag means endElement sees only the text since the latest
			// start tag, e.g. "Foo" for <title>Foo</title>.
			tmpVal.delete(0, oldLen);
			tmpVal.setLength(oldLen);
			tmpVal.setLength(0);

		}

		private BookInfo getLastBookInfo() {
			// Requires that a book is already in readLib; with an empty list, get(-1) throws
			// IndexOutOfBoundsException.
			return readLib.get(readLib.size() - 1);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			if ("title".equals(qName)) {
				getLastBookInfo().setTitle(tmpVal.toString());

			} else if ("author".equals(qName)) {
				getLastBookInfo().setAuthor(tmpVal.toString());

			} else if ("publisher".equals(qName)) {
				getLastBookInfo().setPublisher(tmpVal.toString());

			} else if ("coverurl".equals(qName)) {
				getLastBookInfo().setCoverUrl(tmpVal.toString());
				
			} else if ("coverurl_ext".equals(qName)) {
				getLastBookInfo().setExtendedCoverUrl(tmpVal.toString());
				
			} else if ("r_coverurl".equals(qName)) {
				getLastBookInfo().setRemoteCoverUrl(tmpVal.toString());
				
			} else if ("r_coverurl_ext".equals(qName)) {
				getLastBookInfo().setRemoteExtendedCoverUrl(tmpVal.toString());
				
			} else if ("isbn13".equals(qName)) {
				getLastBookInfo().setIsbn13(tmpVal.toString());
				
			} else if ("speaker".equals(qName)) {
				getLastBookInfo().setSpeaker(tmpVal.toString());
				
			} else if ("director".equals(qName)) {
				getLastBookInfo().setDirector(tmpVal.toString());
				
			} else if ("composer".equals(qName)) {
				getLastBookInfo().setComposer(tmpVal.toString());
			
			} else if ("age_limit".equals(qName))  {
				// Empty text leaves the age limit unset; any value other than "true" (ignoring
				// case) gives false.
				if (tmpVal.toString().length() > 0)
					getLastBookInfo().setAgeLimit(Boolean.parseBoolean(tmpVal.toString()));
				
			} else if ("release_date".equals(qName)) {
				// A date that is not plain digits is ignored.
				if (tmpVal.toString().matches("\\d+"))
					getLastBookInfo().setReleaseDate(Long.parseLong(tmpVal.toString()));
				
			} else if ("stamp".equals(qName)) {
				// The stamp applies to the whole library, not to the last book.
				crcStamp = tmpVal.toString();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may deliver one text node in several chunks, so they are appended rather than
			// assigned.
			tmpVal.append(ch, start, length);
		}
	}

}
