/*
 * Stand-in for OpenUDID's manager (org.openudid), which no registry serves, written from its
 * callers in the Offers kit: a random device id, made once and kept in SharedPreferences.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {
    private static final String PREFERENCES = "openudid_prefs";
    private static final String KEY = "openudid";
    private static String openUDID;

    public static synchronized void sync(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        openUDID = preferences.getString(KEY, null);
        if (openUDID == null) {
            openUDID = Long.toHexString(new SecureRandom().nextLong());
            preferences.edit().putString(KEY, openUDID).commit();
        }
    }

    public static boolean isInitialized() {
        return openUDID != null;
    }

    public static String getOpenUDID() {
        return openUDID;
    }
}
