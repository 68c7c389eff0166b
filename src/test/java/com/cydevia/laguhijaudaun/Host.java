package com.cydevia.laguhijaudaun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the app's services: the screen's bound services are created and
 * connected, and every intent that the app starts a service with is delivered to it.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** One downloader, so that a cancel reaches the download it runs. */
    final FileDownloader downloader;
    ActivityController<Audio496485> screen;

    Host() {
        // The app's static state outlives a test in Robolectric's sandbox, and so do the
        // receivers of earlier tests' screens in the support library's LocalBroadcastManager.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioService.class, "instance");
        clearStatic(AudioService.class, "publishedPlaylist");
        clearStatic(Audio496485_PlaylistManager.class, "currentPlaylist");
        clearStatic(AudioCacheService.class, "cacheMaps");
        Analytics.events.clear();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The screen binds the player with its START or play intents, the cache with a plain one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the screen and lets it and its services settle. */
    Audio496485 startScreen() {
        screen = Robolectric.buildActivity(Audio496485.class).setup();
        run();
        return screen.get();
    }

    /** Delivers the started intents, and those that they lead to, until none is left. */
    void run() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            deliver(intent);
        }
    }

    /** Lets time pass on the main thread (the player's events), then delivers what it started. */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        run();
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            // the screen's bind intent, recorded with the started ones, has no action
            if (intent.getAction() != null) {
                cacheService.onStartCommand(intent, 0, 1);
            }
        } else if (name.equals(FileDownloader.class.getName())) {
            if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                downloader.onStartCommand(intent, 0, 1);
            } else {
                downloader.onHandleIntent(intent);
            }
        } else {
            try {
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    static RecyclerView list(Audio496485 activity) {
        return activity.findViewById(R.id.recycler);
    }

    /** The entry of a group in a row's context menu, opened as a long press opens it; null if none. */
    static MenuItem contextEntry(Audio496485 activity, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list(activity).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
