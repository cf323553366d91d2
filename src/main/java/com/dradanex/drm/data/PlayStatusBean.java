package com.dradanex.drm.data;

/**
 * Holds the last played item and the position within it.
 */
public class PlayStatusBean {

	// [0]=bookId, [1]=chapterNo
	private String[] itm;
	// [0]=posBytes, [1]=posMillis
	private long[] pos;

	public PlayStatusBean(String[] item, long[] position) {
		this.itm = item;
		this.pos = position;
	}
	
	public long getBytePosition() {
		// Missing or short arrays give 0 for positions and null for ids, so a bean built from null
		// saved values still answers.
		return pos == null || pos.length == 0 ? 0 : pos[0];
	}
	
	public long getMillisecondPosition() {
		return pos == null || pos.length < 2 ? 0 : pos[1];
	}
	
	public String getBookId() {
		return itm == null || itm.length == 0 ? null : itm[0];
	}
	
	public String getChapterNo() {
		return itm == null || itm.length < 2 ? null : itm[1];
	}
}
