package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for MMKV, whose native library can't load on this JVM host. It is a small typed
 * key-value store with the members the plug-in calls: one file per mmapID under the root that
 * {@link #initialize(Context)} sets in the app's files dir, written on every change, so values
 * outlive a new instance. A decode of a key stored under another type gives the default.
 */
public final class MMKV {

    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static final String DEFAULT_ID = "mmkv.default";
    private static final long PAGE_SIZE = 4096;

    private static File rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final Map<String, Object> values = new LinkedHashMap<>();

    private MMKV(File file) {
        this.file = file;
        if (!file.isFile()) return;
        Properties stored = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            stored.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("MMKV file unreadable: " + file, e);
        }
        for (String key : stored.stringPropertyNames()) {
            values.put(key, parse(stored.getProperty(key)));
        }
    }

    public static synchronized String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        if (!root.equals(rootDir)) {
            instances.clear();
        }
        root.mkdirs();
        rootDir = root;
        return root.getAbsolutePath();
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID(DEFAULT_ID, SINGLE_PROCESS_MODE);
    }

    public static synchronized MMKV mmkvWithID(String mmapID, int mode) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        MMKV kv = instances.get(mmapID);
        if (kv == null) {
            kv = new MMKV(new File(rootDir, mmapID));
            instances.put(mmapID, kv);
        }
        return kv;
    }

    public boolean encode(String key, String value) { return put(key, value); }
    public boolean encode(String key, int value) { return put(key, value); }
    public boolean encode(String key, long value) { return put(key, value); }
    public boolean encode(String key, float value) { return put(key, value); }
    public boolean encode(String key, double value) { return put(key, value); }
    public boolean encode(String key, boolean value) { return put(key, value); }

    public String decodeString(String key, String defaultValue) { return decode(key, String.class, defaultValue); }
    public int decodeInt(String key, int defaultValue) { return decode(key, Integer.class, defaultValue); }
    public long decodeLong(String key, long defaultValue) { return decode(key, Long.class, defaultValue); }
    public float decodeFloat(String key, float defaultValue) { return decode(key, Float.class, defaultValue); }
    public double decodeDouble(String key, double defaultValue) { return decode(key, Double.class, defaultValue); }
    public boolean decodeBool(String key, boolean defaultValue) { return decode(key, Boolean.class, defaultValue); }

    /** A key stored under another type reads as the default. */
    private synchronized <T> T decode(String key, Class<T> type, T defaultValue) {
        Object v = values.get(key);
        return type.isInstance(v) ? type.cast(v) : defaultValue;
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public synchronized String[] allKeys() {
        return values.keySet().toArray(new String[0]);
    }

    public synchronized void removeValueForKey(String key) {
        if (values.remove(key) != null) save();
    }

    public synchronized void removeValuesForKeys(String[] keys) {
        for (String key : keys) values.remove(key);
        save();
    }

    public synchronized void clearAll() {
        values.clear();
        save();
    }

    /** Bytes the stored values take in the file. */
    public synchronized long actualSize() {
        return file.length();
    }

    /** Size of the file as MMKV maps it: whole pages, at least one. */
    public synchronized long totalSize() {
        return Math.max(1, (file.length() + PAGE_SIZE - 1) / PAGE_SIZE) * PAGE_SIZE;
    }

    private synchronized boolean put(String key, Object value) {
        values.put(key, value);
        return save();
    }

    private boolean save() {
        Properties stored = new Properties();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            stored.setProperty(e.getKey(), format(e.getValue()));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            stored.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Each value is kept as a type letter and its text, e.g. "I:42" or "S:hello". */
    private static String format(Object v) {
        char type = v instanceof String ? 'S' : v instanceof Integer ? 'I' : v instanceof Long ? 'L'
                : v instanceof Float ? 'F' : v instanceof Double ? 'D' : 'B';
        return type + ":" + v;
    }

    private static Object parse(String s) {
        String text = s.substring(2);
        switch (s.charAt(0)) {
            case 'S': return text;
            case 'I': return Integer.valueOf(text);
            case 'L': return Long.valueOf(text);
            case 'F': return Float.valueOf(text);
            case 'D': return Double.valueOf(text);
            default: return Boolean.valueOf(text);
        }
    }
}
