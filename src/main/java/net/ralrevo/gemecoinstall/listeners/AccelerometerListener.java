/*
 * Turns accelerometer and magnetometer readings into orientation angles and pushes each new set to
 * the TiltController. One SensorEventListener serves both sensors. Magnetometer events only store
 * the latest field reading. Each accelerometer event rebuilds the rotation matrix and angles from
 * the two stored readings and then calls updateUI. Events arrive only between
 * startListeningForAccelerometer and stopListeningForAccelerometer.
 */
package net.ralrevo.gemecoinstall.listeners;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import net.ralrevo.gemecoinstall.controllers.TiltController;

public class AccelerometerListener implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor magneticFieldSensor;
    private TiltController tiltController;
    private double[] linearAcceleration;

    /**
     * Latest raw x, y, z values, kept between events so that an accelerometer event can pair with
     * the most recent magnetometer reading.
     */
    private final float[] mAccelerometerReading = new float[3];
    private final float[] mMagnetometerReading = new float[3];

    private final float[] mRotationMatrix = new float[9];
    /**
     * Not final, because the no-magnetometer branch replaces this array instead of filling it.
     */
    private float[] mOrientationAngles = new float[3];

    public AccelerometerListener(Context context, TiltController tiltController){
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.tiltController = tiltController;
    }

    public boolean startListeningForAccelerometer(){
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
        return true;
    }

    public void stopListeningForAccelerometer(){
        sensorManager.unregisterListener(this, accelerometerSensor);
        sensorManager.unregisterListener(this, magneticFieldSensor);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only accelerometer events trigger a recompute, so a magnetometer reading is used
            // when the next accelerometer event arrives.
            System.arraycopy(event.values, 0, mAccelerometerReading, 0, mAccelerometerReading.length);
            updateOrientationAngles();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mMagnetometerReading, 0, mMagnetometerReading.length);
        }
    }

    public void updateOrientationAngles() {
        // Update rotation matrix, which is needed to update orientation angles.
        SensorManager.getRotationMatrix(mRotationMatrix, null,
                mAccelerometerReading, mMagnetometerReading);
        // "mRotationMatrix" now has up-to-date information.
        if (magneticFieldSensor != null) {
            // getOrientation fills azimuth, pitch and roll, in radians, from the matrix.
            SensorManager.getOrientation(mRotationMatrix, mOrientationAngles);
        } else {
            // Without a magnetometer, estimate pitch and roll from gravity alone
            float g[] = mAccelerometerReading;
            // Example: lying flat, g = (0, 0, 9.81) gives atan(0) = 0 for both angles. With g =
            // (9.81, 0, 0) the denominator is 0, the double division yields Infinity, and atan
            // returns π/2, about 1.571.
            float pitch = (float) Math.atan(g[0] / Math.sqrt(Math.pow(g[1], 2) + Math.pow(g[2], 2)));
            float roll = (float) Math.atan(g[1] / Math.sqrt(Math.pow(g[0], 2) + Math.pow(g[2], 2)));
            // Same slots as getOrientation: index 0 (azimuth) is zero, 1 is pitch and 2 is roll.
            // This assigns a new array, so an array returned earlier by getOrientationAngles keeps
            // its old values.
            mOrientationAngles = new float[]{0, pitch, roll};
        }
        // In the getOrientation branch the controller gets the same array each time, and the next
        // accelerometer event overwrites its contents.
        tiltController.updateUI(mOrientationAngles);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Returns the field array itself, not a copy.
     */
    public float[] getOrientationAngles() {
        return mOrientationAngles;
    }
}
