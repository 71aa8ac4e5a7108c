package com.renvovik.eminemnewsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every delayMillis on the main thread. The owner starts it by posting runnable
 * and setting running, and stops it by removing runnable from handler and clearing running.
 */
public class BlinkController {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long delayMillis = 500L;
    boolean running;

    BlinkController(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // blink runs before the running check, so a posted step that was not removed still
                // blinks once after running is cleared.
                blink.run();
                // keep blinking until removed
                if (running) {
                    // Reposts this wrapper, not blink, so removing runnable from handler cancels
                    // the pending step.
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
