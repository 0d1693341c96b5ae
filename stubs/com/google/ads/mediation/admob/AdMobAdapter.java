// Stand-in for the Google Mobile Ads SDK's AdMob adapter (an ad service, not rebuilt): named only.
package com.google.ads.mediation.admob;

public class AdMobAdapter {}
