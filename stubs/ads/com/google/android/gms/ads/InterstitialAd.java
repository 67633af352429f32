// Stand-in for the Google Mobile Ads SDK, which no registry serves: loading serves no ad, so there is nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    public void loadAd(AdRequest adRequest)
    {
    }

    /**
     * The listener is dropped; the SDK's InterstitialAd keeps it.
     */
    public void setAdListener(AdListener adListener)
    {
    }

    public void show()
    {
    }
}
