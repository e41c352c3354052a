/*
 * Stand-in for the platform library's MetaData (co.zenletor.leonis), written from its callers in
 * the Offers kit: the app's <meta-data> values from its manifest.
 */
package co.zenletor.leonis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaData {

    public static String getMetaString(Context context, String name) {
        Object value = get(context, name);
        return value == null ? null : value.toString();
    }

    /** 0 when absent. */
    public static float getMetaFloat(Context context, String name) {
        Object value = get(context, name);
        if (value instanceof Number) return ((Number) value).floatValue();
        return value == null ? 0 : Float.parseFloat(value.toString());
    }

    /** false when absent. */
    public static boolean getMetaBoolean(Context context, String name) {
        Object value = get(context, name);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    private static Object get(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.get(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
