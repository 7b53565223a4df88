package belnolor.belnolor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Small flags kept across launches (MB WAY added, an app update waiting to install, location
 * permission given) and the id of this install.
 */
public class PreferenceUtils {

    private static final String PREFERENCES = "preferenceUtils";
    private static final String MBWAY_KEY = "mbway";
    private static final String UPDATE_INSTALL_KEY = "updateInstall";
    private static final String GPS_PERMISSION_KEY = "gpsPermission";
    private static final String INSTALL_ID_KEY = "installId";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Whether the user has an MB WAY payment method.
     */
    public static void saveMBWay(boolean hasMBWay, Context context) {
        if (context == null) return;
        preferences(context).edit().putBoolean(MBWAY_KEY, hasMBWay).apply();
    }

    /**
     * Whether a downloaded app update waits to be installed.
     */
    public static void saveUpdateInstall(boolean waiting, Context context) {
        if (context == null) return;
        preferences(context).edit().putBoolean(UPDATE_INSTALL_KEY, waiting).apply();
    }

    public static boolean getUpdateInstall(Context context) {
        return preferences(context).getBoolean(UPDATE_INSTALL_KEY, false);
    }

    public static void saveGPSPermisson(boolean granted, Context context) {
        if (context == null) return;
        preferences(context).edit().putBoolean(GPS_PERMISSION_KEY, granted).apply();
    }

    /**
     * A random id made on first use and kept for the life of this install.
     */
    public static synchronized String id(Context context) {
        SharedPreferences preferences = preferences(context);
        String id = preferences.getString(INSTALL_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(INSTALL_ID_KEY, id).commit();
        }
        return id;
    }
}
