// Stand-in for the AppLovin ad SDK (not served by any registry here): the ad formats the app asks for.
package com.applovin.mediation;

public enum MaxAdFormat { BANNER, MREC }
