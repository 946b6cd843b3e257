/*
 * Renders a screen for a person to look at: start picks the activity, then show prints its visible
 * texts and draws it. Host opens each screen and is closed only after show is done. NATIVE
 * graphics mode gives the drawing real rendering, so the PNG shows the actual layout.
 */
package com.brameria.lagupancepondaagkenangan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: opens the launcher in Robolectric, taps the list item given by
 * -Dtap=N (if any), prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity activity = host.open(MainActivity.class, null);
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            // Assumes the list is the first child of the content view; any other root makes this
            // cast fail.
            ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            int position = Integer.parseInt(tap);
            // getChildAt counts only the rows now laid out, so a position past them passes a null
            // view; the position also serves as the row id.
            list.performItemClick(list.getChildAt(position), position, position);
            // Host opens next the intent the click started, or null if the click started none.
            activity = host.open(Activity.class, Shadows.shadowOf(activity).getNextStartedActivity());
        }
        show(activity);
        host.close();
    }

    static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root);
        // Exact 480 by 800 specs make every screenshot the same size; print runs before this
        // because it reads only text and visibility, which need no layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png");
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
