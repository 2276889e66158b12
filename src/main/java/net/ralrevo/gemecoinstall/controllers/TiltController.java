/*
 * Relays device orientation to the web page. An AccelerometerListener built with this controller
 * is started and stopped through it. updateUI converts three orientation angles from radians to
 * degrees before handing them to the page's JS interface. The context must be a MainActivity.
 */
package net.ralrevo.gemecoinstall.controllers;

import android.content.Context;

import net.ralrevo.gemecoinstall.MainActivity;
import net.ralrevo.gemecoinstall.listeners.AccelerometerListener;
import net.ralrevo.gemecoinstall.listeners.GyroscopeListener;

public class TiltController {
    private Context context;
    private AccelerometerListener accelerometerListener;
    private double currentPitch;
    private double currentRoll;

    private GyroscopeListener gyroscopeListener = null;

    private Mode calculationMode = Mode.NONE;

    public TiltController(Context context) {
        this.context = context;
        accelerometerListener = new AccelerometerListener(context, this);
    }

    public void startTiltMeasurement() {
        accelerometerListener.startListeningForAccelerometer();
    }

    public void stopTiltMeasurement() {
        accelerometerListener.stopListeningForAccelerometer();
    }

    /**
     * orientation holds at least three angles in radians, passed on in order; for example π/2
     * becomes 90 degrees.
     */
    public void updateUI(float[] orientation) {
        ((MainActivity) context).getWebViewJSInterface().updateTiltData((float) Math.toDegrees(orientation[0]), (float) Math.toDegrees(orientation[1]), (float) Math.toDegrees(orientation[2]));
    }


    /**
     * The different methods of calculating the angles.
     */
    private enum Mode { COMBINED, GYROSCOPE_ONLY, ACCELEROMETER_ONLY, NONE }
}
