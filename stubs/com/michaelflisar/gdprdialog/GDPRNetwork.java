// Stand-in for the GDPR consent dialog library (not served by any registry here). An ad network named in the consent question.
package com.michaelflisar.gdprdialog;

public class GDPRNetwork {
    private final String name;

    public GDPRNetwork(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
