package org.elvivio.pure_news.googleAccounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

/**
 * GoogleAccounts
 * Google Reader auth keys of the device's Google accounts, through the AccountManager.
 */
public class GoogleAccounts {
	private static final String TAG = "GoogleAccounts";
	private static final String ACCOUNT_TYPE = "com.google";
	private static final String AUTH_TOKEN_TYPE = "reader";

	/**
	 * Invalidates oldAuth (when given) and asks a new "reader" token for the account named email.
	 * Returns null when there is no such account or no token could be had. Blocks: not for the UI
	 * thread.
	 */
	public static String refreshGoogleAuthKey(Context ctx, String email, String oldAuth) {
		AccountManager am = AccountManager.get(ctx);

		if (oldAuth != null) {
			// Invalidate first, or the token request below may return the same cached token again.
			am.invalidateAuthToken(ACCOUNT_TYPE, oldAuth);
		}

		for (Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
			// The name must match exactly, case included.
			if (account.name.equals(email)) {
				try {
					// With notifyAuthFailure true, a token that needs the user's approval posts a
					// notification and yields null instead of a token.
					return am.blockingGetAuthToken(account, AUTH_TOKEN_TYPE, true);
				} catch (Exception e) {
					Log.d(TAG, "no token for " + email + " : " + e);
					return null;
				}
			}
		}
		return null;
	}
}
