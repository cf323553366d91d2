/*
 * Persists the last played book and chapter, and the playback position within it, as a properties
 * file in the app data directory, behind one shared instance. getInstance must run first, because
 * it binds a ClientAdapter and then builds the instance, whose constructor loads any existing
 * file. Each setter changes the in-memory Properties and rewrites the whole file.
 * removeCurrentItem moves the current item to "stopped-item" and drops the position. The getters
 * split the stored values on "-".
 */
package com.dradanex.drm.data;

import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * Save and load which audio file was played last.
 */
public final class PlayStatus {
	
	/**
	 * Acts as the "already initialised" flag: getInstance builds INSTANCE only while this is null,
	 * so the adapter is bound once and never replaced.
	 */
	private static volatile ClientAdapter caInstance;
	
	/**
	 * Singleton
	 */
	private volatile static PlayStatus INSTANCE;
	
	private Properties props = new Properties();
	private File configFile;
	
	/**
	 * Constructor read back an old session if possible.
	 */
	private PlayStatus() {
		// Needs caInstance to be set already, which getInstance does just before it calls this
		// constructor.
		configFile = new File(caInstance.getAppConfigInstance().getDataDir() + File.separator + "play.properties");
		
		// Never keep a directory in place of the properties file.
		if (configFile.isDirectory())
			configFile.delete();
		
		// With no file, props stays empty, so every getter returns null until something is saved.
		if (configFile.exists())
			loadProps();
	}
	
	private void loadProps() {
		FileInputStream in = null;
		
		try {
			in = new FileInputStream(configFile);
			props.load(in);
			
		} catch (FileNotFoundException e) {
		} catch (InvalidPropertiesFormatException e) {
			// drop bad file!
			configFile.delete();
		} catch (IOException e) {
		} finally {
			FileUtil.tryClose(in);
		}
	}
	
	private void saveProps() {
		
		FileOutputStream out = null;
		
		try {
			out = new FileOutputStream(configFile);
			// store writes a header comment line and then every key, replacing the previous file
			// contents on each call.
			props.store(out, "Copyright " + AppConfig.getVendorName() + " 2013");
			
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtil.tryClose(out);
		}
	}
	
	/**
	 * Force refresh from persisted content.
	 */
	public synchronized void forceReloadProps() {
		// A fresh Properties object is used so that keys no longer on disk disappear; load alone
		// only adds or overwrites keys.
		props = new Properties();
		
		if (configFile.exists())
			loadProps();
	}
	
	/**
	 * Thread safe Singleton retrieve
	 */
	public final static PlayStatus getInstance() {
		return getInstance(null);
	}
	
	/**
	 * Thread safe Singleton retrieve
	 */
	public final static PlayStatus getInstance(ClientAdapter ca) {
		synchronized (AppConfig.class) {
			// After the first call, the ca argument is ignored; getInstance(other) after
			// getInstance() still returns the instance bound to the default adapter.
			if (caInstance == null) {
				
				if (ca == null)
					caInstance = ClientAdapter.getInstance();
				else
					caInstance = ca;
				
				synchronized (PlayStatus.class) {
					INSTANCE = new PlayStatus();
				}
			}
		}
		return INSTANCE;
	}
	
	/**
	 * Save to persistence.
	 */
	public synchronized void saveCurrentItem(String bookId, String chapterNo, BookInfo bookInfo) {
		// Stored as bookId-chapterNo, e.g. "b12-3"; an id that itself contains '-' is read back as
		// more than two parts by getItem.
		props.setProperty("item", bookId + "-" + chapterNo);
		saveProps();
		
		// Without a BookInfo, the book is looked up in the library; an unknown id leaves the
		// played date unchanged, although the item is already saved.
		if (bookInfo == null)
			bookInfo = caInstance.getLibraryInstance().findBook(bookId);
		
		if (bookInfo != null)
			bookInfo.updateDatePlayed();
	}
	
	/**
	 * 
	 * @return (bookId,chapterNo)
	 */
	public String[] getSavedItem() {
		return getItem("item");
	}
	
	/**
	 * 
	 * @return (bookId,chapterNo)
	 */
	public String[] getStoppedItem() {
		return getItem("stopped-item");
	}
	
	public synchronized void removeCurrentItem() {
		// If there is no current item, "stopped-item" keeps whatever value it had before.
		String stopped = (String) props.remove("item");
		if (stopped != null)
			props.setProperty("stopped-item", stopped);
		
		props.remove("item.position");
		saveProps();
	}
	
	public synchronized void saveCurrentPosition(long posBytes, long posMillis) {
		props.setProperty("item.position", posBytes + "-" + posMillis);
		saveProps();
	}
	
	/**
	 * 
	 * @return [0]=posBytes, [1]=posMillis
	 */
	public long[] getSavedPosition() {
		String s = props.getProperty("item.position");

		long[] l;
		
		if (s == null) {
			l = null;
		}
		else {
			// "1024-5000" gives [1024, 5000]; a part that is not a number becomes 0, and the array
			// length follows the number of parts.
			String[] v = s.split("\\-");
			l = new long[v.length];
			
			for (int i=0; i < v.length; i++) {
				try {
					l[i] = Long.parseLong(v[i]);
				} catch (NumberFormatException e) {
					l[i] = 0;
				}
			}
			
		}

		return l;
	}
	
	private String[] getItem(String name) {
		final String s = props.getProperty(name);
		// Returns null when the key is absent; otherwise the value split on "-", e.g. "b12-3"
		// gives ["b12", "3"].
		return (s == null ? null : s.split("\\-") );
	}
}
