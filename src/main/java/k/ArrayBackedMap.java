package k;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayBackedMap extends g_2 implements Map {

    f_2 collections;

    public ArrayBackedMap(int capacity) {
        super(capacity);
    }

    public ArrayBackedMap(g_2 simpleArrayMap) {
        super(simpleArrayMap);
    }

    public ArrayBackedMap() {
    }

    /**
     * Built on first use and cached. The returned views read and write this map directly.
     */
    private f_2 collections() {
        if (this.collections == null) {
            this.collections = new f_2() {
                @Override
                protected int d() {
                    return ArrayBackedMap.this.i;
                }

                @Override
                protected Object b(int index, int offset) {
                    // Entries sit interleaved in e, so entry 2 with offset 1 reads e[5].
                    return ArrayBackedMap.this.e[(index << 1) + offset];
                }

                @Override
                protected Map c() {
                    return ArrayBackedMap.this;
                }

                @Override
                protected int e(Object obj) {
                    return ArrayBackedMap.this.g(obj);
                }

                @Override
                protected int f(Object obj) {
                    return ArrayBackedMap.this.i(obj);
                }

                @Override
                protected void g(Object obj, Object obj2) {
                    ArrayBackedMap.this.put(obj, obj2);
                }

                @Override
                protected void h(int i) {
                    ArrayBackedMap.this.l(i);
                }

                @Override
                protected Object i(int i, Object obj) {
                    return ArrayBackedMap.this.m(i, obj);
                }

                @Override
                protected void a() {
                    ArrayBackedMap.this.clear();
                }
            };
        }
        return collections;
    }


    @Override
    public void putAll(Map map) {
        // Called once with the current size plus the incoming count, for example 3 + 4 = 7.
        // Duplicate keys make this an upper bound.
        d(i + map.size());
        for (Entry entry : (Set<Entry>) map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Set entrySet() {
        return collections().l();
    }

    @Override
    public Set keySet() {
        return collections().m();
    }


    public boolean removeAllFrom(Collection collection) {
        // Delegates to f_2.p with this map as the target.
        return f_2.p(this, collection);
    }

    @Override
    public Collection values() {
        return collections().n();
    }
}
