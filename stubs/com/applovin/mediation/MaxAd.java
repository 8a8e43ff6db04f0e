// Stand-in for the AppLovin ad SDK (not served by any registry here): a loaded ad. The stand-in
// never loads one.
package com.applovin.mediation;

public interface MaxAd {
}
