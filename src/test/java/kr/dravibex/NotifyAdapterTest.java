/*
 * Drives NotifyAdapter's onNotify commands (gyro, vr, mic) against Robolectric's shadow sensor
 * manager and media recorder. What reaches the renderer is read back from log messages under the
 * tag "TriD". The test also checks the order of the event codes the layout passes to its listener,
 * and the number format of updateScreenLayout under a locale that uses decimal commas.
 */
package kr.dravibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;

import adserver.AdServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import kr.dravibex.AdEnums.ContentsEventCode;

@RunWith(RobolectricTestRunner.class)
public class NotifyAdapterTest {

	/**
	 * Each message must equal the line exactly, so a different value or a different number format
	 * fails the match.
	 */
	static boolean rendererGot(String line) {
		return ShadowLog.getLogsForTag("TriD").stream().anyMatch(item -> item.msg.equals(line));
	}

	@Test
	public void sensorsStartOnRendererRequestAndFeedIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		sensors.addSensor(orientation);
		sensors.addSensor(rotation);

		DravibexLayout layout = new DravibexLayout(context);
		NotifyAdapter renderer = new NotifyAdapter(layout);
		// The TouchAdView is set before any onNotify call, so the renderer has a view to write to.
		layout.renderView = new TouchAdView(context, renderer, "");
		List<ContentsEventCode> triggers = new ArrayList<>();
		layout.setDravibexLister(triggers::add);

		renderer.onNotify("gyro", "on");
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] {90, 45, 180}).build(), orientation);
		// The raw angles 90, 45 and 180 are not passed through unchanged; the expected line gives
		// the values after conversion.
		assertTrue(rendererGot("gyro=1.0,-0.5,0.25"));

		renderer.onNotify("vr", "on");
		// After VR is switched on, exactly one listener is registered, not the gyro listener plus
		// a second one.
		assertEquals(1, sensors.getListeners().size());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
				.setValues(new float[] {0, 0, 0, 1}).build(), rotation);
		// The identity quaternion (0, 0, 0, 1) is expected to come out as a zero rotation.
		assertTrue(rendererGot("setSensorRotation=0.0,0.0,0.0"));
		renderer.onNotify("vr", "off");
		assertTrue(sensors.getListeners().isEmpty());

		renderer.onNotify("mic", "on");
		// The decibel line arrives on a later loop turn, so the test idles until it shows up. The
		// shadow recorder's level gives 0.0.
		assertTrue(AdServerRule.idleUntil(() -> rendererGot("decibel=0.0")));
		// The recorder is read before "mic off" because that call sets micReader to null.
		MediaRecorder mic = ReflectionHelpers.getField(layout.micReader, "recorder");
		renderer.onNotify("mic", "off");
		assertEquals(null, layout.micReader);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());

		// The icon layout's numbers keep their dots whatever the locale.
		Locale locale = Locale.getDefault();
		// Under the German locale a default String.format would print "1,500000". The expected
		// line keeps dots, so the formatting must not depend on the default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			layout.updateScreenLayout("ICON", "p");
		} finally {
			Locale.setDefault(locale);
		}
		// The Locale is restored in finally before this check, so a failed check cannot leave the
		// German locale in place for later tests.
		assertTrue(rendererGot("screenLayout=ICON,p,0,0,1.500000,1.3,0.300000,0.300000"));

		// GYRO_START has no matching stop in this list because gyro is never switched off in this
		// test.
		assertEquals(Arrays.asList(ContentsEventCode.GYRO_START, ContentsEventCode.VR_START,
				ContentsEventCode.VR_STOP, ContentsEventCode.MIC_START, ContentsEventCode.MIC_STOP), triggers);
	}
}
