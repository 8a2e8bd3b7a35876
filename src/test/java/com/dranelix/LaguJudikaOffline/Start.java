/*
 * Launches the app under Robolectric through Host and prints a plain-text picture of the screen it
 * opens. The picture has the action bar title, one numbered line for each laid-out row of the
 * recycler, the track title with its current and total time, the player controls, and the options
 * menu with its submenus. The single test only prints this text and asserts nothing.
 */
package com.dranelix.LaguJudikaOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app the way Android would, under Robolectric, and prints what the
 * screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println(describe(Host.launch().get()));
    }

    /** The title, the rows, the player controls and the options menu of the screen. */
    static String describe(Activity activity) {
        StringBuilder text = new StringBuilder();
        text.append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out as children are listed, so items scrolled
        // off screen do not appear.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView description = row.findViewById(R.id.row_description);
            text.append("  ").append(i + 1).append(". ").append(((TextView) row.findViewById(R.id.row_title)).getText());
            // The description is added only when its view is visible: a row reads "  1. Title -
            // Text", or just "  1. Title" when the description is hidden.
            if (description.getVisibility() == View.VISIBLE) {
                text.append(" - ").append(description.getText());
            }
            text.append('\n');
        }
        text.append(((TextView) activity.findViewById(R.id.track_title)).getText()).append("  ")
                .append(((TextView) activity.findViewById(R.id.time_current)).getText()).append(" / ")
                .append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        // Only the play button's visibility is read: a hidden play button prints "pause". The
        // other four controls are fixed text and are not read from views.
        text.append("[").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                .append("] [prev] [next] [shuffle] [repeat]\n");
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Robolectric returns no menu when the screen never created one, and then the Menu line is
        // left out.
        if (menu != null) {
            text.append("Menu:");
            appendMenu(text, menu);
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * Recurses into submenus: each item adds " Title", plus " (on)" when it is checked, and a
     * submenu's items go inside braces, for example " Sort { Name (on) Date }".
     */
    private static void appendMenu(StringBuilder text, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            text.append(' ').append(item.getTitle()).append(item.isChecked() ? " (on)" : "");
            if (item.hasSubMenu()) {
                text.append(" {");
                appendMenu(text, item.getSubMenu());
                text.append(" }");
            }
        }
    }
}
