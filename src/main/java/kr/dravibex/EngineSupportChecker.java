/*
 * Process-wide singleton that gates the engine on device support and stores boolean flags in
 * private preferences. The static checks throw for OS versions below Honeycomb and for x86
 * processors, initEngineFlag repeats the engine library deletion until a stored flag says it
 * succeeded, and two helpers report free bytes on the data partition.
 */
package kr.dravibex;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.rentanix.adlib.util.LogUtil;

import kr.dravibex.core.exception.EngineLoadException;
import kr.dravibex.core.exception.EngineValidationException;

public final class EngineSupportChecker {
	private static EngineSupportChecker instance = null;
	private final String prefsName = "dravibexPref";
	private final String unsupportedKey = "unSupportedEngine";
	
	public synchronized static EngineSupportChecker getInstance() {
		if (instance == null) {
			instance = new EngineSupportChecker();
		}
		return instance;
	}
	
	public void initEngineFlag(Context context) {
		// The deletion's own result is what gets stored, so a false result makes the next call try
		// again.
		if (getFlag(context, "4.502") == false) {
			boolean flag = EngineManager.getInstance().deleteEngineLibrary(context);
			putFlag(context, "4.502", flag);
		}
	}
	
	public static void checkOsVersion() throws EngineLoadException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			throw new EngineLoadException("Not Support OS Version");
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void checkProcessor() throws EngineValidationException {
		String abi = null;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			abi = Build.CPU_ABI;
		} else {
			// Only the primary ABI is checked; x86 and x86_64 both contain "x86" and are rejected,
			// as is a null ABI.
			abi = Build.SUPPORTED_ABIS[0];
		}
		
		if (abi == null || abi.toLowerCase().contains("x86")) {
			throw new EngineValidationException("Not Surpport Processor");
		}
	}
	
	void putFlag(Context flagContext, String key, boolean flagValue) {
		try {
			// A null context or any preferences error leaves the flag unchanged; commit writes
			// synchronously before returning.
			if(flagContext != null) {
				SharedPreferences prefs = flagContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(key, flagValue);
				editor.commit(); 
			}
		} catch (Exception e) {
			LogUtil.getInstance().error(getClass(), e);
		}
	}
	
	public synchronized boolean getFlag(Context flagContext, String key) {
		// Stays false for a missing key, a null context or any preferences error.
		boolean flagValue = false;
		try {
			if(flagContext != null) {
				SharedPreferences prefs = flagContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	
				flagValue = prefs.getBoolean(key, false);
			}
		} catch (Exception e) {
			LogUtil.getInstance().error(getClass(), e);
		}
		
		return flagValue;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	static long getAvailableBytes() {
		StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
		// Uses the long getters, so large partitions do not overflow.
		return sf.getBlockSizeLong() * sf.getAvailableBlocksLong();
	}
	
	@SuppressWarnings("deprecation")
	static long getAvailableBytesLegacy() {
		StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
		// The cast to long comes before the multiply: 4096-byte blocks times 1,000,000 free blocks
		// is 4,096,000,000, past the int limit of 2,147,483,647.
		return ((long) sf.getBlockSize() * sf.getAvailableBlocks());
	}
	
}
