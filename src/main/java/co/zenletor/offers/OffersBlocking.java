/*
 * Holds a user's notification flags and per-category blocked state, read from a JSON response, and
 * turns the blocked categories back into a comma-separated id string. The constructor fills both
 * flags and converts the categories array into maps. setCategory then changes the blocked entry in
 * place, and getStringCategories reads it back, so the two must agree on the blocked key and on
 * ids compared as text.
 */
package co.zenletor.offers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersBlocking {
    private boolean push_enabled;
    private boolean news_enabled;
    /**
     * Each entry maps the category's JSON keys to the values getString returned; setCategory may
     * later replace blocked with a Boolean.
     */
    private List<Map<String, Object>> categories;

    protected OffersBlocking(JSONObject response) {
        // A missing or mistyped key stops the remaining steps, so later fields keep false or null
        // instead of construction failing.
        try {
            // push_enabled
            setPushEnabled(response.getBoolean("push_enabled"));
            // news_enabled
            setNewsEnabled(response.getBoolean("news_enabled"));
            this.setCategories(response.getJSONArray("categories"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isPushEnabled() {
        return push_enabled;
    }

    public void setPushEnabled(boolean push_enabled) {
        this.push_enabled = push_enabled;
    }

    public boolean isNewsEnabled() {
        return news_enabled;
    }

    public void setNewsEnabled(boolean news_enabled) {
        this.news_enabled = news_enabled;
    }

    public List<Map<String, Object>> getCategories() {
        return this.categories;
    }

    /**
     * Joins the ids of entries whose blocked value prints as true, so both the parsed string and a
     * Boolean from setCategory match. For example, ids 3, 5 and 7 with 5 unblocked give "3,7".
     * Returns an empty string when categories is null or none is blocked.
     */
    protected String getStringCategories() {
        String string_categories = "";
        if (this.categories == null) return string_categories;

        for (Map<String, Object> category : categories) {
            if (!category.get("blocked").toString().equals("true")) continue;

            if (!string_categories.equals("")) {
                string_categories += ",";
            }
            string_categories += category.get("id");
        }
        return string_categories;
    }

    /**
     * Updates every entry whose id parses to category_id, so duplicate ids all change; unknown ids
     * and a null list are ignored.
     */
    public void setCategory(int category_id, boolean blocked) {
        if (this.categories == null) return;

        for (int i = 0; i < this.categories.size(); i++) {
            Map<String, Object> map = categories.get(i);
            int id = Integer.valueOf(map.get("id").toString());
            if (category_id != id) continue;
            map.put("blocked", blocked);
            categories.set(i, map);
        }
    }

    private void setCategories(JSONArray list) {
        this.categories = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject data = list.getJSONObject(i);
                Iterator<String> iter = data.keys();
                Map<String, Object> map = new HashMap<String, Object>();
                while (iter.hasNext()) {
                    try {
                        String key = iter.next();
                        // A key whose getString call throws is skipped and the rest of the object
                        // kept; an element that isn't an object is dropped.
                        String value = data.getString(key);
                        map.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                this.categories.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
