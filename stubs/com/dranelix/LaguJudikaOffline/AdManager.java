package com.dranelix.LaguJudikaOffline;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad area
 * empty, so the screen runs without it.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Asks for new ads; the stand-in has none. */
    public static void refresh() {
    }

    /** Loads an ad into the layout; the stand-in leaves it empty. */
    public static void loadInto(Activity activity, ViewGroup layout) {
    }
}
