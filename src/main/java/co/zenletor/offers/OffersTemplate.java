/*
 * Holds one offer template as a row of the OffersTemplate SQLite table. It is built either from a
 * query cursor or from a server JSON object, and createContentValues turns it back into column
 * values for an insert or update. The whole JSON object is kept as text in the json column, and
 * getValues decodes it into a map on each call. dropTableSQL holds two statements separated by
 * semicolons.
 */
package co.zenletor.offers;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import co.zenletor.leonis.JSON2Map;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersTemplate {

    private int id;
    private String layout_type = null;
    private String updated_at = null;
    private String json = null;
    protected static String dropTableSQL = "DROP TABLE IF EXISTS templates;DROP TABLE IF EXISTS OffersTemplate;";
    protected static String createTableSQL = "CREATE TABLE IF NOT EXISTS OffersTemplate (_id integer primary key autoincrement not null, id integer not null unique, layout_type text, updated_at  text, json text);";
    protected static SparseArray<String[]> upgradeSQLs = new SparseArray<String[]>() {
        {
        }
    };

    /**
     * Reads the cursor's current row; columns that are SQL NULL become 0 for id and null for the
     * text fields.
     */
    protected OffersTemplate(Cursor cursor) {
        this.setId(cursor.isNull(cursor.getColumnIndex("id")) ? 0 : cursor.getInt(cursor.getColumnIndex("id")));
        this.setLayoutType(cursor.isNull(cursor.getColumnIndex("layout_type")) ? null : cursor.getString(cursor.getColumnIndex("layout_type")));
        this.setUpdatedAt(cursor.isNull(cursor.getColumnIndex("updated_at")) ? null : cursor.getString(cursor.getColumnIndex("updated_at")));
        this.setJson(cursor.isNull(cursor.getColumnIndex("json")) ? null : cursor.getString(cursor.getColumnIndex("json")));
    }

    /**
     * id and updated_at are required: if either is missing, the JSONException is only printed and
     * the fields not yet set keep their defaults. An absent or JSON-null layout_type gives null.
     */
    protected OffersTemplate(JSONObject jsonObject) {
        try {
            this.setId(jsonObject.getInt("id"));
            if (jsonObject.has("layout_type")) {
                this.setLayoutType(jsonObject.isNull("layout_type") ? null : jsonObject.getString("layout_type"));
            }
            this.setUpdatedAt(jsonObject.getString("updated_at"));
            this.setJson(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    private void setId(int id) {
        this.id = id;
    }

    private void setLayoutType(String layout_type) {
        this.layout_type = layout_type;
    }

    public String getLayoutType() {
        return layout_type;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    private void setUpdatedAt(String updated_at) {
        this.updated_at = updated_at;
    }

    private String getJson() {
        return json;
    }

    private void setJson(String json) {
        this.json = json;
    }

    /**
     * Returns null when the stored text fails to parse.
     */
    public Map<String, Object> getValues() {
        JSON2Map decoder = new JSON2Map();

        Map<String, Object> result = null;
        try {
            result = decoder.object(this.json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    protected ContentValues createContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", getId());
        // A null layout type is stored as an explicit SQL NULL.
        if (getLayoutType() == null) {
            contentValues.putNull("layout_type");
        } else {
            contentValues.put("layout_type", getLayoutType());
        }
        contentValues.put("updated_at", getUpdatedAt());
        contentValues.put("json", getJson());

        return contentValues;
    }

    /**
     * True only when a layout type is present and not empty.
     */
    public boolean hasDetail() {
        return !TextUtils.isEmpty(this.layout_type);
    }
}
