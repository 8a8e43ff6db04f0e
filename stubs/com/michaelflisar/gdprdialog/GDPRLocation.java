// Stand-in for the GDPR consent dialog library (not served by any registry here). Where the user was found to be.
package com.michaelflisar.gdprdialog;

public enum GDPRLocation {
    UNDEFINED,
    IN_EAA_OR_UNKNOWN,
    NOT_IN_EAA
}
