/*
 * Forwards to Resources.getColorStateList(id, theme), which needs API level 23 or later; nothing
 * is cached or changed here.
 */
package app.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;

/**
 * Resource lookups against a theme.
 */
public final class DishParser {
    private DishParser() {
    }

    public static ColorStateList getColorStateList(Resources res, int id, Resources.Theme theme) {
        return res.getColorStateList(id, theme);
    }
}
