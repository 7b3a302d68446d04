/*
 * Calls a listener on the main thread at a fixed delay, either a set number of times or until
 * stopped. A single-thread scheduler posts one message per tick to a main-looper handler, which
 * counts ticks down and invokes the listener. Each start stops the previous run and builds a fresh
 * scheduler and handler.
 */
package breeze.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 循环定时器，支持重复使用
 */
public class RepeatTimer {
    private TickListener listener;
    private ScheduledExecutorService scheduler;
    private TimerHandler handler;

    public RepeatTimer setListener(TickListener listener) {
        this.listener = listener;
        return this;
    }

    public void start(int interval) {
        // Fires once, one interval after the call.
        startWithTag(interval, 1, null);
    }

    public void start(int interval, int count) {
        startWithTag(interval, count, null);
    }

    /**
     * A negative count repeats until stop. The current listener is copied into the handler here,
     * so a later setListener does not affect a running timer.
     */
    public void startWithTag(int interval, final int count, final Object tag) {
        stop();
        if (listener != null) {
            if (interval <= 0) {//最小间隔1毫秒
                interval = 1;
            }

            handler = new TimerHandler();
            handler.scheduler = scheduler = Executors.newSingleThreadScheduledExecutor();
            handler.listener = listener;
            handler.count = count;
            scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    handler.sendMessage(handler.obtainMessage(0, tag));
                }
            }, interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    public boolean isStopped() {
        // True once the count reaches zero, even before the next tick shuts the scheduler down.
        return handler == null || handler.count == 0;
    }

    public void stop() {
        if (handler != null) {
            // Zeroing the count makes any messages already queued for the old handler do nothing.
            handler.count = 0;
            handler = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    public interface TickListener {
        void onTime(Object tag);
    }

    private static class TimerHandler extends Handler {
        TickListener listener;
        ScheduledExecutorService scheduler;
        int count = 0;

        TimerHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // With count 2, ticks one and two call the listener and leave the count at 0. Tick
            // three shuts the scheduler down instead.
            if (count != 0) {//正常执行
                if (count > 0) {
                    count--;
                }
                listener.onTime(msg.obj);
            } else if (scheduler != null) {//取消
                scheduler.shutdownNow();
                scheduler = null;
            }
        }
    }
}
