/*
 * Models one category record that moves between the server's JSON, a local SQLite table and
 * ContentValues for writes. Either constructor fills the same three fields, and
 * createContentValues writes them back under the column names the Cursor constructor reads, so
 * both must stay aligned with createTableSQL.
 */
package co.zenletor.offers;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersCategory {
    private int id;
    private String name;
    private String updated_at;

    protected static String dropTableSQL   = "" +
            "DROP TABLE IF EXISTS OffersCategory;";
    /**
     * _id is the local row key, while the unique constraint on id allows at most one row per
     * category id.
     */
    protected static String createTableSQL = "" +
            "CREATE TABLE IF NOT EXISTS OffersCategory (" +
            "_id integer primary key autoincrement not null, " +
            "id integer not null unique, " +
            "name text, " +
            "updated_at  text" +
            ");";
    /**
     * Maps key 4 to a one-element array holding createTableSQL.
     */
    protected static SparseArray<String[]> upgradeSQLs = new SparseArray<String[]>(){{
        String[] sqls = new String[]{ createTableSQL };
        put(4, sqls);
    }};

    protected OffersCategory(Cursor cursor) {
        this.setId(cursor.getInt(cursor.getColumnIndex("id")));
        this.setName(cursor.getString(cursor.getColumnIndex("name")));
        this.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
    }

    protected OffersCategory(JSONObject response) {
        // Fields are set in the order id, name, updated_at; if a key is missing the exception is
        // logged and the later fields stay at 0 or null.
        try {
            this.setId(response.getInt("id"));
            this.setName(response.isNull("name") ? null : response.getString("name"));
            this.setUpdatedAt(response.getString("updated_at"));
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

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    private void setUpdatedAt(String updated_at) {
        this.updated_at = updated_at;
    }

    protected ContentValues createContentValues(){
        ContentValues values = new ContentValues();
        values.put("id", this.getId());
        // A null name is written as an explicit SQL NULL rather than left out of the values.
        if (this.getName() == null) {
            values.putNull("name");
        } else {
            values.put("name", this.getName());
        }
        values.put("updated_at", this.getUpdatedAt());
        return values;
    }
}
