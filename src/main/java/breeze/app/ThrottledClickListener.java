/*
 * Click listener that forwards a click to onClick(View, long) only when more than the interval has
 * passed since the last forwarded click. The interval defaults to 200 ms, and negative values
 * become 0.
 */
package breeze.app;

import android.view.View;

/**
 * 有频率限制的click监听器
 */
public abstract class ThrottledClickListener implements View.OnClickListener {
    private long ClickTime;
    private int IntervalTime = 200;

    public ThrottledClickListener() {
        this.ClickTime = 0;
    }

    /**
     * @param IntervalTime 更新间隔,单位毫秒
     */
    public ThrottledClickListener(int IntervalTime) {
        this.IntervalTime = IntervalTime < 0 ? 0 :IntervalTime;
        this.ClickTime = 0;
    }

    @Override
    public void onClick(View v) {
        long ct = System.currentTimeMillis();
        long dt = ct - ClickTime;
        // Dropped clicks don't move ClickTime; with 200 ms, clicks at t, t+150 and t+250 forward
        // only t and t+250.
        if (dt > IntervalTime) {
            ClickTime = ct;
            onClick(v,ct);
        }
    }

    public abstract void onClick(View v,long currTime);
}
