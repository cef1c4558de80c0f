package k;

import java.util.Map;

/**
 * A map kept in two arrays, as androidx.collection.SimpleArrayMap keeps it (whose internals the
 * served library keeps package-private): the keys' hash codes sorted in hashes, and the keys and
 * values interleaved in e (key of entry n at 2n, its value at 2n + 1). i is the number of entries.
 */
public class g_2 {
    private static final int[] EMPTY_HASHES = new int[0];
    private static final Object[] EMPTY_ARRAY = new Object[0];

    int[] hashes;
    Object[] e;
    int i;

    public g_2() {
        hashes = EMPTY_HASHES;
        e = EMPTY_ARRAY;
    }

    public g_2(int capacity) {
        hashes = capacity == 0 ? EMPTY_HASHES : new int[capacity];
        e = capacity == 0 ? EMPTY_ARRAY : new Object[capacity << 1];
    }

    public g_2(g_2 map) {
        this();
        if (map != null) {
            d(map.i);
            for (int n = 0; n < map.i; n++) {
                put(map.e[n << 1], map.e[(n << 1) + 1]);
            }
        }
    }

    /** Index of the key with this hash, or the bitwise complement of where it would go. */
    private int indexOf(Object key, int hash) {
        int size = i;
        if (size == 0) {
            return ~0;
        }
        int lo = 0;
        int hi = size - 1;
        int index = ~0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (hashes[mid] < hash) {
                lo = mid + 1;
            } else if (hashes[mid] > hash) {
                hi = mid - 1;
            } else {
                index = mid;
                break;
            }
        }
        if (index < 0) {
            return ~lo;
        }
        if (key == null ? e[index << 1] == null : key.equals(e[index << 1])) {
            return index;
        }
        // Equal hashes sit side by side: look after and before the one found.
        int end;
        for (end = index + 1; end < size && hashes[end] == hash; end++) {
            if (key == null ? e[end << 1] == null : key.equals(e[end << 1])) {
                return end;
            }
        }
        for (int n = index - 1; n >= 0 && hashes[n] == hash; n--) {
            if (key == null ? e[n << 1] == null : key.equals(e[n << 1])) {
                return n;
            }
        }
        return ~end;
    }

    /** indexOfKey: the index of the key, or a negative number when it is absent. */
    public int g(Object key) {
        return indexOf(key, key == null ? 0 : key.hashCode());
    }

    /** indexOfValue: the index of the first entry holding the value, or -1. */
    int i(Object value) {
        for (int n = 1; n < i << 1; n += 2) {
            if (value == null ? e[n] == null : value.equals(e[n])) {
                return n >> 1;
            }
        }
        return -1;
    }

    /** ensureCapacity */
    public void d(int minimumCapacity) {
        if (hashes.length < minimumCapacity) {
            int[] newHashes = new int[minimumCapacity];
            Object[] newArray = new Object[minimumCapacity << 1];
            System.arraycopy(hashes, 0, newHashes, 0, i);
            System.arraycopy(e, 0, newArray, 0, i << 1);
            hashes = newHashes;
            e = newArray;
        }
    }

    public Object get(Object key) {
        int index = g(key);
        return index >= 0 ? e[(index << 1) + 1] : null;
    }

    public Object put(Object key, Object value) {
        int hash = key == null ? 0 : key.hashCode();
        int index = indexOf(key, hash);
        if (index >= 0) {
            return m(index, value);
        }
        index = ~index;
        if (i >= hashes.length) {
            d(i >= 8 ? i + (i >> 1) : (i >= 4 ? 8 : 4));
        }
        if (index < i) {
            System.arraycopy(hashes, index, hashes, index + 1, i - index);
            System.arraycopy(e, index << 1, e, (index + 1) << 1, (i - index) << 1);
        }
        hashes[index] = hash;
        e[index << 1] = key;
        e[(index << 1) + 1] = value;
        i++;
        return null;
    }

    /** removeAt: removes the entry at the index and returns its value. */
    public Object l(int index) {
        Object old = e[(index << 1) + 1];
        int last = i - 1;
        if (index < last) {
            System.arraycopy(hashes, index + 1, hashes, index, last - index);
            System.arraycopy(e, (index + 1) << 1, e, index << 1, (last - index) << 1);
        }
        e[last << 1] = null;
        e[(last << 1) + 1] = null;
        i = last;
        return old;
    }

    /** setValueAt: replaces the value at the index and returns the old one. */
    public Object m(int index, Object value) {
        int n = (index << 1) + 1;
        Object old = e[n];
        e[n] = value;
        return old;
    }

    public Object remove(Object key) {
        int index = g(key);
        return index >= 0 ? l(index) : null;
    }

    public void clear() {
        hashes = EMPTY_HASHES;
        e = EMPTY_ARRAY;
        i = 0;
    }

    public int size() {
        return i;
    }

    public boolean isEmpty() {
        return i <= 0;
    }

    public boolean containsKey(Object key) {
        return g(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return i(value) >= 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Map) || ((Map) object).size() != i) {
            return false;
        }
        Map map = (Map) object;
        for (int n = 0; n < i; n++) {
            Object key = e[n << 1];
            Object value = e[(n << 1) + 1];
            Object other = map.get(key);
            if (value == null ? other != null || !map.containsKey(key) : !value.equals(other)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        for (int n = 0; n < i; n++) {
            Object value = e[(n << 1) + 1];
            result += hashes[n] ^ (value == null ? 0 : value.hashCode());
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int n = 0; n < i; n++) {
            if (n > 0) {
                sb.append(", ");
            }
            sb.append(e[n << 1]).append('=').append(e[(n << 1) + 1]);
        }
        return sb.append('}').toString();
    }
}
