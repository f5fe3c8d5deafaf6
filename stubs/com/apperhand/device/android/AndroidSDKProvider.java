// Stand-in for the Apperhand ad SDK: it only logs the call; no ad is fetched or shown.
package com.apperhand.device.android;

import android.content.Context;
import android.util.Log;

public class AndroidSDKProvider {

	public static void initSDK(Context context) {
		Log.i("AndroidSDKProvider", "initSDK");
	}
}
