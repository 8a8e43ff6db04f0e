/*
 * Screen base class that, on creation, shows an indeterminate progress indicator, runs shared
 * activity setup and, when CalendarUtils.shouldStartBilling allows it, connects a Play Billing
 * client. Once the connection reports OK the client is handed to UpgradeActivity.queryPurchases,
 * and onDestroy ends the connection.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class PurchaseActivity extends AdActivity {
    public Context context = this;
    /**
     * Stays null when billing was not started, which disconnectBillingClient checks for.
     */
    public BillingClient billingClient = null;
    
    /**
     * Static accessor the anonymous setup listener uses to reach this activity's client.
     */
    public static BillingClient getBillingClient(PurchaseActivity cActivity) {
        return cActivity.billingClient;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(true);

        CalendarUtils.prepareActivity(context, this);
        
        if (CalendarUtils.shouldStartBilling(this)) {
            setupBillingClient();
        }
        
    }
    
    public final void setupBillingClient() {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

            }
        };
        // Play Billing requires pending purchases to be enabled before build(); here they are
        // enabled for one-time products.
        this.billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                )
                .build();
        // startConnection returns at once; the outcome arrives later in onBillingSetupFinished.
        this.billingClient.startConnection(new BillingClientStateListener() {
           @Override
           public void onBillingServiceDisconnected() {
               
           }
            
           @Override
           public void onBillingSetupFinished(BillingResult billingResult) {
               // Purchases are queried only after an OK setup; any other response code does
               // nothing here.
               if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                   UpgradeActivity.queryPurchases(PurchaseActivity.this, getBillingClient(PurchaseActivity.this), null);
               }
           }
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the connection opened in onCreate when the activity is destroyed.
        disconnectBillingClient();
    }
    
    public final void disconnectBillingClient() {
        // Any exception from endConnection is printed and swallowed, so teardown carries on.
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
}
