/*
 * Stand-in for Google's ads SDK (an ad service, not rebuilt): the AdMob adapter class that network
 * extras are filed under.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
