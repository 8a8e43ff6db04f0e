/*
 * Loads and shows AppLovin MAX banner, MREC and interstitial ads only after age and GDPR consent
 * checks, and ties the ad objects to the activity lifecycle. checkConsent saves its callbacks and
 * hands off to the GDPR library, which answers through onConsentInfoUpdate or
 * onConsentNeedsToBeRequested. The success callbacks built by prepareConsentBanner and
 * prepareConsentMrec call showAd, which decides from consent, age and region flags whether to load
 * and which path to take. Both paths end in createAndLoadAd, which keeps the view or interstitial
 * in fields that onPause, onResume and onDestroy reach. The setContentView overrides give every
 * subclass an edge-to-edge layout.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.adview.AppLovinAdView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdkUtils;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import app.agecheck.AgeVerifier;

public class AdActivity extends AppCompatActivity implements
        GDPR.IGDPRCallback
{

	/**
	 * Static entry used from the anonymous Runnables below; it only forwards to the instance
	 * method on act.
	 */
	public static void loadAdFor(AdActivity act, Context context, AdType type, RelativeLayout rl) {
		act.createAndLoadAd(context, type, rl);
	}

	public static void hideAdTextFor(AdActivity act) {
		act.hideAdText();
	}

	/**
	 * Chooses the ad format. BANNER and MREC are views added to a layout, while INTER is a
	 * full-screen interstitial that is shown later by showInterstitial.
	 */
	public enum AdType {
		BANNER,
		MREC,
		INTER
	}

	/**
	 * Built in checkConsent and read by both GDPR callbacks, so it must be set before
	 * checkIfNeedsToBeShown can fire them.
	 */
	public GDPRSetup gdprSetup;
	public boolean forceConsent = true;
	public boolean checkOnly = false;
	public AppLovinAdView bannerAdView = null;
	public MaxAdView maxBannerView = null;
	public MaxInterstitialAd interstitialAd = null;
	/**
	 * Runs when an interstitial closes, or straight away from showInterstitial when none is ready;
	 * showAd sets it.
	 */
	public Runnable onAdClosed = null;
	/**
	 * Last type passed to showAd; showInterstitial does nothing unless this is INTER.
	 */
	public AdType adType = AdType.BANNER;
	/**
	 * Set by detectDebugMenuItems when the options menu holds the matching item. These flags gate
	 * onOptionsItemSelected and updateConsentMenuVisibility.
	 */
	public boolean debuggerMenuFound = false;
	public boolean consentMenuFound = false;



	/**
	 * Loads without asking for personal consent: it marks the user as do-not-sell, then defers the
	 * load through MeditationLauncher.runWhenReady. Nothing loads while the age check is
	 * unfinished, access is blocked or ads are hidden.
	 */
	public final void loadAdWithOptOut(Context context, RelativeLayout rl, AdType type) {
		if (!AgeVerifier.ageDone || AgeVerifier.blockAccess || AgeVerifier.hideAds) {
			return;
		}

		AppLovinPrivacySettings.setDoNotSell(true, context);

		MeditationLauncher.runWhenReady(this, new Runnable() {
			@Override
			public void run() {
				AdActivity.loadAdFor(AdActivity.this, context, type, rl);
			}
		});

	}

	/**
	 * Consent path for users who gave no personal consent. It records no user consent and then
	 * loads AdType.BANNER whatever type the caller had, because it takes no type.
	 */
	public final void loadAdWithConsent(Context context, RelativeLayout rl) {
        if (isFinishing()) {
            return;
        }

		if (!AgeVerifier.ageDone || AgeVerifier.blockAccess || AgeVerifier.hideAds) {
			return;
		}

		AppLovinPrivacySettings.setHasUserConsent(false, context);

		MeditationLauncher.runWhenReady(this, new Runnable() {
			@Override
			public void run() {
				AdActivity.loadAdFor(AdActivity.this, context, AdType.BANNER, rl);
			}
		});

	}

	/**
	 * Exceptions from the caller's callback are printed and swallowed, so they do not propagate
	 * out of the SDK listener.
	 */
	public void runAdClosedCallback() {
		try {
			if (onAdClosed != null) {
				onAdClosed.run();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Gates are checked in order. Nothing happens until AgeVerifier.ageDone is true. Under
	 * fullAccess, successCallback runs at once with no GDPR step. When access is blocked or ads
	 * are hidden, the method returns. Only the remaining case reaches the GDPR library.
	 */
	public void checkConsent(
			Context context, Runnable successCallback,
			Runnable failCallback, Runnable skipCallback,
			boolean forceConsent,
			boolean checkOnly)
	{
		try {
			if (AgeVerifier.ageDone) {
				if (AgeVerifier.fullAccess) {
					if (successCallback != null) {
						successCallback.run();
					}
					return;
				}
				else if (AgeVerifier.blockAccess || AgeVerifier.hideAds) {
					return;
				}
			}
			else {
				return;
			}

			Log.d("calendar", "*** STATE check...");

			// The callbacks and flags are kept in fields because the library answers later through
			// onConsentInfoUpdate, which passes them on. They must be stored before
			// checkIfNeedsToBeShown.
			this.successCallback = successCallback;
			this.failCallback = failCallback;
			this.skipCallback = skipCallback;
			this.forceConsent = forceConsent;
			this.checkOnly = checkOnly;
			GDPR.getInstance().init(this);
			gdprSetup = GdprConsentHelper.buildGdprSetup(context.getString(R.string.privacy_policy_url));
			GDPR.getInstance().checkIfNeedsToBeShown(this, gdprSetup);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("calendar", "*** ERR: " + ex.getMessage());
		}
	}

	/**
	 * Hands the reported state to GdprConsentHelper, with this activity as both the context and
	 * the GDPR callback, plus the callbacks saved by checkConsent.
	 */
	@Override
	public void onConsentInfoUpdate(GDPRConsentState consentState, boolean sdkUserConsentSufficient) {
		GdprConsentHelper.handleConsentState(consentState, sdkUserConsentSufficient,
				this, gdprSetup, this,
				successCallback, failCallback, skipCallback,
				forceConsent, checkOnly);
	}

	/**
	 * No dialog is shown while the activity is finishing. Otherwise it notes that consent was
	 * asked and shows the dialog for the detected location.
	 */
	@Override
	public void onConsentNeedsToBeRequested(GDPRPreperationData gdprPreperationData) {
		if (!isFinishing()) {
			App.bAskConsentOnce = true;
			GDPR.getInstance().showDialog(this, gdprSetup, gdprPreperationData.getLocation());
		}
	}

	/**
	 * Hides the placeholder text once a banner or MREC is displayed; layouts without tvAdText are
	 * left alone.
	 */
	public final void hideAdText() {
		try {
			TextView tv = findViewById(R.id.tvAdText);
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the ad object for type and starts its load. An MREC is 300 by 250 dp, a BANNER fills
	 * the width at 50 dp high, and INTER has no view. rl is only touched for BANNER and MREC. Any
	 * exception is printed and the load is dropped.
	 */
	public final void createAndLoadAd(Context context, AdType type, RelativeLayout rl) {
		if (context == null) {
			return;
		}

		try {
			AdInitState.muteSdk(context);
			AppLovinPrivacySettings.setDoNotSell(true, context);

			if (type == AdType.MREC) {
				maxBannerView = new MaxAdView("YOUR_MREC_AD_UNIT_ID", MaxAdFormat.MREC);
				int width = AppLovinSdkUtils.dpToPx(context, 300);
				int height = AppLovinSdkUtils.dpToPx(context, 250);
				maxBannerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
			}
			else if (type == AdType.BANNER) {
				maxBannerView = new MaxAdView("YOUR_BANNER_AD_UNIT_ID", MaxAdFormat.BANNER);
				int width = ViewGroup.LayoutParams.MATCH_PARENT;
				int height = AppLovinSdkUtils.dpToPx(context, 50);
				maxBannerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
			}
			else if (type == AdType.INTER) {
				interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", this);
			}

			if (type == AdType.MREC || type == AdType.BANNER) {
				if (maxBannerView != null) {
					// Fully transparent background (alpha 00), so the layout shows through until
					// the ad draws.
					maxBannerView.setBackgroundColor(Color.parseColor("#00ffffff"));
					maxBannerView.setListener(new MaxAdViewAdListener() {
						@Override
						public void onAdLoaded(final MaxAd ad) { }

						@Override
						public void onAdDisplayed(final MaxAd ad) {
							AdActivity.hideAdTextFor(AdActivity.this);
						}

						@Override
						public void onAdHidden(final MaxAd ad) { }

						@Override
						public void onAdClicked(final MaxAd ad) { }

						@Override
						public void onAdLoadFailed(final String adUnitId, final MaxError error) { }

						@Override
						public void onAdDisplayFailed(final MaxAd ad, final MaxError error) { }

						@Override
						public void onAdExpanded(final MaxAd ad) { }

						@Override
						public void onAdCollapsed(final MaxAd ad) { }
					});

					// Load the ad
					maxBannerView.loadAd();

					// The view is added after loadAd has started. Of the listener methods, only
					// onAdDisplayed acts, by hiding the ad text.
					rl.addView(maxBannerView);
				}
			}
			else if (type == AdType.INTER) {
				if (interstitialAd != null) {
					interstitialAd.setListener(new MaxAdListener() {
						@Override
						public void onAdLoaded(final MaxAd ad) { }

						@Override
						public void onAdDisplayed(final MaxAd ad) { }

						@Override
						public void onAdHidden(final MaxAd ad) {
							// Closing the interstitial hands control back to the caller's
							// onAdClosed.
							AdActivity.this.runAdClosedCallback();
						}

						@Override
						public void onAdClicked(final MaxAd ad) { }

						@Override
						public void onAdLoadFailed(final String adUnitId, final MaxError error) { }

						@Override
						public void onAdDisplayFailed(final MaxAd ad, final MaxError error) { }
					});

					interstitialAd.loadAd();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void detectDebugMenuItems(Menu menu) {
		if (menu == null) return;

		MenuItem md = menu.findItem(R.id.action_debugger);
		MenuItem mr = menu.findItem(R.id.update_consent);
		if (md != null) {
			debuggerMenuFound = true;
		}

		if (mr != null) {
			consentMenuFound = true;
		}
	}

	/**
	 * super runs first, then the SDK objects are stopped and destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyAds();
	}

	/**
	 * Each object is null-checked, so this works whichever ad types were created; exceptions are
	 * ignored.
	 */
	public final void destroyAds() {
		try {
			if (maxBannerView != null) {
				maxBannerView.stopAutoRefresh();
				maxBannerView.destroy();
			}

			if (bannerAdView != null) {
				bannerAdView.destroy();
			}

			if (interstitialAd != null) {
				interstitialAd.destroy();
			}
		}
		catch (Exception ex) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseAds();
	}

	/**
	 * Banner auto-refresh stops while the activity is paused; resumeAds restarts it.
	 */
	public final void pauseAds() {
		try {
			if (maxBannerView != null) {
				maxBannerView.stopAutoRefresh();
			}

			if (bannerAdView != null) {
				bannerAdView.pause();
			}
		}
		catch (Exception ex) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		detectDebugMenuItems(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only ever makes the update-consent item visible. That happens once consent has been checked
	 * and the location is in the EEA, unknown or undefined. Otherwise the item keeps the
	 * visibility the menu gave it.
	 */
	public void updateConsentMenuVisibility(Menu menu) {
		if (!consentMenuFound) {
			return;
		}

		if (!GdprConsentHelper.consentChecked) {
			return;
		}

		if (menu == null) {
			return;
		}

		try {
			GDPRConsentState state = GDPR.getInstance().getConsentState();
			if (state == null) {
				return;
			}

			GDPRLocation loc = state.getLocation();
			if (loc == null) {
				return;
			}

			if (loc == GDPRLocation.IN_EAA_OR_UNKNOWN
					|| loc == GDPRLocation.UNDEFINED ) {
				MenuItem mr = menu.findItem(R.id.update_consent);
				if (mr != null) {
					mr.setVisible(true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateConsentMenuVisibility(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeAds();
	}

	public final void resumeAds() {
		try {
			if (maxBannerView != null) {
				maxBannerView.startAutoRefresh();
			}

			if (bannerAdView != null) {
				bannerAdView.resume();
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Resetting consent needs one of the items to have been seen in onCreateOptionsMenu; super
	 * still receives every item.
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if ((debuggerMenuFound || consentMenuFound)  && item.getItemId() == R.id.update_consent) {
			resetConsent2();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores type and callback, then decides in order. The start value is consent checked and not
	 * pending. It becomes true under fullAccess and false when ads are unsupported. It is replaced
	 * by ConsentDialogLauncher.hasConsent() outside the EEA with a birthdate set, or inside it
	 * without personal consent when a birthdate exists. Each later step overrides the earlier
	 * ones.
	 */
	public void showAd(Context context, int id, AdType type, Runnable onAdClosed) {
		if (context == null || isFinishing()) {
			return;
		}

		adType = type;
		this.onAdClosed = onAdClosed;

        Settings.reservedHook();

		// For INTER the layout may be missing, since the interstitial path never uses rl.
		RelativeLayout rl = findViewById(id);
		if (type == AdType.BANNER || type == AdType.MREC) {
			if (rl == null) {
				return;
			}
			rl.setVisibility(View.VISIBLE);
		}

		boolean showAd = GdprConsentHelper.consentChecked && !GdprConsentHelper.consentPending;
		showAd = AgeVerifier.fullAccess ? true : showAd;
        showAd = CalendarUtils.isAdSupported(context) ? showAd : false;
		// Example: consent checked, not pending, no fullAccess, ads supported, outsideEea with a
		// birthdate set, and hasConsent() false. This gives true, true, true, then false, so a
		// banner layout is hidden.
		showAd = Settings.outsideEea && Settings.isBirthdateSet() ? ConsentDialogLauncher.hasConsent() : showAd;
		if (!Settings.outsideEea && !GdprConsentHelper.personalConsentGiven && Settings.hasBirthdate()) {
			showAd = ConsentDialogLauncher.hasConsent();
		}

		if (showAd) {
			if (GdprConsentHelper.personalConsentGiven) {
				AppLovinPrivacySettings.setHasUserConsent(true, context);
			}
			else {
				AppLovinPrivacySettings.setHasUserConsent(false, context);
			}

			// Outside the EEA, or with personal consent, the opt-out path is always taken. Without
			// consent, interstitials still go opt-out while banners and MRECs use
			// loadAdWithConsent. Nothing loads while consent is pending.
			if (Settings.outsideEea) {
				loadAdWithOptOut(context, rl, type);
				return;
			}

			if (GdprConsentHelper.personalConsentGiven) {
				loadAdWithOptOut(context, rl, type);
			}
			else {
				if (!GdprConsentHelper.consentPending) {
					if (type == AdType.INTER) {
						loadAdWithOptOut(context, rl, type);
					} else {
						loadAdWithConsent(context, rl);
					}
				}
			}
		}
		else {
			if (type == AdType.BANNER || type == AdType.MREC) {
				hideAdLayout(id);
			}
		}
	}

	/**
	 * Call after showAd with INTER. If the interstitial has not loaded yet, onAdClosed runs at
	 * once so the caller's flow continues without an ad.
	 */
	public void showInterstitial() {
		if (adType != AdType.INTER) return;
		try {
			if (interstitialAd != null && interstitialAd.isReady()) {
				interstitialAd.showAd();
			}
			else {
				runAdClosedCallback();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Hides the ad container; an id with no matching layout is ignored.
	 */
	public void hideAdLayout(int layoutId) {
		try {
			RelativeLayout view = findViewById(layoutId);

			if (view != null) {
				if (CalendarUtils.isBannerPinned(this)) {
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public Runnable successCallback;
	public Runnable failCallback;
	public Runnable skipCallback;

	/**
	 * Both helpers skip consent when ads were removed by purchase or hidden, and pass checkOnly
	 * true with no success callback.
	 */
	public void prepareConsentDefault() {
		if (!(Settings.buyRemoveAd || AgeVerifier.hideAds)) {
			checkConsent(this, null, null, null, true, true);
		}
	}

	public void prepareConsentWithCallback(Runnable skipCallback) {
		if (!(Settings.buyRemoveAd || AgeVerifier.hideAds)) {
			checkConsent(this, null, null, skipCallback, true, true);
		}
	}

	/**
	 * showAd here is true when no ad should appear, and then the layout is hidden. Example: banner
	 * not pinned, not required, and called from settings gives true. It is also true after buying
	 * ad removal or when ads are unsupported. Otherwise consent is checked; success shows a BANNER
	 * in adRelativeLayout and failure does nothing.
	 */
	public void prepareConsentBanner(boolean fromSettings) {
		Log.d("calendar", "*** prepareConsent2022");

		boolean showAd = (!CalendarUtils.isBannerPinned(this)
				&& !CalendarUtils.isBannerRequired(this) && fromSettings)
				|| Settings.buyRemoveAd;
		showAd = !CalendarUtils.isAdSupported(this) || showAd;

		if (!AgeVerifier.hideAds) {
			if (!showAd) {
				checkConsent(AdActivity.this, new Runnable() {
					@Override
					public void run() {

						showAd(AdActivity.this, R.id.adRelativeLayout, AdType.BANNER, null);
					}
				}, new Runnable() {
					@Override
					public void run() {
					}
				}, null, true,true);
			}
			else {
				hideAdLayout(R.id.adRelativeLayout);
			}
		}
		else {
			hideAdLayout(R.id.adRelativeLayout);
		}
	}

	/**
	 * Same flow as prepareConsentBanner but for an MREC, hidden only when ads are unsupported or
	 * removed by purchase.
	 */
	public void prepareConsentMrec() {
		Log.d("calendar", "*** prepareConsent2022 MREC");

		boolean showAd = !CalendarUtils.isAdSupported(this) || Settings.buyRemoveAd;

		if (!AgeVerifier.hideAds) {
			if (!showAd) {
				checkConsent(AdActivity.this, new Runnable() {
					@Override
					public void run() {
						showAd(AdActivity.this, R.id.adRelativeLayout, AdType.MREC, null);
					}
				}, new Runnable() {
					@Override
					public void run() {
					}
				}, null, true,true);
			}
			else {
				hideAdLayout(R.id.adRelativeLayout);
			}
		}
		else {
			hideAdLayout(R.id.adRelativeLayout);
		}
	}

	public final void resetAdState() {
	}

	/**
	 * Each setContentView overload applies edge-to-edge after the content is set, so every way a
	 * subclass sets its layout gets it.
	 */
	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		super.setContentView(layoutResID);
		WindowInsetsHelper.enableEdgeToEdge(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		WindowInsetsHelper.enableEdgeToEdge(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		WindowInsetsHelper.enableEdgeToEdge(this);
	}

	/**
	 * Clears stored consent, then asks again with checkOnly false and forceConsent true.
	 */
	public void resetConsent2() {
		GDPR.getInstance().resetConsent();
		checkConsent(this, null, null, null, true, false);
	}

}
