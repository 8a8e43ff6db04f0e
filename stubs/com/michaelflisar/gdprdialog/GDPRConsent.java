// Stand-in for the GDPR consent dialog library (not served by any registry here). The consent a user gave.
package com.michaelflisar.gdprdialog;

public enum GDPRConsent {
    UNKNOWN,
    NO_CONSENT,
    NON_PERSONAL_CONSENT_ONLY,
    PERSONAL_CONSENT,
    /** Given without asking: the user is outside the area where the question must be asked. */
    AUTOMATIC_PERSONAL_CONSENT
}
