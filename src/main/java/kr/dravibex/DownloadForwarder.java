/*
 * Wraps a download listener and passes each result on only while the controller holds an engine
 * callback and a delegate exists; otherwise the result is dropped.
 */
package kr.dravibex;

import kr.dravibex.AdEnums.DownloadResult;

final class DownloadForwarder implements DownloadListener {

	final DravibexAdController controller;
	private final DownloadListener delegate;

	DownloadForwarder(DravibexAdController controller, DownloadListener delegate) {
		this.controller = controller;
		this.delegate = delegate;
	}

	@Override
	public void onDownload(DownloadResult resultCode) {
		if (controller.engineCallback != null && delegate != null) {
			delegate.onDownload(resultCode);
		}
	}

}
