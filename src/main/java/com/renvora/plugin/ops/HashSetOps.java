/*
 * Keeps a process-wide registry of string sets keyed by id, each wrapped in a SetHolder that
 * carries its own lock, size limit and storage settings. create builds and registers a set, and
 * until then every other call on that id returns a failure value (false, -1, true for isEmpty, or
 * "[]"). Mutating calls lock the holder, change the set and trim it to its limit. When the holder
 * has a storage type and key, they then write the whole set back as a JSON array string to MMKV or
 * SharedPreferences. The explicit MMKV and SP methods read or write any given key without touching
 * the holder's own storage settings.
 */
package com.renvora.plugin.ops;

import kotlin.collections.CollectionsKt;

import com.blankj.utilcode.util.SPUtils;
import com.tencent.mmkv.MMKV;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import kotlin.text.StringsKt;

/**
 * 按名称管理的字符串集合。
 * 支持：
 * - 无序或按插入顺序的集合
 * - 可选的最大容量（超出时移除最早插入的元素）
 * - 每个集合单独加锁
 * - MMKV / SP 持久化
 */
public final class HashSetOps {

    private static final String PERSIST_NONE = "none";
    private static final String PERSIST_MMKV = "mmkv";
    private static final String PERSIST_SP = "sp";

    public static final HashSetOps INSTANCE = new HashSetOps();

    /**
     * Registry shared by all callers; lookups take no lock, and each holder's contents are guarded
     * by that holder's own lock.
     */
    private static final ConcurrentHashMap<String, SetHolder> sets = new ConcurrentHashMap<>();

    private HashSetOps() {
    }

    /**
     * Shorthand for an unordered, unbounded set held only in memory.
     */
    public boolean create(String setId) {
        return create(setId, false, 0, PERSIST_NONE, null, null);
    }

    /**
     * An id already present returns true and keeps the existing holder, so the new arguments are
     * ignored. An empty persistKey or storageName is stored as null: a null key makes
     * shouldPersist false, and a null storage name selects the default MMKV or SP store.
     */
    public boolean create(String setId, boolean ordered, int maxSize, String persistType, String persistKey, String storageName) {
        if (setId == null || setId.isEmpty()) return false;
        if (sets.containsKey(setId)) return true;
        try {
            String type = normalizePersistType(persistType);
            // A size limit needs insertion order to know which value is oldest, so maxSize 3 with
            // ordered false still gives an ordered set, and isOrdered later reports true.
            boolean trackOrder = ordered || maxSize > 0;
            Set<String> set = buildSet(trackOrder, maxSize);
            SetHolder holder = new SetHolder(set, trackOrder, maxSize, type,
                    (persistKey == null || persistKey.length() <= 0) ? null : persistKey,
                    (storageName == null || storageName.length() <= 0) ? null : storageName);
            // Loading happens once at creation, before the holder is in the map, so no add can
            // save over the stored contents first and a failed load registers nothing.
            if (holder.shouldPersist()) loadInternal(holder);
            // Of two creates racing on one id, the first holder stays.
            sets.putIfAbsent(setId, holder);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * A null value is stored as the empty string, here and in remove and contains. A value already
     * present returns false and skips the save; otherwise the whole set is rewritten to storage
     * after trimming.
     */
    public boolean add(String setId, String value) {
        if (setId == null || setId.isEmpty()) return false;
        SetHolder holder = sets.get(setId);
        if (holder == null) return false;
        try {
            synchronized (holder.getLock()) {
                boolean added = holder.getSet().add(value == null ? "" : value);
                trimToMaxSize(holder);
                if (added && holder.shouldPersist()) saveInternal(holder);
                return added;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns how many array elements were new, or -1 for a missing id, empty input or unparsable
     * JSON. Parsing happens before any add, so bad JSON leaves the set as it was, and non-string
     * elements are coerced to strings. The count ignores eviction: with maxSize 3 holding a, b, c,
     * adding ["d","e"] returns 2 and leaves c, d, e.
     */
    public int addAll(String setId, String jsonArray) {
        if (setId == null || setId.isEmpty() || jsonArray == null || jsonArray.isEmpty()) return -1;
        SetHolder holder = sets.get(setId);
        if (holder == null) return -1;
        try {
            synchronized (holder.getLock()) {
                int count = 0;
                JSONArray arr = new JSONArray(jsonArray);
                for (int i = 0; i < arr.length(); i++) {
                    if (holder.getSet().add(arr.optString(i, ""))) count++;
                }
                trimToMaxSize(holder);
                // Saves even when no element was new, unlike add.
                if (holder.shouldPersist()) saveInternal(holder);
                return count;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Removing an absent value returns false and skips the save.
     */
    public boolean remove(String setId, String value) {
        if (setId == null || setId.isEmpty()) return false;
        SetHolder holder = sets.get(setId);
        if (holder == null) return false;
        try {
            synchronized (holder.getLock()) {
                boolean removed = holder.getSet().remove(value == null ? "" : value);
                if (removed && holder.shouldPersist()) saveInternal(holder);
                return removed;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean contains(String setId, String value) {
        if (setId == null || setId.isEmpty()) return false;
        SetHolder holder = sets.get(setId);
        if (holder == null) return false;
        try {
            synchronized (holder.getLock()) {
                return holder.getSet().contains(value == null ? "" : value);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * -1 separates a missing id from an empty set.
     */
    public int size(String setId) {
        if (setId == null || setId.isEmpty()) return -1;
        SetHolder holder = sets.get(setId);
        if (holder == null) return -1;
        try {
            synchronized (holder.getLock()) {
                return holder.getSet().size();
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * A missing id reads as empty.
     */
    public boolean isEmpty(String setId) {
        if (setId == null || setId.isEmpty()) return true;
        SetHolder holder = sets.get(setId);
        if (holder == null) return true;
        try {
            synchronized (holder.getLock()) {
                return holder.getSet().isEmpty();
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Ordered sets serialise oldest first, unordered ones in hash iteration order. Any failure
     * gives "[]", the same text as an empty set.
     */
    public String toJsonArray(String setId) {
        if (setId == null || setId.isEmpty()) return "[]";
        SetHolder holder = sets.get(setId);
        if (holder == null) return "[]";
        try {
            synchronized (holder.getLock()) {
                return setToJson(holder.getSet());
            }
        } catch (Exception ignored) {
            return "[]";
        }
    }

    /**
     * Writes "[]" to storage, which loadInternal treats as nothing stored, so a later load returns
     * false and leaves the in-memory set unchanged.
     */
    public boolean clear(String setId) {
        if (setId == null || setId.isEmpty()) return false;
        SetHolder holder = sets.get(setId);
        if (holder == null) return false;
        try {
            synchronized (holder.getLock()) {
                holder.getSet().clear();
                if (holder.shouldPersist()) saveInternal(holder);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Only unregisters the holder; data stored under its key stays, and a later create with the
     * same storage settings loads it again.
     */
    public boolean remove(String setId) {
        if (setId == null || setId.isEmpty()) return false;
        try {
            return sets.remove(setId) != null;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns false for a missing id, a holder without storage, or nothing stored; a successful
     * load replaces the current contents.
     */
    public boolean load(String setId) {
        if (setId == null || setId.isEmpty()) return false;
        SetHolder holder = sets.get(setId);
        if (holder == null || !holder.shouldPersist()) return false;
        try {
            synchronized (holder.getLock()) {
                return loadInternal(holder);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Forces a write of the current contents, which the mutating calls also do on their own.
     */
    public boolean save(String setId) {
        if (setId == null || setId.isEmpty()) return false;
        SetHolder holder = sets.get(setId);
        if (holder == null || !holder.shouldPersist()) return false;
        try {
            synchronized (holder.getLock()) {
                return saveInternal(holder);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Writes through MMKVOps under the given key, regardless of the holder's own storage type, key
     * and storage name.
     */
    public boolean saveToMmkv(String setId, String mmkvKey) {
        if (setId == null || setId.isEmpty() || mmkvKey == null || mmkvKey.isEmpty()) return false;
        SetHolder holder = sets.get(setId);
        if (holder == null) return false;
        try {
            synchronized (holder.getLock()) {
                return MMKVOps.INSTANCE.put(mmkvKey, setToJson(holder.getSet()));
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * An empty or "[]" value leaves the set as it is and returns false. Loaded values replace the
     * contents in memory only; nothing is written back to the holder's own storage.
     */
    public boolean loadFromMmkv(String setId, String mmkvKey) {
        if (setId == null || setId.isEmpty() || mmkvKey == null || mmkvKey.isEmpty()) return false;
        SetHolder holder = sets.get(setId);
        if (holder == null) return false;
        try {
            synchronized (holder.getLock()) {
                String json = MMKVOps.INSTANCE.get(mmkvKey, "");
                if (json.isEmpty() || "[]".equals(json)) return false;
                populateFromJson(holder, json);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * A non-empty spInstance is selected on SPStaticOps before the write; otherwise SPStaticOps is
     * used without selecting one. Returns true once put has been called, since put gives no
     * result.
     */
    public boolean saveToSp(String setId, String spKey, String spInstance) {
        if (setId == null || setId.isEmpty() || spKey == null || spKey.isEmpty()) return false;
        SetHolder holder = sets.get(setId);
        if (holder == null) return false;
        try {
            synchronized (holder.getLock()) {
                if (spInstance != null && !spInstance.isEmpty()) {
                    SPStaticOps.INSTANCE.setInstance(spInstance);
                }
                SPStaticOps.INSTANCE.put(spKey, setToJson(holder.getSet()));
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Same empty and "[]" handling as loadFromMmkv, and the loaded values likewise stay in memory
     * only.
     */
    public boolean loadFromSp(String setId, String spKey, String spInstance) {
        if (setId == null || setId.isEmpty() || spKey == null || spKey.isEmpty()) return false;
        SetHolder holder = sets.get(setId);
        if (holder == null) return false;
        try {
            synchronized (holder.getLock()) {
                if (spInstance != null && !spInstance.isEmpty()) {
                    SPStaticOps.INSTANCE.setInstance(spInstance);
                }
                String json = SPStaticOps.INSTANCE.get(spKey, "");
                if (json.isEmpty() || "[]".equals(json)) return false;
                populateFromJson(holder, json);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Reads a final field, so no lock is taken; isOrdered does the same.
     */
    public int getMaxSize(String setId) {
        if (setId == null || setId.isEmpty()) return -1;
        SetHolder holder = sets.get(setId);
        if (holder == null) return -1;
        return holder.getMaxSize();
    }

    public boolean isOrdered(String setId) {
        if (setId == null || setId.isEmpty()) return false;
        SetHolder holder = sets.get(setId);
        if (holder == null) return false;
        return holder.getOrdered();
    }

    /**
     * Reads the stored string for the holder's type and storage name, treating a null read as
     * empty. Returns false without touching the set when there is no key, the type is none, or the
     * value is empty or "[]".
     */
    private boolean loadInternal(SetHolder holder) throws JSONException {
        String key = holder.getPersistKey();
        if (key == null) return false;
        String json = "";
        if (PERSIST_MMKV.equals(holder.getPersistType())) {
            MMKV mmkv = resolveMmkv(holder.getStorageName());
            String value = mmkv.decodeString(key, "");
            json = value == null ? "" : value;
        } else if (PERSIST_SP.equals(holder.getPersistType())) {
            SPUtils sp = resolveSp(holder.getStorageName());
            String value = sp.getString(key, "");
            json = value == null ? "" : value;
        } else {
            return false;
        }
        if (json.isEmpty() || "[]".equals(json)) {
            return false;
        }
        populateFromJson(holder, json);
        return true;
    }

    /**
     * Serialises the full set and writes it under the holder's key. MMKV reports success from
     * encode, while SP put gives no result, so true is returned.
     */
    private boolean saveInternal(SetHolder holder) {
        String key = holder.getPersistKey();
        if (key == null) return false;
        String json = setToJson(holder.getSet());
        if (PERSIST_MMKV.equals(holder.getPersistType())) {
            MMKV mmkv = resolveMmkv(holder.getStorageName());
            return mmkv.encode(key, json);
        }
        if (PERSIST_SP.equals(holder.getPersistType())) {
            SPUtils sp = resolveSp(holder.getStorageName());
            sp.put(key, json);
            return true;
        }
        return false;
    }

    /**
     * Runs only for bounded ordered sets, whose first element in iteration order is the oldest
     * insert. Sets built with a limit already evict on insert, so this loop removes only what is
     * still above the limit, and it stops if no first element is found.
     */
    private void trimToMaxSize(SetHolder holder) {
        if (holder.getMaxSize() <= 0 || !holder.getOrdered()) return;
        while (holder.getSet().size() > holder.getMaxSize()) {
            String oldest = CollectionsKt.firstOrNull(holder.getSet());
            if (oldest == null) return;
            holder.getSet().remove(oldest);
        }
    }

    /**
     * Unordered sets use a concurrent key set; ordered ones wrap a LinkedHashSet. With a limit,
     * the backing LinkedHashMap keeps insertion order (access order false), so re-adding a value
     * does not move it. Its removeEldestEntry drops the oldest entry once size exceeds maxSize:
     * with maxSize 2, adding a, b, c leaves b, c.
     */
    private Set<String> buildSet(boolean ordered, int maxSize) {
        if (!ordered) {
            return ConcurrentHashMap.newKeySet();
        }
        if (maxSize <= 0) {
            return Collections.synchronizedSet(new LinkedHashSet<>());
        }
        return Collections.synchronizedSet(Collections.newSetFromMap(new LinkedHashMap<String, Boolean>(16, 0.75f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > maxSize;
            }
        }));
    }

    /**
     * Replaces rather than merges: the set is cleared before parsing, so a string that fails to
     * parse leaves it empty and the JSONException goes to the caller.
     */
    private void populateFromJson(SetHolder holder, String json) throws JSONException {
        holder.getSet().clear();
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++) {
            String value = arr.optString(i, "");
            holder.getSet().add(value);
        }
        trimToMaxSize(holder);
    }

    private String setToJson(java.util.Set<String> set) {
        JSONArray arr = new JSONArray();
        for (String item : set) arr.put(item);
        return arr.toString();
    }

    /**
     * Trims and lowercases the input, so " MMKV " becomes mmkv; null or any other text falls back
     * to none, which disables storage.
     */
    private String normalizePersistType(String value) {
        String v = value == null ? null : StringsKt.trim(value).toString().toLowerCase(Locale.ROOT);
        if (PERSIST_MMKV.equals(v)) return PERSIST_MMKV;
        if (PERSIST_SP.equals(v)) return PERSIST_SP;
        return PERSIST_NONE;
    }

    /**
     * A named store is opened in multi-process mode; no name uses the default store.
     */
    private MMKV resolveMmkv(String storageName) {
        if (storageName == null || storageName.isEmpty()) {
            return MMKV.defaultMMKV();
        }
        return MMKV.mmkvWithID(storageName, MMKV.MULTI_PROCESS_MODE);
    }

    private SPUtils resolveSp(String storageName) {
        if (storageName == null || storageName.isEmpty()) {
            return SPUtils.getInstance();
        }
        return SPUtils.getInstance(storageName);
    }

    /**
     * Per-set state fixed at creation, where only the set's contents change. The separate lock
     * object guards compound steps such as add, then trim, then save.
     */
    public static final class SetHolder {
        private final Object lock = new Object();
        private final Set<String> set;
        private final boolean ordered;
        private final int maxSize;
        private final String persistType;
        private final String persistKey;
        private final String storageName;

        public SetHolder(Set<String> set, boolean ordered, int maxSize, String persistType, String persistKey, String storageName) {
            this.set = set;
            this.ordered = ordered;
            this.maxSize = maxSize;
            this.persistType = persistType;
            this.persistKey = persistKey;
            this.storageName = storageName;
        }

        public Set<String> getSet() {
            return set;
        }

        public boolean getOrdered() {
            return ordered;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public String getPersistType() {
            return persistType;
        }

        public String getPersistKey() {
            return persistKey;
        }

        public String getStorageName() {
            return storageName;
        }

        public Object getLock() {
            return lock;
        }

        /**
         * True only for mmkv or sp with a non-empty key; create already turns an empty key into
         * null.
         */
        public boolean shouldPersist() {
            return !PERSIST_NONE.equals(persistType) && persistKey != null && !persistKey.isEmpty();
        }
    }
}
