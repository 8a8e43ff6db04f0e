// Stand-in for the GDPR consent dialog library (not served by any registry here). The options of the consent question.
package com.michaelflisar.gdprdialog;

public class GDPRSetup {
    final GDPRNetwork[] networks;
    String privacyPolicyUrl;
    boolean allowNoConsent;
    /**
     * The stub's dialog in GDPR reads none of paidVersion, explicitAgeConfirmation,
     * explicitNonPersonalisedConfirmation, checkRequestLocation, bottomSheet, noToolbarTheme or
     * showPaidOrFreeInfoText, unlike the library, where these change the dialog or its location
     * check; for example, bottomSheet shows the question as a bottom sheet.
     */
    boolean paidVersion;
    int customDialogTheme;
    boolean explicitAgeConfirmation;
    boolean explicitNonPersonalisedConfirmation;
    GDPRLocationCheck checkRequestLocation = GDPRLocationCheck.DEFAULT_WITH_FALLBACKS;
    boolean bottomSheet;
    boolean forceSelection;
    boolean shortQuestion;
    boolean noToolbarTheme;
    boolean showPaidOrFreeInfoText;

    public GDPRSetup(GDPRNetwork... networks) {
        this.networks = networks;
    }

    public GDPRSetup withPrivacyPolicy(String url) {
        privacyPolicyUrl = url;
        return this;
    }

    public GDPRSetup withAllowNoConsent(boolean allow) {
        allowNoConsent = allow;
        return this;
    }

    public GDPRSetup withPaidVersion(boolean paid) {
        paidVersion = paid;
        return this;
    }

    public GDPRSetup withCustomDialogTheme(int theme) {
        customDialogTheme = theme;
        return this;
    }

    public GDPRSetup withExplicitAgeConfirmation(boolean explicit) {
        explicitAgeConfirmation = explicit;
        return this;
    }

    public GDPRSetup withExplicitNonPersonalisedConfirmation(boolean explicit) {
        explicitNonPersonalisedConfirmation = explicit;
        return this;
    }

    public GDPRSetup withCheckRequestLocation(GDPRLocationCheck check) {
        checkRequestLocation = check;
        return this;
    }

    public GDPRSetup withBottomSheet(boolean bottomSheet) {
        this.bottomSheet = bottomSheet;
        return this;
    }

    public GDPRSetup withForceSelection(boolean force) {
        forceSelection = force;
        return this;
    }

    public GDPRSetup withShortQuestion(boolean shortQuestion) {
        this.shortQuestion = shortQuestion;
        return this;
    }

    public GDPRSetup withNoToolbarTheme(boolean noToolbarTheme) {
        this.noToolbarTheme = noToolbarTheme;
        return this;
    }

    public GDPRSetup withShowPaidOrFreeInfoText(boolean show) {
        showPaidOrFreeInfoText = show;
        return this;
    }
}
