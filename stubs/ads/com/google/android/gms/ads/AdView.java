// Stand-in for the Google Mobile Ads SDK, which no registry serves: an empty view in layouts; loading serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
    public AdView(Context context)
    {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest)
    {
    }

    /**
     * The listener is dropped, unlike the SDK's AdView, which keeps it.
     */
    public void setAdListener(AdListener adListener)
    {
    }

    public void destroy()
    {
    }

    public void pause()
    {
    }

    public void resume()
    {
    }
}
