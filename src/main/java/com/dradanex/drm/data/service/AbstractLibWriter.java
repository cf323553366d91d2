/*
 * Serialises a list of books and their chapters to the library XML file through abstract
 * tag-writing hooks that subclasses implement for a concrete writer. writeDocument writes to a
 * temp file and calls onInitXml. It then emits a media root carrying the customer id, one
 * audiobook element per book with text children and chapter elements, and finally calls
 * onFinishXml. Afterwards the temp file is moved over the target. An exception deletes the temp
 * file and makes the result false; null text values are left out.
 */
package com.dradanex.drm.data.service;

import com.dradanex.drm.data.AppConfig;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.utils.FileUtil;
import com.dradanex.utils.Os;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public abstract class AbstractLibWriter  {

	public final boolean writeDocument(File libXmlFile, List<BookInfo> lib, String customerId, String crc32Hash) {
		FileOutputStream foS = null;
		File fTmp = null;
		
		try {
			/*
			 * Write to temp and move afterwards.
			 */
			fTmp = File.createTempFile(AppConfig.getVendorName(), null, AppConfig.getInstance().getDataFileDir());
			foS = new FileOutputStream(fTmp);
			
			onInitXml(foS);

			writeStartTag("media");
			writeAttribute("cid", customerId);
			
			// A null lib still yields a valid media element holding only the cid, with no books
			// and no stamp.
			if (lib != null) {
				for (BookInfo tmpBook : lib) {

					writeStartTag("audiobook");
					writeAttribute("id", tmpBook.getBookId());

					addXmlText("title", tmpBook.getTitle());
					addXmlText("author", tmpBook.getAuthor());
					addXmlText("publisher", tmpBook.getPublisher());
					addXmlText("isbn13", tmpBook.getIsbn13());
					addXmlText("speaker", tmpBook.getSpeaker());
					addXmlText("director", tmpBook.getDirector());
					addXmlText("composer", tmpBook.getComposer());
					addXmlText("age_limit", tmpBook.getAgeLimit());
					// A release date of 0 or less is omitted.
					if (tmpBook.getReleaseDate() > 0)
						addXmlText("release_date", Long.toString(tmpBook.getReleaseDate()));
					addXmlText("coverurl", tmpBook.getCoverUrl());
					addXmlText("coverurl_ext", tmpBook.getExtendedCoverUrl());
					// The remote cover URL is written only when the current cover URL is local
					// (null or not http), so the original web source survives after a cover has
					// been cached.
					if (isUrlLocal(tmpBook.getCoverUrl()))
						addXmlText("r_coverurl", tmpBook.getRemoteCoverUrl());
					if (isUrlLocal(tmpBook.getExtendedCoverUrl()))
						addXmlText("r_coverurl_ext", tmpBook.getRemoteExtendedCoverUrl());

					for (ChapterInfo chap : tmpBook.getChapters())
						addXmlChapter(chap);

					writeEndTag("audiobook");
				}
				
				// The stamp follows all audiobook elements inside media, and is written only when
				// lib is non-null.
				if (crc32Hash != null)
					addXmlText("stamp", crc32Hash);

			}

			writeEndTag("media");
			
			onFinishXml(foS);

		} catch (FileNotFoundException e) {
			System.err.println(e);
			// The temp file is deleted, and a null fTmp skips the move, so the result is false.
			if (fTmp != null) fTmp.delete();
			fTmp = null;
		} catch (IOException e) {
			System.err.println(e);
			FileUtil.tryClose(foS);
			if (fTmp != null) fTmp.delete();
			fTmp = null;
			
		} catch (Exception e) {
			System.err.println(e);
			FileUtil.tryClose(foS);
			if (fTmp != null) fTmp.delete();
			fTmp = null;
			
		} finally {
			FileUtil.tryClose(foS);
		}
		
		// Returns the move result; it is false after any caught failure, because fTmp was reset to
		// null.
		return (fTmp != null ? FileUtil.move(fTmp, libXmlFile) : false);
	}

	/**
	 * Allow validations or initialization.
	 * 
	 * @param os
	 * @throws Exception
	 */
	abstract protected void onInitXml(FileOutputStream os) throws Exception ;
	abstract protected void onFinishXml(FileOutputStream os) throws Exception ;
	
	/**
	 * writeAttribute is always called directly after writeStartTag and before any text or child,
	 * so implementations may attach attributes to the most recently opened tag.
	 */
	abstract protected void writeStartTag(String tagName) throws Exception ;
    abstract protected void writeAttribute(String attrName, String attrValue) throws Exception ;
    abstract protected void writeEndTag(String tagName) throws Exception ;
    abstract protected void writeText(String text) throws Exception ;
    
    /**
     * Lets a null ageLimit drop the element, while a value is written as "true" or "false".
     */
    private void addXmlText(String tag, Boolean value) throws Exception {
    	if (value != null)
    		addXmlText(tag, value.toString());
    }
    
    private void addXmlText(String tag, String value) throws Exception {
    	if (value != null) {
    		writeStartTag(tag);
    		writeText(value);
    		writeEndTag(tag);
    	}
    }
    
    private void addXmlChapter(ChapterInfo chap) throws Exception {
        writeStartTag("chapter");
        writeAttribute("no", chap.getChapterNo());
        writeAttribute("key", chap.getKey());
        writeAttribute("blen", String.valueOf(chap.getByteLength()));
        // The crypt parameter is stored only for chapters held locally.
        if (chap.isLocal())
            writeAttribute("x", chap.getCryptParam());
        if(chap.getDurationMillis() > 0)
            writeAttribute("duration", Long.toString(chap.getDurationMillis()));
        
        if (chap.isDeleted()) {
            /*
             *  Only local chapters may be marked as deleted
             */
            if (chap.isLocal())
                writeAttribute("deleted", "y");
        }
        
        // The requested flag is written only on Android, matching LibReader, which reads it only
        // there.
        if (Os.isAndroid()) {
	        if (chap.isRequested())
	            writeAttribute("requested", "y");
        	
        }
        
        writeEndTag("chapter");
    }
    
    /*
     * A null URL or one not starting with "http" counts as local.
     */
    private boolean isUrlLocal(String url) {
    	return(url == null || ! url.startsWith("http"));
    }
	
}
