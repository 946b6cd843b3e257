/*
 * Stands in for the device around the screens. It creates one AudioService, registers that
 * service's binder so that every bindService from a screen gets it, and gives each track a length
 * of 10 s. open and recreate start a screen, and run then drains the queue of started services.
 * Commands for AudioService go to the single instance, while every other service gets a fresh
 * instance. close tears the screens down before the service.
 */
package com.brameria.lagupancepondaagkenangan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of Android that Robolectric leaves to the test: it binds the screens to one playback
 * service, runs each service they start, and says how long each track lasts.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    /**
     * Every screen opened, in order; recreate uses the last one, and close destroys them all.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    Host() {
        // Every data source lasts 10000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        // The binder is fetched once, and every bindService for that component receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    /**
     * Starts the screen that intent names (of type, when intent is null), and runs what it starts.
     */
    <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        // With an intent, the screen class comes from the intent's component and must be a
        // subclass of type; asSubclass throws ClassCastException otherwise.
        Class<? extends T> screenType = intent == null ? type
                : Class.forName(intent.getComponent().getClassName()).asSubclass(type);
        // setup takes the screen through create, start, postCreate, resume and visible.
        ActivityController<? extends T> screen = Robolectric.buildActivity(screenType, intent).setup();
        screens.add(screen);
        run();
        return screen.get();
    }

    /**
     * Recreates the screen opened last, as a rotation does, and runs what it starts.
     */
    Activity recreate() throws Exception {
        Activity screen = screens.get(screens.size() - 1).recreate().get();
        run();
        return screen;
    }

    /**
     * Runs the started services, each to its end, and then the main thread, until nothing is left.
     */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                // Commands for playback go to the one bound instance, so its state carries over
                // between screens.
                audio.withIntent(intent).startCommand(0, 1);
            } else {
                // Every other service gets a new instance for each intent.
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                // An IntentService does its work on its own thread; this polls up to 1000 times at
                // 10 ms intervals for it to stop itself, then moves on.
                for (int i = 0; service instanceof IntentService && !shadowOf(service).isStoppedBySelf() && i < 1000; i++) {
                    Thread.sleep(10);
                }
            }
            // Idling after each service delivers its broadcasts and may queue further starts,
            // which the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Closes the screens, so that their receivers don't outlive the test, then the service.
     */
    void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The service goes last, after the screens bound to it.
        audio.destroy();
    }
}
