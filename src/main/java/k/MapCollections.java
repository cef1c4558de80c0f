/*
 * Gives an array-backed map its standard collection views without copying. There is one EntrySet,
 * one KeySet and one values collection, each made on first request and then reused. Every view and
 * iterator goes back to the nine abstract col* methods, so a subclass only has to expose
 * index-based reads, writes and removals. ViewIterator serves all three views and chooses what it
 * yields by offset. Removing through an iterator or a view changes the map underneath.
 */
package k;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * The entry, key and value views of an array-backed map, as androidx.collection's MapCollections
 * gives them (package-private in the served library). The views read and write the map through the
 * abstract methods; colGetEntry reads an entry's key (offset 0) or value (offset 1).
 */
public abstract class MapCollections {
    /**
     * These are made lazily by the getters at the end and then reused, so repeated calls return
     * the same view object.
     */
    private Set entrySet;
    private Set keySet;
    private Collection values;

    protected abstract void colClear();

    protected abstract Object colGetEntry(int index, int offset);

    protected abstract Map colGetMap();

    protected abstract int colGetSize();

    protected abstract int colIndexOfKey(Object key);

    protected abstract int colIndexOfValue(Object value);

    protected abstract void colPut(Object key, Object value);

    protected abstract void colRemoveAt(int index);

    protected abstract Object colSetValue(int index, Object value);

    /**
     * Walks the keys (offset 0), the values (offset 1) or the entries (offset -1); an entry is the
     * iterator itself, valid until the next step, and reads and writes the map.
     */
    final class ViewIterator implements Iterator, Map.Entry {
        private final int offset;
        /**
         * The size is read once when the iterator is made, and only this iterator's own remove()
         * lowers it. hasNext() therefore counts only removals made through the iterator.
         */
        private int size = colGetSize();
        /**
         * The index starts before the first entry, and next() moves it forward before reading.
         */
        private int index = -1;
        /**
         * This flag is set by next() and cleared by remove(). Entry access or a second remove()
         * needs a next() call in between.
         */
        private boolean valid;

        ViewIterator(int offset) {
            this.offset = offset;
        }

        @Override
        public boolean hasNext() {
            return index + 1 < size;
        }

        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            index++;
            valid = true;
            // For the entry set the iterator itself is returned, so each key or value read goes
            // through whatever index it holds at the time.
            return offset < 0 ? this : colGetEntry(index, offset);
        }

        @Override
        public void remove() {
            checkValid();
            colRemoveAt(index);
            // Stepping back makes the next next() land on the entry that shifted into the removed
            // slot. Example: removing index 2 of 5 leaves index 1 and size 4, so next() reads the
            // former index 3, now at index 2.
            index--;
            size--;
            valid = false;
        }

        private void checkValid() {
            if (!valid) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
        }

        @Override
        public Object getKey() {
            checkValid();
            return colGetEntry(index, 0);
        }

        @Override
        public Object getValue() {
            checkValid();
            return colGetEntry(index, 1);
        }

        @Override
        public Object setValue(Object object) {
            checkValid();
            return colSetValue(index, object);
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by key and value, so an entry of any Map.Entry type can match. Like the
            // getters, it needs a current entry.
            return o instanceof Map.Entry && Objects.equals(((Map.Entry) o).getKey(), getKey())
                    && Objects.equals(((Map.Entry) o).getValue(), getValue());
        }

        @Override
        public int hashCode() {
            // The hash follows the Map.Entry rule: the key hash XOR the value hash, with null
            // counted as 0.
            return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
        }

        @Override
        public String toString() {
            return getKey() + "=" + getValue();
        }
    }

    final class EntrySet extends AbstractSet {
        @Override
        public Iterator iterator() {
            return new ViewIterator(-1);
        }

        @Override
        public int size() {
            return colGetSize();
        }

        @Override
        public void clear() {
            colClear();
        }

        @Override
        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry entry = (Map.Entry) o;
            // The key is looked up first and then the stored value is compared, so an entry with
            // the right key but a different value is not contained.
            int index = colIndexOfKey(entry.getKey());
            return index >= 0 && Objects.equals(colGetEntry(index, 1), entry.getValue());
        }

        @Override
        public boolean addAll(Collection collection) {
            // Every element must be a Map.Entry, or the cast fails. colPut overwrites the value of
            // an existing key, so only a change in size makes this return true.
            int oldSize = colGetSize();
            for (Object object : collection) {
                Map.Entry entry = (Map.Entry) object;
                colPut(entry.getKey(), entry.getValue());
            }
            return oldSize != colGetSize();
        }

        // The entries are the iterator itself, so they can't be gathered into an array.
        @Override
        public Object[] toArray() {
            // Use iteration instead: each element it yields is the live iterator, not a copy.
            throw new UnsupportedOperationException();
        }

        @Override
        public Object[] toArray(Object[] array) {
            throw new UnsupportedOperationException();
        }
    }

    /** The keys (offset 0) or the values (offset 1); removing one removes its entry. */
    class PartCollection extends AbstractCollection {
        private final int offset;

        PartCollection(int offset) {
            this.offset = offset;
        }

        private int indexOf(Object object) {
            // Offset 0 searches through the map's key lookup, and offset 1 searches the values.
            return offset == 0 ? colIndexOfKey(object) : colIndexOfValue(object);
        }

        @Override
        public Iterator iterator() {
            return new ViewIterator(offset);
        }

        @Override
        public int size() {
            return colGetSize();
        }

        @Override
        public void clear() {
            colClear();
        }

        @Override
        public boolean contains(Object object) {
            return indexOf(object) >= 0;
        }

        @Override
        public boolean remove(Object object) {
            // One call removes one entry: the one at the index the lookup returns, together with
            // its key and value.
            int index = indexOf(object);
            if (index >= 0) {
                colRemoveAt(index);
                return true;
            }
            return false;
        }
    }

    /** The keys, which compare as a set. */
    final class KeySet extends PartCollection implements Set {
        KeySet() {
            super(0);
        }

        @Override
        public boolean equals(Object object) {
            // This is equal to any Set of the same size that contains every key, which is the
            // Set.equals rule.
            return object == this || object instanceof Set && size() == ((Set) object).size() && containsAll((Set) object);
        }

        @Override
        public int hashCode() {
            int result = 0;
            // Summing the keys' hash codes, with null as 0, gives Set.hashCode. Because it is a
            // sum, the order of the walk does not matter.
            for (int n = colGetSize() - 1; n >= 0; n--) {
                result += Objects.hashCode(colGetEntry(n, 0));
            }
            return result;
        }
    }

    /** Removes every key of the collection from the map; true when it changed. */
    public static boolean removeAllHelper(Map map, Collection collection) {
        // Sizes are compared before and after. Keys absent from the map change nothing, and a key
        // repeated in the collection removes only one entry.
        int oldSize = map.size();
        for (Object key : collection) {
            map.remove(key);
        }
        return oldSize != map.size();
    }

    public Set getEntrySet() {
        if (entrySet == null) {
            entrySet = new EntrySet();
        }
        return entrySet;
    }

    public Set getKeySet() {
        if (keySet == null) {
            keySet = new KeySet();
        }
        return keySet;
    }

    public Collection getValues() {
        if (values == null) {
            // Offset 1 makes both lookups and iteration work on the values.
            values = new PartCollection(1);
        }
        return values;
    }
}
