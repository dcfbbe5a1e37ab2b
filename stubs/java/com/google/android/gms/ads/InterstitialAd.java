// Stand-in for Google Play services ads: loadAd makes it loaded; show unloads it and tells the
// listener that it closed, as a full-screen ad would once the user dismissed it.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// Loaded at once, while the real ad loads asynchronously.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		if (listener != null) {
			listener.onAdClosed();
		}
	}
}
