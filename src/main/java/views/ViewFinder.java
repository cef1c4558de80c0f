package views;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds a view by id among the children of a binding's root, the way generated bindings do.
 */
public final class ViewFinder {
    private ViewFinder() {
    }

    /**
     * Searches the descendants of rootView depth-first and returns the first view with the id,
     * or null; rootView itself is not a candidate.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChild(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getId() == id) {
                return (T) child;
            }
            T found = findChild(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
