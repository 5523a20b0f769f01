/*
 * Stores String keys and values in insertion order and, through removeEldestEntry, evicts the
 * earliest inserted entry whenever an insert leaves more than maxSize entries. Each Object-typed
 * override answers false, null or the given default for a non-String key, and otherwise casts and
 * forwards to a String overload that calls the LinkedHashMap method through super.
 */
package com.renvora.plugin.ops;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Insertion-ordered map that drops its eldest entry once it holds more than maxSize entries.
 */
public final class BoundedLinkedHashMap extends LinkedHashMap {

    /**
     * Cap checked after each insert; with zero or a negative value every put removes the entry it
     * just added, since a size of 1 already exceeds it.
     */
    final int maxSize;

    public BoundedLinkedHashMap(int maxSize) {
        // false selects insertion order, so reads and re-puts of an existing key keep its
        // position, and eviction takes the earliest inserted key still present.
        super(16, 0.75f, false);
        this.maxSize = maxSize;
    }

    @Override
    public final boolean containsKey(Object o) {
        // A non-String probe, null included, answers false without touching the table; the cast
        // binds the call to containsKey(String) instead of recursing into this method.
        if (!(o instanceof String)) {
            return false;
        }
        return containsKey((String) o);
    }

    @Override
    public final boolean containsValue(Object o) {
        if (!(o instanceof String)) {
            return false;
        }
        return containsValue((String) o);
    }

    @Override
    public final Set<Map.Entry<String, String>> entrySet() {
        return getEntries();
    }

    /**
     * Goes to super directly, because calling entrySet here would loop back through the final
     * override that delegates to this method.
     */
    public Set<Map.Entry<String, String>> getEntries() {
        return super.entrySet();
    }

    public Set<String> getKeys() {
        return super.keySet();
    }

    @Override
    public final Object getOrDefault(Object o, Object defaultValue) {
        if (!(o instanceof String)) {
            return defaultValue;
        }
        // Both casts make the call bind to getOrDefault(String, String).
        return getOrDefault((String) o, (String) defaultValue);
    }

    public int getSize() {
        return super.size();
    }

    public Collection<String> getValues() {
        return super.values();
    }

    @Override
    public final Set<String> keySet() {
        return getKeys();
    }

    @Override
    public boolean removeEldestEntry(Map.Entry entry) {
        // LinkedHashMap calls this after each insertion. With maxSize 2, putting a, b, c makes
        // size 3 > 2, so a is dropped and b, c remain. Overwriting an existing key leaves the size
        // unchanged and evicts nothing.
        return size() > this.maxSize;
    }

    @Override
    public final int size() {
        return getSize();
    }

    @Override
    public final Collection<String> values() {
        return getValues();
    }

    public boolean containsKey(String key) {
        return super.containsKey(key);
    }

    public boolean containsValue(String value) {
        return super.containsValue(value);
    }

    @Override
    public final String get(Object o) {
        if (!(o instanceof String)) {
            return null;
        }
        // A non-String or null key yields null, the same result as a missing key; the cast selects
        // get(String).
        return get((String) o);
    }

    public final String getOrDefault(Object o, String defaultValue) {
        if (!(o instanceof String)) {
            return defaultValue;
        }
        return getOrDefault((String) o, defaultValue);
    }

    @Override
    public final String remove(Object o) {
        if (!(o instanceof String)) {
            return null;
        }
        return remove((String) o);
    }

    public String get(String key) {
        return (String) super.get(key);
    }

    public String getOrDefault(String key, String defaultValue) {
        return (String) super.getOrDefault(key, defaultValue);
    }

    public String remove(String key) {
        return (String) super.remove(key);
    }

    @Override
    public final boolean remove(Object o, Object value) {
        // Removes only when both arguments are Strings and the key currently maps to an equal
        // value; a null value fails the check and returns false without calling super.
        if (!(o instanceof String)) {
            return false;
        }
        if (!(value instanceof String)) {
            return false;
        }
        return remove((String) o, (String) value);
    }

    public boolean remove(String key, String value) {
        return super.remove(key, value);
    }
}
