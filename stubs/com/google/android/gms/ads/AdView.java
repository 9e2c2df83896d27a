// Stand-in for the ads SDK's banner (an ad service is not rebuilt here): an empty view that keeps
// the last request it was asked to load, and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * A plain View here; the SDK's banner is a ViewGroup.
 */
public class AdView extends View {

    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        Log.i("AdView", "ad requested");
    }
}
