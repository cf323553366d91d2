/*
 * Declares the hooks shared by these fragments: back navigation, refreshing, library reload, play
 * info and access to the PlayerApplication.
 */
package com.ixvelix.ciandoaudioplayer.activity.fragment;

import com.ixvelix.ciandoaudioplayer.PlayerApplication;

/**
 * Base Fragment interface.
 * 
 */
public interface IBaseFragment {
	public boolean canGoBack();
	public void goBack();
	public void setRefreshing();
	public void reloadLibrary();
	public void setPlayInfo(String bookId,String chapterNo,boolean autoPlay);
	public PlayerApplication getPlayerApplication();
}
