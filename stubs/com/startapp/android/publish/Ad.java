// Stand-in for the StartApp ad SDK's ad type; no ad is fetched or shown.
package com.startapp.android.publish;

public class Ad {
}
