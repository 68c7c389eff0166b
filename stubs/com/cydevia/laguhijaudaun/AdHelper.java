package com.cydevia.laguhijaudaun;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network (an outside service that is not rebuilt here): no ad is ever
 * loaded, so the ad container stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void onRestart() {
    }
}
