/*
 * Stores pending HTTP requests as rows of the OffersQueue table so they can be sent later. insert
 * turns the caller's parameters into a JSON string and writes a new row with send_count 0. The
 * cursor constructor rebuilds a queued entry from a row, createContentValues gives the values for
 * rewriting it, and delete removes it by its row key. The _id read from the cursor is the handle
 * that delete needs.
 */
package co.zenletor.offers;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

/** Waiting queue for posting action data to the server.<br>
 *  Temporary saving data for posting later */
public class OffersQueue {
    /**
     * Local SQLite row key, assigned by autoincrement. delete matches on this value, not on
     * target_id.
     */
    private int _id;
    /** API URL for post */
    private String api;
    /** Method type of HTTP for post */
    private String method;
    /** JSON data to post */
    private String params;
    /** Data type */
    private String target_name;
    /** Data id */
    private int    target_id;
    /** Send type */
    private String send_type;
    /** Send count */
    private int send_count;

    /**
     * Keys 9, 11 and 12 each add columns that createTableSQL already declares, so a table built
     * without them gains send_count, send_type, target_name and target_id.
     */
    protected static SparseArray<String[]> upgradeSQLs =  new SparseArray<String[]>(){{
        String sqls9[] = {"ALTER TABLE OffersQueue ADD COLUMN send_count INTEGER;"};
        put(9, sqls9);
        String sqls11[] = {"ALTER TABLE OffersQueue ADD COLUMN send_type TEXT;"};
        put(11, sqls11);
        String sqls12[] = {"ALTER TABLE OffersQueue ADD COLUMN target_name TEXT;","ALTER TABLE OffersQueue ADD COLUMN target_id INTEGER;"};
        put(12, sqls12);
    }};
    protected static String dropTableSQL = "DROP TABLE IF EXISTS queues;DROP TABLE IF EXISTS OffersQueue;";
    protected static String createTableSQL = "CREATE TABLE IF NOT EXISTS OffersQueue (_id integer primary key autoincrement not null, api TEXT, method TEXT, params TEXT, target_name TEXT, target_id INTEGER, send_type TEXT, send_count INTEGER);";

    /**
     * Reads every column directly, with no null checks, so the cursor must be positioned on a row
     * that has all eight columns.
     */
    protected OffersQueue(Cursor cursor) {
        this.set_id       (cursor.getInt(cursor.getColumnIndex("_id")));
        this.setApi       (cursor.getString(cursor.getColumnIndex("api")));
        this.setMethod    (cursor.getString(cursor.getColumnIndex("method")));
        this.setParams    (cursor.getString(cursor.getColumnIndex("params")));
        this.setTargetName(cursor.getString(cursor.getColumnIndex("target_name")));
        this.setTargetId  (cursor.getInt(cursor.getColumnIndex("target_id")));
        this.setSendType  (cursor.getString(cursor.getColumnIndex("send_type")));
        this.setSendCount (cursor.getInt(cursor.getColumnIndex("send_count")));
    }

    protected int get_id() {
        return _id;
    }

    protected void set_id(int _id) {
        this._id = _id;
    }

    protected String getApi() {
        return api;
    }
    private void setApi(String api) {
        this.api = api;
    }

    protected String getMethod() {
        return method;
    }
    private void setMethod(String method) {
        this.method = method;
    }

    protected String getTargetName() {
        return target_name;
    }
    protected void setTargetName(String target_name) {
        this.target_name = target_name;
    }

    protected int getTargetId() {
        return target_id;
    }
    protected void setTargetId(int target_id) {
        this.target_id = target_id;
    }

    protected String getParams() {
        return params;
    }
    protected void setParams(String params) {
        this.params = params;
    }

    protected String getSendType() {
        return send_type;
    }
    protected void setSendType(String send_type) {
        this.send_type = send_type;
    }

    protected int getSendCount() {
        return send_count;
    }
    protected void setSendCount(int send_count) {
        this.send_count = send_count;
    }

    /**
     * params may be a Bundle, whose entries are put key by key into a new JSONObject, or a
     * JSONObject used as given. Any other type, or null, is stored as NULL. For a Bundle holding
     * count=3, params becomes {"count":3}. send_count always starts at 0, and the row is written
     * through OffersKit.dbHelper for the OffersQueue class.
     */
    protected static void insert(String api, String method, Object params, String targetName, int targetId, String sendType) {
        JSONObject paramsJson = null;
        if (params != null) {
            if (params instanceof Bundle) {
                try {
                    paramsJson = new JSONObject();
                    for (String key : ((Bundle)params).keySet()) {
                        paramsJson.put(key, ((Bundle) params).get(key));
                    }
                } catch (JSONException e) {
                    // When a value cannot be put, the exception is only logged. paramsJson keeps
                    // the entries added before it, so a partial object is still queued.
                    e.printStackTrace();
                }
            }else if (params instanceof JSONObject) {
                paramsJson = (JSONObject) params;
            }
        }

        ContentValues values = new ContentValues();
        values.put("api", api);
        values.put("method", method);
        if (paramsJson == null) {
            values.putNull("params");
        }else {
            values.put("params", paramsJson.toString());
        }
        if (targetName == null) {
            values.putNull("target_name");
        }else {
            values.put("target_name", targetName);
        }
        values.put("target_id", targetId);
        if (sendType == null) {
            values.putNull("send_type");
        }else {
            values.put("send_type", sendType);
        }
        values.put("send_count", 0);
        OffersKit.dbHelper.insert(OffersQueue.class, values);
    }

    /**
     * Writes api, method, params, send_type and send_count. The send_count written is whatever
     * setSendCount last stored.
     */
    protected ContentValues createContentValues() {
        ContentValues values = new ContentValues();
        values.put("api", this.getApi());
        values.put("method", this.getMethod());
        values.put("params", this.getParams());
        values.put("send_type", this.getSendType());

        values.put("send_count", this.getSendCount());
        return values;
    }

    /**
     * Deletes by the local _id from get_id, bound as a string argument to the placeholder.
     */
    protected static void delete(int id) {
        OffersKit.dbHelper.delete(OffersQueue.class,"_id == ?", new String[]{String.valueOf(id)});
    }

}
