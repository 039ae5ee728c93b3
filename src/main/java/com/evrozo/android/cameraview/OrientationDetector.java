/*
 * Reports device tilt and screen rotation through two independent paths.
 * enable(OrientationListener) registers the raw orientation sensor, whose azimuth and pitch go to
 * the listener. enable(Display) starts an OrientationEventListener that re-reads the display
 * rotation on each tilt event. The rotation is kept in degrees in displayOrientation and passed to
 * the overridable onDisplayOrientationChanged only when it changes. disable() stops both paths and
 * drops the listener and display.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;

/**
 * 方向检测: 设备倾角 (方位角与俯仰角, 单位度) 以及屏幕旋转角度 (0, 90, 180, 270)
 */
public class OrientationDetector {

    public interface OrientationListener {
        void onOrientationChanged(float azimuth, float pitch);
    }

    private final SensorManager sensorManager;
    /** 倾角上报间隔, 毫秒 */
    private final int rate;
    private final OrientationEventListener displayListener;
    private OrientationListener listener;
    private Display display;
    private int displayOrientation;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (listener != null) {
                // values[0] and values[1] of the orientation sensor are azimuth and pitch in
                // degrees.
                listener.onOrientationChanged(event.values[0], event.values[1]);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public OrientationDetector(Context context) {
        this(context, 200);
    }

    public OrientationDetector(Context context, int rate) {
        this.rate = rate;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        displayListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Display.getRotation() is 0 to 3, so ×90 gives degrees: ROTATION_270 (3) becomes
                // 270. An unchanged rotation sends nothing.
                if (orientation != ORIENTATION_UNKNOWN && display != null
                        && display.getRotation() * 90 != displayOrientation) {
                    dispatchDisplayOrientation(display.getRotation() * 90);
                }
            }
        };
    }

    @SuppressWarnings("deprecation")
    public void enable(OrientationListener listener) {
        this.listener = listener;
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (sensor != null) {
            // The rate is in milliseconds, but registerListener takes microseconds: 200 ms becomes
            // 200000.
            sensorManager.registerListener(sensorListener, sensor, rate * 1000);
        }
    }

    /**
     * Reports the display's current rotation at once, then each change.
     */
    public void enable(Display display) {
        this.display = display;
        displayListener.enable();
        // Sent even when it equals the stored value, so a subclass always learns the starting
        // rotation.
        dispatchDisplayOrientation(display.getRotation() * 90);
    }

    public void disable() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        listener = null;
        displayListener.disable();
        display = null;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    private void dispatchDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        onDisplayOrientationChanged(displayOrientation);
    }

    /**
     * Empty hook for subclasses, called after displayOrientation is updated.
     */
    public void onDisplayOrientationChanged(int displayOrientation) {
    }
}
