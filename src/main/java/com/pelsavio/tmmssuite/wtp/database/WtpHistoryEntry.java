package com.pelsavio.tmmssuite.wtp.database;

// Entity mapped to the WtpHistory table.
public abstract class WtpHistoryEntry {
}
