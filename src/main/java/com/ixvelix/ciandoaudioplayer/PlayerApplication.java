/*
 * Builds the app's shared objects once at startup and hands them out through getters. onCreate
 * loads the settings and resets them for a newer build. It then creates the client adapter, the
 * app config, the library, its provider and the network helper. The late-bound parameters object
 * goes to the client adapter first and is filled with the config and library only after these are
 * created.
 */
package com.ixvelix.ciandoaudioplayer;

import android.app.Application;
import android.content.SharedPreferences;
import android.impl.drm.client.AndroidDeviceIdProvider;
import android.util.Log;

import com.ixvelix.ciandoaudioplayer.data.LibraryListenerExpiredImpl;
import com.ixvelix.ciandoaudioplayer.data.LibraryProvider;
import com.ixvelix.ciandoaudioplayer.util.NetworkHelper;
import com.ixvelix.ciandoaudioplayer.util.SettingsUtil;
import com.ixvelix.ciandoaudioplayer.util.Toaster;
import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.data.AppConfig;
import com.dradanex.drm.data.ClientAdapterLateBoundParams;
import com.dradanex.drm.data.Library;
import com.dradanex.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class PlayerApplication extends Application {
	
	private final static String TAG = PlayerApplication.class.getSimpleName();
	private AppConfig appConfigInstance;
	private Library libraryInstance;
	private ClientAdapter clientAdapterInstance;
	private LibraryProvider libraryProvider;
	private SettingsUtil settings;
	private NetworkHelper networkHelper;
	
	@Override
	public void onCreate() {

		super.onCreate();
		// The default service URL is set only when no such system property exists, so a value set
		// earlier wins.
		if (System.getProperty("service.url") == null) {
			System.setProperty("service.url", "http://203.0.113.10");
		}

		final SharedPreferences preferences = super.getSharedPreferences("android-settings", MODE_PRIVATE);
		settings = new SettingsUtil(preferences);

		// check build date
		checkBuildTime();
		ClientAdapterLateBoundParams calbParams = new ClientAdapterLateBoundParams();
		clientAdapterInstance = ClientAdapter.getInstance(new AndroidDeviceIdProvider(super.getApplicationContext()), calbParams);

		clientAdapterInstance.addLibraryListener(new LibraryListenerExpiredImpl(this));

		// This first call stores the application context, which the no-argument
		// AppConfig.getInstance requires or it throws.
		appConfigInstance = android.impl.drm.data.AppConfig.getInstance(super.getApplicationContext(), clientAdapterInstance);
		calbParams.setAppConfigInstance(appConfigInstance);

		libraryInstance = Library.getInstance();

		libraryProvider = new LibraryProvider(appConfigInstance, 
		  clientAdapterInstance, libraryInstance);

		networkHelper = new NetworkHelper(this, settings);

		Toaster.getInstance();

		calbParams.setLibraryInstance(libraryInstance);

		android.util.Log.i("Application: onCreate", "finished");
	}
	
	private void checkBuildTime() {
		
		long buildTime = 0;
		URLConnection conn = null;
		// File.separator supplies the leading slash, so the manifest is looked up at the package
		// root. Its jar entry time serves as the build time.
		URL url = R.class.getResource( File.separator + "AndroidManifest.xml");
		
		try {
			conn = url.openConnection();
            
		    // If the resource does not come from a jar, buildTime stays 0 and is still passed to
		    // the settings.
		    if ( conn instanceof JarURLConnection) {
		    	
		        JarURLConnection juc = (JarURLConnection) conn;
		        Log.i(TAG, "onCreate: entry name=" + juc.getEntryName());
		        buildTime = juc.getJarEntry().getTime();        
		    }
		} catch (IOException e) { 
			Log.e(TAG, "onCreate: " + e.getMessage());
		}	
		finally {
			FileUtil.tryClose(conn);
		}
	
		// The settings decide from the build time whether this is a new version, and only then
		// reset their default values.
		if(settings.isNewVersion(buildTime)) {
			
		    Log.i(TAG, "onCreate: " + true);
		    settings.resetDefaultValues(buildTime);
		}
	}

	/**
	 * Each getter returns an object built in onCreate and is null before onCreate has run.
	 */
	public AppConfig getAppConfigInstance() {
	
		return appConfigInstance;
	}

	public Library getLibraryInstance() {
	
		return libraryInstance;
	}

	public ClientAdapter getClientAdapterInstance() {
	
		return clientAdapterInstance;
	}

	public LibraryProvider getLibraryProvider() {
	
		return libraryProvider;
	}

	public SettingsUtil getSettings() {
		return settings;
	}

	public NetworkHelper getNetworkHelper() {
		return networkHelper;
	}
}
