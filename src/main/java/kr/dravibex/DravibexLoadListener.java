/*
 * Receives engine callbacks for a loader: error codes pass straight to notifyError, and a loaded
 * result goes to handleResult only when both an engine path and a pak_path entry exist.
 */
package kr.dravibex;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.dravibex.AdListener;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

final class DravibexLoadListener implements AdListener {

	final DravibexAdLoader owner;

	DravibexLoadListener(DravibexAdLoader owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(int errorCode) {
		LogUtil.getInstance().error(getClass(), "DI-onError:" + errorCode);
		owner.notifyError(errorCode);
	}

	@Override
	public void onReceive(JSONObject result) {
		// A missing engine path or pak_path reports 500 (DRAVIBEX_NO_ENGINE); an exception while
		// inspecting, such as from a null result, reports 400 and stops.
		boolean checkConditions = false;
		try {
			LogUtil.getInstance().error(getClass(), "GI-onAdsLoaded:" + result.toString());
			String path = AdlibConfig.getInstance().getEnginePath();
			LogUtil.getInstance().debug(getClass(), "i ver >>> 1127");
			LogUtil.getInstance().debug(getClass(), "i path >>> " + path);
			LogUtil.getInstance().debug(getClass(), "i pakpath >>> " + result.optString("pak_path", null));

			if (path != null && result.optString("pak_path", null) != null)
				checkConditions = true;
		} catch (Exception e) {
			LogUtil.getInstance().error(getClass(), e);
			owner.notifyError(400);
			return;
		}

		if (checkConditions) {
			owner.handleResult(result);
		} else {
			owner.notifyError(500);
		}
	}

}
