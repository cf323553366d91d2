package com.ixvelix.ciandoaudioplayer.play;

import android.content.Context;
import android.util.Log;

import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.data.AppConfig;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.data.PlayStreamBean;
import com.dradanex.drm.exception.Issue;
import com.dradanex.utils.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MediaHelper {
	static final String TAG = "WebaComPlayer.MediaHelper";
	File fMedia = null;
	Context appContext = null;
	File dataFileDir = null;
	ClientAdapter clientAdapter = null;

	MediaHelper() {
	}
	
	/**
	 * @param ctx  context for opening resources, fileOps.
	 * @param dataFileDir  directory for the temporary media files.
	 * @param clientAdapter to access the decrypted play streams.
	 * @throws RuntimeException if a parameter is missing.
	 */
	public MediaHelper(Context ctx, File dataFileDir, ClientAdapter clientAdapter) throws RuntimeException {
		if(null == ctx || null == dataFileDir || null == clientAdapter)  {
			// Fail hard!
			RuntimeException rE = new RuntimeException("initialization parameters missing.");
			Log.e(TAG, rE.getMessage());
			throw rE;
		}
		
		this.appContext = ctx;
		this.dataFileDir = dataFileDir;
		this.clientAdapter = clientAdapter;
		
	}
	
	/**
	 * Tries to delete the audio file as well as all *.tmp files.<BR/>
	 * Calling this function sets fMedia to null if successful.
	 */
	public void tryDeleteMedia() {
		if(null != this.fMedia) {
			for(File f : this.dataFileDir.listFiles()) {
				if (! f.equals(this.fMedia)
					&& f.getName().endsWith(".tmp")
				) {
					f.delete();
				}
			}
			if(this.fMedia.delete()) {
				this.fMedia = null;
			}
		}
	}
	
	/**
	 * Creates a file with an unencrypted mp3-stream, or returns null in case of error.
	 * @param playingItem - Chapter whose media-data to query.
	 * @return the written file, or null
	 */
	public File createPlayFile(ChapterInfo playingItem) {
		File fReturn = null;
		PlayStreamBean psB = null;
		if(null != playingItem) {
			InputStream iS = null;
			FileOutputStream foS = null;
			try {
				psB = clientAdapter.getPlayStream(playingItem.getBookInfo().getBookId(), playingItem.getChapterNo());
			} catch (Issue issue) {
				Log.e(TAG, "createPlayFile issue", issue);
				return null;
			} catch (FileNotFoundException fnfe) {
				Log.e(TAG, "createPlayFile fnfe", fnfe);
				return null;
			}
			long writtenBytes = 0L;
			try {
				final int read_buffer = 4096;
				iS = psB.getInputStream();

				if (null == this.fMedia) {
					this.fMedia = File.createTempFile(AppConfig.getVendorName(), null, this.dataFileDir);
				}
				foS = new FileOutputStream(this.fMedia);
				byte[] bR = new byte[read_buffer];
				int nRead = 0;

				Log.i(TAG, "start writing decrypted file...");
				while (0 < (nRead = iS.read(bR, 0, read_buffer))) {
					foS.write(bR, 0, nRead);
					writtenBytes += nRead;
				}
				Log.i(TAG, "stopped writing");
			} catch (Exception e) {
				Log.e(TAG, "createPlayFile exception", e);
			}
			finally {
				if(null != foS) {
					try {
						foS.flush();
					} catch (Exception e) {}
				}
				FileUtil.tryClose(iS, foS);
			}

			// Wir wollen mindestens 80% richtig geschrieben haben.
			if (80 > 100L * writtenBytes  / psB.getFileSize()) {
				// zurücksetzen
				tryDeleteMedia();
			} else { fReturn = this.fMedia; }
		} else { fReturn = null; }
		return fReturn;
	}
}
