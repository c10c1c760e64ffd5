/*
 * Manages an on-device engine library. A background thread unpacks an engine archive from the
 * platform directory into the app files folder and checks the unpacked files against known sizes.
 * If the check fails three times, the thread deletes the archive instead. loadEngine starts that
 * thread and blocks until it posts a status string to a single-slot queue. The other synchronized
 * methods validate or delete the library and the archive. handleUnsupportedEngine flags the engine
 * as unsupported and removes its files, unless the archive is still downloading.
 */
package kr.dravibex;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.adrra.trid.TriDBrowser;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.Downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public final class EngineManager {

	private static EngineManager instance = null;
	
	private final static String LOG_TAG = "DRAVIBEX";
	
	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static EngineManager getInstance() {
		if (instance == null) {
			instance = new EngineManager();
		}
		
		return instance;
	}
	
	/**
	 * Holds the running EngineLoader only while loadEngine waits on it; loadEngine resets it to
	 * null in its finally block, so getLoader returns null at other times.
	 */
	private static EngineLoader loader = null;
	
	public static EngineLoader getLoader() {
		return loader;
	}
	
	/**
	 * Removes the resource/tridcontents folder under the app files directory; any exception is
	 * printed and swallowed, so callers get no failure signal.
	 */
	public final void clearTridContents(Context context) {
		try {
			File f = new File(context.getFilesDir().getPath() + "/resource/tridcontents");
			
			if (f.exists()) {
				deleteRecursively(f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when f is gone afterwards or never existed, and false for null; results from
	 * children are ignored and only the final exists check decides.
	 */
	private boolean deleteRecursively(final File f) {

		boolean result = false;
		do {
			if (f == null) {
				break;
			}
	
			if (!f.exists()) {
				result = true;
				break;
			}
	
			if (f.isDirectory()) {
				if (f.listFiles().length == 0) {
					f.delete();
				} else {
					final File[] files = f.listFiles();
					// The parent delete is tried after each child, so it succeeds on the pass that
					// removes the last child; e.g. with two files the first try fails while one
					// child remains and the second removes the emptied folder.
					for (int i = 0; i < files.length; i++) {
						deleteRecursively(files[i]);
	
						f.delete();
					}
				}
			} else {
				f.delete();
			}
	
			result = (f.exists()) ? false : true;
		} while (false);
	
		return result;
	}
	
	/**
	 * Android SDK 21 이상에서 SUPPORTED_64_BIT_ABIS 정보를 참조하여 디바이스의 64bit 장치 지원 유무를 판별한다.
	 *  @return 64bit 장치 지원 유무
	 */
	public static boolean supports64Bit() {
		// SUPPORTED_64_BIT_ABIS exists only from API 21, so the SDK check comes first and
		// short-circuits on older devices.
		return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_64_BIT_ABIS.length > 0);
	}

	/**
	 * Worker thread that unpacks and validates the engine in a loop; its status messages go into
	 * the queue that loadEngine is waiting on.
	 */
	public final class EngineLoader extends Thread {
		
		private Context context;
		private int engineVersion;
		private String engineSuffix;
		BlockingQueue<String> result;
		
		public EngineLoader(Context context, String suffix, BlockingQueue<String> loadState) {
			this.result = loadState;
			this.context = context;
			/*엔진 버전이 변경됐을 때 이 부분을 수정하여야 합니다.*/
			this.engineVersion = 1127;
			this.engineSuffix = suffix;
		}
		
		/**
		 * Loop condition of run; nothing in run sets it, so the loop ends through break or return
		 * unless it is set elsewhere.
		 */
		boolean finished = false;
		
		@Override
		public final void run() {
			// The timer runs LoaderTimeoutTask with this loader after 3 seconds unless a cancel
			// call comes first; every exit path of run cancels it.
			LoaderTimeoutTask task = new LoaderTimeoutTask(this);			
			Timer timer = new Timer();
			
			//3초 후 LoaderTimeoutTask 실행
			timer.schedule(task, 3000L);
			
			int checkcount = 0;
			
			while(!this.finished) {

				// Reached after three failed checks: each failure deletes the unpacked library so
				// the next pass unpacks it again, and the third failure raises checkcount to 3, so
				// this pass deletes the archive and reports an error.
				if (checkcount >= 3) {
					Log.d(LOG_TAG, "Over count ");
					File engineFile = new File(AdPlatform.getDravibexDirectory(context) + "/engines" + engineSuffix);
					if (engineFile.exists()) {
						deleteRecursively(engineFile);
					}
					result.add("ERROR - Engine file is not validated");
					break;
				}
				
				// The unpacked folder is versioned, e.g. filesDir/tridadrra1127, while the archive
				// path is the platform directory plus "/engines" and the caller's suffix.
				File library = new File(context.getFilesDir().getAbsolutePath() + "/tridadrra" + engineVersion);
				File engineFile = new File(AdPlatform.getDravibexDirectory(context) + "/engines" + engineSuffix);
				
				// No unpacked library yet: unzip the archive; on success the loop continues and
				// the next pass validates the result.
				if (!library.exists()) {
					if (engineFile.exists()) {
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(AdPlatform.getDravibexDirectory(context) + "/engines" + engineSuffix);
							if (!TriDBrowser.unzipFile(fis, context.getFilesDir().getAbsolutePath(), "/tridadrra" + engineVersion)) {
								result.add("ERROR - Unsuccessed unzip");
								timer.cancel();
								return;
							} else {
								Log.d(LOG_TAG, "Successed unzip");
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							result.add("ERROR - FileNotFoundException");
							timer.cancel();
							return;
						} catch (Exception e) {
							e.printStackTrace();
							result.add("ERROR - Unexcepted Exception");
							timer.cancel();
							return;
						} finally {
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						// Without the archive nothing can be unpacked, so the loop ends and the
						// timer is cancelled after it.
						result.add("ERROR - Engine file is not found Exception");
						break;
					}
				} else {
					if (checkEngineFiles(library)) {
						Log.d(LOG_TAG, "Successed check");
						result.add("DONE");
						timer.cancel();
						break;
					} else {
						Log.d(LOG_TAG, "Deleted library");
						deleteLibraryFiles(context);
						checkcount++;
					}
				}
				
				//이전 버전의 엔진 폴더가 존재하는지 확인하고 있다면 삭제한다.
				int lastVersion = engineVersion-1;
				for(int i=lastVersion;i >= 1120; i--) {
					File prevlibrary = new File(context.getFilesDir().getAbsolutePath() + "/tridadrra" + i);
					if (prevlibrary.exists()) {
						//삭제
						deleteRecursively(prevlibrary);
					}
				}
			}
			timer.cancel();
		}
	}
	
	/**
	 * 엔진의 로드를 시작한다.
	 * @param context
	 * @param engineSuffix
	 */
	public synchronized void loadEngine(Context context, String engineSuffix) {
		Log.d(LOG_TAG, "3D Engine Loading");
		// Since the method is synchronized and waits inside, a concurrent call blocks until this
		// load finishes, then finds loader null again and starts a fresh load.
		if (loader == null) {
			// Capacity one: the loader adds a status and take() below blocks the calling thread
			// until it arrives.
			BlockingQueue<String> result = new ArrayBlockingQueue<String>(1);
			
			loader = new EngineLoader(context, engineSuffix, result);
			loader.start();
			
			try {
				Log.d(LOG_TAG, "3D Engine Load State : " + result.take());
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "Unexpected exception : " + e.getMessage());
			} finally {
				// Cleared whether take() returned or was interrupted, so a later call can start a
				// new loader.
				loader = null;
			}
		}
	}
	
	/**
	 * 엔진 라이브러리의 유효성을 검증한다.
	 * @param engineFolder
	 * @return 엔진 라이브러리 유효성 검증 결과 여부
	 */
	private static boolean checkEngineFiles(File engineFolder) {
		// Needs at least five entries. Any known engine file whose size differs from EngineFile
		// fails the check, and unknown names are ignored. A missing folder yields false.
		boolean isValid = false;
		
		do {
			if (engineFolder.exists()) {
				// Subfolders count toward the five entries, but only regular files are
				// size-checked.
				File[] files = engineFolder.listFiles();
				
				//파일 갯수가 다섯개 이상 있는지 검사
				if (files.length >= 5) {
					for (int i=0; i<files.length; i++) {
						File iFile = files[i];
						if (iFile.isFile()) {
							long fileSize = iFile.length();
							String fileName = iFile.getName();
							
							// A known name with a wrong size fails at once; unknown names pass
							// regardless of size.
							if (AdEnums.EngineFile.isContains(fileName) && fileSize != AdEnums.EngineFile.getFileSize(fileName)) {
								Log.d(LOG_TAG, "Check Engine Files : " + false);
								return false;
							}
							
						}
					}
					
					isValid = true;
				} else {
					isValid = false;
					break;
				}
			}
		} while(false);
		
		Log.d(LOG_TAG, "Check Engine Files : " + isValid);
		return isValid;
	}
	
	/**
	 * 엔진 라이브러리 파일들의 유효성을 검사한다.
	 * @param context
	 * @return 엔진 유효성 검사 결과
	 */
	public synchronized boolean isEngineValid(Context context) {
		boolean result = false;
		// Uses the fixed folder name tridadrra1127, matching the version set in EngineLoader;
		// returns false if it is missing or not a directory.
		File engineFolder = new File(context.getFilesDir().getAbsolutePath() + "/tridadrra" + "1127");
		if (engineFolder.exists() && engineFolder.isDirectory()) {
			result = checkEngineFiles(engineFolder);
		}
		
		return result;
	}
	
	/**
	 * 엔진 zip 파일을 삭제한다.
	 */
	public synchronized void deleteEngineZip() {
		// The archive path comes from AdlibConfig; deleteRecursively handles it whether it is a
		// file or a folder.
		String engineZipPath = AdlibConfig.getInstance().getEnginePath();
		
		if (engineZipPath != null) {
			File engineZipFile = new File(engineZipPath);
			deleteRecursively(engineZipFile);
			Log.d(LOG_TAG, "Delete Engine Zip");
		} else {
			Log.d(LOG_TAG, "Engine zip file path is null");
		}
	}
	
	/**
	 * Public synchronized wrapper, so outside callers share the instance lock; EngineLoader calls
	 * the private method directly.
	 */
	public synchronized boolean deleteEngineLibrary(Context context) {
		return deleteLibraryFiles(context);
	}
	
	/**
	 * 엔진 라이브러리 디렉토리에 존재하는 모든 파일을 삭제한다.
	 * @param context
	 * @return 엔진 파일들의 삭제 결과 여부 
	 */
	private boolean deleteLibraryFiles(Context context) {
		
		// Stays false for a null context or an exception; true if the folder was absent or is gone
		// after deletion.
		boolean isDeleted = false;
		
		do {
			if (context == null) {
				break;
			}
			
			try {
				File library = new File(context.getFilesDir().getAbsolutePath() + "/tridadrra" + "1127");
				if (library.exists() && library.isDirectory()) {
					isDeleted = deleteRecursively(library);
					Log.d(LOG_TAG, "Delete engine library files");
				} else {
					Log.d(LOG_TAG, "Not found engine library files ");
					isDeleted = true;
					break;
				}
					
			} catch (Exception e) {
				Log.d(LOG_TAG, "Unexpected exception - " + e.getMessage());
			}
			
		} while(false);
		
		
		return isDeleted;
	}
	
	/**
	 * 엔진 사용을 중지한다.
	 */
	public synchronized void handleUnsupportedEngine(Context context) {
		do {
			Log.d(LOG_TAG, "Unsupported 3D Engine");

			// The flag is stored first, so it is set even when deletion is skipped below.
			EngineSupportChecker.getInstance().putFlag(context, "unSupportedEngine", true);
			
			//엔진 파일이 다운로드 중일 때는 엔진 릴리즈를 하지 않음
			if (Downloader.isDownloading(AdPlatform.getInstance().adConfig.getEngineUrl())) {
				Log.d(LOG_TAG, "Engine file is downloading");
				
				break;
			}

			deleteEngineZip();
			deleteEngineLibrary(context);
		} while (false);
	}
}
