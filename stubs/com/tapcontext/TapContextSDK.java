// Stand-in for the TapContext ad SDK: it only logs the calls; no ad is fetched or shown.
package com.tapcontext;

import android.content.Context;
import android.util.Log;

public class TapContextSDK {

	public TapContextSDK(Context context) {
		Log.i("TapContextSDK", "TapContextSDK");
	}

	public void initialize() {
		Log.i("TapContextSDK", "initialize");
	}
}
