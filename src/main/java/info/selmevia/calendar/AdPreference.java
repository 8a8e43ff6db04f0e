/*
 * Preference row in the settings that shows an AppLovin MAX ad inside its own view. onCreateView
 * gets the row view, then either hides the ad area or calls showAd with the MREC format. showAd
 * applies the purchase, consent, age and region rules and sets AppLovin's user-consent flag. It
 * then hands the load to setupConsentAndLoad, which defers it through
 * MeditationLauncher.runWhenReady until loadMaxAd builds the ad view and adds it to the row. The
 * rootView and activity fields are set in onCreateView, and every later step reads them; pauseAds,
 * resumeAds and destroyAds act only on ad views that are not null.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.agecheck.AgeVerifier;

import com.applovin.adview.AppLovinAdView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdkUtils;

/*
 * Preference that shows an ad in the app settings
 */
public class AdPreference extends Preference {

    public Context context;
    /**
     * The current MAX view; loadMaxAd stops and destroys any earlier one before it builds a new
     * one.
     */
    public MaxAdView maxAdView;
    public AppLovinAdView appLovinAdView;
    public AdActivity.AdType adFormat;
    public Activity activity;
    /**
     * Row view returned by onCreateView; showAd and hideAdLayout return without effect until it is
     * set, and hideAdText only logs.
     */
    public View rootView;


    
    public AdPreference(Context context, AttributeSet attrs) { 
        super(context, attrs); 
        this.context = context;
    }
    
    public AdPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public AdPreference(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        rootView = super.onCreateView(parent);
        // The preference's context has to be an Activity; the cast throws otherwise.
        activity = (Activity) this.getContext();

        // Ads start allowed unless the remove-ads purchase flag is set. They are refused when a
        // birthdate is stored but ConsentDialogLauncher reports no consent.
        boolean adsAllowed = Settings.buyRemoveAd ? false : true;
        if (Settings.hasBirthdate() && !ConsentDialogLauncher.hasConsent()) {
            adsAllowed = false;
        }
        if (CalendarUtils.isAdSupported(context)) {
            if (adsAllowed) {
                // This row only ever requests the MREC format; showAd applies further checks
                // before anything loads.
                AdActivity.AdType adFormat_ = AdActivity.AdType.MREC;
                showAd(context, adFormat_);
            } else {
                hideAdLayout();
            }
        } else {
            // hide ad
            hideAdLayout();
        }

        return rootView;
    }

    
    /**
     * Any exception from the SDK calls is swallowed, so teardown never throws to the caller.
     */
    public void destroyAds()
    {
        try {
            if (maxAdView != null) {
                maxAdView.stopAutoRefresh();
                maxAdView.destroy();
            }

            if (appLovinAdView != null) {
                appLovinAdView.destroy();
            }
        } catch (Exception e){}
    }

    public void pauseAds() {
        try {
            if (maxAdView != null) {
                // Pausing only stops the MAX view's auto refresh and keeps the view, so resumeAds
                // can start it again.
                maxAdView.stopAutoRefresh();
            }

            if (appLovinAdView != null) {
                appLovinAdView.pause();
            }
        } catch (Exception e){}
    }

    public void resumeAds() {
        try {
            if (maxAdView != null) {
                maxAdView.startAutoRefresh();
            }

            if (appLovinAdView != null) {
                appLovinAdView.resume();
            }
        } catch (Exception e){}
    }

    public final void loadMaxAd(Context c, AdActivity.AdType adFormat_, RelativeLayout adRelativeLayout) {
        if (c != null) {
            try {
                // The SDK is muted and the do-not-sell flag is set again before every load.
                AdInitState.muteSdk(c);
                AppLovinPrivacySettings.setDoNotSell(true, c);

                // An earlier view is stopped, destroyed and released before a new one is built.
                if (maxAdView != null) {
                    maxAdView.stopAutoRefresh();
                    maxAdView.destroy();
                    maxAdView = null;
                }

                if (adFormat_ == AdActivity.AdType.MREC) {
                    maxAdView = new MaxAdView("YOUR_MREC_AD_UNIT_ID", MaxAdFormat.MREC);

                    // The MREC slot is a fixed 300 by 250 dp; at a density of 2.0 that is 600 by
                    // 500 pixels.
                    int width = AppLovinSdkUtils.dpToPx(c, 300);
                    int height = AppLovinSdkUtils.dpToPx(c, 250);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

                    maxAdView.setLayoutParams(params);

                } else if (adFormat_ == AdActivity.AdType.BANNER) {
                    maxAdView = new MaxAdView( "YOUR_BANNER_AD_UNIT_ID", MaxAdFormat.BANNER);

                    // The banner spans the parent's width at a fixed 50 dp height, which is 100
                    // pixels at a density of 2.0.
                    int h1 = AppLovinSdkUtils.dpToPx( c, 50 );
                    maxAdView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, h1 ) );
                }

                // Any other format leaves maxAdView null, so nothing is loaded or added.
                if (adFormat_ == AdActivity.AdType.MREC || adFormat_ == AdActivity.AdType.BANNER) {
                    if (maxAdView != null) {
                        // Alpha 00 makes the background fully transparent.
                        maxAdView.setBackgroundColor(Color.parseColor("#00ffffff"));
                        maxAdView.setListener(new MaxAdViewAdListener() {
                            @Override
                            public void onAdExpanded(MaxAd ad) {

                            }

                            @Override
                            public void onAdCollapsed(MaxAd ad) {

                            }

                            @Override
                            public void onAdLoaded(MaxAd ad) {

                            }

                            @Override
                            public void onAdDisplayed(MaxAd ad) {
                                // Only the display callback does anything: once an ad is on
                                // screen, it hides the tvAdText label.
                                onAdDisplayed2();
                            }

                            @Override
                            public void onAdHidden(MaxAd ad) {

                            }

                            @Override
                            public void onAdClicked(MaxAd ad) {

                            }

                            @Override
                            public void onAdLoadFailed(String adUnitId, MaxError error) {

                            }

                            @Override
                            public void onAdDisplayFailed(MaxAd ad, MaxError error) {

                            }
                        });
                        // The load is started before the view is attached to the container.
                        maxAdView.loadAd();

                        adRelativeLayout.addView(maxAdView);
                    }
                }
            } catch (Exception e) {
                // A failure while building or loading ends the call quietly, and the view is not
                // added to the container.
                e.printStackTrace();
                return;
            }
        }
    }

    private void onAdDisplayed2() {
        hideAdText();
    }


    public void hideAdLayout() {
        if (rootView != null && context != null) {
            // Looks up the container by id inside the row, while showAd uses the row view itself
            // as the container.
            RelativeLayout adRelativeLayout = rootView.findViewById(R.id.adRelativeLayout);
            if (adRelativeLayout != null) {
                adRelativeLayout.setVisibility(View.GONE);
            }
        }
    }

    public final void hideAdText() {
        try {
            // A null rootView throws here and the exception is caught, so calling this before
            // onCreateView only logs.
            TextView tvAdText = rootView.findViewById(R.id.tvAdText);
            if (tvAdText != null) {
                tvAdText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAd(Context c, AdActivity.AdType adFormat_) {
        if (c == null) {
            return;
        }
        if (activity == null) {
            return;
        }
        if (rootView == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }

        // INTER requests return here without any change.
        if (adFormat_ == AdActivity.AdType.INTER) {
            return;
        }

        adFormat = adFormat_;

        // The row's root view has to be a RelativeLayout; the cast throws otherwise.
        final RelativeLayout adRelativeLayout = (RelativeLayout) rootView;

        adRelativeLayout.setVisibility(View.VISIBLE);

        // Each following step keeps or clears the flag, except the outsideEea rule, which replaces
        // it outright. Example: no purchase, consent checked and not pending, ads supported,
        // outside the EEA and a birthdate set give whatever hasConsent returns.
        boolean adsAllowed = Settings.buyRemoveAd ? false : true;
        adsAllowed = (GdprConsentHelper.consentChecked && !GdprConsentHelper.consentPending) || AgeVerifier.fullAccess ? adsAllowed : false;
        adsAllowed = CalendarUtils.isAdSupported(c) ? adsAllowed : false;
        adsAllowed = Settings.outsideEea && Settings.isBirthdateSet() ? ConsentDialogLauncher.hasConsent() : adsAllowed;

        // Inside the EEA, without personal consent and with a birthdate stored, the result is also
        // replaced by hasConsent, overriding every earlier check.
        if (!Settings.outsideEea && !GdprConsentHelper.personalConsentGiven && Settings.hasBirthdate()) {
            adsAllowed = ConsentDialogLauncher.hasConsent();
        }

        if (!adsAllowed) {
            hideAdLayout();
            return;
        }

        // AppLovin's consent flag mirrors personalConsentGiven on every call, before any load
        // starts.
        if (GdprConsentHelper.personalConsentGiven) {
            AppLovinPrivacySettings.setHasUserConsent(true, c);
        } else {
            AppLovinPrivacySettings.setHasUserConsent(false, c);
        }

        // Inside the EEA, with no personal consent and consent still pending, no load starts and
        // the container stays visible with no ad.
        if (Settings.outsideEea) {
            setupConsentAndLoad(c, adRelativeLayout, adFormat_);
        } else if (GdprConsentHelper.personalConsentGiven) {
            setupConsentAndLoad(c, adRelativeLayout, adFormat_);
        } else if (!GdprConsentHelper.consentPending) {
            setupConsentAndLoad(c, adRelativeLayout, adFormat_);
        }
    }

    public final void setupConsentAndLoad(Context c, RelativeLayout adRelativeLayout, AdActivity.AdType adFormat_) {
        // Nothing loads until AgeVerifier marks the age check done, and nothing loads while access
        // is blocked or ads are hidden.
        if (!AgeVerifier.ageDone || AgeVerifier.blockAccess || AgeVerifier.hideAds) {
            return;
        }

        AppLovinPrivacySettings.setDoNotSell(true, c);

        final Context context_ = c;
        final AdActivity.AdType adFormat = adFormat_;

        Runnable loadAd = new Runnable() {
            @Override public void run() {
                initAndLoadAd(context_, adFormat, adRelativeLayout);
            }
        };

        // The load is handed to MeditationLauncher.runWhenReady with the host activity and is not
        // run directly.
        MeditationLauncher.runWhenReady(activity, loadAd);
    }

    private void initAndLoadAd(Context c, AdActivity.AdType adFormat_, RelativeLayout adRelativeLayout) {
        loadMaxAd(c, adFormat_, adRelativeLayout);
    }

}
