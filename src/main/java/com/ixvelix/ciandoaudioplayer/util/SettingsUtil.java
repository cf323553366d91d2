/*
 * Wraps one SharedPreferences instance with typed getters and savers keyed by the string constants
 * below. Each getter supplies its own fallback when a key is missing. Every save goes through the
 * single Editor made in the constructor and is applied at once. At start the downloading and
 * playing flags are forced to false. isNewVersion and resetDefaultValues are used as a pair: when
 * the stored build time is lower than the given one, resetDefaultValues records the new build time
 * and restores the only-WiFi and storage defaults.
 */
package com.ixvelix.ciandoaudioplayer.util;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class SettingsUtil {
    public static final Boolean ONLY_WIFI_DOWNLOAD_DEFAULT = true;
    public static final String ONLY_WIFI_DOWNLOAD = "onlyWifiDownload";
    public static final Boolean STORAGE_AUTO_COPY_DEFAULT = true;
    public static final String STORAGE_AUTO_COPY = "autoCopy";

    //external storage when it is mounted, otherwise internal storage
    public static Storage WHERE_TO_STORAGE_DEFAULT = (Environment.MEDIA_MOUNTED
            .equals(Environment.getExternalStorageState())) ? Storage.EXTERNAL
            : Storage.INTERNAL;
    public static final String WHERE_TO_STORE = "whereToStore";

    public static final Integer DOWNLOAD_AMOUNT_DEFAULT = 1;
    public static final String DOWNLOAD_AMOUNT = "downloadAmount";

    public static final String IS_DOWNLOADING = "isDownloading";
    public static final String IS_PLAYING = "isPlaying";
    public static final String PLAYING_BOOK_ID = "playingBookId";
    public static final String SETTINGS = "android-settings";

    public static final Long BUILD_TIME_DEFAULT = 0L;
    public static final String BUILD_TIME = "buildTime";

    public static enum Storage {

        INTERNAL, EXTERNAL;

        /**
         * Any string that is not exactly the name of a constant, including null (valueOf then
         * throws too), falls back to EXTERNAL, so getStorage never returns null.
         */
        public static Storage decode(String storage) {
            Storage returnStorage = EXTERNAL;
            try {
                returnStorage = Storage.valueOf(storage);
            } catch (Exception e) {
            }
            return returnStorage;
        }
    }

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public SettingsUtil(final SharedPreferences preferences) {
        this.preferences = preferences;
        // This one editor serves every save, so puts from an earlier call that were not yet
        // applied go out with the next apply.
        this.editor = this.preferences.edit();
        //启动时为IS_DOWNLOADING，IS_PLAYING赋初值。
        this.saveBoolean(SettingsUtil.IS_DOWNLOADING, false);
        // Written on every construction, so a true value left over from an earlier run is cleared.
        this.saveBoolean(SettingsUtil.IS_PLAYING, false);
    }

    public int getDownloadAmount() {
        return preferences.getInt(DOWNLOAD_AMOUNT, DOWNLOAD_AMOUNT_DEFAULT);
    }

    public boolean isAutoCopy() {
        return preferences.getBoolean(STORAGE_AUTO_COPY, STORAGE_AUTO_COPY_DEFAULT);
    }

    public Storage getStorage() {
        return Storage.decode(preferences.getString(WHERE_TO_STORE, WHERE_TO_STORAGE_DEFAULT.toString()));
    }

    public boolean isOnlyWifiDownload() {
        return preferences.getBoolean(ONLY_WIFI_DOWNLOAD, ONLY_WIFI_DOWNLOAD_DEFAULT);
    }

    public boolean isPlaying() {
        // A missing key yields the negation of the only-WiFi default, which is true, so false;
        // isDownloading does the same.
        return preferences.getBoolean(IS_PLAYING, !ONLY_WIFI_DOWNLOAD_DEFAULT);
    }

    public boolean isDownloading() {
        return preferences.getBoolean(IS_DOWNLOADING, !ONLY_WIFI_DOWNLOAD_DEFAULT);
    }

    public String getPlayingBookId() {
        // With no stored id an empty string comes back, not null.
        return preferences.getString(PLAYING_BOOK_ID, "");
    }

    public void saveBoolean(final String name, boolean value) {
        editor.putBoolean(name, value);
        // apply commits to memory at once and writes to disk in the background, so reads right
        // after see the new value.
        editor.apply();
    }

    public void saveString(final String name, String value) {
        editor.putString(name, value);
        editor.apply();
    }

    public void saveInt(final String name, int value) {
        editor.putInt(name, value);
        editor.apply();
    }

    public File getDataDirFile(File internalDataDirFile,
                               File externalDataDirFile) {
        File dataDirFile = internalDataDirFile;
        // Anything other than INTERNAL, which after decode can only be EXTERNAL, selects the
        // external directory.
        if (!getStorage().equals(Storage.INTERNAL)) {
            dataDirFile = externalDataDirFile;
        }
        return dataDirFile;
    }

    public boolean isNewVersion(long resBuildTime) {
        // With no stored build time the comparison is against 0, so for example resBuildTime 5
        // gives true, and equal times give false.
        return preferences.getLong(BUILD_TIME, BUILD_TIME_DEFAULT) < resBuildTime;
    }

    public void resetDefaultValues(long resBuildTime) {
        // Only the build time, only-WiFi and storage keys are rewritten; download amount and
        // auto-copy keep their stored values.
        editor.putLong(BUILD_TIME, resBuildTime);
        editor.putBoolean(ONLY_WIFI_DOWNLOAD, ONLY_WIFI_DOWNLOAD_DEFAULT);
        editor.putString(WHERE_TO_STORE, WHERE_TO_STORAGE_DEFAULT.toString());
        editor.apply();
    }

}
