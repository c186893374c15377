package ibc.mobile.itrip.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * E-mail of the user: the one chosen at start-up and stored in the validation preferences
 * (iTripValidPrefs / email). When none is stored, the first Google account this app can see.
 */
public class UserEmailFetcher {

    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    private static final String EMAIL = "email";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getEmail(Context context) {
        String email = context.getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE).getString(EMAIL, "");
        if (email != null && !email.equals("")) {
            return email;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts.length > 0) {
            return accounts[0].name;
        }
        return "";
    }
}
