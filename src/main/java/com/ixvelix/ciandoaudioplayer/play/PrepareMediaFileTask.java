package com.ixvelix.ciandoaudioplayer.play;

import android.os.AsyncTask;

import com.dradanex.drm.data.ChapterInfo;

import java.io.File;

/**
 * Runs createPlayFile for the first chapter argument and hands the file, which may be null, to the
 * listener on the background thread, not the UI thread.
 */
public class PrepareMediaFileTask extends AsyncTask<ChapterInfo, Void, Void> {
	public interface FilePreparedListener {
		void onFilePrepared(File preparedFile);
	}
	MediaHelper mHelper;
	FilePreparedListener mListener;
	
	public PrepareMediaFileTask(MediaHelper h, FilePreparedListener l) {
		mHelper = h;
		mListener = l;
	}
	
	@Override
	protected Void doInBackground(ChapterInfo... params) {
		mListener.onFilePrepared(mHelper.createPlayFile(params[0]));
		return null;
	}
}
