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
 * abstract methods: a clear, b entry part (offset 0 key, 1 value), c the map, d size, e index of a
 * key, f index of a value, g put, h remove at, i set value at. l, m and n give the views.
 */
public abstract class f_2 {
    private Set entrySet;
    private Set keySet;
    private Collection values;

    protected abstract void a();

    protected abstract Object b(int index, int offset);

    protected abstract Map c();

    protected abstract int d();

    protected abstract int e(Object key);

    protected abstract int f(Object value);

    protected abstract void g(Object key, Object value);

    protected abstract void h(int index);

    protected abstract Object i(int index, Object value);

    /**
     * Walks the keys (offset 0), the values (offset 1) or the entries (offset -1); an entry is the
     * iterator itself, valid until the next step, and reads and writes the map.
     */
    final class ViewIterator implements Iterator, Map.Entry {
        private final int offset;
        private int size = d();
        private int index = -1;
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
            return offset < 0 ? this : b(index, offset);
        }

        @Override
        public void remove() {
            checkValid();
            h(index);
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
            return b(index, 0);
        }

        @Override
        public Object getValue() {
            checkValid();
            return b(index, 1);
        }

        @Override
        public Object setValue(Object object) {
            checkValid();
            return i(index, object);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Map.Entry && Objects.equals(((Map.Entry) o).getKey(), getKey())
                    && Objects.equals(((Map.Entry) o).getValue(), getValue());
        }

        @Override
        public int hashCode() {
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
            return d();
        }

        @Override
        public void clear() {
            a();
        }

        @Override
        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry entry = (Map.Entry) o;
            int index = e(entry.getKey());
            return index >= 0 && Objects.equals(b(index, 1), entry.getValue());
        }

        @Override
        public boolean addAll(Collection collection) {
            int oldSize = d();
            for (Object object : collection) {
                Map.Entry entry = (Map.Entry) object;
                g(entry.getKey(), entry.getValue());
            }
            return oldSize != d();
        }

        // The entries are the iterator itself, so they can't be gathered into an array.
        @Override
        public Object[] toArray() {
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
            return offset == 0 ? e(object) : f(object);
        }

        @Override
        public Iterator iterator() {
            return new ViewIterator(offset);
        }

        @Override
        public int size() {
            return d();
        }

        @Override
        public void clear() {
            a();
        }

        @Override
        public boolean contains(Object object) {
            return indexOf(object) >= 0;
        }

        @Override
        public boolean remove(Object object) {
            int index = indexOf(object);
            if (index >= 0) {
                h(index);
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
            return object == this || object instanceof Set && size() == ((Set) object).size() && containsAll((Set) object);
        }

        @Override
        public int hashCode() {
            int result = 0;
            for (int n = d() - 1; n >= 0; n--) {
                result += Objects.hashCode(b(n, 0));
            }
            return result;
        }
    }

    /** removeAllHelper: removes every key of the collection from the map; true when it changed. */
    public static boolean p(Map map, Collection collection) {
        int oldSize = map.size();
        for (Object key : collection) {
            map.remove(key);
        }
        return oldSize != map.size();
    }

    /** getEntrySet */
    public Set l() {
        if (entrySet == null) {
            entrySet = new EntrySet();
        }
        return entrySet;
    }

    /** getKeySet */
    public Set m() {
        if (keySet == null) {
            keySet = new KeySet();
        }
        return keySet;
    }

    /** getValues */
    public Collection n() {
        if (values == null) {
            values = new PartCollection(1);
        }
        return values;
    }
}
