package com.ixvelix.ciandoaudioplayer.play;

import com.ixvelix.ciandoaudioplayer.data.Book;

/**
 * Callbacks that report the playing state or start playing a book.
 */
public interface PlayListener {
	void setPlaying(boolean playing);
	void play(Book book);
}
