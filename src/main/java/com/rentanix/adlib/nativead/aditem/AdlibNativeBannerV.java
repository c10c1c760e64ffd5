package com.rentanix.adlib.nativead.aditem;

/** A video native ad (type 2): its videos and the URLs it reports its playing to. */
public class AdlibNativeBannerV extends AdlibNativeCommon {
	public String timeReportUrl;
	public String showUrl;
	public String replayUrl;
	public String mainVideoUrl;
	/**
	 * The dialog plays this cached video, not mainVideoUrl.
	 */
	public String thumbVideoUrl;
	public int videoLength;
	public int videoTime;
	public int redirect;
}
