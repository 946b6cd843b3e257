package com.brameria.lagupancepondaagkenangan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio361449Test {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private Audio361449 open() throws Exception {
        Audio361449 screen = Robolectric.setupActivity(Audio361449.class);
        host.run();
        return screen;
    }

    private static String text(Audio361449 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View row(Audio361449 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndUpGoesBack() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        screens.performItemClick(null, 0, 0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio361449.class.getName(), opened.getComponent().getClassName());

        Audio361449 screen = Robolectric.buildActivity(Audio361449.class, opened).setup().get();
        assertEquals("Kenangan 1", screen.getTitle().toString());
        assertEquals("Placeholder tone A", ((TextView) row(screen, 0)).getText().toString());
        assertEquals("Placeholder tone B", ((TextView) row(screen, 1)).getText().toString());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() throws Exception {
        Audio361449 screen = open();
        row(screen, 0).performClick();
        host.run();
        assertTrue(host.audio.get().isPlaying());
        assertEquals("Placeholder tone A", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(host.audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Placeholder tone B", text(screen, R.id.track_title));
    }
}
