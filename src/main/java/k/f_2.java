package k;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The entry, key and value views of an array-backed map, as androidx.collection's MapCollections
 * gives them (package-private in the served library). The views read and write the map through the
 * abstract methods: a clear, b entry part (offset 0 key, 1 value), c the map, d size, e index of a
 * key, f index of a value, g put, h remove at, i set value at. l, m and n give the views.
 */
public abstract class f_2 {
    private EntrySet entrySet;
    private KeySet keySet;
    private ValuesCollection values;

    protected abstract void a();

    protected abstract Object b(int index, int offset);

    protected abstract Map c();

    protected abstract int d();

    protected abstract int e(Object key);

    protected abstract int f(Object value);

    protected abstract void g(Object key, Object value);

    protected abstract void h(int index);

    protected abstract Object i(int index, Object value);

    /** Walks the keys (offset 0) or the values (offset 1). */
    final class ArrayIterator implements Iterator {
        private final int offset;
        private int size;
        private int index;
        private boolean canRemove;

        ArrayIterator(int offset) {
            this.offset = offset;
            this.size = d();
        }

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Object result = b(index, offset);
            index++;
            canRemove = true;
            return result;
        }

        @Override
        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException();
            }
            index--;
            size--;
            canRemove = false;
            h(index);
        }
    }

    /** Walks the entries; each entry it gives reads and writes the map. */
    final class MapIterator implements Iterator, Map.Entry {
        private int end;
        private int index;
        private boolean entryValid;

        MapIterator() {
            end = d() - 1;
            index = -1;
        }

        @Override
        public boolean hasNext() {
            return index < end;
        }

        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            index++;
            entryValid = true;
            return this;
        }

        @Override
        public void remove() {
            if (!entryValid) {
                throw new IllegalStateException();
            }
            h(index);
            index--;
            end--;
            entryValid = false;
        }

        @Override
        public Object getKey() {
            if (!entryValid) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
            return b(index, 0);
        }

        @Override
        public Object getValue() {
            if (!entryValid) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
            return b(index, 1);
        }

        @Override
        public Object setValue(Object object) {
            if (!entryValid) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
            return i(index, object);
        }

        @Override
        public boolean equals(Object o) {
            if (!entryValid) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry other = (Map.Entry) o;
            return equal(other.getKey(), b(index, 0)) && equal(other.getValue(), b(index, 1));
        }

        @Override
        public int hashCode() {
            if (!entryValid) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
            Object key = b(index, 0);
            Object value = b(index, 1);
            return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
        }

        @Override
        public String toString() {
            return getKey() + "=" + getValue();
        }
    }

    final class EntrySet implements Set {
        @Override
        public boolean add(Object object) {
            throw new UnsupportedOperationException();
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
            return index >= 0 && equal(b(index, 1), entry.getValue());
        }

        @Override
        public boolean containsAll(Collection collection) {
            for (Object object : collection) {
                if (!contains(object)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isEmpty() {
            return d() == 0;
        }

        @Override
        public Iterator iterator() {
            return new MapIterator();
        }

        @Override
        public boolean remove(Object object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeAll(Collection collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {
            return d();
        }

        @Override
        public Object[] toArray() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object[] toArray(Object[] array) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean equals(Object object) {
            return equalsSetHelper(this, object);
        }

        @Override
        public int hashCode() {
            int result = 0;
            for (int n = d() - 1; n >= 0; n--) {
                Object key = b(n, 0);
                Object value = b(n, 1);
                result += (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
            }
            return result;
        }
    }

    final class KeySet implements Set {
        @Override
        public boolean add(Object object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            a();
        }

        @Override
        public boolean contains(Object object) {
            return e(object) >= 0;
        }

        @Override
        public boolean containsAll(Collection collection) {
            return containsAllHelper(c(), collection);
        }

        @Override
        public boolean isEmpty() {
            return d() == 0;
        }

        @Override
        public Iterator iterator() {
            return new ArrayIterator(0);
        }

        @Override
        public boolean remove(Object object) {
            int index = e(object);
            if (index >= 0) {
                h(index);
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection collection) {
            return p(c(), collection);
        }

        @Override
        public boolean retainAll(Collection collection) {
            return retainAllHelper(c(), collection);
        }

        @Override
        public int size() {
            return d();
        }

        @Override
        public Object[] toArray() {
            return toArrayHelper(0);
        }

        @Override
        public Object[] toArray(Object[] array) {
            return toArrayHelper(array, 0);
        }

        @Override
        public boolean equals(Object object) {
            return equalsSetHelper(this, object);
        }

        @Override
        public int hashCode() {
            int result = 0;
            for (int n = d() - 1; n >= 0; n--) {
                Object key = b(n, 0);
                result += key == null ? 0 : key.hashCode();
            }
            return result;
        }
    }

    final class ValuesCollection implements Collection {
        @Override
        public boolean add(Object object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            a();
        }

        @Override
        public boolean contains(Object object) {
            return f(object) >= 0;
        }

        @Override
        public boolean containsAll(Collection collection) {
            for (Object object : collection) {
                if (!contains(object)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isEmpty() {
            return d() == 0;
        }

        @Override
        public Iterator iterator() {
            return new ArrayIterator(1);
        }

        @Override
        public boolean remove(Object object) {
            int index = f(object);
            if (index >= 0) {
                h(index);
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection collection) {
            int size = d();
            boolean changed = false;
            for (int n = 0; n < size; n++) {
                if (collection.contains(b(n, 1))) {
                    h(n);
                    n--;
                    size--;
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        public boolean retainAll(Collection collection) {
            int size = d();
            boolean changed = false;
            for (int n = 0; n < size; n++) {
                if (!collection.contains(b(n, 1))) {
                    h(n);
                    n--;
                    size--;
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        public int size() {
            return d();
        }

        @Override
        public Object[] toArray() {
            return toArrayHelper(1);
        }

        @Override
        public Object[] toArray(Object[] array) {
            return toArrayHelper(array, 1);
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    static boolean containsAllHelper(Map map, Collection collection) {
        for (Object key : collection) {
            if (!map.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /** removeAllHelper: removes every key of the collection from the map; true when it changed. */
    public static boolean p(Map map, Collection collection) {
        int oldSize = map.size();
        for (Object key : collection) {
            map.remove(key);
        }
        return oldSize != map.size();
    }

    static boolean retainAllHelper(Map map, Collection collection) {
        int oldSize = map.size();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            if (!collection.contains(it.next())) {
                it.remove();
            }
        }
        return oldSize != map.size();
    }

    static boolean equalsSetHelper(Set set, Object object) {
        if (set == object) {
            return true;
        }
        if (object instanceof Set) {
            Set other = (Set) object;
            try {
                return set.size() == other.size() && set.containsAll(other);
            } catch (NullPointerException | ClassCastException ignored) {
                return false;
            }
        }
        return false;
    }

    Object[] toArrayHelper(int offset) {
        int size = d();
        Object[] result = new Object[size];
        for (int n = 0; n < size; n++) {
            result[n] = b(n, offset);
        }
        return result;
    }

    Object[] toArrayHelper(Object[] array, int offset) {
        int size = d();
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int n = 0; n < size; n++) {
            array[n] = b(n, offset);
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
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
            values = new ValuesCollection();
        }
        return values;
    }
}
