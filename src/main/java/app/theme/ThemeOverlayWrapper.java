/*
 * Decides which Context a view should use when a material theme overlay is configured. It reads
 * the overlay id from the view's attributes and default style. If that id is non-zero and not
 * already the wrapper's theme, it wraps the original context in that overlay. It then reapplies
 * any explicit theme attribute on top. Otherwise the original context is returned unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.pelsavio.qrscan.R;

public abstract class ThemeOverlayWrapper {

    /**
     * Index 0 is the platform theme attribute and index 1 the app one; getThemeResourceId relies
     * on this order.
     */
    private static final int[] themeAttrs = {
            android.R.attr.theme,
            R.attr.theme
    };

    private static final int[] materialOverlayAttrs = {
            R.attr.materialThemeOverlay
    };

    private static int getThemeResourceId(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        // The platform attribute wins; the app attribute is read only when the first lookup yields
        // 0, which means unset.
        int themeResId = ta.getResourceId(0, 0);

        if (themeResId == 0) {
            themeResId = ta.getResourceId(1, 0);
        }

        // The TypedArray is recycled before returning, after both reads, because it cannot be used
        // once recycled.
        ta.recycle();
        return themeResId;
    }

    private static int getMaterialOverlayResourceId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Unlike the theme lookup, this one also consults defStyleAttr and defStyleRes, so the
        // overlay can come from a default style and not only from the view's own attributes.
        TypedArray ta = context.obtainStyledAttributes(attrs, materialOverlayAttrs, defStyleAttr, defStyleRes);
        int materialThemeOverlayId = ta.getResourceId(0, 0);
        ta.recycle();
        return materialThemeOverlayId;
    }

    public static Context createThemedContext(Context originalContext, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int materialThemeOverlayId = getMaterialOverlayResourceId(originalContext, attrs, defStyleAttr, defStyleRes);
        // Compares resource ids only. A wrapper already built on this overlay returns the original
        // context, which prevents wrapping the same overlay twice when nested views repeat this
        // call.
        boolean isMaterialThemeAlreadyApplied = (originalContext instanceof ContextThemeWrapper)
                && ((ContextThemeWrapper) originalContext).getThemeResId() == materialThemeOverlayId;

        if (materialThemeOverlayId != 0 && !isMaterialThemeAlreadyApplied) {
            // Wrap the context only if a material theme overlay is set and is not applied yet.
            Context wrappedContext = new ContextThemeWrapper(originalContext, materialThemeOverlayId);
            int customThemeResourceId = getThemeResourceId(originalContext, attrs);
            if (customThemeResourceId != 0) {
                // Passing true forces the explicit theme's values to override the same attributes
                // from the overlay.
                wrappedContext.getTheme().applyStyle(customThemeResourceId, true);
            }
            return wrappedContext;
        } else {
            return originalContext;
        }
    }
}
