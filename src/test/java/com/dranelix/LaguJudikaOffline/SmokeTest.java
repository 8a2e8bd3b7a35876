package com.dranelix.LaguJudikaOffline;

import android.view.Menu;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() throws Exception {
        ActivityController<Audio565924> c = Host.launch();
        RecyclerView r = c.get().findViewById(R.id.recycler);
        System.out.println("title=" + c.get().getSupportActionBar().getTitle() + " rows=" + r.getAdapter().getItemCount());
        Menu m = Host.contextMenu(c.get(), 1);
        for (int i = 0; i < m.size(); i++) System.out.println("menu " + m.getItem(i).getTitle());
        Host.tap(c.get(), 0);
        c = Host.restart(c);
        System.out.println(Audio565924_PlaylistManager.getStatus(c.get()));
    }
}
