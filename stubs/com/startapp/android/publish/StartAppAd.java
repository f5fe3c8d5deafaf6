// Stand-in for the StartApp ad SDK: it only logs the calls; no ad is fetched or shown.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

	public StartAppAd(Context context) {
		Log.i("StartAppAd", "StartAppAd");
	}

	public void load() {
		Log.i("StartAppAd", "load");
	}
}
