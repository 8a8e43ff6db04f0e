// Stand-in for the AppLovin ad SDK (not served by any registry here): the SDK's settings holder.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean muted;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
