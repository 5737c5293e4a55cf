// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), which no registry serves.
// There is no store behind it: it connects at once, describes the SKUs it is asked about from their names,
// and answers unpaid: a billing flow ends with USER_CANCELED and no purchase, and no purchases are found.
// Only test code may make it answer paid, through the package-private answerPaidForTest, and sign its
// purchases, through the package-private signPurchasesForTest.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Billing client: callbacks run on the main looper, as the store's do.
 */
public final class BillingClient {

    /** Response codes of BillingResult. */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** Kinds of SKU. */
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /** Price of a SKU whose name holds no number. */
    private static final int DEFAULT_PRICE_CENTS = 99;
    private static final Pattern LAST_NUMBER = Pattern.compile("(\\d+)\\D*$");

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Bought and not yet consumed; only ever filled when answering paid. */
    private final List<Purchase> owned = new ArrayList<>();
    private volatile boolean ready;
    private volatile boolean paid;
    /** Signs a purchase's JSON record as the store's key would; only ever set by test code. */
    private volatile Function<String, String> signer;
    private int orderCount;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Test code only: from now on the billing flow completes as paid, and its purchases are owned until
     * consumed. Nothing in the app or the stand-ins calls this.
     */
    void answerPaidForTest(boolean paid) {
        this.paid = paid;
    }

    /**
     * Test code only: later purchases carry the signature the signer makes of their JSON record. Nothing in the
     * app or the stand-ins calls this.
     */
    void signPurchasesForTest(Function<String, String> signer) {
        this.signer = signer;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "Connected"));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers each asked SKU: the description is its name, the price the last number in its name in
     * cents ("chips_499" costs $4.99), or $0.99 when it holds none.
     */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        if (!ready) {
            mainHandler.post(() -> detailsListener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            Matcher m = LAST_NUMBER.matcher(sku);
            int cents = m.find() ? Integer.parseInt(m.group(1)) : DEFAULT_PRICE_CENTS;
            String price = String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
            details.add(new SkuDetails(sku, sku.replace('_', ' ').replace('.', ' '), price));
        }
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * Stands for the store's purchase screen. Unpaid, the user leaves it without paying: the listener gets
     * USER_CANCELED and no purchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        if (params.skuDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No SKU details given");
        }
        final String sku = params.skuDetails.getSku();
        mainHandler.post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                return;
            }
            Purchase purchase = newPurchase(sku);
            synchronized (owned) {
                owned.add(purchase);
            }
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
        });
        return result(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        synchronized (owned) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<>(owned));
        }
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        boolean found = false;
        synchronized (owned) {
            for (Iterator<Purchase> it = owned.iterator(); ready && it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                    it.remove();
                    found = true;
                    break;
                }
            }
        }
        final BillingResult res = !ready ? disconnected()
                : found ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        mainHandler.post(() -> consumeListener.onConsumeResponse(res, params.purchaseToken));
    }

    private Purchase newPurchase(String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format(Locale.US, "GPA.0000-%04d", ++orderCount));
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            // No store key signs it here; only a test's signer does.
            Function<String, String> sign = signer;
            return new Purchase(json.toString(), sign == null ? "" : sign.apply(json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }
}
