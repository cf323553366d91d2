package android.impl.drm.client;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dradanex.drm.client.IDeviceIdProvider;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DeviceIdProvider implementation for Android using as base all available
 * device ids.
 */
public class AndroidDeviceIdProvider implements IDeviceIdProvider {

    private Context mContext;
    private String deviceId;
    private List<String> deviceIds;
    private MessageDigest md;

    /**
     * Instantiates and sets Android context 
     * @param context
     */
    public AndroidDeviceIdProvider(Context context) {
	mContext = context;
	try {
	    md = MessageDigest.getInstance("MD5");
	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Generates device ID by using following values:
     * <ol>
     * <li>device id: available via {@link TelephonyManager#getDeviceId()} </li>
     * <li>replacement id: {@link SystemProperties} 'ro.serialno' (read in several ways)</li>
     * <li>replacement id: 'android_id' from {@link Settings.Secure}</li>
     * <li>replacement id: Java system property 'os.name'</li>
     * <li>replacement id: Java system property 'os.version'</li>
     * </ol>
     * <p>
     * Each value is hashed, the hex hashes are concatenated and hashed again.
     * The returned device id is a hex MD5.
     * </p>
     * @return device id based on available identification values.
     */
    public synchronized String getDeviceId() {

	if (deviceId == null) {

	    StringBuilder secret = new StringBuilder();
	    List<String> ids = getDeviceIds();
	    ids.add(System.getProperty("os.name"));
	    ids.add(System.getProperty("os.version"));

	    md.reset();
	    for (String item : ids) {
		try {
		    md.update(item.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		    Log.e("getBytes(UTF-8)", e.getMessage());
		}
		secret.append(hexString(md.digest()));
	    }
	    try {
		md.update(secret.toString().getBytes("UTF-8"));
	    } catch (UnsupportedEncodingException e) {
		Log.e("getBytes(UTF-8)", e.getMessage());
	    }
	    deviceId = hexString(md.digest());
	}
	return deviceId;
    }

    private List<String> getDeviceIds() {

	if (deviceIds == null) {
	    deviceIds = createDeviceIdList();
	    Collections.sort(deviceIds);
	}
	return deviceIds;
    }

    private List<String> createDeviceIdList() {

	ArrayList<String> devices = new ArrayList<String>(4);
	TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	String imei = telephonyManager.getDeviceId();
	if (imei != null) {
	    devices.add(imei);
	}
	String hwID = SystemProperties.get("ro.serialno", null);
	if (hwID != null) {

	    devices.add(hwID);

	}

	String serialnum1 = null;
	try {
	    Class<?> c = Class.forName("android.os.SystemProperties");
	    Method get = c.getMethod("get", String.class, String.class);
	    serialnum1 = (String) (get.invoke(c, "ro.serialno", null));
	} catch (Exception e) {
	    // ignore
	}

	if (serialnum1 != null) {
	    devices.add(serialnum1);
	}

	String serialnum2 = null;
	try {
	    Class myclass = Class.forName("android.os.SystemProperties");
	    Method[] methods = myclass.getMethods();
	    Object[] args = new Object[] {
		    new String("ro.serialno"), null
	    };
	    serialnum2 = (String) methods[2].invoke(myclass, args);
	} catch (Exception e) {
	    // ignore
	}

	if (serialnum2 != null) {
	    devices.add(serialnum2);
	}

	String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	if (androidId != null) {
	    devices.add(androidId);
	}

	return devices;
    }

    private String hexString(byte[] digest) {

	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < digest.length; i++) {
	    sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
	}
	return sb.toString();
    }
}
