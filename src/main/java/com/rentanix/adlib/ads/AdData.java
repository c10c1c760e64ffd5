package com.rentanix.adlib.ads;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

/** An exchange ad as its JSON gives it: the image, the colour behind it and the landing URL. */
public class AdData {
	public String imageUrl;
	public int bgColor;
	public String clickUrl;

	public AdData(JSONObject ad) throws JSONException {
		// getString throws JSONException on a missing key. parseColor takes forms such as
		// "#RRGGBB" and throws IllegalArgumentException on others.
		imageUrl = ad.getString("img");
		bgColor = Color.parseColor(ad.getString("bgcolor"));
		clickUrl = ad.getString("clk");
	}
}
