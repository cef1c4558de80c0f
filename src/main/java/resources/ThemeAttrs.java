package resources;

import com.pelsavio.qrscan.R;

/**
 * Attribute ids ThemeOverlayWrapper reads: a view's own theme, and the theme overlay a view's
 * style may name (declared in res/values/attrs.xml).
 */
public final class ThemeAttrs {
    public static final int theme = R.attr.theme;
    public static final int materialThemeOverlay = R.attr.materialThemeOverlay;

    private ThemeAttrs() {
    }
}
