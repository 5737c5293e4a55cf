package com.zendedex.spoker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.FilteredLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mechanisms for obtaining an OAuth2 token by "logging in" to the account for a given
 * Android account type.
 */
public abstract class BaseOAuth2Provider {
  private static final String TAG = BaseOAuth2Provider.class.getSimpleName();
  /**
   * All Providers register themselves here.
   */
  private static final List<BaseOAuth2Provider> REGISTRY = Collections.synchronizedList(new ArrayList<BaseOAuth2Provider>());

  /**
   * Linear scan keyed on account type. Returns null when no registered provider matches.
   */
  public static BaseOAuth2Provider findProvider (String accountType) {
    for (BaseOAuth2Provider p: REGISTRY) {
      if (p.getAccountType().equals (accountType))
        return p;
    }
    return null;
  }

  /**
   * @param provider subclass adds an instance of itself to the registry. We'll
   * use the account type as the unique key.
   */
  protected static void addProvider (BaseOAuth2Provider provider) {
    // Account type is the registry key, so a second provider for the same type throws instead of
    // being added.
    if (BaseOAuth2Provider.findProvider(provider.getAccountType()) != null) {
      throw new IllegalStateException ("Provider " + provider.getAccountType() + " already added to registry");
    }
    REGISTRY.add(provider);
  }

  /**
   * Subclass provides account type, scope string.
   * @param accountType Android account type handled by this provider.
   */
  protected BaseOAuth2Provider (String accountType) {
    this.accountType = accountType;
  }

  /**
   * Account type string corresponding to this provider. Subclass sets it
   * and we're done.
   */
  private String accountType;

  public interface TokenAcquiredCallback {
    public void acquiredToken (String token);
  }

  /**
   * Get token for user.
   *
   * @param callback called with the token on success.
   * @param onFailure called when there's an error.
   */
  public void startAuthTokenRetrieval (
      final String accountName,
      final Activity activity,
      final Runnable onFailure,
      TokenAcquiredCallback callback) {
    FilteredLog.d(TAG, "startAuthTokenRetrieval");
    final AuthTokenRetrievalContext retrievalContext =
        new AuthTokenRetrievalContext (accountName, activity, onFailure, callback);
    // Each public call builds a fresh context, so validationRetryCount always starts at 0 for a
    // new request.
    startAuthTokenRetrieval(retrievalContext);
  }

  /**
   * Do the actual retrieval with the appropriate context.
   */
  protected void startAuthTokenRetrieval (final AuthTokenRetrievalContext retrievalContext) {

    AndroidUtils.runOnUIThread(new Runnable() {

      @Override
      public void run() {
        AccountManager mgr = AccountManager.get(retrievalContext.activity);
        // The Handler is bound to the looper of the thread running this Runnable, and
        // AccountManager delivers AuthCallback through it. Passing the activity lets
        // AccountManager show its own credential prompt if one is needed.
        mgr.getAuthToken(
            new Account (retrievalContext.accountName, getAccountType()),
            getScopeString(),
            new Bundle(),
            retrievalContext.activity,
            new AuthCallback(retrievalContext),
            new Handler(new Handler.Callback () {
              @Override
              public boolean handleMessage(Message msg) {
                Log.e (TAG, "Auth: Error received " + msg);
                retrievalContext.failureCallback.run();
                // Returning false lets the Handler's own handleMessage also process the message.
                return false;
              }
            }));
      }

    });

  }

  public void invalidateAuthToken (final Activity activity, final String authToken) {
    AndroidUtils.runOnUIThread(new Runnable () {
      @Override
      public void run() {
        AccountManager mgr = AccountManager.get(activity);
        mgr.invalidateAuthToken(getAccountType(), authToken);
      }
    });
  }

  /**
   * Per-request state handed from startAuthTokenRetrieval through AuthCallback to validateToken.
   */
  protected static final class AuthTokenRetrievalContext {

    int validationRetryCount = 0;
    String accountName;
    Activity activity;
    Runnable failureCallback;
    TokenAcquiredCallback tokenAcquiredCallback;

    AuthTokenRetrievalContext (
        String accountName,
        Activity activity,
        Runnable failureCallback,
        TokenAcquiredCallback tokenAcquiredCallback) {
      this.accountName = accountName;
      this.activity = activity;
      this.failureCallback = failureCallback;
      this.tokenAcquiredCallback = tokenAcquiredCallback;
    }

  }

  /**
   * Every path ends in exactly one of failureCallback or validateToken.
   */
  protected final class AuthCallback implements AccountManagerCallback<Bundle> {

    private AuthTokenRetrievalContext retrievalContext;

    public AuthCallback (AuthTokenRetrievalContext retrievalContext) {
      this.retrievalContext = retrievalContext;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
      Bundle b;
      try {
        // Cancellation and authenticator or I/O errors all surface here as exceptions and are
        // reported as failure.
        b = future.getResult();
      } catch (Exception e) {
        Log.e(TAG, "Callback failed to get result", e);
        retrievalContext.failureCallback.run();
        return;
      }
      // A result without KEY_AUTHTOKEN yields null and is reported as failure.
      String token = b.getString(AccountManager.KEY_AUTHTOKEN);

      if (token != null) {
        validateToken (token, retrievalContext);
      } else {
        Log.e(TAG, "Didn't receive token");
        retrievalContext.failureCallback.run();
      }
    }
  };

  /**
   * Passes the token straight to the caller. Subclasses may override this to check the token and
   * retry or fail using the context.
   */
  protected void validateToken(String token, AuthTokenRetrievalContext context) {
    context.tokenAcquiredCallback.acquiredToken (token);
  }

  /**
   * @return scope string required by the API.
   */
  abstract protected String getScopeString();

  /**
   * @return Android account type string corresponding to this provider.
   */
  public String getAccountType() {
    return accountType;
  }

}
