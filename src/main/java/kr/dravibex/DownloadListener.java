/*
 * Receives the outcome of an engine file download as a DownloadResult.
 */
package kr.dravibex;

import kr.dravibex.AdEnums.DownloadResult;

public interface DownloadListener {
	void onDownload(DownloadResult resultCode);
}
