// Stand-in for the AppLovin ad SDK (not served by any registry here): what the SDK reports once
// it has started.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    private final String countryCode;
    private final ConsentDialogState consentDialogState;

    AppLovinSdkConfiguration(String countryCode, ConsentDialogState consentDialogState) {
        this.countryCode = countryCode;
        this.consentDialogState = consentDialogState;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public ConsentDialogState getConsentDialogState() {
        return consentDialogState;
    }
}
