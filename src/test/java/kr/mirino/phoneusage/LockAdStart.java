/*
 * Runs LockAdActivity against AdServerStub, which serves files written under ROOT in host/path
 * layout. The files describe one click campaign, its show answer and two solid-colour images. The
 * run streams log output to stdout while it goes. It waits for the first LockAdActivity event,
 * draws the decor view into target/lock-screen.png and clicks the ad. Nothing is asserted.
 */
package kr.mirino.phoneusage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import adserver.AdServerRule;
import adserver.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start, not a test: runs the launcher Activity against the ad-server stand-in
 * serving one PTS charge campaign, prints the ad events as they come, taps the ad and writes
 * what the screen shows to target/lock-screen.png.
 * Run: mvn -B -o test -Dtest=LockAdStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockAdStart {
    /**
     * AdServerStub answers each request with the file at ROOT/host/path, so each served URL maps
     * to one file under this directory.
     */
    private static final File ROOT = new File("target/lock-run");

    /**
     * The stub looks up files by URI path only. So "show/1?type=..." is answered by the file
     * "show/1", whatever query the app appends.
     */
    private static void serve(String hostAndPath, byte[] content) throws Exception {
        File file = new File(ROOT, hostAndPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /**
     * Returns a single-colour PNG so the image URLs decode to real bitmaps of a known size.
     */
    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void run() throws Exception {
        // ResultCode "1" with a one-item Campaigns array. The show and download URLs end in
        // "?type=" so the app can append its parameters.
        serve("ad.focusm.kr/service/freeList_URL.php", ("{\"ResultCode\":\"1\",\"Campaigns\":[{\"AdType\":\"click\",\"AppPackage\":\"com.example.game\","
                + "\"AppShowUrl\":\"http://ad.focusm.kr/show/1?type=\",\"AppDownloadUrl\":\"http://ad.focusm.kr/down/1?type=\","
                + "\"AppIcon\":\"http://cdn.example/icon.png\",\"addImage\":\"http://cdn.example/desc.png\",\"ViewDesc\":\"Play the example game\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        // LockAdViewTest shows a campaign whose show answer is "10" and skips one whose answer is
        // "20". This campaign gets "10".
        serve("ad.focusm.kr/show/1", "{\"ResultCode\":\"10\"}".getBytes(StandardCharsets.UTF_8));
        serve("cdn.example/icon.png", png(96, 96, Color.rgb(40, 160, 60)));
        serve("cdn.example/desc.png", png(640, 320, Color.rgb(40, 90, 200)));
        // Port 0 lets the stub pick a free port, so runs don't clash.
        AdServerStub server = new AdServerStub(ROOT, 0);
        server.start();
        // Sets the HTTP and HTTPS proxy properties and the default SSL socket factory. With these
        // set, the app's requests to ad.focusm.kr reach the stub.
        server.useAsProxy();
        // Every log call is also printed to stdout as it happens; this is how the ad events appear
        // during the run.
        ShadowLog.stream = System.out;
        try {
            // Gives ANDROID_ID a fixed value; in LockAdViewTest this id is sent as puid2 on the
            // download URL.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "run-device");
            LockAdActivity lock = Robolectric.buildActivity(LockAdActivity.class).setup().get();
            // Idles until the first event is logged, either received or failed. The result is not
            // checked, so the screenshot is taken even on timeout.
            AdServerRule.idleUntil(() -> !ShadowLog.getLogsForTag("LockAdActivity").isEmpty());
            View screen = lock.getWindow().getDecorView();
            // The NATIVE graphics mode on the class is what makes this draw call produce real
            // pixels.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (OutputStream out = new FileOutputStream("target/lock-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            lock.adView.getChildAt(0).performClick();
        } finally {
            // Stopped in finally so the ports are released even when the run throws.
            server.stop();
        }
    }
}
