// Stand-in for Google Sign-In's GoogleSignInAccount (com.google.android.gms.auth.api.signin).
package com.google.android.gms.auth.api.signin;

/**
 * The account the user chose to sign in with.
 */
public final class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
