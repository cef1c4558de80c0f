package com.pelsavio.tmmssuite.wtp.database;

// Entity mapped to the TrustedWifi table.
public abstract class TrustedWifiEntry {
}
