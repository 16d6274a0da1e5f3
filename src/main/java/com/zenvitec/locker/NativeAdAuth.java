/*
 * Holds the placement, publisher and referrer values read from an ad-configuration JSON object.
 */
package com.zenvitec.locker;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdAuth {
	private String placementId, publisherId, referrerUrl;

	public NativeAdAuth(JSONObject jsonObject) throws JSONException {
		// optString yields an empty string for a missing key, so "placement_id" is read only when
		// "id" is absent or empty.
		this.placementId = jsonObject.optString("id");
		if (TextUtils.isEmpty(this.placementId)) {
			this.placementId = jsonObject.optString("placement_id");
		}
		this.publisherId = jsonObject.optString("publisher_id");
		this.referrerUrl = jsonObject.optString("referrer_url");
	}

	/**
	 * Returns 0 when the id does not parse as an int, e.g. "" or "abc"; "1024" gives 1024.
	 */
	public int getPlacementIdAsInt() {
	    try {
    		return Integer.parseInt(placementId);
        } catch (Exception ignore) {
	        return 0;
        }
	}

	public String getPlacementId() {
		return placementId;
	}

	public String getPublisherId() {
		return publisherId;
	}
	
	public String getReferrerUrl() {
		return referrerUrl;
	}

}
