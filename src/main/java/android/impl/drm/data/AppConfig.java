package android.impl.drm.data;

import android.content.Context;
import android.os.Environment;

import com.ixvelix.ciandoaudioplayer.PlayerApplication;
import com.dradanex.drm.client.ClientAdapter;

import java.io.File;

public class AppConfig extends com.dradanex.drm.data.AppConfig {

	private volatile static Context CONTEXT;
	
	
	@Override
	protected File initExternalDataDirFile() {

		File result = null;

		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			result = CONTEXT.getExternalFilesDir(null);
		} 
		else {	// fallback: use configFile dir instead
			result = configFile.getParentFile(); 
		}
		return result;
	}
	
	@Override
	protected File initConfigFile() {
		
		return new File(CONTEXT.getFilesDir().getAbsolutePath() + File.separator + "settings.xml");
	}

	
	/**
	 * Gets the singleton instance.
	 * @throws RuntimeException if {@link #getInstance(Context, ClientAdapter)} has not been called before. 
	 * @return the singleton instance
	 */
	public static com.dradanex.drm.data.AppConfig getInstance() {
		
		if(CONTEXT == null) {
			throw new RuntimeException("AppConfig#getInstance: context not set");
		}
		return INSTANCE; 
	}
	
	
	/**
	 * Like {@link #getInstance()} but accepts the Android context
	 * and ClientAdapter instance as params.
	 * 
	 * @param context the Android context
	 * @param clientAdapter the client adapter instance
	 */
	public static com.dradanex.drm.data.AppConfig getInstance(Context context, ClientAdapter clientAdapter) {
		
		synchronized(AppConfig.class) {
			if(null == CONTEXT && null == context) {
				throw new RuntimeException("AppConfig#getInstance: context not set");
			}
			if(null == clientAdapterInstance) {

				if(null == clientAdapter) {
					clientAdapterInstance = ClientAdapter.getInstance();
				} else {
					clientAdapterInstance = clientAdapter;	
				}
				synchronized(AppConfig.class) {
					
					CONTEXT = context;
					INSTANCE = new AppConfig();
				}
			}
		}
		return INSTANCE; 
	}

	/**
	 * Gets the directory for audiobooks on the SDCard (if available).
	 * Respects the user set output dir.
	 * @return the internal data dir if storage not mounted, else the dir
	 */
	@Override
	public File getExternalDataDirFile() {
		
		File result = null;
		final String storageState = Environment.getExternalStorageState(); 
		
		if ( Environment.MEDIA_MOUNTED.equals( storageState )  ) {
			
			result = ((PlayerApplication)CONTEXT).getSettings().
					getDataDirFile( getDataFileDir(), externalDataDirFile); 
		} 
		else {	// fallback: use internal data dir instead
			result = getDataFileDir();
		}
		return result;
	}
}
