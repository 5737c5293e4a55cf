/*
 * Provides a guest sign-in provider under the id "com.zendedex.spoker.guest" that acquires no
 * external token. It decodes a device UUID from the app signature with the server client id via
 * EncodingUtils, and on success hands the server client id back as the token. The constructor is
 * private, so register() is the only way to add the single instance to BaseOAuth2Provider's
 * providers.
 */
package com.zendedex.spoker;

import android.app.Activity;

import com.zendedex.mp.common.EncodingUtils;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.FilteredLog;

public class PokerGuestOAuth2Provider extends BaseOAuth2Provider {
    private static final String TAG = PokerGuestOAuth2Provider.class.getSimpleName();

    private PokerGuestOAuth2Provider() {
        super("com.zendedex.spoker.guest");
    }

    public static void register() {
        addProvider(new PokerGuestOAuth2Provider());
    }

    @Override
    public void invalidateAuthToken(Activity game, String token) {
    }

    @Override
    protected String getScopeString() {
        return "";
    }

    @Override
    public void startAuthTokenRetrieval(String serverClientId, Activity game, Runnable forceLogin, final TokenAcquiredCallback callback) {
        FilteredLog.d(TAG, "startAuthTokenRetrieval");

        final String signature = AndroidUtils.getAppSignature(game);

        // A null decode result and any exception raised while decoding are both treated as
        // failure: forceLogin runs and the callback is never called.
        try {
            // Try decoding - if fails, then invalid.
            if (EncodingUtils.decodeDeviceUUIDFromToken(signature, serverClientId) == null) {
                throw new Exception();
            }
        }
        catch (Exception ex) {
            FilteredLog.d(TAG, "Validation failed", ex);
            forceLogin.run();
            return;
        }

        FilteredLog.d(TAG, "Acquired token");

        // If token validation is OK
        callback.acquiredToken(serverClientId);
    }
}
