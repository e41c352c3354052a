/*
 * Stand-in for the platform library's LCast (co.zenletor.leonis), written from its callers in the
 * Offers kit: lenient casts of decoded JSON values. A Map or List is taken as it is, a JSONObject,
 * JSONArray or JSON text is converted, a missing list (null) gives an empty list, and anything
 * else gives null.
 */
package co.zenletor.leonis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class LCast {

    public static <K, V> Map<K, V> map(Object object, Class<K> keyClass, Class<V> valueClass) {
        try {
            if (object instanceof Map) return (Map<K, V>) object;
            if (object instanceof JSONObject) return (Map<K, V>) (Map<?, ?>) JSON2Map.toMap((JSONObject) object);
            if (object instanceof String) return (Map<K, V>) (Map<?, ?>) JSON2Map.toMap(new JSONObject((String) object));
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    public static <K, V> List<Map<K, V>> listMap(Object object, Class<K> keyClass, Class<V> valueClass) {
        return (List<Map<K, V>>) (List<?>) list(object, Map.class);
    }

    public static <T> List<T> list(Object object, Class<T> itemClass) {
        try {
            if (object == null) return new ArrayList<>();
            if (object instanceof List) return (List<T>) object;
            if (object instanceof JSONArray) return (List<T>) JSON2Map.toList((JSONArray) object);
            if (object instanceof String) return (List<T>) JSON2Map.toList(new JSONArray((String) object));
        } catch (JSONException e) {
            return null;
        }
        return null;
    }
}
