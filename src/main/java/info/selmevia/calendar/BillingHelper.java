/*
 * Runs Play Billing for the premium product on behalf of one activity. initBilling checks
 * availability, then startBillingConnection builds the client with purchasesListener, and the
 * setup callback sets billingReady. queryProductDetails must come after that callback, since it
 * returns early until then. It queries the product and starts launchBillingFlow. Results arrive in
 * purchasesListener, then go to processPurchase and verifyAndAcknowledge, and the acknowledge
 * callback sets the Settings flags and shows a dialog. endBillingConnection closes the client.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Play Billing for one activity: connects, queries the premium product, launches the purchase
 * flow, verifies the signature, acknowledges, then unlocks. Held by BaseBillingActivity and by
 * IABAppCompatPreferenceActivity, whose base classes differ, so the billing code stands once here.
 */
public class BillingHelper
{
    public final Activity activity;
    /**
     * True only between a successful setup and a disconnect. launchBillingFlow and
     * queryProductDetails do nothing while it is false.
     */
    public boolean billingReady = false;
    /**
     * Set true by initBilling when the availability check fails and never reset in this class.
     */
    public boolean billingUnavailable = false;
    public BillingClient billingClient = null;

    public BillingHelper(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Given to the client builder in startBillingConnection. Any non-OK response, including a
     * cancel by the user, is dropped without a message, and exceptions are caught so the callback
     * cannot crash the activity.
     */
    public PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases)
        {
            try
            {
                if (result == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    return;
                }

                // An OK result may come with a null list, which is skipped.
                if (purchases != null)
                {
                    for (Purchase purchase : purchases)
                    {
                        processPurchase(purchase);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    /**
     * The raw purchase JSON is checked against its signature before acknowledging. On a mismatch
     * only a toast is shown, and no setting changes.
     */
    public final void verifyAndAcknowledge(final Purchase purchase)
    {
        if (purchase == null) return;

        final String originalJson = purchase.getOriginalJson();
        // Without JSON there is nothing to verify, so the method returns with no toast.
        if (originalJson == null) return;

        boolean validSignature = CalendarUtils.verifySignature(UpgradeActivity.getLicenseKey(), originalJson, purchase.getSignature());
        if (validSignature)
        {
            // The purchase is acknowledged only after its signature matches the license key.
            // Settings change inside this callback, after Play answers.
            UpgradeActivity.acknowledgePurchase(purchase, billingClient, new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                {
                    String productId = UpgradeActivity.getProductId(purchase);
                    // Only the premium product unlocks anything. It sets both the remove-ad flag
                    // and the stickynote-config flag, and other product ids change nothing.
                    if (productId.equals(UpgradeActivity.premiumProductId))
                    {
                        Settings.getInstance(activity).setBuyRemoveAd(true);
                        String title = activity.getString(R.string.premium);
                        String message = activity.getString(R.string.unlock_stickynote_config);
                        String buttonLabel = activity.getString(R.string.ok);
                        Settings.getInstance(activity).setBuyStickynoteConfig(true);
                        // The listener is empty, so pressing the button just dismisses the dialog.
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        };
                        CalendarUtils.showMessageDialog(activity, title, message, buttonLabel, onClickListener);
                    }
                }
            });
        }
        else
        {
            Toast.makeText(activity, activity.getString(R.string.data_signature_verification_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When availability is not OK, billingClient stays null. The guards in launchBillingFlow and
     * queryProductDetails then return early.
     */
    public final void initBilling()
    {
        // Any result other than OK marks billing unavailable and builds no client, leaving
        // billingClient null.
        int billingSupported = checkBillingAvailability();
        if (billingSupported == BillingClient.BillingResponseCode.OK)
        {
            startBillingConnection();
        }
        else
        {
            billingUnavailable = true;
        }
    }

    /**
     * A missing manager or any exception is reported as SERVICE_DISCONNECTED, which initBilling
     * treats as unavailable.
     */
    public final int checkBillingAvailability()
    {
        try
        {
            GoogleApiAvailability mgr = GoogleApiAvailability.getInstance();
            if (mgr != null)
            {
                // Returns Play services' own availability status for this activity.
                return mgr.isGooglePlayServicesAvailable(activity);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
    }

    /**
     * billingReady is set asynchronously by the callback. Calls made before setup finishes are
     * dropped by the guards, not queued.
     */
    public final void startBillingConnection()
    {
        // Pending purchases are enabled for one-time products so they can be delivered.
        // processPurchase then skips them until they reach PURCHASED.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesListener)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build())
                .build();

        // startConnection returns at once; billingReady changes only later, in these callbacks.
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    billingReady = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // No reconnect is tried here. Later queries and purchase flows return early until
                // startBillingConnection runs again.
                billingReady = false;
            }
        });
    }

    public final void processPurchase(final Purchase purchase)
    {
        // PENDING and other states are skipped, so nothing is acknowledged or unlocked until the
        // state is PURCHASED.
        if ((purchase != null) && (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED))
        {
            verifyAndAcknowledge(purchase);
        }
    }

    public final void endBillingConnection()
    {
        try
        {
            if (billingClient != null)
            {
                // Exceptions while closing are caught and only logged.
                billingClient.endConnection();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void launchBillingFlow(final ProductDetails productDetails)
    {
        if (!billingReady || billingClient == null || productDetails == null) return;

        try
        {
            // UpgradeActivity builds the product details parameters for the purchase flow.
            List<BillingFlowParams.ProductDetailsParams> prodParams =
                    UpgradeActivity.buildProductDetailsParamsList(productDetails);

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(prodParams)
                    .build();

            // The purchase outcome is not returned here; it arrives later in purchasesListener.
            billingClient.launchBillingFlow(activity, billingFlowParams);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void showBillingError(int responseCode)
    {
        try
        {
            // The toast reads the no_iab_product text, a blank line, "Error:", and the description
            // of the response code.
            Toast.makeText(activity, activity.getString(R.string.no_iab_product) + "\n" + "\n" + "Error: " + "\n\n" + describeResponseCode(
                            responseCode),
                    Toast.LENGTH_LONG)
                    .show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Codes not listed here map to "-".
     */
    public final String describeResponseCode(int responseCode)
    {
        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "The request has reached the maximum timeout before Google Play responds.";

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "Requested feature is not supported by Play Store on the current device.";

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "Play Store service is not connected now - potentially transient state.";

            case BillingClient.BillingResponseCode.OK:
                return "Success";

            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "User press back or canceled a dialog";

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Network connection is down";

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "The Google Play Billing AIDL version is not supported for the type requested";

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "Requested product is not available for purchase";

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return
                        "Developer error: Invalid arguments provided to the API. "
                                + "This error can also indicate that the application was not correctly signed or properly "
                                + "set up for billing, or does not have the necessary permissions in its manifest.";

            case BillingClient.BillingResponseCode.ERROR:
                return "Fatal error during the API action";

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "Failure to purchase since item is already owned";

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "Failure to consume since item is not owned";

            default:
                return "-";
        }// switch

    }// describeResponseCode

    public void queryProductDetails()
    {
        // Queries only the premium product. The purchase flow starts with the first result, and
        // only while the stickynote config is not yet bought.
        if (billingClient == null || !billingReady) return;
        // A list of one id: the premium product.
        List<String> idList = new ArrayList<>();
        idList.add(UpgradeActivity.premiumProductId);

        try
        {
            QueryProductDetailsParams queryProductDetailsParams = UpgradeActivity.buildQueryProductDetailsParams(idList);
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener()
            {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult skuDetailsResult)
                {
                    // May be null when the query fails, which the check below covers.
                    List<ProductDetails> skuList = skuDetailsResult.getProductDetailsList();

                    try
                    {
                        // Reads the static Settings field, not a Settings instance.
                        if (!Settings.buyStickynoteConfig)
                        {
                            if (skuList != null && skuList.size() > 0)
                            {
                                // Only the first product returned is offered for purchase.
                                launchBillingFlow(skuList.get(0));
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
