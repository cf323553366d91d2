package com.dradanex.drm.data;

import java.io.InputStream;

/**
 * Pairs an open stream with its chapter, raw size and read offset. The bean hands the same stream
 * out and never closes it.
 */
public class PlayStreamBean {
	/**
	 * The input stream.
	 */
	private InputStream in;
	
	/**
	 * Raw file size
	 */
	private long fileSize;
	/**
	 * The chapter this file belongs to
	 */
	private String chapterNo;
	
	/**
	 * Read from this offset always
	 */
	private long offset;

	public PlayStreamBean(InputStream in, long fileSize, String chapNo, long offs) {
		this.in = in;
		this.fileSize = fileSize;
		this.chapterNo = chapNo;
		offset = offs;
	}

	public final InputStream getInputStream() {
		return in;
	}

	public final long getFileSize() {
		return fileSize;
	}

	public final long getOffset() {
		return offset;
	}
	
	public final String getChapterNo() {
		return chapterNo;
	}
}
