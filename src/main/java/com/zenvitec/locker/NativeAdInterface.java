/*
 * Contract for native ad sources: asset getters, a displayability check, loading from a
 * NativeAdAuth, impression and click handling, view registration and cleanup.
 */
package com.zenvitec.locker;

import android.view.View;
import android.view.ViewGroup;

public interface NativeAdInterface {
	// get assets from ad_unit
	String getTitle();
	String getCallToAction();
	String getDescription();
	String getIconUrl();
	int getSponsoredIconResourceId();
	String getCoverUrl();
	int getCoverWidth();
	int getCoverHeight();
	String getCallToActionTextColor();
	String getBackgroundColor();
	View getAdchoiceView();

	boolean canDisplay();

	// native_ad should be loaded
	void load(NativeAdAuth auth);

	// native_ad related
	void impression();
	void click();

	// view related
	boolean registerView(ViewGroup adView);
	void unregisterView();

	void onFinish();
}
