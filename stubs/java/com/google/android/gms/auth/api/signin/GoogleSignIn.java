// Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms.auth.api.signin), which no registry
// serves: the sign-in is the system's account chooser (GoogleSignInClient.getSignInIntent), and its result
// intent names the chosen account. The signed-in account is kept for the process.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";
    /** Status code of a sign-in the user left without choosing an account. */
    static final int SIGN_IN_CANCELLED = 12501;

    static volatile GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * Reads the account chooser's result: a complete task with the chosen account, or a failed one (an
     * ApiException) when no account was chosen.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email);
        lastAccount = account;
        return Tasks.forResult(account);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }
}
