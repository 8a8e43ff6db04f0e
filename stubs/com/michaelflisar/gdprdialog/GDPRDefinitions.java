// Stand-in for the GDPR consent dialog library (not served by any registry here). The ad networks the app names.
package com.michaelflisar.gdprdialog;

public class GDPRDefinitions {
    public static final GDPRNetwork APPLOVIN = new GDPRNetwork("AppLovin");
    public static final GDPRNetwork ADMOB = new GDPRNetwork("AdMob");
}
