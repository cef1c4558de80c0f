/*
 * Returns a new WifiNetworkSuggestion.Builder on each call, with nothing set on it here.
 */
package com.pelsavio.qrscan.activity.presenter;

import android.net.wifi.WifiNetworkSuggestion;

public abstract class WifiSuggestionFactory {
    public static WifiNetworkSuggestion.Builder newSuggestionBuilder() {
        return new WifiNetworkSuggestion.Builder();
    }
}
