package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/** Test side of the billing stand-in: from now on it answers paid and signs each purchase with the key. */
public final class BillingForTest {
    private BillingForTest() {
    }

    public static void answerPaid(BillingClient client, PrivateKey key) {
        client.signPurchasesForTest(json -> {
            try {
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(key);
                signer.update(json.getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(signer.sign());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        });
        client.answerPaidForTest(true);
    }
}
