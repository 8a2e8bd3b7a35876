package com.dranelix.LaguJudikaOffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class AppNames {
    private AppNames() {
    }

    /**
     * The title of the screen at the index of the app's screen list activity_000_classes, or the
     * app name for -1 or a screen that can't be found.
     */
    static String get(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if ((index >= 0) && (index < classNames.length)) {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app name
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
