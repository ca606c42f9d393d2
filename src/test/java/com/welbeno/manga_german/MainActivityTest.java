package com.welbeno.manga_german;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.welbeno.manga_german.activity.HomeFragment;
import com.welbeno.manga_german.activity.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheDrawerAndHome() throws Exception {
        MainActivity activity = Screens.start().get();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        assertEquals(Arrays.asList("Home", "Favorites", "Downloads", "Recent", "Settings", "Genres"),
                Screens.rows(drawer).subList(0, 6));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }
}
