/*
 * Robolectric tests that register fake sensors on the shadow SensorManager, start the main
 * activity or a GyroscopeListener, push readings through the shadow, and check both the JavaScript
 * the page receives and that listeners are unregistered afterwards. Each test must add its sensor
 * before the code under test starts listening, because that code looks the sensor up at start
 * time. Leaving a page (opening the main page, stopping, or pressing back) is verified by the
 * shadow's listener list becoming empty.
 */
package net.ralrevo.gemecoinstall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import net.ralrevo.gemecoinstall.listeners.GyroscopeListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest extends AppTestSupport {
    /**
     * Shadow of the app's SensorManager, set before each test; the tests add sensors to it, send
     * events through it and read its listener list.
     */
    private ShadowSensorManager sensors;

    @Before
    public void sensorManager() {
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Registering the sensor with the shadow manager is what lets the code under test find it; the
     * gyroscope test shows start returning false without it.
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /**
     * The timestamp is in nanoseconds, as for SensorEvent, and the event goes straight to the
     * listeners registered on the shadow manager.
     */
    private void send(Sensor sensor, long timestamp, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestamp).build());
    }

    @Test
    public void tiltReachesThePageInDegreesUntilTheMainPage() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        MainActivity activity = startMain();
        WebViewJSInterface page = activity.getWebViewJSInterface();

        page.startTiltMeasure();
        // Gravity along x and z only: tipped 45 degrees forward, not rolled.
        send(accelerometer, 0, 1f, 0f, 1f);
        // The 45 lands in the second argument and the other two are 0.0, each quoted and printed
        // with one decimal.
        assertEquals("updateTilt('0.0','45.0','0.0')", lastScript(activity));

        // Opening the main page must unregister the accelerometer listener, so the list is empty.
        activity.getPageController().openMainPage();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void magnetometerReadingsReachThePageUntilTheMainPage() throws Exception {
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = startMain();

        activity.getWebViewJSInterface().startMagnetometer();
        send(magnetometer, 0, 12.5f, -3f, 40f);
        // The format differs from updateTilt: spaces after the commas and a trailing semicolon;
        // -3f prints as -3.0.
        assertEquals("updateMagnetometerData('12.5', '-3.0', '40.0');", lastScript(activity));

        activity.getWebViewJSInterface().stopMagnetometer();
        assertTrue(sensors.getListeners().isEmpty());
        // Restarting and then leaving through a page change and back press checks a second
        // unregister path besides stopMagnetometer.
        activity.getWebViewJSInterface().startMagnetometer();
        activity.getWebViewJSInterface().openPage("tilt.html");
        // Runs whatever openPage queued on the main looper before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void gyroscopeGivesDegreesPerSecondAndTimeBetweenEvents() {
        GyroscopeListener missing = new GyroscopeListener(app, null);
        // No gyroscope has been added yet, so starting fails.
        assertFalse(missing.startListeningForGyroSensor());

        Sensor gyroscope = addSensor(Sensor.TYPE_GYROSCOPE);
        GyroscopeListener listener = new GyroscopeListener(app, null);
        assertTrue(listener.startListeningForGyroSensor());
        send(gyroscope, 3_600_000_000_000L, 0f, 0f, 0f);
        // The two timestamps differ by 20,000,000 ns, which is 0.02 s; the large base checks that
        // only the difference counts.
        send(gyroscope, 3_600_020_000_000L, (float) Math.PI, 0f, (float) -Math.PI / 2);

        // Radians per second become degrees per second: pi gives 180 and -pi/2 gives -90; the
        // tolerance absorbs the float rounding of pi.
        assertArrayEquals(new double[]{180, 0, -90}, listener.getGyroVector(), 1e-4);
        assertEquals(0.02f, listener.getDeltaTime(), 1e-6f);
        listener.stopListeningForGyroSensor();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
