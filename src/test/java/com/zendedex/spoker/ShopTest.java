/*
 * Runs the shop against a server that checks purchases with a freshly generated RSA public key.
 * First it opens the chips dialog and compares its buttons with the expected prices, chip counts
 * and bonus badges. Next a purchase ends unpaid and is never sent to the server. Finally a
 * purchase answered as paid and signed with the matching private key is recorded, consumed and
 * claimed after the controller suspends and resumes. Server traffic is observed only through log
 * lines, matched and counted by substring.
 */
package com.zendedex.spoker;

import static com.zendedex.spoker.AwardsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingForTest;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.zendedex.standin.start.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

/** The shop: the server's SKUs with the store's prices, a purchase the store leaves unpaid, and a paid one claimed at login. */
public class ShopTest extends AppTestBase {
    /**
     * Static because serverSettings fills it and the test later needs its private half to sign the
     * paid answer; each serverSettings call replaces it with a new pair.
     */
    private static KeyPair storeKey;

    @Override
    protected String[] serverSettings() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // The server gets only the public half, as Base64 of its encoded form.
            generator.initialize(2048);
            storeKey = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new String[] { "httpPort=0", "tcpPort=0",
            "iapPublicKey=" + Base64.getEncoder().encodeToString(storeKey.getPublic().getEncoded()) };
    }

    /**
     * Counts this tag's log entries whose message contains the text, giving zero when none match.
     */
    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    private Object[] openShop(MainScene scene) throws Exception {
        // The dialog is shown on the update thread. The test then polls up to ten seconds until
        // the sixth button holds its SKU detail, which is taken as the sign that prices have
        // arrived.
        GameController.getInstance().queueEventForUpdateThread(scene::showGetChipsDialog);
        Object[] buttons = (Object[]) field(scene.getGetChipsDialog(), "buttons");
        assertTrue("SKUs shown", device.runUntil(() -> field(buttons[5], "iapSkuDetail") != null, 10000));
        return buttons;
    }

    private void buy(Object button) {
        // The click is queued on the update thread as a tap would be, so buy returns before it has
        // run.
        GameController.getInstance().queueEventForUpdateThread(((ButtonSprite) button).getOnClick());
    }

    @Test
    public void shopShowsTheStoresPricesAndOnlyAPaidPurchaseIsClaimed() throws Exception {
        startAndPlayAsGuest();
        Context context = RuntimeEnvironment.getApplication();
        MainScene scene = device.getActivity().getMainScene();
        // At login, with nothing bought, the claim goes straight to the server, which has nothing to award.
        assertTrue("claim at login", waitForLog("PokerController", "-> Event { type: EVENT_CLAIM_ALL_PURCHASES", 5000));
        // With nothing bought, no record event is sent at login.
        assertEquals(0, count("PokerController", "-> Event { type: EVENT_RECORD_UNCLAIMED_PURCHASES"));

        Object[] buttons = openShop(scene);
        assertEquals("$0.99", text(buttons[0], "priceText"));
        assertEquals(ChipUtils.formatChipsFully(10000), text(buttons[0], "numChipsText"));
        // The smallest pack has no bonus badge, while the largest shows one labelled 50 percent.
        assertFalse(((Sprite) field(buttons[0], "bonusBadge")).isVisible());
        assertEquals("$99.99", text(buttons[5], "priceText"));
        assertEquals(ChipUtils.formatChipsFully(1500000), text(buttons[5], "numChipsText"));
        assertTrue(((Sprite) field(buttons[5], "bonusBadge")).isVisible());
        assertEquals(context.getString(R.string.get_chips_bonus_pct, "50"), text(buttons[5], "bonusPctText"));

        // The store stand-in ends the flow unpaid: the app says so and nothing reaches the server.
        buy(buttons[1]);
        assertTrue("cancelled", waitForLog("FirebaseAnalytics", "name=purchaseCancelled,", 5000));
        assertTrue("message", waitOnUpdateThread(() -> scene.getConfirmDialog().getParentLayer() != null, 5000));
        assertEquals(context.getString(R.string.purchase_error_title), scene.getConfirmDialog().getTitleText().getText());
        // Both counts are still zero after the cancelled flow, so the unpaid purchase was neither
        // recorded nor claimed.
        assertEquals(0, count("PokerController", "-> Event { type: EVENT_RECORD_UNCLAIMED_PURCHASES"));
        assertEquals(0, count("PokerController", "<- Event { type: EVENT_CLAIM_ALL_PURCHASES_SUCCESS"));

        // Paid and signed by the store's key (test only): the next login records, consumes and claims it.
        BillingClient billing = PokerApp.getController().getBillingClient();
        // From here the billing client answers purchases as paid, signed with the private key
        // whose public half the server holds.
        BillingForTest.answerPaid(billing, storeKey.getPrivate());
        buy(openShop(scene)[0]);
        // A single held purchase shows the buy completed before the reconnect that claims it.
        assertTrue("bought", device.runUntil(() -> billing.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size() == 1, 5000));
        // Suspending and resuming makes the controller log in again, and that login is when the
        // held purchase is recorded and claimed.
        PokerApp.getController().suspend();
        PokerApp.getController().resume();
        assertTrue("recorded", waitForLog("PokerController", "-> Event { type: EVENT_RECORD_UNCLAIMED_PURCHASES", 20000));
        assertTrue("claimed", waitForLog("PokerController", "<- Event { type: EVENT_CLAIM_ALL_PURCHASES_SUCCESS, appType: APP_POKER, claimIapPurchasesResponse: ClaimIapPurchasesResponse { numChipsPurchased: 10000 }", 5000));
        // An empty purchase list after the claim means the purchase was consumed.
        assertTrue("consumed", billing.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
        assertTrue("analytics", waitForLog("FirebaseAnalytics", "name=purchaseSuccess,", 1000));
        ChipAwardDialog award = scene.getChipAwardDialog();
        // The award dialog is polled on the update thread until it shows the purchase title and is
        // attached to a layer. text can throw a checked exception, so the lambda rewraps it as
        // unchecked.
        assertTrue("award", waitOnUpdateThread(() -> {
            try {
                return context.getString(R.string.purchase_title).equals(text(award, "congratsText")) && award.getParentLayer() != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 5000));
        // 10000 chips is the first button's pack, matching numChipsPurchased in the claim log.
        assertEquals(ChipUtils.formatChipsFully(10000), text(award, "amountText"));
    }
}
