// Stand-in for the maker's com.pf.common.utility.SensorHelper: while started, shows the given warning view when the
// phone is tilted away from upright (more than 30 degrees), and hides it otherwise.
package com.pf.common.utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

public class SensorHelper implements SensorEventListener {
    private static final double MAX_TILT_DEGREES = 30;

    private final SensorManager manager;
    private View warning;

    public SensorHelper(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start(View warningView) {
        warning = warningView;
        Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (manager != null) {
            manager.unregisterListener(this);
        }
        if (warning != null) {
            warning.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double g = Math.sqrt(x * x + y * y + z * z);
        // Upright: gravity along the phone's y axis.
        double tilt = g == 0 ? 0 : Math.toDegrees(Math.acos(Math.min(1, Math.abs(y) / g)));
        if (warning != null) {
            warning.setVisibility(tilt > MAX_TILT_DEGREES ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
