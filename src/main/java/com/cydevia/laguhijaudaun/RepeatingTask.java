package com.cydevia.laguhijaudaun;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every intervalMillis on the main thread once `task` is posted, until stop().
 */
final class RepeatingTask {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long intervalMillis = 500L;
    final Runnable task;

    RepeatingTask(final Runnable runnable) {
        this.task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
