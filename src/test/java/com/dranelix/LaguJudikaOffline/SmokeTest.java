package com.dranelix.LaguJudikaOffline;

import static org.junit.Assert.assertEquals;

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
        System.out.println(Audio565924_PlaylistManager.getStatus(c.get()));
    }
}
