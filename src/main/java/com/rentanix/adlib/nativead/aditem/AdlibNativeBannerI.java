package com.rentanix.adlib.nativead.aditem;

/** An image native ad (type 1). */
public class AdlibNativeBannerI extends AdlibNativeCommon {
	public String mainImageUrl;
}
