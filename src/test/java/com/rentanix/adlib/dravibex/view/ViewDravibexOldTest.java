/*
 * Tests ViewDravibexOld.start: the code it returns as the contents path and the engine library are
 * added one by one, then the buttons it shows and the events they send to the listener. The device
 * is first given OpenGL ES 2.0, and the listener records each event as "code:value".
 */
package com.rentanix.adlib.dravibex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewDravibexOldTest {

	/** The device's OpenGL ES 2.0, which Robolectric's default configuration info lacks. */
	public static void setGlEs2(Context context) {
		ConfigurationInfo info = new ConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is version 2.0.
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
	}

	@Test
	public void startChecksPathsAndEngineThenPlaysWithButtons() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		setGlEs2(activity);
		List<String> events = new ArrayList<>();
		ViewDravibexListener listener = (code, value) -> events.add(code + ":" + value);
		File pak = new File(activity.getFilesDir(), "dravibex/inters/7/main.pak");
		pak.getParentFile().mkdirs();
		pak.createNewFile();
		Map<String, String> adInfo = new HashMap<>();
		adInfo.put("ENGINE_VERSION", "1127");
		adInfo.put("ENGINE_PATH", "engine");

		// Without CONTENTS_PATH start returns "1".
		assertEquals("1", new ViewDravibexOld(activity, null).start(activity, listener, adInfo));
		adInfo.put("CONTENTS_PATH", pak.getPath());
		// With the package but no engine library start returns "4".
		assertEquals("4", new ViewDravibexOld(activity, null).start(activity, listener, adInfo));

		// The library's folder and file name both carry the 1127 given as ENGINE_VERSION.
		File engine = new File(activity.getFilesDir(), "tridadrra1127/libtridadrra1127.so");
		engine.getParentFile().mkdirs();
		engine.createNewFile();
		events.clear();
		ViewDravibexOld view = new ViewDravibexOld(activity, null);
		assertEquals("0", view.start(activity, listener, adInfo));
		// Idling runs what start posted, which adds the buttons and sends the first events.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, view.buttonLayout.getChildCount());
		view.buttonLayout.getChildAt(2).performClick();
		// Start sends 100:1 to 100:3; clicking the third button adds 100:5.
		assertEquals(List.of("100:1", "100:2", "100:3", "100:5"), events);
	}
}
