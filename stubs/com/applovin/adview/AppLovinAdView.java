// Stand-in for the AppLovin ad SDK (not served by any registry here): the older ad view type.
// The app declares fields of it but never creates one.
package com.applovin.adview;

public class AppLovinAdView {
    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
