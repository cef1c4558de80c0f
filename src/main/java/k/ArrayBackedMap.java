/*
 * Adds the full java.util.Map interface on top of SimpleArrayMap, whose size and interleaved
 * key/value array back every view. entrySet, keySet and values all come from one MapCollections
 * adapter built on first use. Its callbacks read entries by index and route writes and removals
 * back to this map, so the views and the map share one store.
 */
package k;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayBackedMap extends SimpleArrayMap implements Map {

    /**
     * Created by collections() on the first view request and reused for every later one.
     */
    MapCollections collections;

    public ArrayBackedMap(int capacity) {
        super(capacity);
    }

    public ArrayBackedMap(SimpleArrayMap simpleArrayMap) {
        super(simpleArrayMap);
    }

    public ArrayBackedMap() {
    }

    private MapCollections collections() {
        if (this.collections == null) {
            this.collections = new MapCollections() {
                @Override
                protected int colGetSize() {
                    // Views read the live entry count, so they follow later puts and removals.
                    return ArrayBackedMap.this.size;
                }

                @Override
                protected Object colGetEntry(int index, int offset) {
                    // Entries sit interleaved in array, so entry 2 with offset 1 reads array[5].
                    return ArrayBackedMap.this.array[(index << 1) + offset];
                }

                @Override
                protected Map colGetMap() {
                    return ArrayBackedMap.this;
                }

                @Override
                protected int colIndexOfKey(Object key) {
                    // Key and value lookups use the map's own index search, so views match entries
                    // exactly as the map does.
                    return ArrayBackedMap.this.indexOfKey(key);
                }

                @Override
                protected int colIndexOfValue(Object value) {
                    return ArrayBackedMap.this.indexOfValue(value);
                }

                @Override
                protected void colPut(Object key, Object value) {
                    ArrayBackedMap.this.put(key, value);
                }

                @Override
                protected void colRemoveAt(int index) {
                    ArrayBackedMap.this.removeAt(index);
                }

                @Override
                protected Object colSetValue(int index, Object value) {
                    return ArrayBackedMap.this.setValueAt(index, value);
                }

                @Override
                protected void colClear() {
                    ArrayBackedMap.this.clear();
                }
            };
        }
        return collections;
    }


    @Override
    public void putAll(Map map) {
        // Reserves room for the current size plus the incoming count before the puts; keys already
        // present are replaced, so that count can exceed the final size.
        ensureCapacity(size + map.size());
        for (Entry entry : (Set<Entry>) map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Set entrySet() {
        return collections().getEntrySet();
    }

    @Override
    public Set keySet() {
        return collections().getKeySet();
    }


    public boolean removeAllFrom(Collection collection) {
        // Delegates to MapCollections.removeAllHelper with this map as the target.
        return MapCollections.removeAllHelper(this, collection);
    }

    @Override
    public Collection values() {
        return collections().getValues();
    }
}
