/*
 * Builds WifiConfiguration objects from an SSID, password and security code and saves them through
 * the system WifiManager. connectWifi passes the result of createConfiguration to addNetwork, then
 * enables the network id that addNetwork returns. createConfiguration also deletes any saved
 * network with the same quoted SSID, found by findConfiguredNetwork, before the new one is added.
 */
package com.pelsavio.qrscan.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.pelsavio.qrscan.TmmsApp;

import java.util.List;

public abstract class WifiUtils {
    /**
     * Fetched once, when the class loads, from the application context that TmmsApp holds.
     */
    private static WifiManager wifiManager = (WifiManager) TmmsApp.Companion.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    public static boolean connectWifi(String ssid, String password, int security) {
        WifiConfiguration config = createConfiguration(ssid, password, security);
        int configId = wifiManager.addNetwork(config);
        // Passing true asks the system to disable the other networks so that this one is tried.
        return wifiManager.enableNetwork(configId, true);
    }

    // security: 1 open, 2 WEP, 3 pre-shared key
    public static WifiConfiguration createConfiguration(String ssid, String password, int security) {
        WifiConfiguration config = new WifiConfiguration();
        // The bit sets are cleared so that only the flags chosen below end up set.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        // The SSID is wrapped in double quotes, so Home becomes "Home"; findConfiguredNetwork
        // compares against this same form.
        config.SSID = "\"" + ssid + "\"";
        // Side effect: an existing saved network with this SSID is removed now, even if the caller
        // never adds the returned config.
        WifiConfiguration savedConfig = findConfiguredNetwork(ssid);
        if (savedConfig != null) {
            wifiManager.removeNetwork(savedConfig.networkId);
        }
        // A security value other than 1, 2 or 3 returns a config with only the SSID set.
        if (security == 1) {
            config.wepKeys[0] = "";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }
        if (security == 2) {
            config.hiddenSSID = true;
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }
        if (security == 3) {
            config.preSharedKey = "\"" + password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        }
        return config;
    }

    private static WifiConfiguration findConfiguredNetwork(String ssid) {
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        if (wifiConfigurations != null && wifiConfigurations.size() > 0) {
            for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                // The first saved network whose SSID equals the quoted name is returned; a null or
                // empty list gives null.
                if (wifiConfiguration.SSID.equals("\"" + ssid + "\"")) {
                    return wifiConfiguration;
                }
            }
            return null;
        }
        return null;
    }
}
