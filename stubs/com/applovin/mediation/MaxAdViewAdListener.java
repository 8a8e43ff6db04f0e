// Stand-in for the AppLovin ad SDK (not served by any registry here): banner ad callbacks. The
// stand-in never calls them.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
