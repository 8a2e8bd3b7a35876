package com.dranelix.LaguJudikaOffline;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The base of the app's screens: sets the screen's layout, puts its Toolbar up as the action bar
 * and hands the toolbar's colours to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** True when the base colours the status bar from the theme. */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /** True when another screen of the app can be reached through up-navigation. */
    protected boolean isParentReachable() {
        return false;
    }

    /** The class names, within the package, of the app's screens. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Called once the screen is created, to fill its ad area. */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called once the screen is created with the toolbar's background (or -1) and text colours. */
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findToolbar(getWindow().getDecorView());
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        if (getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findToolbar(getWindow().getDecorView());
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int bgColor = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(bgColor, ThemeUtils.resolveColorAttr(toolbar.getContext(), android.R.attr.textColorPrimary));
        }
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Ends the creation of the options menu from the items the screen inflated.
     * @param addAppItems True to add the items all of the app's screens share; this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }

    /**
     * Tells whether a screen has a parent it can go up to.
     */
    public static class ParentChecker {
        /**
         * @param style The navigation style of the app: with "material" the parent is another
         *              of the app's screens.
         * @return True when the app's screen list names a screen other than this one.
         */
        public boolean check(AndromoActivity activity, String style) {
            if (!"material".equals(style)) {
                return false;
            }
            String own = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!own.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
