package demo.galmoori.datausage;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void layoutInflatesAndButtonArtOpens() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		View view = LayoutInflater.from(context).inflate(R.layout.view_lock_ad_view, null);
		assertNotNull(view.findViewById(R.id.img_desc));
		assertNotNull(view.findViewById(R.id.img_icon));
		assertNotNull(view.findViewById(R.id.txt_title));
		for (String name : new String[] {"btn_close", "btn_replay", "sound_on", "sound_off", "vib_mode"}) {
			try (InputStream in = context.getAssets().open("adlib/dravibex_" + name + ".png")) {
				assertNotNull(in);
			}
		}
	}
}
