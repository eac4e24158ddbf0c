/*
 * The Google account type ("com.google") as the account system sees it: the accounts signed in
 * through GmsStore, their user data, and auth tokens minted with the master token.
 */
package com.calvebex.gms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class GoogleAuthenticator {
    private GoogleAuthenticator() {}

    public static final String ACCOUNT_TYPE = "com.google";

    /** The signed-in Google accounts, store order (bookkeeping entries left out). */
    public static Account[] accounts() {
        List<Account> out = new ArrayList<>();
        for (String name : GmsStore.accountNames())
            if (name != null && !name.startsWith("_")) out.add(new Account(name, ACCOUNT_TYPE));
        return out.toArray(new Account[0]);
    }

    /** One user-data value of a Google account, or null. */
    public static String userData(Account account, String key) {
        return account == null ? null : GmsStore.accountData(account.name, key);
    }

    /** Whether this is a Google account held here (so its tokens are minted here). */
    public static boolean handles(Account account) {
        return account != null && ACCOUNT_TYPE.equals(account.type) && GmsStore.masterToken(account.name) != null;
    }

    /**
     * An AccountManager result bundle (authtoken, account name and type) for the token type, or
     * null when no token could be had.
     */
    public static Bundle getAuthTokenBundle(Account account, String tokenType) {
        if (!handles(account) || tokenType == null) return null;
        String tok = GoogleAuthClient.fetchScopedToken(account.name, tokenType);
        if (tok == null) return null;
        Bundle b = new Bundle();
        b.putString(AccountManager.KEY_AUTHTOKEN, tok);
        b.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        b.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return b;
    }

    /** The account name masked for logs: first letter, then "***", then the domain. */
    public static String redact(String account) {
        if (account == null || account.isEmpty()) return String.valueOf(account);
        int at = account.indexOf('@');
        return account.charAt(0) + "***" + (at > 0 ? account.substring(at) : "");
    }
}
