/*
 * Holds account-type identifiers and Google OAuth2 endpoint and scope strings as interface
 * constants, which are implicitly public static final. Each of the two URL formats takes an access
 * token through its %s placeholder, for example via String.format.
 */
package com.zendedex.mp.common;

public interface OAuth2Constants {

    public static final String ACCT_TYPE_POKER_GUEST = "com.zendedex.spoker.guest";
    public static final String ACCT_TYPE_BOT = "com.zendedex.bot";

    public static final String ACCT_TYPE_GOOGLE = "com.google";

    public static final String GOOGLE_OAUTH2_TOKEN_VERIFICATION_URL_FMT =
            "https://www.googleapis.com/oauth2/v1/tokeninfo?access_token=%s";


    public static final String GOOGLE_USER_PROFILE_URL_FMT =
            "https://www.googleapis.com/oauth2/v1/userinfo?access_token=%s";


    public static final String SCOPE_GOOGLE_USER_PROFILE =
            "profile";

    public static final String SCOPE_GOOGLE_USER_EMAIL =
            "email";

}
