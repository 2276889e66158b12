/*
 * Records the latest gyroscope angular velocities, converted from radians to degrees per second,
 * and the time between consecutive gyroscope events. Readings are polled rather than pushed.
 * onSensorChanged only overwrites gyroVector and dT, and callers read them through getGyroVector
 * and getDeltaTime once startListeningForGyroSensor has registered the listener.
 */
package net.ralrevo.gemecoinstall.listeners;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.ralrevo.gemecoinstall.controllers.TiltController;

public class GyroscopeListener implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor gyroSensor;
    private double[] gyroVector = new double[3];
    private TiltController tiltController;
    private long timestamp;
    private float dT;
    /**
     * Converts nanoseconds to seconds: an event 20,000,000 ns after the previous one gives dT =
     * 0.02 s.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;

    public GyroscopeListener(Context context, TiltController tiltController){
        this.tiltController = tiltController;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    public boolean startListeningForGyroSensor(){
        // A null here means the device has no default gyroscope. The method then prints a stack
        // trace and returns false without registering.
        if(gyroSensor!=null) {
            sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_NORMAL);

        }else{
            try {
                throw new Exception("Gyro Sensor not found");
            } catch (Exception e) {
                e.printStackTrace();
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                return false;
            }
        }
        return true;
    }

    public void stopListeningForGyroSensor(){
        sensorManager.unregisterListener(this, gyroSensor);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        double xGyro;
        double yGyro;
        double zGyro;
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

            // timestamp starts at 0, so the first event's dT is its whole timestamp in seconds.
            // From the second event on, dT is the real interval.
            this.dT = (event.timestamp - this.timestamp) * NS2S;
            this.timestamp = event.timestamp;

            float xRad = event.values[0];
            float yRad = event.values[1];
            float zRad = event.values[2];

            // Radians to degrees: a rate of π rad/s becomes 180 deg/s, and 1 rad/s becomes about
            // 57.3.
            xGyro = 180*xRad/Math.PI;
            yGyro = 180*yRad/Math.PI;
            zGyro = 180*zRad/Math.PI;

            gyroVector[0] = xGyro;
            gyroVector[1] = yGyro;
            gyroVector[2] = zGyro;

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Returns the field itself, so its contents change with each later gyroscope event.
     */
    public double[] getGyroVector(){
        return gyroVector;
    }

    public float getDeltaTime() {
        return this.dT;
    }
}
