package com.rentanix.adlib.nativead.aditem;

/**
 * The fields NativeAdLoader2.parseNativeAd fills from a native ad's JSON that every type shares.
 */
public class AdlibNativeCommon {
	public String xid;
	public String impressionUrl;
	public String clickUrl;
	public String buttonText;
	public String iconUrl;
	public String title;
	public String subtitle;
	public String description;
	public int width;
	public int height;
	public String bannerUrl;
	/**
	 * Kept as text, not parsed into a colour int as AdData does.
	 */
	public String bgColor;

	public String getBannerUrl() {
		return bannerUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}
}
