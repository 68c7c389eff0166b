package com.cydevia.laguhijaudaun;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtil {
    private ThemeUtil() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource id that the theme gives the attribute, 0 when it gives none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The base colour at about half strength, for controls in their off state. */
    static int getSecondaryColor(Context context, int baseColor) {
        return Color.argb(138, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }
}
