/*
 * Crops a decoded image to a centred square, scales it to the size given by initSize, and writes
 * it as JPEG or PNG. Call initSize before either resizeImg. The one-argument form overwrites its
 * source; this works because the whole image is decoded before the output file is opened.
 */
package android.impl.drm.data.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dradanex.drm.data.service.ICoverMaker;
import com.dradanex.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Creates the image for covers (book cover, audiobook cover).
 */
public class CoverMaker implements ICoverMaker {


	private final static String TAG = "CoverMaker";
	
	private int width = 0;
	private int height = 0;
	
	
	@Override
	public void initSize(int width, int height) {
		
		this.width = width;
		this.height = height;
	}


	@Override
	public void resizeImg(File path) throws IOException {
		
			resizeImg(path, path);
	}
	
	
	@Override
	public void resizeImg(File path, File newPath) throws IOException {
		
		Bitmap img = null;
		FileOutputStream out = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		img = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
		
		// A missing or unreadable file makes decodeFile return null, so nothing is written and no
		// exception is thrown.
		if(null == img) {
			Log.e(TAG, "Resize: img=null; path:" + path);
			return;
		}
		int srcWidth = img.getWidth();
		final int srcHeight = img.getHeight();
		// This is half the difference between height and width, used as the crop offset. An
		// 800x600 image gives -100, so a 600x600 square is cut starting at x=100. Integer division
		// makes a 101x100 image give 0, so it is scaled without cropping.
		final int delta = (srcHeight - srcWidth) /2;
		Bitmap srcImg;
		
		if(delta == 0) {	// no cropping
			srcImg = Bitmap.createScaledBitmap(img, width, height, true);
		} else {
			
			Bitmap cropped;
			if(delta < 0) {		// photo is wider than high => cut left and right
				cropped = Bitmap.createBitmap(img, 0-delta, 0, srcHeight, srcHeight);
				Log.d(TAG, "Resize: cut left + right, keep height=" + srcHeight);
			}
			else {	// photo is higher than wide => cut top and bottom
				
				cropped = Bitmap.createBitmap(img, 0, delta, srcWidth, srcWidth);
				Log.d(TAG, "Resize: cut top + bottom, keep width=" + srcWidth);			
			}
			
			srcImg = Bitmap.createScaledBitmap(cropped, width, height, true);
			// a bitmap already at the size is returned as it is
			if (srcImg != cropped) cropped.recycle();
		}

		Log.d(TAG, "Resize: to HxW=" + height + "x" + width);			
		// The decoded bitmap is freed unless scaling returned that same object, which is still
		// needed for writing.
		if (srcImg != img) img.recycle();
		
		String ext = FileUtil.getFileParts(newPath).getExtension();
		
		try {
			out = new FileOutputStream(newPath);

			// Only a .jpg or .jpeg extension, in any letter case, selects JPEG at quality 85; any
			// other name is written as PNG.
			if ( "JPG".equalsIgnoreCase(ext) || "JPEG".equalsIgnoreCase(ext) ) {
				
				srcImg.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} else {		// PNG
				
				srcImg.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			out.flush();
		    
		} catch (IOException ioE) {
		     
			// Write failures are logged and rethrown, while other exceptions are only logged. In
			// both cases the finally block closes the stream and frees the bitmap.
			Log.e(TAG, "Write " + newPath, ioE);
			throw ioE;
		} 
		catch (Exception e) {
			
			Log.e(TAG, e.getMessage(), e);
		} finally {
		   
			FileUtil.tryClose(out);
			srcImg.recycle();
		}
	}
}
