/*
 * Keeps a process-wide registry of named String-to-String maps, each wrapped in a MapHolder that
 * carries its own lock, ordering flag, size cap and optional persistence target. A name must be
 * created first. Data operations look the holder up, return a fixed fallback (false, null, -1,
 * "[]" or "{}") for a blank or unknown name, and otherwise work inside synchronized(holder.lock),
 * turning exceptions into that same fallback. Changes made through put, putAll, remove and clear
 * trim capped maps and, when the holder persists, write the whole map as one JSON object to MMKV
 * or SPUtils under persistKey. The loadFrom and saveTo methods instead reach any key through
 * MMKVOps and SPStaticOps.
 */
package com.renvora.plugin.ops;

import com.blankj.utilcode.util.SPUtils;
import com.tencent.mmkv.MMKV;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HashMapOps
 * 按名称管理 Map<String, String>，并可选将结果持久化到 MMKV / SP。
 */
public final class HashMapOps {

    /**
     * Sole instance; the registry is static, so all state is shared regardless of which reference
     * is used.
     */
    public static final HashMapOps INSTANCE = new HashMapOps();
    /**
     * Map names to holders; the ConcurrentHashMap lets lookups run without a global lock, while
     * each holder's lock serializes work on that one map.
     */
    private static final ConcurrentHashMap<String, MapHolder> maps = new ConcurrentHashMap<>();
    /**
     * Canonical persistence types returned by normalizePersistType; only mmkv and sp lead to any
     * storage access.
     */
    private static final String PERSIST_NONE = "none";
    private static final String PERSIST_MMKV = "mmkv";
    private static final String PERSIST_SP = "sp";

    private HashMapOps() {
    }

    /**
     * Yields an unordered, uncapped, non-persistent map backed by ConcurrentHashMap.
     */
    public boolean create(String name) {
        return create(name, false, 0, PERSIST_NONE, null, null);
    }

    public boolean create(String name, boolean ordered, int maxSize, String persistType, String persistKey, String storageName) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // An existing name returns true without comparing settings, so the earlier configuration
        // stays in force.
        if (maps.containsKey(name)) {
            return true;
        }

        try {
            String normalizedType = normalizePersistType(persistType);
            // A positive cap forces ordering, because trimming drops the first key in iteration
            // order; ordered=false with maxSize=3 still yields an ordered capped map.
            boolean useOrdered = ordered || maxSize > 0;
            Map<String, String> map = buildMap(useOrdered, maxSize);
            // Blank key or storage names become null: a null key turns persistence off through
            // shouldPersist, and a null storage name selects the default MMKV or SP instance.
            String normalizedKey = (persistKey == null || persistKey.length() <= 0) ? null : persistKey;
            String normalizedStorage = (storageName == null || storageName.length() <= 0) ? null : storageName;

            MapHolder holder = new MapHolder(map, useOrdered, maxSize, normalizedType, normalizedKey, normalizedStorage);
            // The holder is registered after loading, so no put can be cleared by it. If loading
            // throws, this call returns false and the name stays unregistered.
            if (holder.shouldPersist()) {
                // Runs without holder.lock, since no other thread can reach the holder before it
                // is registered.
                loadInternal(holder);
            }
            // Of two creates racing on one name, the first holder stays.
            maps.putIfAbsent(name, holder);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unregisters the map but leaves its persisted JSON in place, so a later create with the same
     * persistKey loads it back.
     */
    public boolean remove(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            return maps.remove(name) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean clear(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return false;
        }

        try {
            // Clearing a persisting map writes "{}", which loadInternal later treats as nothing to
            // load.
            synchronized (holder.lock) {
                holder.map.clear();
                if (holder.shouldPersist()) {
                    saveInternal(holder);
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean containsKey(String name, String key) {
        // Empty keys are rejected here just as put refuses to store them.
        if (name == null || name.isEmpty() || key == null || key.isEmpty()) {
            return false;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return false;
        }

        try {
            synchronized (holder.lock) {
                return holder.map.containsKey(key);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean containsValue(String name, String value) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return false;
        }

        try {
            synchronized (holder.lock) {
                // Null is searched as "" because put and putAll store null values as empty
                // strings.
                return holder.map.containsValue(value == null ? "" : value);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public String get(String name, String key) {
        if (name == null || name.isEmpty() || key == null || key.isEmpty()) {
            return null;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return null;
        }

        try {
            synchronized (holder.lock) {
                return holder.map.get(key);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * -1 marks a blank or unknown name; 0 means the map was created without a cap.
     */
    public int getMaxSize(String name) {
        if (name == null || name.isEmpty()) {
            return -1;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return -1;
        }
        return holder.maxSize;
    }

    /**
     * Blank or unknown names and errors all report true, which cannot be told apart from a
     * genuinely empty map.
     */
    public boolean isEmpty(String name) {
        if (name == null || name.isEmpty()) {
            return true;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return true;
        }
        try {
            synchronized (holder.lock) {
                return holder.map.isEmpty();
            }
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isOrdered(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return false;
        }
        return holder.ordered;
    }

    /**
     * Order follows the backing map: insertion order for ordered maps, whatever ConcurrentHashMap
     * yields otherwise.
     */
    public String keys(String name) {
        if (name == null || name.isEmpty()) {
            return "[]";
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return "[]";
        }

        try {
            synchronized (holder.lock) {
                JSONArray arr = new JSONArray();
                for (String key : holder.map.keySet()) {
                    arr.put(key);
                }
                return arr.toString();
            }
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * Replaces contents from the holder's own target; when nothing, or only "{}", is stored it
     * returns false and leaves the map as it was.
     */
    public boolean load(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        MapHolder holder = maps.get(name);
        if (holder == null || !holder.shouldPersist()) {
            return false;
        }

        try {
            synchronized (holder.lock) {
                return loadInternal(holder);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean loadFromMmkv(String name, String key) {
        if (name == null || name.isEmpty() || key == null || key.isEmpty()) {
            return false;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return false;
        }

        try {
            synchronized (holder.lock) {
                // Reads any key through MMKVOps, whatever the holder's persistType; contents are
                // replaced only when the stored string is non-empty and not "{}".
                String json = MMKVOps.INSTANCE.get(key, "");
                if (json == null || json.length() == 0 || "{}".equals(json)) {
                    return false;
                }
                populateFromJson(holder, json);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean loadFromSp(String name, String key, String storageName) {
        if (name == null || name.isEmpty() || key == null || key.isEmpty()) {
            return false;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return false;
        }

        try {
            synchronized (holder.lock) {
                if (storageName != null && storageName.length() != 0) {
                    // A blank storageName skips the switch and reads through SPStaticOps as it
                    // currently stands.
                    SPStaticOps.INSTANCE.setInstance(storageName);
                }
                String json = SPStaticOps.INSTANCE.get(key, "");
                if (json == null || json.length() == 0 || "{}".equals(json)) {
                    return false;
                }
                populateFromJson(holder, json);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 插入或覆盖一个键值。
     *
     * @return true 表示本次是“新增键”；false 表示“覆盖已有键”或失败。
     */
    public boolean put(String name, String key, String value) {
        if (name == null || name.isEmpty() || key == null || key.isEmpty()) {
            return false;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return false;
        }

        try {
            synchronized (holder.lock) {
                // The stored value is never null, so a null oldValue means the key is new.
                // Example: on {a:"1"}, put a="2" returns false, while put b=null stores b="" and
                // returns true.
                String oldValue = holder.map.put(key, value == null ? "" : value);
                boolean created = oldValue == null;
                // Trimming comes before saving, so the persisted JSON never holds more than
                // maxSize entries.
                trimToMaxSize(holder);
                if (holder.shouldPersist()) {
                    // Each put rewrites the entire map to storage; if that write throws, the new
                    // value stays in memory but put returns false.
                    saveInternal(holder);
                }
                return created;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 从 JSON 对象（{ "k": "v", ... }）批量插入。
     *
     * @return 返回本次“新增键”的数量；失败返回 -1。
     */
    public int putAll(String name, String jsonString) {
        if (name == null || name.isEmpty() || jsonString == null || jsonString.isEmpty()) {
            return -1;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return -1;
        }

        try {
            synchronized (holder.lock) {
                // Parsing happens before any change, so malformed JSON returns -1 with the map
                // untouched.
                JSONObject obj = new JSONObject(jsonString);
                int added = 0;
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Counts keys that were absent before this call, even if the cap evicts them
                    // later: with maxSize 1, putAll {"a":"1","b":"2"} on an empty map returns 2
                    // but leaves one entry.
                    String oldValue = holder.map.put(key, obj.optString(key, ""));
                    if (oldValue == null) {
                        added++;
                    }
                }
                trimToMaxSize(holder);
                if (holder.shouldPersist()) {
                    saveInternal(holder);
                }
                return added;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean remove(String name, String key) {
        if (name == null || name.isEmpty() || key == null || key.isEmpty()) {
            return false;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return false;
        }

        try {
            synchronized (holder.lock) {
                // A null result means the key was absent, because values are never null; storage
                // is rewritten only when something was actually removed.
                boolean removed = holder.map.remove(key) != null;
                if (removed && holder.shouldPersist()) {
                    saveInternal(holder);
                }
                return removed;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes to the holder's configured target; a non-persisting holder returns false without
     * serializing.
     */
    public boolean save(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        MapHolder holder = maps.get(name);
        if (holder == null || !holder.shouldPersist()) {
            return false;
        }

        try {
            synchronized (holder.lock) {
                return saveInternal(holder);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean saveToMmkv(String name, String key) {
        if (name == null || name.isEmpty() || key == null || key.isEmpty()) {
            return false;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return false;
        }

        try {
            synchronized (holder.lock) {
                // Returns whatever MMKVOps.put reports, regardless of the holder's own persistence
                // settings.
                String json = mapToJson(holder.map);
                return MMKVOps.INSTANCE.put(key, json);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean saveToSp(String name, String key, String storageName) {
        if (name == null || name.isEmpty() || key == null || key.isEmpty()) {
            return false;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return false;
        }

        try {
            synchronized (holder.lock) {
                if (storageName != null && storageName.length() != 0) {
                    SPStaticOps.INSTANCE.setInstance(storageName);
                }
                String json = mapToJson(holder.map);
                // Reports true whenever put completes without an exception.
                SPStaticOps.INSTANCE.put(key, json);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * -1 for a blank or unknown name keeps that case distinct from an empty map, unlike isEmpty.
     */
    public int size(String name) {
        if (name == null || name.isEmpty()) {
            return -1;
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return -1;
        }
        try {
            synchronized (holder.lock) {
                return holder.map.size();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 将当前 Map 导出为 JSON 对象字符串（{ "key": "value" }）。
     */
    public String toJsonObject(String name) {
        if (name == null || name.isEmpty()) {
            return "{}";
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return "{}";
        }

        try {
            synchronized (holder.lock) {
                // Unknown names and errors both yield "{}", the same output as an empty map.
                return mapToJson(holder.map);
            }
        } catch (Exception e) {
            return "{}";
        }
    }

    public String values(String name) {
        if (name == null || name.isEmpty()) {
            return "[]";
        }
        MapHolder holder = maps.get(name);
        if (holder == null) {
            return "[]";
        }

        try {
            synchronized (holder.lock) {
                JSONArray arr = new JSONArray();
                for (String value : holder.map.values()) {
                    arr.put(value);
                }
                return arr.toString();
            }
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * ConcurrentHashMap rejects null keys and values, which is one reason callers swap null values
     * for "". Ordered maps are wrapped in synchronizedMap, with BoundedLinkedHashMap evicting on
     * insert when a cap is set.
     */
    private Map<String, String> buildMap(boolean ordered, int maxSize) {
        if (!ordered) {
            return new ConcurrentHashMap<String, String>();
        }
        if (maxSize <= 0) {
            return Collections.synchronizedMap(new LinkedHashMap<String, String>());
        }
        return Collections.synchronizedMap(new BoundedLinkedHashMap(maxSize));
    }

    private String normalizePersistType(String persistType) {
        // Case and surrounding spaces are ignored, so " MMKV " becomes mmkv; null or any other
        // text becomes none.
        String type = persistType == null ? null : persistType.trim().toLowerCase(Locale.ROOT);
        if (PERSIST_MMKV.equals(type)) {
            return PERSIST_MMKV;
        }
        if (PERSIST_SP.equals(type)) {
            return PERSIST_SP;
        }
        return PERSIST_NONE;
    }

    /**
     * Reads storage directly through MMKV or SPUtils rather than through MMKVOps or SPStaticOps;
     * false means nothing was loaded and the map is unchanged.
     */
    private boolean loadInternal(MapHolder holder) throws JSONException {
        if (holder.persistKey == null) {
            return false;
        }

        String json = "";
        if (PERSIST_MMKV.equals(holder.persistType)) {
            // A null storageName resolves to the default MMKV instance or the default SPUtils
            // instance.
            json = resolveMmkv(holder.storageName).decodeString(holder.persistKey, "");
        } else if (PERSIST_SP.equals(holder.persistType)) {
            json = resolveSp(holder.storageName).getString(holder.persistKey, "");
        } else {
            return false;
        }
        if (json == null || json.length() == 0 || "{}".equals(json)) {
            return false;
        }
        populateFromJson(holder, json);
        return true;
    }

    private void populateFromJson(MapHolder holder, String json) throws JSONException {
        // Clears before parsing, so malformed JSON throws after the map has already been emptied;
        // callers report that as false.
        holder.map.clear();
        JSONObject obj = new JSONObject(json);
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            holder.map.put(key, obj.optString(key, ""));
        }
        trimToMaxSize(holder);
    }

    private boolean saveInternal(MapHolder holder) throws JSONException {
        if (holder.persistKey == null) {
            return false;
        }
        String json = mapToJson(holder.map);
        if (PERSIST_MMKV.equals(holder.persistType)) {
            // The MMKV path returns encode's success flag, while the SP path reports true once put
            // returns.
            return resolveMmkv(holder.storageName).encode(holder.persistKey, json);
        }
        if (PERSIST_SP.equals(holder.persistType)) {
            resolveSp(holder.storageName).put(holder.persistKey, json);
            return true;
        }
        return false;
    }

    /**
     * Writes every entry as a string member in the map's iteration order; populateFromJson reads
     * the same shape back.
     */
    private String mapToJson(Map<String, String> map) throws JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            obj.put(entry.getKey(), entry.getValue());
        }
        return obj.toString();
    }

    /**
     * Removes the first key in iteration order until the size fits: maxSize 2 holding a, b, c
     * leaves b, c. Unordered or uncapped holders return at once, since a ConcurrentHashMap has no
     * first key to drop.
     */
    private void trimToMaxSize(MapHolder holder) {
        if (holder.maxSize <= 0 || !holder.ordered) {
            return;
        }
        while (holder.map.size() > holder.maxSize) {
            Iterator<String> iterator = holder.map.keySet().iterator();
            // Stops if the map reports too many entries yet yields none, so the loop cannot spin.
            if (!iterator.hasNext()) {
                return;
            }
            String eldestKey = iterator.next();
            holder.map.remove(eldestKey);
        }
    }

    private MMKV resolveMmkv(String storageName) {
        if (storageName == null || storageName.length() == 0) {
            // A named store is opened in MMKV multi-process mode, so other processes using the
            // same ID see these writes.
            return MMKV.defaultMMKV();
        }
        return MMKV.mmkvWithID(storageName, MMKV.MULTI_PROCESS_MODE);
    }

    private SPUtils resolveSp(String storageName) {
        if (storageName == null || storageName.length() == 0) {
            return SPUtils.getInstance();
        }
        return SPUtils.getInstance(storageName);
    }

    /**
     * Pairs one map with its fixed settings and the monitor that HashMapOps synchronizes on for
     * that map; all fields are final, so only the map's contents change after construction.
     */
    public static final class MapHolder {
        private final Map<String, String> map;
        private final boolean ordered;
        private final int maxSize;
        private final String persistType;
        private final String persistKey;
        private final String storageName;
        private final Object lock = new Object();

        public MapHolder(Map<String, String> map, boolean ordered, int maxSize, String persistType, String persistKey, String storageName) {
            this.map = map;
            this.ordered = ordered;
            this.maxSize = maxSize;
            this.persistType = persistType;
            this.persistKey = persistKey;
            this.storageName = storageName;
        }

        public final Object getLock() {
            return lock;
        }

        public final Map<String, String> getMap() {
            return map;
        }

        public final int getMaxSize() {
            return maxSize;
        }

        public final boolean getOrdered() {
            return ordered;
        }

        public final String getPersistKey() {
            return persistKey;
        }

        public final String getPersistType() {
            return persistType;
        }

        public final String getStorageName() {
            return storageName;
        }

        /**
         * True only for mmkv or sp together with a non-empty persistKey; type sp with a null key,
         * for example, gives false.
         */
        public final boolean shouldPersist() {
            return !PERSIST_NONE.equals(persistType) && persistKey != null && persistKey.length() > 0;
        }
    }
}
