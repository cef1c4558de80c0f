package app.util;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListCopier {

    public static final ListCopier INSTANCE = new ListCopier();

    private ListCopier() {
    }

    // Falls back to an empty list when the input is null.
    public static final List toListOrEmpty(List list) {
        List result;
        if (list != null) {
            result = CollectionsKt.toList((Iterable) list);
        } else {
            result = null;
        }
        // Also covers toList returning null, so callers never receive null.
        if (result == null) {
            result = new ArrayList();
        }
        return result;
    }
}
