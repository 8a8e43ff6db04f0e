// Stand-in for the AppLovin ad SDK (not served by any registry here): an ad error. The stand-in
// never reports one.
package com.applovin.mediation;

public interface MaxError {
}
