/*
 * Stores a small map in two arrays and finds keys by binary search over sorted hash codes instead
 * of hash buckets. put finds the slot with indexOf, grows the arrays when full and shifts later
 * entries right. removeAt shifts entries left and clears the freed tail, and clear swaps in the
 * shared empty arrays. Entries with equal hashes lie side by side, and indexOf walks that run and
 * uses equals to tell the keys apart. MapCollections can drive it through indexOfKey,
 * indexOfValue, setValueAt and removeAt.
 */
package k;

import java.util.Map;

/**
 * A map kept in two arrays, as androidx.collection.SimpleArrayMap keeps it (whose internals the
 * served library keeps package-private): the keys' hash codes sorted in hashes, and the keys and
 * values interleaved in array (key of entry n at 2n, its value at 2n + 1). size is the number of
 * entries.
 */
public class SimpleArrayMap {
    /**
     * Empty maps share these zero-length arrays and allocate nothing. put always grows the arrays
     * before it writes.
     */
    private static final int[] EMPTY_HASHES = new int[0];
    private static final Object[] EMPTY_ARRAY = new Object[0];

    int[] hashes;
    Object[] array;
    int size;

    public SimpleArrayMap() {
        hashes = EMPTY_HASHES;
        array = EMPTY_ARRAY;
    }

    public SimpleArrayMap(int capacity) {
        // Capacity counts entries, and array gets two slots for each one. Example: a capacity of 3
        // gives hashes a length of 3 and array a length of 6.
        hashes = capacity == 0 ? EMPTY_HASHES : new int[capacity];
        array = capacity == 0 ? EMPTY_ARRAY : new Object[capacity << 1];
    }

    public SimpleArrayMap(SimpleArrayMap map) {
        this();
        // A null source gives an empty map. Otherwise room is reserved once, and each entry goes
        // in through put, which keeps hashes sorted.
        if (map != null) {
            ensureCapacity(map.size);
            for (int n = 0; n < map.size; n++) {
                put(map.array[n << 1], map.array[(n << 1) + 1]);
            }
        }
    }

    /** Index of the key with this hash, or the bitwise complement of where it would go. */
    private int indexOf(Object key, int hash) {
        int size = this.size;
        if (size == 0) {
            // ~0 is -1, the complement of 0, meaning the key would go at index 0.
            return ~0;
        }
        int lo = 0;
        int hi = size - 1;
        int index = ~0;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even when lo + hi passes
            // Integer.MAX_VALUE.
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
            // When no hash is equal, lo is where the hash keeps the array sorted, and it is
            // complemented so the result is negative. Example: with hashes [3, 9] and hash 5, lo
            // ends at 1 and the method returns -2.
            return ~lo;
        }
        // A null key matches only a stored null; any other key is matched with equals.
        if (key == null ? array[index << 1] == null : key.equals(array[index << 1])) {
            return index;
        }
        // Equal hashes sit side by side: look after and before the one found.
        int end;
        for (end = index + 1; end < size && hashes[end] == hash; end++) {
            if (key == null ? array[end << 1] == null : key.equals(array[end << 1])) {
                return end;
            }
        }
        for (int n = index - 1; n >= 0 && hashes[n] == hash; n--) {
            if (key == null ? array[n << 1] == null : key.equals(array[n << 1])) {
                return n;
            }
        }
        // The hash matched but no key did, so a new entry goes right after the run of equal
        // hashes, at end.
        return ~end;
    }

    /** The index of the key, or a negative number when it is absent. */
    public int indexOfKey(Object key) {
        // A null key hashes as 0, the same hash put uses, so a null key can be stored and found.
        return indexOf(key, key == null ? 0 : key.hashCode());
    }

    /** The index of the first entry holding the value, or -1. */
    int indexOfValue(Object value) {
        // Values sit in the odd slots, and n >> 1 turns a slot back into an entry index; example:
        // slot 5 is entry 2. The search is linear in size.
        for (int n = 1; n < size << 1; n += 2) {
            if (value == null ? array[n] == null : value.equals(array[n])) {
                return n >> 1;
            }
        }
        return -1;
    }

    public void ensureCapacity(int minimumCapacity) {
        // The arrays only grow; a smaller request leaves them as they are. Only the first size
        // entries are copied.
        if (hashes.length < minimumCapacity) {
            int[] newHashes = new int[minimumCapacity];
            Object[] newArray = new Object[minimumCapacity << 1];
            System.arraycopy(hashes, 0, newHashes, 0, size);
            System.arraycopy(array, 0, newArray, 0, size << 1);
            hashes = newHashes;
            array = newArray;
        }
    }

    public Object get(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? array[(index << 1) + 1] : null;
    }

    public Object put(Object key, Object value) {
        int hash = key == null ? 0 : key.hashCode();
        int index = indexOf(key, hash);
        if (index >= 0) {
            return setValueAt(index, value);
        }
        index = ~index;
        if (size >= hashes.length) {
            // Growth runs from empty to 4, from 4 to 8, and then by half each time. Example: size
            // 8 grows to 12, and 12 grows to 18.
            ensureCapacity(size >= 8 ? size + (size >> 1) : (size >= 4 ? 8 : 4));
        }
        if (index < size) {
            // Inserting before the end moves the later hashes and key-value pairs one place right,
            // so the hashes stay sorted.
            System.arraycopy(hashes, index, hashes, index + 1, size - index);
            System.arraycopy(array, index << 1, array, (index + 1) << 1, (size - index) << 1);
        }
        hashes[index] = hash;
        array[index << 1] = key;
        array[(index << 1) + 1] = value;
        size++;
        return null;
    }

    /** Removes the entry at the index and returns its value. */
    public Object removeAt(int index) {
        // The index must be below size. The arrays keep their length after a removal.
        Object old = array[(index << 1) + 1];
        int last = size - 1;
        if (index < last) {
            System.arraycopy(hashes, index + 1, hashes, index, last - index);
            System.arraycopy(array, (index + 1) << 1, array, index << 1, (last - index) << 1);
        }
        // After the shift the last pair is a leftover, so nulling it drops the map's references to
        // the removed key and value.
        array[last << 1] = null;
        array[(last << 1) + 1] = null;
        size = last;
        return old;
    }

    /** Replaces the value at the index and returns the old one. */
    public Object setValueAt(int index, Object value) {
        // Example: index 2 has its key in slot 4 and its value in slot 5.
        int n = (index << 1) + 1;
        Object old = array[n];
        array[n] = value;
        return old;
    }

    public Object remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    public void clear() {
        // The arrays are dropped rather than emptied, so the next put starts again at capacity 4.
        hashes = EMPTY_HASHES;
        array = EMPTY_ARRAY;
        size = 0;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size <= 0;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Map) || ((Map) object).size() != size) {
            return false;
        }
        Map map = (Map) object;
        for (int n = 0; n < size; n++) {
            Object key = array[n << 1];
            Object value = array[(n << 1) + 1];
            Object other = map.get(key);
            // A null value also needs containsKey, to tell a stored null apart from a key the
            // other map lacks.
            if (value == null ? other != null || !map.containsKey(key) : !value.equals(other)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        for (int n = 0; n < size; n++) {
            Object value = array[(n << 1) + 1];
            // The stored hash already equals the key's hash code, or 0 for null. Summing key hash
            // XOR value hash over all entries gives Map.hashCode.
            result += hashes[n] ^ (value == null ? 0 : value.hashCode());
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int n = 0; n < size; n++) {
            if (n > 0) {
                sb.append(", ");
            }
            sb.append(array[n << 1]).append('=').append(array[(n << 1) + 1]);
        }
        return sb.append('}').toString();
    }
}
