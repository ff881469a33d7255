// Stand-in for the maker's com.pf.common.utility.LifecycleUtils: a screen's click guard ("busy controller").
// Wrapped listeners drop a click that comes too soon after the last one or while the guard is blocked
// (block() when a busy indicator opens, showBusyFor for a set time).
package com.pf.common.utility;

import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;

import java.util.concurrent.TimeUnit;

public class LifecycleUtils {
    private static final long CLICK_INTERVAL_MILLIS = 500;
    private static final long BLOCK_MILLIS = 500;

    private long blockedUntil;
    private long lastPass = -CLICK_INTERVAL_MILLIS;

    /** A screen that owns a click guard. */
    public interface ActivityClickWrapper {
        LifecycleUtils busyController();

        default LifecycleUtils getSeekBarHelper() {
            return busyController();
        }
    }

    public void block() {
        showBusyFor(BLOCK_MILLIS, TimeUnit.MILLISECONDS, null);
    }

    /** Blocks every wrapped click for the given time. */
    public synchronized void showBusyFor(long duration, TimeUnit unit, View view) {
        blockedUntil = Math.max(blockedUntil, SystemClock.uptimeMillis() + unit.toMillis(duration));
    }

    /**
     * True while blocked or when less than the interval has passed since the last event that passed;
     * otherwise the event passes (and is remembered) and false is returned.
     */
    public synchronized boolean isBlocked(long interval, TimeUnit unit, View view) {
        long now = SystemClock.uptimeMillis();
        if (now < blockedUntil || now - lastPass < unit.toMillis(interval)) {
            return true;
        }
        lastPass = now;
        return false;
    }

    public View.OnClickListener wrap(View.OnClickListener listener) {
        return wrap(CLICK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS, listener);
    }

    public View.OnClickListener wrap(final long interval, final TimeUnit unit, final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBlocked(interval, unit, v)) {
                    listener.onClick(v);
                }
            }
        };
    }

    public View.OnLongClickListener throttleLong(final View.OnLongClickListener listener) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return !isBlocked(CLICK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS, v) && listener.onLongClick(v);
            }
        };
    }

    public void setOnSeekBarChangeListener(SeekBar seekBar, SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }
}
