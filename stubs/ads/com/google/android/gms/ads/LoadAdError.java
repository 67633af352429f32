// Stand-in for the Google Mobile Ads SDK, which no registry serves.
package com.google.android.gms.ads;

/**
 * Has no members, unlike the SDK's class, which reports the failure's code, message and domain.
 */
public class LoadAdError
{
}
