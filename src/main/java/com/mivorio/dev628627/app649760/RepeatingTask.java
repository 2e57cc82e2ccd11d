/*
 * Runs a task on the Handler's thread again and again, waiting delayMillis before each run, until
 * stop is called. The repeater runs the task and then posts itself again; when task is null the
 * chain ends.
 */
package com.mivorio.dev628627.app649760;

import android.os.Handler;

public final class RepeatingTask {
    Runnable task;
    int delayMillis = 500; // 1/2 second default;

    private boolean running;
    Runnable repeater;
    Handler handler;

    public RepeatingTask(Runnable task) {
        this.task = task;
        this.repeater = new Runnable() {
            @Override
            public void run() {
                if (RepeatingTask.this.task != null) {
                    RepeatingTask.this.task.run();
                    RepeatingTask.this.handler.postDelayed(RepeatingTask.this.repeater, RepeatingTask.this.delayMillis);
                }
            }
        };
        // The Handler binds to the constructing thread's Looper, so every run happens on that
        // thread.
        this.handler = new Handler();
    }

    public void start() {
        if (!running) {
            // The first run also waits the delay; running stops a second start from posting a
            // second chain.
            this.handler.postDelayed(this.repeater, this.delayMillis);
            this.running = true;
        }
    }

    public void stop() {
        this.handler.removeCallbacks(this.repeater);
        this.running = false;
    }
}
