/*
 * Stand-in for the platform library's JSON2Map (co.zenletor.leonis), written from its callers in
 * the Offers kit: JSON text to plain maps and lists.
 */
package co.zenletor.leonis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON2Map {

    /** A JSON object as a map; null text gives null, malformed text throws. */
    public Map<String, Object> object(String json) throws JSONException {
        return json == null ? null : toMap(new JSONObject(json));
    }

    /** A JSON array of objects as a list of maps; null text gives null, malformed text throws. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> array(String json) throws JSONException {
        return json == null ? null : (List<Map<String, Object>>) (List<?>) toList(new JSONArray(json));
    }

    static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.get(i)));
        }
        return list;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) return toList((JSONArray) value);
        if (value == JSONObject.NULL) return null;
        return value;
    }
}
