/*
 * Stand-in for MMKV, the key-value store: its native library is built for Android devices and
 * does not load on a JVM. Same member names; each store is a file <filesDir>/mmkv/<id> on the
 * device's storage, written at every change. When initialize names another directory (a new app
 * storage, as a test runner that keeps classes loaded gives each run), the stores already opened
 * move to it and read what it holds.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final String mmapID;
    private File file;
    private final Properties values = new Properties();

    private MMKV(String mmapID) {
        this.mmapID = mmapID;
        load();
    }

    private synchronized void load() {
        file = new File(rootDir, mmapID);
        values.clear();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Can't read " + file, e);
            }
        }
    }

    /** Sets the directory every store lives in and returns it. */
    public static synchronized String initialize(Context context) {
        String dir = context.getFilesDir().getAbsolutePath() + "/mmkv";
        new File(dir).mkdirs();
        if (!dir.equals(rootDir)) {
            rootDir = dir;
            for (MMKV kv : instances.values()) {
                kv.load();
            }
        }
        return rootDir;
    }

    public static synchronized MMKV mmkvWithID(String mmapID) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        MMKV kv = instances.get(mmapID);
        if (kv == null) {
            kv = new MMKV(mmapID);
            instances.put(mmapID, kv);
        }
        return kv;
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default");
    }

    public boolean encode(String key, boolean value) {
        return write(key, String.valueOf(value));
    }

    public boolean encode(String key, int value) {
        return write(key, String.valueOf(value));
    }

    public boolean encode(String key, long value) {
        return write(key, String.valueOf(value));
    }

    public boolean encode(String key, String value) {
        return write(key, value);
    }

    public boolean decodeBool(String key) {
        return decodeBool(key, false);
    }

    public synchronized boolean decodeBool(String key, boolean defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int decodeInt(String key) {
        return decodeInt(key, 0);
    }

    public synchronized int decodeInt(String key, int defaultValue) {
        String value = values.getProperty(key);
        // A stored value that is not a decimal int, such as text saved with encode(key, String),
        // makes parseInt throw NumberFormatException here, whereas MMKV decodes its typed bytes
        // and throws no such exception.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long decodeLong(String key) {
        return decodeLong(key, 0L);
    }

    public synchronized long decodeLong(String key, long defaultValue) {
        String value = values.getProperty(key);
        // As in decodeInt, a non-numeric stored value throws NumberFormatException here, which
        // MMKV does not.
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public synchronized String decodeString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    /** SharedPreferences.Editor style: the value is written at once, as MMKV does. */
    public MMKV putString(String key, String value) {
        write(key, value);
        return this;
    }

    /** SharedPreferences style. */
    public String getString(String key, String defValue) {
        return decodeString(key, defValue);
    }

    private synchronized boolean write(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
