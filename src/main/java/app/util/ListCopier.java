package app.util;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.m_2;

public final class ListCopier {

    public static final ListCopier INSTANCE = new ListCopier();

    private ListCopier() {
    }

    // Falls back to an empty list when the input is null.
    public static final List toListOrEmpty(List list) {
        List result;
        if (list != null) {
            result = m_2.B((Iterable) list);
        } else {
            result = null;
        }
        // Also covers m_2.B returning null, so callers never receive null.
        if (result == null) {
            result = new ArrayList();
        }
        return result;
    }
}
