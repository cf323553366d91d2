/*
 * Answers HTTP requests with the decrypted play stream of one book chapter, taken from the client
 * adapter. Each request fetches a fresh stream. setChapterInfo can switch the chapter between
 * requests. If no stream can be obtained, a long toast is shown and the response body is empty.
 * Both kinds of response are labelled audio/x-mpeg.
 */
package com.ixvelix.ciandoaudioplayer.play;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.ixvelix.ciandoaudioplayer.R;
import com.ixvelix.ciandoaudioplayer.util.Toaster;
import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.data.PlayStreamBean;
import com.dradanex.drm.exception.Issue;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class StreamHandler implements HttpRequestHandler {

	private static final String TAG = "StreamHandler";
	private Context context;
	private String chapterNo;
	private String bookId;
	private ClientAdapter caInstance;

	StreamHandler() {
	}
	
	public StreamHandler(Context c, ClientAdapter ca, ChapterInfo cI) {
		context = c;
		caInstance = ca;
		setChapterInfo(cI);
		Log.i(TAG, "created");
	}
	
	/**
	 * A null cI, or a chapter without book info, throws here.
	 */
	public void setChapterInfo(ChapterInfo cI) {
		bookId = cI.getBookInfo().getBookId();
		chapterNo = cI.getChapterNo();
	}


	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		try {
			Log.i(TAG, "try get decrypted stream");
			PlayStreamBean psB = getStream();
			if (psB != null) {
				Log.i(TAG, "got decrypted stream");
				// The stream's reported file size becomes the content length, so the client knows
				// where the audio ends.
				InputStreamEntity insEntity = new InputStreamEntity(psB.getInputStream(), psB.getFileSize());
				response.setEntity(insEntity);
			} else {
				Log.i(TAG, "got nothing");
				// send an empty entity instead of none
				ByteArrayEntity emptyEntity = new ByteArrayEntity(new byte[0]);
				response.setEntity(emptyEntity);
			}
			// Set on both branches. An exception while building the response is only logged, so
			// the response keeps whatever was already set on it.
			response.setHeader("Content-Type", "audio/x-mpeg");
		} catch (Exception e) {
			Log.e(TAG, "StreamHandler#handle", e);
		}
	}

	private PlayStreamBean getStream() {
		PlayStreamBean psB = null;
		try {
			// The book path is only logged. getStream returns null after either caught failure,
			// and handle turns that null into an empty body.
			Log.d(TAG, "BookPath:"+caInstance.getLibraryInstance().getBookPath(bookId));
			psB = caInstance.getPlayStream(bookId, chapterNo);
		} catch (Issue e) {
			postToast(e.getLocalizedMessage());
			Log.e(TAG, "createPlayFile issue", e);
		} catch (FileNotFoundException e) {
			postToast(R.string.play_msg_file_not_found);
			Log.e(TAG, "createPlayFile fnfe", e);
		}
		return psB;
	}
	
	
	private void postToast(int resId) {
		Toaster.getInstance().toast(context, resId, Toast.LENGTH_LONG);
	}

	private void postToast(String message) {
		Toaster.getInstance().toast(context, message, Toast.LENGTH_LONG);

	}
}
