/*
 * Holds the shared constant sets: ad types, close modes, screen positions, event, status and
 * download codes, and engine file names with sizes, plus exact-name lookups over the engine files.
 */
package kr.dravibex;

public final class AdEnums {
	public enum AdType {
		/**
		 * Several types share the value FULL, so the value alone does not tell them apart.
		 */
		FLOATING("ICON"),
		BANNER("BANNER"),
		INTERSTITIAL("FULL"),
		INTRO("FULL"),
		HOME_SECTION("FULL"),
		VIRTUAL("VIRTUAL"),
		LOADING("FULL"),
		INTERSTITIAL_OLD("FULL");

		private String value;

		AdType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum CloseMode {
		ALL,
		CLOSE_ONLY,
		CLOSE_EXCEPT,
		DISABLE
	}

	public enum Position {
		/**
		 * DEFAULT carries the same value as BOTTOM_RIGHT.
		 */
		DEFAULT("BR"),
		TOP_LEFT("TL"),
		TOP_CENTER("TC"),
		TOP_RIGHT("TR"),
		MIDDLE_LEFT("ML"),
		MIDDLE_CENTER("MC"),
		MIDDLE_RIGHT("MR"),
		BOTTOM_LEFT("BL"),
		BOTTOM_CENTER("BC"),
		BOTTOM_RIGHT("BR");

		private String value;

		Position(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum AdEventType {CLICKED, CLOSED, CLEARED, FORCED_CLOSE}

	public enum AdStatus {STARTED, FINISHED, TERMINATED}

	public enum DownloadResult {SUCCESS, ERROR, EXIST_FILE, DOWNLOADING}

	public enum EngineFile {
		SO_1127_32("libtridadrra1127.so", 3105660),
		SO_1127_64("libtridadrra1127_64.so", 5776040),
		LUA_COMMON("_TriDCommon.lua", 357013),
		LUA_DYNAMIC("_TriDDynamicData.lua", 2201),
		LUA_STARTUP("_TriDStartup.lua", 555),
		LUA_JSON("json.lua", 18296),;

		private final String fileName;
		private final long fileSize;

		EngineFile(String fileName, long fileSize) {
			this.fileName = fileName;
			this.fileSize = fileSize;
		}

		public String getName() {
			return fileName;
		}

		public long getSize() {
			return fileSize;
		}

		/**
		 * Returns the size of the entry whose name equals the argument exactly and
		 * case-sensitively, or 0 when no entry matches.
		 */
		public static long getFileSize(String name) {
			long size = 0;
			for (EngineFile e: values()) {
				if (e.getName().equals(name)) {
					size = e.getSize();
				}
			}
			return size;
		}

		/**
		 * True as soon as any entry's name equals the argument; false for unknown or null names.
		 */
		public static boolean isContains(String name) {
			boolean state = false;
			for (EngineFile e: values()) {
				if (e.getName().equals(name)) {
					state = true;
					break;
				}
			}
			return state;
		}
	}

	public enum ContentsEventCode {
		/**
		 * Values repeat across the event groups, for example PLAY_REQUEST, ERROR_DLL_3 and
		 * MIC_START all carry 3, so a value identifies a constant only within its group.
		 */
		LOADING_REQUEST("1"), LOADING_COMPLETE("2"), PLAY_REQUEST("3"), PLAY_COMPLETE("4"), REPLAY("5"), FORCE_CLOSE_NO_ENGINE("6"), FORCE_CLOSE_CONTENTS_ERROR("7"), CONTENTS_CLOSE(
				"8"), FORCE_CLOSE_ENGINE_ERROR("9"), CONTENTS_EXPAND_START("10"), CONTENTS_EXPAND_COMPLETE("11"), CONTENTS_ACTION(""), CLOSE_BUTTON("0"), ERROR_DLL_1("1"), ERROR_DLL_2("2"), ERROR_DLL_3(
				"3"), ERROR_DLL_4("4"), ERROR_DLL_9("9"), ERROR_UNSUPPORTED_OPENGL("20"), GYRO_START("1"), GYRO_STOP("2"), MIC_START("3"), MIC_STOP("4"), GYRO_ERROR("5"), MIC_ERROR("6"), VR_START(
				"7"), VR_STOP("8"), VR_ERROR("9");

		private int code;
		private String value;

		ContentsEventCode(String value) {
			this.value = value;
		}

		public int getCode() {
			return code;
		}

		public String getValue() {
			return value;
		}

		/**
		 * A value set here is seen by every user of that constant, since each enum constant exists
		 * only once.
		 */
		public void setValue(String value) {
			this.value = value;
		}
	}

	public enum Side {
		LEFT,
		RIGHT
	}
}
