/*
 * Starts the launcher under Robolectric and checks that it lists one row per activity the package
 * declares, and that it shows the app's title.
 */
package com.brameria.lagupancepondaagkenangan;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsEveryOtherScreen() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The list must be the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Minus one for the launcher, which is declared but gets no row.
        int screens = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities.length - 1;
        assertEquals(screens, list.getAdapter().getCount());
        assertEquals("Lagu Pance Pondaag Kenangan", activity.getTitle().toString());
    }
}
