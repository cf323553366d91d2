/*
 * Gives fragments no-op defaults for the IBaseFragment hooks: no back navigation, no refresh, no
 * reload and ignored play info. getPlayerApplication casts the hosting activity's application, so
 * it needs the fragment attached.
 */
package com.ixvelix.ciandoaudioplayer.activity.fragment;

import android.support.v4.app.Fragment;

import com.ixvelix.ciandoaudioplayer.PlayerApplication;

public class BaseFragment extends Fragment implements IBaseFragment {

	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public void goBack() {
		
	}
		
	@Override
	public void setRefreshing() {

    }
	
	@Override
	public void reloadLibrary() {

		
	}


	@Override
	public void setPlayInfo(String bookId, String chapterNo, boolean autoPlay) {
		// nothing to do


	}

	
	@Override
	public PlayerApplication getPlayerApplication() {

		return (PlayerApplication) getActivity().getApplication();
	}
}
