package com.cydevia.laguhijaudaun;

import android.content.Context;

final class AppUtil {
    private AppUtil() {
    }

    /** The theme the list is drawn with: the application's theme. */
    static int getListTheme(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The application's name, as the launcher shows it. */
    static String getDisplayName(Context context, int listTheme) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
