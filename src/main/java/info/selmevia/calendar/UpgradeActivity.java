/*
 * Runs the purchase screen. onCreate draws the list from Settings' static buy flags, then connect
 * opens Play Billing. Once the connection is set up, connect restores owned purchases and loads
 * prices, and each step redraws the list through refreshList. A tap calls buy, which starts Play's
 * flow. The purchase result then arrives in the client's purchases listener and goes through
 * handlePurchase: state check, signature check, acknowledgement, unlock, redraw. Settings' buy
 * flags are the state shared between these steps: unlock writes them and isOwned reads them.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchase screen: lists the paid features with their state and price, and buys the one
 * tapped through Play Billing. A feature is unlocked only for a purchase whose signature verifies
 * against the app's licence key and that Play has acknowledged. Owned purchases are restored when
 * the screen connects.
 */
public class UpgradeActivity extends AppCompatActivity {
    /**
     * The product ids are both the Play product ids and the switch labels in unlock and isOwned.
     */
    public static final String premiumProductId = "premium";
    public static final String fullIconProductId = "full_icon";
    public static final String chineseConvertProductId = "chinese_convert";
    public static final String goodHourWidgetProductId = "goodhour_widget";
    public static final String weekViewNotifyColorProductId = "week_view_notify_color";
    /**
     * The order matters. Row i of the list, R.array.upgrade_product_titles[i] and the product
     * bought on a tap at position i all follow this list, so the titles array needs at least as
     * many entries, in the same order.
     */
    public static final List<String> productIds = Arrays.asList(premiumProductId, fullIconProductId,
            chineseConvertProductId, goodHourWidgetProductId, weekViewNotifyColorProductId);

    /**
     * The app's base64 public key from the Play Console, which signs its purchases. The source
     * carries none, so no purchase verifies and every feature stays locked.
     */
    public static String licenseKey = "";

    /**
     * Created in connect, whose callbacks use it, and released in onDestroy.
     */
    public BillingClient billingClient;
    /**
     * Set only once setup has succeeded and cleared when the service disconnects. buy refuses
     * while it is false.
     */
    public boolean billingReady = false;
    /**
     * Product id to details. It stays empty until the details query answers, and until then
     * refreshList shows no prices and buy refuses.
     */
    public final Map<String, ProductDetails> productDetails = new HashMap<>();
    public ArrayAdapter<String> adapter;

    public static String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Takes only the first product of the purchase, which is enough for these single-product
     * purchases. A purchase with no products gives an id that matches no case in unlock.
     */
    public static String getProductId(Purchase purchase) {
        List<String> products = purchase.getProducts();
        return products.isEmpty() ? "" : products.get(0);
    }

    /**
     * One entry, so each billing flow buys exactly one product.
     */
    public static List<BillingFlowParams.ProductDetailsParams> buildProductDetailsParamsList(ProductDetails details) {
        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
        list.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build());
        return list;
    }

    /**
     * Asks about every id as a one-time (INAPP) product, which matches the query type used in
     * queryPurchases.
     */
    public static QueryProductDetailsParams buildQueryProductDetailsParams(List<String> ids) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    /**
     * Acknowledges the purchase with Play, unless that was done before. The listener hears only
     * of a successful acknowledgement.
     */
    public static void acknowledgePurchase(Purchase purchase, BillingClient client,
                                           final AcknowledgePurchaseResponseListener listener) {
        // An acknowledged purchase gets a made-up OK result at once, on the calling thread, so
        // restored purchases unlock without another call to Play.
        if (purchase.isAcknowledged()) {
            listener.onAcknowledgePurchaseResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.OK).build());
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        client.acknowledgePurchase(params, result -> {
            // A failed acknowledgement is dropped without calling the listener, so the feature
            // stays locked until a later queryPurchases succeeds.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    /** Sets the buy flags that the product pays for. */
    public static void unlock(Context context, String productId) {
        Settings settings = Settings.getInstance(context);
        // An unknown id sets no flag.
        switch (productId) {
            // Premium sets two flags, and isOwned counts it as owned only when both are set.
            case premiumProductId:
                settings.setBuyRemoveAd(true);
                settings.setBuyStickynoteConfig(true);
                break;
            case fullIconProductId:
                settings.setBuyFullIcon(true);
                break;
            case chineseConvertProductId:
                settings.setBuyChineseConvert(true);
                break;
            case goodHourWidgetProductId:
                settings.setBuyGoodHourWidget(true);
                break;
            case weekViewNotifyColorProductId:
                settings.setBuyWeekViewNotifyColor(true);
                break;
        }
    }

    /**
     * Reads only the static Settings flags, with no call to Play, so it answers at once but only
     * knows what unlock or earlier stored settings have set.
     */
    public static boolean isOwned(String productId) {
        switch (productId) {
            case premiumProductId:
                return Settings.buyRemoveAd && Settings.buyStickynoteConfig;
            case fullIconProductId:
                return Settings.buyFullIcon;
            case chineseConvertProductId:
                return Settings.buyChineseConvert;
            case goodHourWidgetProductId:
                return Settings.buyGoodHourWidget;
            case weekViewNotifyColorProductId:
                return Settings.buyWeekViewNotifyColor;
            default:
                return false;
        }
    }

    /** A bought purchase with a valid signature is acknowledged, then its features unlock. */
    public static void handlePurchase(final Activity activity, BillingClient client, final Purchase purchase,
                                      final Runnable onUnlocked) {
        // Pending and other non-purchased states are skipped here, with no unlock and no message.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // Callers may be on billing callback threads, so the failure message is posted to the UI
        // thread.
        if (!CalendarUtils.verifySignature(getLicenseKey(), purchase.getOriginalJson(), purchase.getSignature())) {
            activity.runOnUiThread(() -> Toast.makeText(activity,
                    R.string.data_signature_verification_failed, Toast.LENGTH_LONG).show());
            return;
        }
        // Unlocking and the onUnlocked callback run on the UI thread and only after the
        // acknowledgement reports OK.
        acknowledgePurchase(purchase, client, result -> activity.runOnUiThread(() -> {
            unlock(activity, getProductId(purchase));
            GdprConsentHelper.runCallback(onUnlocked);
        }));
    }

    /** Restores the purchases Play reports as owned; onDone runs on the UI thread afterwards. */
    public static void queryPurchases(final Activity activity, final BillingClient client, final Runnable onDone) {
        // onDone can run more than once. It runs once right after the loop, often before any
        // acknowledgement has finished, and once more for each purchase that later unlocks. With
        // two owned purchases that makes up to three redraws.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    // A failed query restores nothing, but onDone still runs below.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(activity, client, purchase, onDone);
                        }
                    }
                    if (onDone != null) {
                        activity.runOnUiThread(onDone);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before refreshList, which reads Settings' static buy flags through isOwned.
        Settings.getInstance(this).initPreferences();
        setContentView(R.layout.activity_upgrade);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ListView list = findViewById(R.id.upgradeList);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to productIds, because refreshList adds one row per
                // id in that order.
                buy(productIds.get(position));
            }
        });
        refreshList();
        connect();
    }

    public final void refreshList() {
        // Indexed with the productIds index below, so its order must match productIds.
        String[] titles = getResources().getStringArray(R.array.upgrade_product_titles);
        adapter.clear();
        for (int i = 0; i < productIds.size(); i++) {
            String productId = productIds.get(i);
            String state;
            // An owned product shows the owned label and never a price.
            if (isOwned(productId)) {
                state = getString(R.string.upgrade_owned);
            } else {
                // A product shows its price only when its details have loaded and have a one-time
                // offer. Otherwise it shows the not-bought label, as every unowned row does before
                // the details query answers.
                ProductDetails details = productDetails.get(productId);
                state = details != null && details.getOneTimePurchaseOfferDetails() != null
                        ? details.getOneTimePurchaseOfferDetails().getFormattedPrice()
                        : getString(R.string.upgrade_not_bought);
            }
            // The title and its state share one row, with a line break between them.
            adapter.add(titles[i] + "\n" + state);
        }
        TextView status = findViewById(R.id.upgradeStatus);
        // The status reflects billingReady at the moment of the redraw. A later disconnect is
        // shown only by the next refreshList.
        status.setText(billingReady ? R.string.upgrade_choose : R.string.upgrade_store_unavailable);
    }

    public final void connect() {
        // The purchases listener gets the results of flows started by buy, and a null list is
        // skipped. The builder must enable pending purchases for one-time products before build.
        billingClient = BillingClient.newBuilder(this)
                .setListener((result, purchases) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(this, billingClient, purchase, this::refreshList);
                        }
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                // On failure billingReady stays false, so the list keeps no prices and buy shows
                // cannot_process_request.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                billingReady = true;
                // Restoring and the details query run side by side, and each one redraws the list
                // when it answers.
                queryPurchases(UpgradeActivity.this, billingClient, UpgradeActivity.this::refreshList);
                // The result code is not checked. Details are stored by product id, and the list
                // is redrawn on the UI thread.
                billingClient.queryProductDetailsAsync(buildQueryProductDetailsParams(productIds),
                        (detailsResult, found) -> runOnUiThread(() -> {
                            for (ProductDetails details : found.getProductDetailsList()) {
                                productDetails.put(details.getProductId(), details);
                            }
                            refreshList();
                        }));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect buy refuses until billingReady is set again.
                billingReady = false;
            }
        });
    }

    /** Starts Play's purchase flow for the product, or says why it can't. */
    public final void buy(String productId) {
        // The owned check comes first, so an owned product is refused even when billing is not
        // ready.
        if (isOwned(productId)) {
            Toast.makeText(this, R.string.upgrade_owned, Toast.LENGTH_SHORT).show();
            return;
        }
        ProductDetails details = productDetails.get(productId);
        // Needs both a finished setup and loaded details, because the flow is built from those
        // details.
        if (!billingReady || details == null) {
            Toast.makeText(this, R.string.cannot_process_request, Toast.LENGTH_SHORT).show();
            return;
        }
        // The flow's outcome is not read here. It arrives in the purchases listener set in
        // connect.
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(buildProductDetailsParamsList(details))
                .build());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow just closes this screen.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            // Releases the Play Billing connection when the screen goes away.
            billingClient.endConnection();
        }
    }
}
