// Stand-in for the GDPR consent dialog library (not served by any registry here). How the user's location is found: here from the
// network, SIM and locale country of the device, with no request to any server.
package com.michaelflisar.gdprdialog;

public enum GDPRLocationCheck {
    DEFAULT_WITH_FALLBACKS
}
