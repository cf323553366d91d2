package com.dradanex.drm.data;

import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.utils.FileUtil;
import com.dradanex.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Saves various app configurations into the file 'settings.xml'.
 */
public class AppConfig {


    /**
     * The singleton instance.
     */
    protected static volatile AppConfig INSTANCE = null;

    /**
     * In-memory mirror of the "x" property in insertion order. It is filled by getHashList() or
     * the save methods, so until then it is empty even when the file holds hashes.
     */
    private LinkedHashSet<String> hashes = new LinkedHashSet<String>();
    private Properties props = new Properties();

    /**
     * The file where all app configurations are stored in.
     */
    protected File configFile = null;
    /**
     * The possible file to store files that could be imported by SDK client.
     */
    protected File externalDataDirFile = null;

    /**
     * Used by calculateCRC32HashStamp(); getInstance() sets it before constructing AppConfig
     * because loading the file already computes a stamp.
     */
    protected static ClientAdapter clientAdapterInstance = null;

    /**
     * Return possibly a file in an external directory where files could be stored
     * for the SDK-client.
     *
     * @return Possibly a file in an external directory where files could be stored for
     * the SDK-client.
     */
    protected File initExternalDataDirFile() {
        // Called from the constructor after configFile is set, so an override can use configFile
        // but not fields of its own subclass, which are not yet initialized.
        return configFile.getParentFile();
    }
    /**
     * Default constructor to prevent a direct creation of a new instance.
     */
    protected AppConfig() {

        configFile = initConfigFile();
        externalDataDirFile = initExternalDataDirFile();

        // A directory at the settings path would block writing the file; File.delete() removes it
        // only if it is empty.
        if (configFile.isDirectory()) {
            configFile.delete();
        }

        // Without a file, props stays empty and every getter returns null.
        if (configFile.exists()) {
            loadProps();
        }
    }

    /**
     * Prepare the file to store the app settings in.
     *
     * @return The prepared file object.
     */
    protected File initConfigFile() {
        return new File(FileUtil.getAppDataDir(getVendorName() + File.separator +
                "player") + File.separator + "settings.xml");
    }

    /**
     * Read the {@link #configFile} and merge it into the cached {@link #props}.
     */
    private void loadProps() {
        FileInputStream is = null;
        try {
            try {
                is = new FileInputStream(configFile);
                props.loadFromXML(is);
                synchronized (props) {
                    String crc32 = calculateCRC32HashStamp();
                    // A stamp that does not match the loaded values drops both secrets, so
                    // isRegistered() then reports false. With no values the stamp is null and
                    // nothing is removed.
                    if (crc32 != null && !crc32.equals(props.getProperty("stamp"))) {
                        props.remove("user.secret");
                        props.remove("id.secret");
                    }
                }
            } catch (FileNotFoundException nfe) {
                // ignore
            } catch (InvalidPropertiesFormatException e) {
                // Malformed XML deletes the file, so the next save writes a fresh one.
                configFile.delete();
            } catch (IOException e) {
                // ignore
            }
        } finally {
            FileUtil.tryClose(is);
        }
    }

    /**
     * Take all props from the cache and serialize them to the file.
     */
    private void saveProps() {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(configFile);
            // The stamp is computed over the current values before writing, so the saved file
            // carries a stamp that matches them; a null stamp removes any stale one.
            String stamp = calculateCRC32HashStamp();
            synchronized (props) {
                if (stamp == null) {
                    props.remove("stamp");
                } else {
                    props.setProperty("stamp", stamp);
                }
            }
            props.storeToXML(fos, "Copyright " + getVendorName() + " 2013");
        } catch (FileNotFoundException e) {
            // ignore
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Create a hash over the CRC32 checksum of all property values, sorted by key.
     *
     * @return a newly generated hash over all settings, or {@code null} if there are none
     */
    private String calculateCRC32HashStamp() {
        // Keys are sorted so the stamp does not depend on hash-table order; only values are
        // joined. Example: cust.id=c9, stamp=s, user.id=u1 gives "c9u1", whose CRC32 over its
        // UTF-8 bytes is then hashed.
        TreeSet<Object> sortedKeys = new TreeSet<Object>(props.keySet());
        StringBuilder propsStrBuilder = new StringBuilder();
        synchronized (props) {
            for (Object key : sortedKeys) {
                if (key instanceof String) {
                    String strKey = (String) key;
                    if (!"stamp".equals(strKey)) {
                        propsStrBuilder.append(props.get(key));
                    }
                }
            }
        }
        String md5 = null;
        // No non-stamp values means no stamp; callers treat null as "remove the stamp".
        if (propsStrBuilder.length() != 0) {
            byte[] engineData = StringUtil.getBytes(propsStrBuilder.toString(), Charset.forName("UTF-8"));
            propsStrBuilder.delete(0, propsStrBuilder.length());
            Checksum checksum = new CRC32();
            checksum.update(engineData, 0, engineData.length);
            long checkSum = checksum.getValue();
            checksum.reset();
            // The checksum is passed as a single boxed Long.
            md5 = clientAdapterInstance.getHashKitInstance().createParameterHash(Arrays.asList((Object) checkSum));
        }
        return md5;
    }

    /**
     * Enforces a reload of the values in the {@link #props} Properties.
     */
    public synchronized void forceReloadProps() {
        // The whole Properties object is replaced so keys removed from the file do not linger; the
        // hashes set is left as it is.
        props = new Properties();
        if (configFile.exists()) {
            loadProps();
        }
    }

    /**
     * Return the first data directory of the application.
     *
     * @return A String that denotes the first data directory of application.
     */
    public String getDataDir() {
        return configFile.getParent();
    }

    /**
     * Return an absolute pathname string denoting the directory to store
     * files that could be imported by SDK client.
     *
     * @return An absolute pathname string denoting the directory to store
     * files that could be imported by SDK client.
     */
    public final String getExternalDataDir() {
        return getExternalDataDirFile().getAbsolutePath();
    }

    /**
     * Return the directory to store files that could be imported by SDK client.
     *
     * @return A File denoting the directory to store files that could be imported by SDK client.
     */
    public File getExternalDataDirFile() {
        return externalDataDirFile;
    }

    /**
     * Return the folder, the application's user-configuration is saved in.
     *
     * @return A File that denotes the folder, the application's user-configuration is saved in.
     */
    public File getDataFileDir() {
        return configFile.getParentFile();
    }

    /**
     * Return the current instance of {@link AppConfig}.
     *
     * @return A singleton instance.
     */
    public static AppConfig getInstance() {
        return getInstance(null);
    }

    /**
     * Return the current instance of {@link AppConfig}
     * by specified instance of {@link ClientAdapter}.
     *
     * @param clientAdapter Specified instance of {@link ClientAdapter}.
     * @return A singleton instance.
     */
    public static AppConfig getInstance(ClientAdapter clientAdapter) {
        // Only the first call creates the instance; later calls ignore the clientAdapter argument.
        // The adapter is stored before the constructor runs because loading the file needs it.
        synchronized (ClientAdapter.class) {
            if (clientAdapterInstance == null) {
                if (clientAdapter == null) {
                    clientAdapterInstance = ClientAdapter.getInstance();
                } else {
                    clientAdapterInstance = clientAdapter;
                }
                synchronized (AppConfig.class) {
                    INSTANCE = new AppConfig();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Return the name of the vendor of this application.
     *
     * @return The name of the vendor of this application.
     */
    public final static String getVendorName() {
        return "ExampleVendor".intern();
    }

    /**
     * Return the build-version of this sdk.
     *
     * @return The build-version of this sdk as a string
     */
    public final static String getVersion() {
        return "1.0.1".intern();
    }

    /**
     * Returns the user's id
     *
     * @return The user's id
     */
    public String getUserId() {
        synchronized (props) {
            return props.getProperty("user.id");
        }
    }

    /**
     * Returns the user's secret that used to encrypt some parameters before connecting to the server and
     * to decrypt device-relevant data.
     *
     * @return The user's secret that used to encrypt some parameters before connecting to the server and
     * to decrypt device-relevant data.
     */
    public String getUserSecret() {
        synchronized (props) {
            return props.getProperty("user.secret");
        }
    }

    /**
     * Store userId and userSecret in local settings.
     *
     * @param userId       User identification string.
     * @param clientSecret One way to parameter-encryption while transmitting data to confirm requests.
     * @param deviceSecret One way to data-encryption while requesting server-data that is relevant for this device.
     */
    public synchronized void saveUserIdAndSecrets(String userId, String clientSecret, String deviceSecret) {
        synchronized (props) {
            props.setProperty("user.id", userId);
            // user.id is always overwritten, but existing secrets are kept. Only saveSecret()
            // replaces id.secret.
            if (!props.containsKey("user.secret")) {
                props.setProperty("user.secret", clientSecret);
            }
            if (!props.containsKey("id.secret")) {
                props.setProperty("id.secret", deviceSecret);
            }
        }
        saveProps();
    }

    /**
     * Get device secret
     *
     * @return fetches the device secret from the local settings
     */
    public String getSecret() {
        synchronized (props) {
            return props.getProperty("id.secret");
        }
    }

    /**
     * Indicate if the unit was already registered to the current user
     *
     * @return {@code true} if the current unit is user registered, otherwise {@code false}
     */
    public boolean isRegistered() {
        synchronized (props) {
            // Registration means only that id.secret is present.
            return getSecret() != null;
        }
    }

    /**
     * Save the fetched secret to the settings, to save that this unit is 'valid' for playback
     *
     * @param encryptedSecret The secret to store
     */
    public synchronized void saveSecret(String encryptedSecret) {
        synchronized (props) {
            props.setProperty("id.secret", encryptedSecret);
        }
        saveProps();
    }

    /**
     * Returns the customer's id
     *
     * @return The customer's id
     */
    public String getCustomerId() {
        synchronized (props) {
            return props.getProperty("cust.id");
        }
    }

    /**
     * Store customerId as it is, unless a customer id is already stored.
     *
     * @param customerId Customer-specific identifier
     */
    public synchronized void saveCustomerId(String customerId) {
        synchronized (props) {
            // The first stored customer id wins; later values are ignored without saving.
            if (props.containsKey("cust.id")) {
                return;
            }
            props.setProperty("cust.id", customerId);
        }
        saveProps();
    }

    /**
     * Add the hash (unique representation of any user-purchase value).
     * In addition, this method synchronizes all values into a plus-separated string.
     *
     * @param hash a sign of a user-purchased product/item
     */
    public synchronized void saveNewHash(String hash) {
        if (hash == null) {
            return;
        }
        synchronized (props) {
            // Hashes are stored in "x" joined by '+', for example "a+b+c", so a hash must not
            // contain '+'.
            String propHashes = props.getProperty("x");
            if (propHashes == null) {
                propHashes = hash;
            } else {
                // Duplicates are detected only against hashes already held in memory.
                if (hashes.contains(hash)) {
                    return;
                }
                propHashes += "+" + hash;
            }
            props.setProperty("x", propHashes);
            hashes.add(hash);
        }
        saveProps();
    }

    /**
     * Replace the hashes into the settings.
     *
     * @param hashList a collection of signs of user-purchased products/items
     */
    public synchronized void saveHashList(Set<String> hashList) {
        if (hashList == null) {
            return;
        }
        // An empty set removes the property entirely.
        if (hashList.size() == 0) {
            props.remove("x");
            saveProps();
            return;
        }
        // The in-memory set is replaced, not merged.
        if (hashes.size() > 0) {
            hashes.clear();
        }
        hashes.addAll(hashList);
        Iterator<String> iterator = hashList.iterator();
        StringBuilder hashValues = new StringBuilder();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            // Null entries are skipped, and the leading '+' is removed afterwards. Example:
            // {"a","b"} builds "+a+b", which is saved as "a+b".
            if (o != null) {
                hashValues.append('+').append(o);
            }
        }
        if (hashValues.length() > 0) {
            hashValues.deleteCharAt(0);
        }
        props.setProperty("x", hashValues.toString());
        saveProps();
    }

    /**
     * Get the amount of book keys (hashes) that indicates the purchased
     * books of the current user in the local settings.
     *
     * @return amount of book keys (hashes) that indicates the purchased
     * books of the current user in the local settings
     */
    public int getHashListSize() {
        // Counts only the in-memory set, which is 0 until it has been loaded or saved.
        return hashes.size();
    }

    /**
     * Get book keys (hashes) that indicates the purchased
     * books of the current user from the local settings.
     *
     * @return book keys (hashes) that indicates the purchased
     * books of the current user from the local settings
     */
    public Set<String> getHashList() {
        // Loads from the property on first use. The returned set is the live cache, so changes by
        // the caller alter it.
        if (hashes.size() > 0) {
            return hashes;
        }
        String[] hashArr = hashProperty();
        if (hashArr.length > 0) {
            hashes.addAll(Arrays.asList(hashArr));
        }
        return hashes;
    }

    private String[] hashProperty() {
        synchronized (props) {
            String hashList = props.getProperty("x");
            if (hashList == null) {
                return new String[0];
            }
            // '+' is escaped because split() takes a regular expression; trailing empty pieces are
            // dropped.
            return hashList.split("\\+");
        }
    }

    /**
     * Get last volume value from the user's library
     *
     * @return last volume value from the user's library
     */
    public String getLastVolume() {
        return props.getProperty("player.volume");
    }

    /**
     * Saves last volume value for the user's library
     *
     * @param val A new volume value
     */
    public synchronized void saveCurrentVolume(String val) {
        props.setProperty("player.volume", val);
        saveProps();
    }

    /**
     * Get last ViewType value from the user's library
     *
     * @return last ViewType value from the user's library
     */
    public String getLastViewType() {
        return props.getProperty("player.viewtype");
    }

    /**
     * Saves last ViewType value for the user's library
     *
     * @param val A new ViewType value
     */
    public synchronized void saveCurrentViewType(String val) {
        props.setProperty("player.viewtype", val);
        saveProps();
    }
}
