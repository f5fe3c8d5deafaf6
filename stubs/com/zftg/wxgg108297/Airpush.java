// Stand-in for the Airpush ad SDK: it only logs the calls; no ad is fetched or shown.
package com.zftg.wxgg108297;

import android.util.Log;

public class Airpush {

	public void startAppWall() {
		Log.i("Airpush", "startAppWall");
	}

	public void startDialogAd() {
		Log.i("Airpush", "startDialogAd");
	}

	public void startLandingPageAd() {
		Log.i("Airpush", "startLandingPageAd");
	}

	public void showRichMediaInterstitialAd() {
		Log.i("Airpush", "showRichMediaInterstitialAd");
	}
}
