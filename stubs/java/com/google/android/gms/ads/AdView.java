// Stand-in for Google Play services ads: a banner that shows the word "Ad" once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// Sets the text at once, while the real banner loads its ad over the network.
		setText("Ad");
	}
}
