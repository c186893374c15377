package ibc.mobile.itrip.utils;

import android.preference.PreferenceManager;

import ibc.mobile.itrip.ITripApplication;

/**
 * The server address setting: the default preference server_url (for example
 * "http://127.0.0.1:8080", scheme, host and port only) replaces every base URL the code gives
 * when it is set; empty or absent keeps the given URL.
 */
public class ServerUrl {

    public static final String SERVER_URL = "server_url";

    public static String of(String givenUrl) {
        String url = PreferenceManager.getDefaultSharedPreferences(ITripApplication.getAppContext()).getString(SERVER_URL, "");
        return url.isEmpty() ? givenUrl : url;
    }

}
