/*
 * Checks Google account OAuth2 tokens for the base provider by calling a remote token-info
 * endpoint in the background. Tokens that have passed once are kept in a synchronized set and
 * accepted at once after that. A 400 or 401 reply invalidates the token with the Android
 * AccountManager and restarts retrieval, at most twice per retrieval context. Final success or
 * failure goes to the context's callbacks.
 */
package com.zendedex.spoker;

import android.accounts.AccountManager;
import android.util.Log;

import com.valvirel.android.kage.AppConfig;
import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.kage.util.HttpAccessor;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** OAuth2 provider specific to Google. */
public class GoogleOAuth2Provider extends BaseOAuth2Provider {
  private static final String TAG = GoogleOAuth2Provider.class.getSimpleName();

  private static final String SCOPE = "oauth2:profile email";

  /**
   * Synchronized because entries are added and removed from the HTTP callback while validateToken
   * reads the set from the calling thread.
   */
  private Set<String> validatedTokenCache = Collections.synchronizedSet(new HashSet<String>());

  private GoogleOAuth2Provider() {
    super("com.google");
  }

  public static void register() {
    addProvider(new GoogleOAuth2Provider());
  }

  @Override
  protected void validateToken(final String token,
                               final AuthTokenRetrievalContext retrievalContext) {
    FilteredLog.d(TAG, "Verifying token...");

    // Check the cache first.
    if (validatedTokenCache.contains(token)) {
      Log.d(TAG, "Auth token verified using cache");
      retrievalContext.tokenAcquiredCallback.acquiredToken(token);
      return;
    }

    HttpAccessor httpAccessor = new HttpAccessor();
    httpAccessor.getInBackground(
        String.format(AppConfig.getInstance().getAttributeString("tokenInfoUrlPrefix", "https://www.googleapis.com")
            + "/oauth2/v1/tokeninfo?access_token=%s", token),
        new HttpAccessor.GetRequestResult() {
          @Override
          public void onRequestComplete(final int responseCode, final String responseBody) {
            // Only 400 and 401 get here. After the token is invalidated, a retry starts a new
            // retrieval while validationRetryCount is 0 or 1. On the third such reply the code
            // falls through and the failure callback runs.
            if (responseCode >= 400 && responseCode <= 401) {
              // The token we have may be expired.  Invalidate it and start over.
              Log.e(TAG, "Auth Token validation failed. Invalidating token and retrying...");
              AccountManager accountManager =
                  AccountManager.get(retrievalContext.activity);
              accountManager.invalidateAuthToken(getAccountType(), token);

              if (retrievalContext.validationRetryCount < 2) {
                ++retrievalContext.validationRetryCount;

                startAuthTokenRetrieval(retrievalContext);
                return;
              }
            }

            if (responseCode == HttpURLConnection.HTTP_OK && responseBody != null) {
              Log.d(TAG, "Auth token verified");
              validatedTokenCache.add(token);
              retrievalContext.tokenAcquiredCallback.acquiredToken(token);
            } else {
              // Any non-200 reply or null body removes the token from the cache, so a later call
              // checks it over the network again.
              validatedTokenCache.remove(token);
              retrievalContext.failureCallback.run();
            }
          }
        });
  }

  @Override
  protected String getScopeString() {
    return SCOPE;
  }
}
