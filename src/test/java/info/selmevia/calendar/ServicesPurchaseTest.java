/*
 * Robolectric tests checking that the paid week-notification colours stay locked until a purchase
 * arrives whose signature verifies against `UpgradeActivity.licenseKey`. They also check that a
 * pending purchase unlocks nothing. Purchases are fed straight into
 * `UpgradeActivity.handlePurchase`, and the tests then read the `Settings` statics and the next
 * started activity. The key must be set before `handlePurchase` runs, and the base class sets it
 * back to an empty string around each test.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class ServicesPurchaseTest extends ServicesTestBase {

    /**
     * The latest dialog may be an AppCompat or a framework AlertDialog, so the cast follows its
     * real class; a single fixed cast would throw ClassCastException for the other kind.
     */
    private static void clickPositive(Dialog dialog) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void lockedColourOpensUpgradeAndStaysUnpaid() {
        NotificationConfigActivity config = Robolectric.buildActivity(NotificationConfigActivity.class).setup().get();
        config.findViewById(R.id.btnSetWeekcalColor).performClick();
        // The positive button of the premium prompt leads to the purchase screen; idling the main
        // looper runs the posted work so that the started activity is recorded before it is read.
        clickPositive(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(config).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());

        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, next).setup().get();
        ListView list = upgrade.findViewById(R.id.upgradeList);
        // The list shows one row per product id.
        assertEquals(UpgradeActivity.productIds.size(), list.getAdapter().getCount());
        // Row 4 must show the not-bought suffix, and the same row is clicked below.
        assertTrue(list.getAdapter().getItem(4).toString().endsWith(upgrade.getString(R.string.upgrade_not_bought)));
        // No store answers here: buying is refused and the feature stays locked.
        shadowOf(list).performItemClick(4);
        // With no billing answer, the click only shows this toast.
        assertEquals(upgrade.getString(R.string.cannot_process_request), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.buyWeekViewNotifyColor);
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA and Base64-encodes them with NO_WRAP, so the
     * signature has no line breaks, like the key encoded below.
     */
    private static String sign(KeyPair keys, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void onlyAVerifiedPurchaseUnlocks() throws Exception {
        // Test-only licence key: the app itself carries none.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Only the pair generated here signs and verifies, so its size just has to be one RSA
        // accepts.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The app reads the public key as Base64 of its `getEncoded()` form.
        UpgradeActivity.licenseKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        ActivityController<NotificationConfigActivity> controller = Robolectric.buildActivity(NotificationConfigActivity.class).setup();
        NotificationConfigActivity config = controller.get();

        String json = "{\"productId\":\"week_view_notify_color\",\"purchaseToken\":\"token\",\"acknowledged\":true}";
        // The signature covers the JSON plus one trailing space, so it cannot match the JSON the
        // purchase carries; verification fails, a toast is shown and nothing is unlocked.
        UpgradeActivity.handlePurchase(config, null, new Purchase(json, sign(keys, json + " ")), null);
        assertEquals(config.getString(R.string.data_signature_verification_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.buyWeekViewNotifyColor);

        // Signed over exactly the same string, the purchase verifies, and both the static flag and
        // the instance getter report the colours as bought.
        UpgradeActivity.handlePurchase(config, null, new Purchase(json, sign(keys, json)), null);
        assertTrue(Settings.buyWeekViewNotifyColor);
        assertTrue(Settings.getInstance(config).isBuyWeekViewNotifyColor());
        // Once bought, the colour button opens the colour screen directly instead of the premium
        // prompt.
        config.findViewById(R.id.btnSetWeekcalColor).performClick();
        assertEquals(WeekcalColorActivity.class.getName(),
                shadowOf(config).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pendingOrUnsignedPurchasesUnlockNothing() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String json = "{\"productId\":\"premium\",\"purchaseToken\":\"t\",\"acknowledged\":true,\"purchaseState\":4}";
        // This signature is valid for this JSON under this key pair.
        String signature = sign(keys, json);
        NotificationConfigActivity config = Robolectric.buildActivity(NotificationConfigActivity.class).setup().get();
        // Without the app's key no signature verifies.
        assertFalse(CalendarUtils.verifySignature("", json, signature));
        UpgradeActivity.licenseKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        // With the matching key the same signature verifies, so the refusal below comes from the
        // purchase state rather than the signature.
        assertTrue(CalendarUtils.verifySignature(UpgradeActivity.getLicenseKey(), json, signature));
        // A pending purchase is not paid yet.
        UpgradeActivity.handlePurchase(config, null, new Purchase(json, signature), null);
        // The JSON's purchaseState is the one this test calls pending; after handling, neither of
        // the two flags checked here is set.
        assertFalse(Settings.buyRemoveAd);
        assertFalse(Settings.buyStickynoteConfig);
    }
}
