/*
 * Robolectric tests for two engine paths. The first builds an engine zip on disk and checks what
 * EngineManager's loadEngine leaves behind. The second checks what initEngineFlag does to an
 * unpacked library file. writeEngineZip fills each Lua entry with zero bytes at its EngineFile
 * size, so a test can change one size to make the zip fail.
 */
package kr.dravibex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rentanix.adlib.platform.AdPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.dravibex.AdEnums.EngineFile;

@RunWith(RobolectricTestRunner.class)
public class EngineManagerTest {

	/** An engine zip with the Lua files at their sizes (json.lua at jsonSize) and one file the engine does not know. */
	public static void writeEngineZip(File zip, long jsonSize) throws IOException {
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (EngineFile file : new EngineFile[] {EngineFile.LUA_COMMON, EngineFile.LUA_DYNAMIC, EngineFile.LUA_STARTUP, EngineFile.LUA_JSON}) {
				out.putNextEntry(new ZipEntry(file.getName()));
				// Only json.lua's length comes from jsonSize. Passing LUA_JSON.getSize() makes
				// every entry match its EngineFile size. The int cast requires each size to fit in
				// an int.
				out.write(new byte[(int) (file == EngineFile.LUA_JSON ? jsonSize : file.getSize())]);
			}
			// This entry's name is none of the EngineFile names. The first test still expects the
			// zip to be valid with it present.
			out.putNextEntry(new ZipEntry("notes.txt"));
			out.write(new byte[3]);
		}
	}

	@Test
	public void loadEngineUnpacksAndChecksTheZip() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		EngineManager manager = EngineManager.getInstance();
		File zip = new File(AdPlatform.getDravibexDirectory(context) + "/engines/1127.zip");

		writeEngineZip(zip, EngineFile.LUA_JSON.getSize());
		manager.loadEngine(context, "/1127.zip");
		assertTrue(manager.isEngineValid(context));
		assertTrue(zip.exists());

		// The first load's library is removed so the second check rests only on the zip with a
		// 7-byte json.lua.
		manager.deleteEngineLibrary(context);
		writeEngineZip(zip, 7);
		manager.loadEngine(context, "/1127.zip");
		// With one wrong entry size, the engine is expected to be invalid and the zip to be gone.
		assertFalse(manager.isEngineValid(context));
		assertFalse(zip.exists());
	}

	@Test
	public void initEngineFlagDropsTheUnpackedEngineOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File library = new File(context.getFilesDir(), "tridadrra1127/libtridadrra1127.so");
		library.getParentFile().mkdirs();
		library.createNewFile();
		// The first call is expected to delete the library. The second call at the end leaves a
		// recreated file in place.
		EngineSupportChecker.getInstance().initEngineFlag(context);
		assertFalse(library.exists());

		library.getParentFile().mkdirs();
		library.createNewFile();
		EngineSupportChecker.getInstance().initEngineFlag(context);
		assertTrue(library.exists());
	}
}
