/*
 * Registers itself with the sensor service for the default magnetic field sensor and hands each
 * reading's three values to the activity's page interface. The sensor is looked up once in the
 * constructor and used by both the start and the stop call, so readings reach the page only
 * between a start and the matching stop.
 */
package net.ralrevo.gemecoinstall.controllers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import net.ralrevo.gemecoinstall.MainActivity;

/**
 * Passes magnetic field readings (x, y, z in microtesla) to the web page. context must be a
 * MainActivity.
 */
public class MagnetometerController implements SensorEventListener {
    private Context context;
    private SensorManager sensorManager;
    private Sensor magneticFieldSensor;

    public MagnetometerController(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void startListeningForMFS() {
        // No handler is given, so readings are delivered on the main thread at the normal rate.
        sensorManager.registerListener(this, magneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopListeningForMFS() {
        sensorManager.unregisterListener(this, magneticFieldSensor);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings from any other sensor are dropped; values 0, 1 and 2 are the x, y and z
        // components.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            ((MainActivity) context).getWebViewJSInterface().showMagneticField(event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
