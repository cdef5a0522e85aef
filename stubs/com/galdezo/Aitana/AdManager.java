package com.galdezo.Aitana;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's manager (not part of the app's own sources): it shows no ad.
 * The screens call it to attach a banner to their ad layout and to resume the ads; both calls
 * leave the layout empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would attach a banner to the layout (which may be null); shows nothing. */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ads; there are none. */
    public static void resume() {
    }
}
