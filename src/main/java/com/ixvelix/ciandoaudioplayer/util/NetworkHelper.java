package com.ixvelix.ciandoaudioplayer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkHelper {
    private Context appContext;
    private ConnectivityManager connManager;
    private NetworkInfo mobileNetworkInfo;
    private WifiManager wifiManager;
    private TelephonyManager telephonyManager;
    private SettingsUtil settings;

    /**
     * Blocks construction without a context and settings, which every method here relies on.
     */
    private NetworkHelper() {
        super();
    }

    public NetworkHelper(Context context, SettingsUtil settings) {
        super();
        this.appContext = context;
        this.connManager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) appContext
                .getSystemService(Context.WIFI_SERVICE);
        // Fetched here first; getMobileNetworkInfo asks the ConnectivityManager again on every
        // call, as isWiFi does, so is3G and canDownload see the connection as it is now.
        this.mobileNetworkInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        this.telephonyManager = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        this.settings = settings;
    }

    public boolean is3G() {
        NetworkInfo mobileNetworkInfo = getMobileNetworkInfo();
        if (mobileNetworkInfo != null
                && mobileNetworkInfo.isConnectedOrConnecting()
                && mobileNetworkInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    public boolean isWiFi() {
        NetworkInfo wifi = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // WiFi only counts when the WifiManager was also obtained.
        if (wifi != null && getWifiManager() != null) {
            return wifi.isConnectedOrConnecting();
        }
        return false;
    }

    public boolean isConnected() {
        return is3G() || isWiFi();
    }

    public boolean isSimReady() {
        return telephonyManager != null
                && TelephonyManager.SIM_STATE_READY == telephonyManager
                .getSimState();
    }

    /**
     * Returns true when there is no mobile network info or the SIM is not ready. Only with a ready
     * SIM does the setting apply: only-WiFi on needs WiFi, off needs WiFi or a mobile connection.
     */
    public boolean canDownload() {
        if (getMobileNetworkInfo() != null) {
            if (isSimReady()) {
                boolean onlyWifi = settings.isOnlyWifiDownload();
                boolean canDownloadOnWifi = onlyWifi && isWiFi();
                boolean canDownloadOnAnyNetwork = !onlyWifi && isConnected();
                return canDownloadOnWifi || canDownloadOnAnyNetwork;
            }
        }
        return true;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public NetworkInfo getMobileNetworkInfo() {
        mobileNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobileNetworkInfo;
    }

    public ConnectivityManager getConnectivityManager() {
        return connManager;
    }

}
