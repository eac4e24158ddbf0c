/*
 * The profile photo of a Google account: its URL is kept as the account's "photoUrl" data, where
 * the sign-in results and the chooser read it.
 */
package com.calvebex.gms;

public final class AccountPhoto {
    private AccountPhoto() {}

    /**
     * The sign-in window's photo for the account the OAuth token signed in: the exchange has
     * stored that account under this token as its master token.
     */
    public static void save(String oauthToken, String photoUrl) {
        if (oauthToken == null || photoUrl == null || photoUrl.isEmpty()) return;
        for (String account : GmsStore.accountNames())
            if (oauthToken.equals(GmsStore.masterToken(account))) GmsStore.putAccountData(account, "photoUrl", photoUrl);
    }

    /** Store the photo URL only when the account has none yet. */
    public static void saveIfMissing(String account, String photoUrl) {
        if (account == null || photoUrl == null || photoUrl.isEmpty()) return;
        if (GmsStore.accountData(account, "photoUrl") == null) GmsStore.putAccountData(account, "photoUrl", photoUrl);
    }
}
