/*
 * Models one stamp card: it is built either from a local SQLite row or from a server JSON object,
 * and it is written back as a row through createContentValues and dbHelper.upsert, keyed on the
 * UNIQUE id column. Grids, stamp groups, histories, groups and actions are each kept as raw JSON
 * text and parsed only when a method needs them. The JSON constructor also replays stamps still
 * waiting in the OffersQueue table into the histories. stamp() posts a stamp or queues it when
 * offline, appends a history entry and saves the card. reset() drops the latest entry, and
 * groups() loads the card's groups once per instance, from the server or from the local table.
 */
package co.zenletor.offers;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import co.zenletor.leonis.Http;
import co.zenletor.leonis.Image;
import co.zenletor.leonis.JSON2Map;
import co.zenletor.leonis.LCast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersStampCard {

  /**
   * Server id of the card; the upsert calls match rows on it, and a row whose id column is NULL
   * loads as 0.
   */
  private int id;
  private String title;
  private String description;
  /**
   * JSON array text whose objects carry "id" and "updated_at"; groups() reads these to build the
   * ids list and to decide whether a server request is needed.
   */
  private String groups;
  private String use_condition_description;
  private Integer available_limit;
  private String after_use_msg;
  private String available_from;
  private String available_to;
  private String delivery_from;
  private String delivery_to;
  private boolean keep_order;
  private boolean online_required;
  private Integer quantity;
  private String quantity_updated_at;
  private Integer width;
  private Integer height;
  private String image;
  private String background_image;
  /**
   * JSON array text of grid objects; besides locating a grid by id, its length serves as the
   * number of stamps that makes the card full.
   */
  private String grids;
  private String actions;
  private Integer content_id;
  private String stamp_groups;
  /**
   * JSON array text of stamp records, one per stamp: stamp() and the JSON constructor append to it
   * and reset() removes its last entry.
   */
  private String histories;
  private String updated_at;

  /**
   * Instance cache filled by groups(); once set, later groups() calls answer from it without
   * touching the database or the network.
   */
  private List<OffersGroup> offersGroups;

  protected static String dropTableSQL = "DROP TABLE IF EXISTS OffersStampCard;";

  /**
   * The local _id is the row key, while id carries the UNIQUE constraint so that each "id == ?"
   * upsert hits at most one row.
   */
  protected static String createTableSQL = "CREATE TABLE OffersStampCard (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, id INTEGER NOT NULL UNIQUE, title TEXT, description TEXT, groups TEXT, use_condition_description TEXT, available_limit INTEGER, after_use_msg TEXT, available_from TEXT, available_to TEXT, delivery_from TEXT, delivery_to TEXT, keep_order BOOLEAN, online_required BOOLEAN, quantity INTEGER, quantity_updated_at TEXT, width INTEGER, height INTEGER, image TEXT, background_image TEXT, grids TEXT, actions TEXT, content_id INTEGER, stamp_groups TEXT, histories TEXT, updated_at  TEXT);";

  /**
   * Schema steps keyed by database version; version 9 holds only the create statement, so the
   * table first appears at that version.
   */
  protected static SparseArray<String[]> upgradeSQLs = new SparseArray<String[]>() {{
    String[] sqls_9 = {
        createTableSQL
    };
    put(9, sqls_9);
  }};

  /**
   * Copies each column of the current cursor row; the cursor must already be positioned on a row
   * of this table.
   */
  protected OffersStampCard(Cursor cursor) {

    // A NULL id becomes 0 because the field is a primitive int, while nullable Integer columns
    // below keep null.
    setId(
        cursor.isNull(cursor.getColumnIndex("id")) ?
            0 :
            cursor.getInt(cursor.getColumnIndex("id"))
    );
    setTitle(
        cursor.isNull(cursor.getColumnIndex("title")) ?
            null :
            cursor.getString(cursor.getColumnIndex("title"))
    );
    setDescription(
        cursor.isNull(cursor.getColumnIndex("description")) ?
            null :
            cursor.getString(cursor.getColumnIndex("description"))
    );
    setGroups(
        cursor.isNull(cursor.getColumnIndex("groups")) ?
            null :
            cursor.getString(cursor.getColumnIndex("groups"))
    );
    setUseConditionDescription(
        cursor.isNull(cursor.getColumnIndex("use_condition_description")) ?
            null :
            cursor.getString(cursor.getColumnIndex("use_condition_description"))
    );
    setAvailableLimit(
        cursor.isNull(cursor.getColumnIndex("available_limit")) ?
            null :
            cursor.getInt(cursor.getColumnIndex("available_limit"))
    );
    setAfterUseMsg(
        cursor.isNull(cursor.getColumnIndex("after_use_msg")) ?
            null :
            cursor.getString(cursor.getColumnIndex("after_use_msg"))
    );
    setAvailableFrom(
        cursor.isNull(cursor.getColumnIndex("available_from")) ?
            null :
            cursor.getString(cursor.getColumnIndex("available_from"))
    );
    setAvailableTo(
        cursor.isNull(cursor.getColumnIndex("available_to")) ?
            null :
            cursor.getString(cursor.getColumnIndex("available_to"))
    );
    setDeliveryFrom(
        cursor.isNull(cursor.getColumnIndex("delivery_from")) ?
            null :
            cursor.getString(cursor.getColumnIndex("delivery_from"))
    );
    setDeliveryTo(
        cursor.isNull(cursor.getColumnIndex("delivery_to")) ?
            null :
            cursor.getString(cursor.getColumnIndex("delivery_to"))
    );
    // Booleans are stored as integers, so only 1 reads as true; NULL or any other value gives
    // false.
    setKeepOrder(
        cursor.isNull(cursor.getColumnIndex("keep_order")) ?
            false :
            cursor.getInt(cursor.getColumnIndex("keep_order")) == 1
    );
    setOnlineRequired(
        cursor.isNull(cursor.getColumnIndex("online_required")) ?
            false :
            cursor.getInt(cursor.getColumnIndex("online_required")) == 1
    );
    setQuantity(
        cursor.isNull(cursor.getColumnIndex("quantity")) ?
            null :
            cursor.getInt(cursor.getColumnIndex("quantity"))
    );
    setQuantityUpdatedAt(
        cursor.isNull(cursor.getColumnIndex("quantity_updated_at")) ?
            null :
            cursor.getString(cursor.getColumnIndex("quantity_updated_at"))
    );
    setWidth(
        cursor.isNull(cursor.getColumnIndex("width")) ?
            null :
            cursor.getInt(cursor.getColumnIndex("width"))
    );
    setHeight(
        cursor.isNull(cursor.getColumnIndex("height")) ?
            null :
            cursor.getInt(cursor.getColumnIndex("height"))
    );
    setImage(
        cursor.isNull(cursor.getColumnIndex("image")) ?
            null :
            cursor.getString(cursor.getColumnIndex("image"))
    );
    setBackgroundImage(
        cursor.isNull(cursor.getColumnIndex("background_image")) ?
            null :
            cursor.getString(cursor.getColumnIndex("background_image"))
    );
    setGrids(
        cursor.isNull(cursor.getColumnIndex("grids")) ?
            null :
            cursor.getString(cursor.getColumnIndex("grids"))
    );
    setActions(
        cursor.isNull(cursor.getColumnIndex("actions")) ?
            null :
            cursor.getString(cursor.getColumnIndex("actions"))
    );
    setContentId(
        cursor.isNull(cursor.getColumnIndex("content_id")) ?
            null :
            cursor.getInt(cursor.getColumnIndex("content_id"))
    );
    setStampGroups(
        cursor.isNull(cursor.getColumnIndex("stamp_groups")) ?
            null :
            cursor.getString(cursor.getColumnIndex("stamp_groups"))
    );
    setHistories(
        cursor.isNull(cursor.getColumnIndex("histories")) ?
            null :
            cursor.getString(cursor.getColumnIndex("histories"))
    );
    setUpdatedAt(
        cursor.isNull(cursor.getColumnIndex("updated_at")) ?
            null :
            cursor.getString(cursor.getColumnIndex("updated_at"))
    );

  }

  /**
   * Fills fields only for keys the object has: an absent key leaves the field at its default,
   * while an explicit JSON null sets it to null or false.
   */
  protected OffersStampCard(JSONObject jsonObject)
  {
      // One try wraps every field, so a JSONException stops parsing at that field; fields set
      // before it stay, and later fields and the queue merge are skipped.
      try {
        if (jsonObject.has("id")) {
          setId(jsonObject.getInt("id"));
        }

        if (jsonObject.has("title")) {
          setTitle(
              jsonObject.isNull("title") ?
                  null :
                  jsonObject.getString("title")
          );
        }

        if (jsonObject.has("description")) {
          setDescription(
              jsonObject.isNull("description") ?
                  null :
                  jsonObject.getString("description")
          );
        }

        // groups must be a JSON array; it is stored as the array's text, and a non-array value
        // throws and ends parsing here.
        if (jsonObject.has("groups")) {
          setGroups(
              jsonObject.isNull("groups") ?
                  null :
                  jsonObject.getJSONArray("groups").toString()
          );
        }

        if (jsonObject.has("use_condition_description")) {
          setUseConditionDescription(
              jsonObject.isNull("use_condition_description") ?
                  null :
                  jsonObject.getString("use_condition_description")
          );
        }

        if (jsonObject.has("available_limit")) {
          setAvailableLimit(
              jsonObject.isNull("available_limit") ?
                  null :
                  jsonObject.getInt("available_limit")
          );
        }

        if (jsonObject.has("after_use_msg")) {
          setAfterUseMsg(
              jsonObject.isNull("after_use_msg") ?
                  null :
                  jsonObject.getString("after_use_msg")
          );
        }

        if (jsonObject.has("available_from")) {
          setAvailableFrom(
              jsonObject.isNull("available_from") ?
                  null :
                  jsonObject.getString("available_from")
          );
        }

        if (jsonObject.has("available_to")) {
          setAvailableTo(
              jsonObject.isNull("available_to") ?
                  null :
                  jsonObject.getString("available_to")
          );
        }

        if (jsonObject.has("delivery_from")) {
          setDeliveryFrom(
              jsonObject.isNull("delivery_from") ?
                  null :
                  jsonObject.getString("delivery_from")
          );
        }

        if (jsonObject.has("delivery_to")) {
          setDeliveryTo(
              jsonObject.isNull("delivery_to") ?
                  null :
                  jsonObject.getString("delivery_to")
          );
        }

        if (jsonObject.has("keep_order")) {
          setKeepOrder(
              jsonObject.isNull("keep_order") ?
                  false :
                  jsonObject.getBoolean("keep_order")
          );
        }

        if (jsonObject.has("online_required")) {
          setOnlineRequired(
              jsonObject.isNull("online_required") ?
                  false :
                  jsonObject.getBoolean("online_required")
          );
        }

        if (jsonObject.has("quantity")) {
          setQuantity(
              jsonObject.isNull("quantity") ?
                  null :
                  jsonObject.getInt("quantity")
          );
        }

        if (jsonObject.has("quantity_updated_at")) {
          setQuantityUpdatedAt(
              jsonObject.isNull("quantity_updated_at") ?
                  null :
                  jsonObject.getString("quantity_updated_at")
          );
        }

        if (jsonObject.has("width")) {
          setWidth(
              jsonObject.isNull("width") ?
                  null :
                  jsonObject.getInt("width")
          );
        }

        if (jsonObject.has("height")) {
          setHeight(
              jsonObject.isNull("height") ?
                  null :
                  jsonObject.getInt("height")
          );
        }

        if (jsonObject.has("image")) {
          setImage(
              jsonObject.isNull("image") ?
                  null :
                  jsonObject.getString("image")
          );
        }

        if (jsonObject.has("background_image")) {
          setBackgroundImage(
              jsonObject.isNull("background_image") ?
                  null :
                  jsonObject.getString("background_image")
          );
        }

        if (jsonObject.has("grids")) {
          setGrids(
              jsonObject.isNull("grids") ?
                  null :
                  jsonObject.getString("grids")
          );
        }

        if (jsonObject.has("actions")) {
          setActions(
              jsonObject.isNull("actions") ?
                  null :
                  jsonObject.getString("actions")
          );
        }

        if (jsonObject.has("content_id")) {
          setContentId(
              jsonObject.isNull("content_id") ?
                  null :
                  jsonObject.getInt("content_id")
          );
        }

        if (jsonObject.has("stamp_groups")) {
          setStampGroups(
              jsonObject.isNull("stamp_groups") ?
                  null :
                  jsonObject.getString("stamp_groups")
          );
        }

        if (jsonObject.has("histories")) {
          setHistories(
              jsonObject.isNull("histories") ?
                  null :
                  jsonObject.getString("histories")
          );
        }

        if (jsonObject.has("updated_at")) {
          setUpdatedAt(
              jsonObject.isNull("updated_at") ?
                  null :
                  jsonObject.getString("updated_at")
          );
        }

        // Stamps queued while offline are appended to the histories
        List<OffersQueue> list = OffersKit.dbHelper.select(OffersQueue.class,
            "target_name = 'stamp_card' AND target_id = ?",
            new String[]{
                String.valueOf(jsonObject.getInt("id"))
            },
            "_id ASC", null);

        // With no queued stamps the histories keep the server's value unchanged.
        if (list.size() > 0) {

          // Starts from the histories just read from the JSON, so the replayed stamps come after
          // the server's own entries, in the queue's _id order.
          JSONArray _histories = new JSONArray(
              getOriginalHistories()
          );

          for (int l = 0; l < list.size(); l++) {

            OffersQueue queue = list.get(l);
            String api = queue.getApi();
            // The queued api path has the form built by stamp(), so splitting
            // "stamp_cards/12/grids/7/stamp" on "/" gives five parts and index 3 is "7", the grid
            // id.
            String[] apis = api.split("/");

            int grid_id = Integer.parseInt(apis[3]);
            String body = queue.getParams();
            JSONObject json = null;

            // A queue entry without params adds no history.
            if (body != null) {
              json = new JSONObject(body);
            }

            if (json != null) {

              // The id goes through toString before parsing, so a queued stamp_id is accepted
              // whether it was stored as a number or as a string.
              int stamp_id = Integer.parseInt(json.get("stamp_id").toString());

              JSONObject history = new JSONObject();
              history.put("x", json.get("x"));
              history.put("y", json.get("y"));
              history.put("width", json.get("width"));
              history.put("height", json.get("height"));
              history.put("angle", json.get("angle"));
              history.put("stamped_at", json.get("stamped_at"));
              history.put("stamp_id", json.get("stamp_id"));
              // The record mirrors the one stamp() writes, with the card id and the grid id from
              // the path added to the posted fields.
              history.put("stamp_card_id", getId());
              history.put("grid_id", grid_id);

              // Grids are parsed again for each queued entry, since each entry may name a
              // different grid.
              JSONArray grids = new JSONArray(
                  getOriginalGrids()
              );

              // This stays null unless the grid, its stamp group and the stamp id all match. The
              // history then has no image, as a stamp() of an unmatched stamp records it.
              JSONObject json_image = null;

              for (int i = 0; i < grids.length(); i++) {

                OffersStampGrid grid =
                    new OffersStampGrid(grids.getJSONObject(i));

                // Only the grid named in the path is used; its stamp group id selects which stamp
                // group holds the stamp's image.
                if (grid.getId() == grid_id) {

                  JSONArray json_stamp_groups = new JSONArray(
                      getOriginalStampGroups()
                  );

                  // The label lets the first matching stamp leave the stamp group loop at once;
                  // the outer grid loop still goes on scanning the remaining grids.
                  for_json_stamp_groups:
                  for (int j = 0; j < json_stamp_groups.length(); j++) {

                    JSONObject json_group = json_stamp_groups.getJSONObject(j);

                    if (json_group.getInt("id") == grid.getStampGroupId()) {

                      for (int k = 0; k < json_group.getJSONArray("stamps").length(); k++) {

                        JSONObject json_stamp = json_group.getJSONArray("stamps")
                            .getJSONObject(k);

                        if (json_stamp.getInt("id") == stamp_id) {
                          json_image = json_stamp.getJSONObject("image");
                          break for_json_stamp_groups;
                        }

                      }

                    }

                  }

                }

              }

              // The image is stored as JSON text here, or as null when no stamp matched.
              history.put("image", json_image == null ? null : json_image.toString());
              _histories.put(history);

            }

          }

          // The merged histories replace the field only in memory; this constructor does not write
          // the card to the database.
          setHistories(_histories.toString());

        }

      } catch (JSONException e) {
        e.printStackTrace();
      }

  }

  public int getId() {
    return this.id;
  }

  protected void setId(int id) {
    this.id = id;
  }

  public String getDescription() {
    return this.description;
  }

  protected void setDescription(String description) {
    this.description = description;
  }

  public String getImage() {
    return this.image;
  }

  protected void setImage(String image) {
    this.image = image;
  }

  /**
   * Loads the card image through the shared image cache and reports to listener.onDone with the
   * view.
   */
  public void imageBitmap(View view, Image.ImageListener listener) {

    // A null or empty image calls onDone with a null bitmap at once; a null listener is simply
    // skipped.
    if (TextUtils.isEmpty(this.image)) {
      if (listener != null) {
        listener.onDone(view, null);
      }
    } else {

      try {

        JSONObject jsonObject = new JSONObject(this.image);

        // The image text must be a JSON object whose "original" value is the URL string; if it
        // can't be parsed, the exception is printed and the listener is not called.
        String url = jsonObject.getString("original");

        OffersKit.cacheImage.getBitmap(url, view, listener);

      } catch (JSONException e) {
        e.printStackTrace();
      }

    }

  }

  public String getBackgroundImage() {
    return this.background_image;
  }

  protected void setBackgroundImage(String background_image) {
    this.background_image = background_image;
  }

  /**
   * Works as imageBitmap does, but on background_image.
   */
  public void backgroundImageBitmap(View view, Image.ImageListener listener) {

    if (TextUtils.isEmpty(this.background_image)) {
      if (listener != null) {
        listener.onDone(view, null);
      }
    } else {

      try {

        JSONObject jsonObject = new JSONObject(this.background_image);

        String url = jsonObject.getString("original");

        OffersKit.cacheImage.getBitmap(url, view, listener);

      } catch (JSONException e) {
        e.printStackTrace();
      }

    }

  }

  public String getGroups() {
    return this.groups;
  }

  protected void setGroups(String groups) {
    this.groups = groups;
  }

  public String getDeliveryFrom() {
    return this.delivery_from;
  }

  protected void setDeliveryFrom(String delivery_from) {
    this.delivery_from = delivery_from;
  }

  public String getDeliveryTo() {
    return this.delivery_to;
  }

  protected void setDeliveryTo(String delivery_to) {
    this.delivery_to = delivery_to;
  }

  public String getTitle() {
    return this.title;
  }

  protected void setTitle(String title) {
    this.title = title;
  }

  public String getUseConditionDescription() {
    return this.use_condition_description;
  }

  protected void setUseConditionDescription(String use_condition_description) {
    this.use_condition_description = use_condition_description;
  }

  public Integer getAvailableLimit() {
    return this.available_limit;
  }

  protected void setAvailableLimit(Integer available_limit) {
    this.available_limit = available_limit;
  }

  public String getAfterUseMsg() {
    return this.after_use_msg;
  }

  protected void setAfterUseMsg(String after_use_msg) {
    this.after_use_msg = after_use_msg;
  }

  public String getAvailableFrom() {
    return this.available_from;
  }

  protected void setAvailableFrom(String available_from) {
    this.available_from = available_from;
  }

  public String getAvailableTo() {
    return this.available_to;
  }

  protected void setAvailableTo(String available_to) {
    this.available_to = available_to;
  }

  public boolean isKeepOrder() {
    return this.keep_order;
  }

  protected void setKeepOrder(boolean keep_order) {
    this.keep_order = keep_order;
  }

  public boolean isOnlineRequired() {
    return this.online_required;
  }

  protected void setOnlineRequired(boolean online_required) {
    this.online_required = online_required;
  }

  public Integer getQuantity() {
    return this.quantity;
  }

  protected void setQuantity(Integer quantity) {
    this.quantity = quantity;
  }

  public String getQuantityUpdatedAt() {
    return this.quantity_updated_at;
  }

  protected void setQuantityUpdatedAt(String quantity_updated_at) {
    this.quantity_updated_at = quantity_updated_at;
  }

  public Integer getWidth() {
    return this.width;
  }

  protected void setWidth(Integer width) {
    this.width = width;
  }

  public Integer getHeight() {
    return this.height;
  }

  protected void setHeight(Integer height) {
    this.height = height;
  }

  /**
   * Raw grids text, private, so callers outside the class see only the parsed list from getGrids.
   */
  private String getOriginalGrids() {
    return this.grids;
  }

  /**
   * Parses the grids text into a list of maps with JSON2Map; if JSON2Map throws a JSONException,
   * the result is null.
   */
  public List<Map<String, Object>> getGrids() {

    List<Map<String, Object>> result = null;

    try {
      result = new JSON2Map().array(getOriginalGrids());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return result;

  }

  protected void setGrids(String grids) {
    this.grids = grids;
  }

  public String getActions() {
    return this.actions;
  }

  protected void setActions(String actions) {
    this.actions = actions;
  }

  public Integer getContentId() {
    return this.content_id;
  }

  protected void setContentId(Integer content_id) {
    this.content_id = content_id;
  }

  public String getOriginalStampGroups() {
    return this.stamp_groups;
  }

  /**
   * Parses the stamp groups and, in each group, replaces "stamps" with a list in which every stamp
   * gains an "imageData" bitmap; returns null if the text can't be parsed.
   */
  public List<Map<String, Object>> getStampGroups() {

    List<Map<String, Object>> tmpResult = null;

    try {
      tmpResult = new JSON2Map().array(getOriginalStampGroups());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    List<Map<String, Object>> result = null;

    if (tmpResult != null) {

      result = new ArrayList<>();

      for (Map<String, Object> stamp_group : tmpResult) {

        List<Map<String, Object>> stamps = new ArrayList<>();

        // LCast turns the raw "stamps" value into a list of string-keyed maps so that each stamp
        // can be given new entries.
        for (Map<String, Object> stamp : LCast.listMap(stamp_group.get("stamps"),
            String.class,
            Object.class
        )) {

          // The URL sits at image.original.url, one level deeper than the "original" string that
          // imageBitmap reads.
          String url = LCast.map(
              LCast.map(stamp.get("image"),
                  String.class,
                  Object.class
              ).get("original"),
              String.class,
              Object.class
          ).get("url").toString();

          // getSyncBitmap is called once per stamp, so the time this method takes grows with the
          // number of stamps.
          stamp.put("imageData", OffersKit.cacheImage.getSyncBitmap(url));

          stamps.add(stamp);

        }

        // The list of enriched stamps replaces the original "stamps" entry in the same group map.
        stamp_group.put("stamps", stamps);
        result.add(stamp_group);

      }

      return result;

    }

    return result;

  }

  protected void setStampGroups(String stamp_groups) {
    this.stamp_groups = stamp_groups;
  }

  public String getOriginalHistories() {
    return this.histories;
  }

  /**
   * Each history gains an "imageData" bitmap, loaded synchronously. If the histories text is null
   * or can't be parsed, the result is null.
   */
  public List<Map<String, Object>> getHistories() {

    List<Map<String, Object>> result = null;

    try {
      result = new JSON2Map().array(getOriginalHistories());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (result == null) return null;

    for (Map<String, Object> history : result) {

      // Each history must carry an image object with original.url, as written by stamp() or the
      // JSON constructor.
      String url = LCast.map(
          LCast.map(history.get("image"),
              String.class,
              Object.class
          ).get("original"),
          String.class,
          Object.class
      ).get("url").toString();

      history.put("imageData", OffersKit.cacheImage.getSyncBitmap(url));

    }

    return result;

  }

  protected void setHistories(String histories) {
    this.histories = histories;
  }

  public String getUpdatedAt() {
    return this.updated_at;
  }

  protected void setUpdatedAt(String updated_at) {
    this.updated_at = updated_at;
  }

  /**
   * Builds the row written by every upsert in this class: every column except _id, with explicit
   * NULLs, so that an update clears fields that are now null.
   */
  protected ContentValues createContentValues() {

    ContentValues contentValues = new ContentValues();

    // The id is always present, because the upserts find the row by this value.
    contentValues.put("id", getId());
    if (getTitle() == null) {
      contentValues.putNull("title");
    } else {
      contentValues.put("title", getTitle());
    }
    if (getDescription() == null) {
      contentValues.putNull("description");
    } else {
      contentValues.put("description", getDescription());
    }
    if (getGroups() == null) {
      contentValues.putNull("groups");
    } else {
      contentValues.put("groups", getGroups());
    }
    if (getUseConditionDescription() == null) {
      contentValues.putNull("use_condition_description");
    } else {
      contentValues.put("use_condition_description", getUseConditionDescription());
    }
    if (getAvailableLimit() == null) {
      contentValues.putNull("available_limit");
    } else {
      contentValues.put("available_limit", getAvailableLimit());
    }
    if (getAfterUseMsg() == null) {
      contentValues.putNull("after_use_msg");
    } else {
      contentValues.put("after_use_msg", getAfterUseMsg());
    }
    if (getAvailableFrom() == null) {
      contentValues.putNull("available_from");
    } else {
      contentValues.put("available_from", getAvailableFrom());
    }
    if (getAvailableTo() == null) {
      contentValues.putNull("available_to");
    } else {
      contentValues.put("available_to", getAvailableTo());
    }
    if (getDeliveryFrom() == null) {
      contentValues.putNull("delivery_from");
    } else {
      contentValues.put("delivery_from", getDeliveryFrom());
    }
    if (getDeliveryTo() == null) {
      contentValues.putNull("delivery_to");
    } else {
      contentValues.put("delivery_to", getDeliveryTo());
    }
    // Booleans go in as Boolean values, which SQLite keeps as 1 or 0; the cursor constructor reads
    // them back by comparing with 1.
    contentValues.put("keep_order", isKeepOrder());
    contentValues.put("online_required", isOnlineRequired());
    if (getQuantity() == null) {
      contentValues.putNull("quantity");
    } else {
      contentValues.put("quantity", getQuantity());
    }
    if (getQuantityUpdatedAt() == null) {
      contentValues.putNull("quantity_updated_at");
    } else {
      contentValues.put("quantity_updated_at", getQuantityUpdatedAt());
    }
    if (getWidth() == null) {
      contentValues.putNull("width");
    } else {
      contentValues.put("width", getWidth());
    }
    if (getHeight() == null) {
      contentValues.putNull("height");
    } else {
      contentValues.put("height", getHeight());
    }
    if (getImage() == null) {
      contentValues.putNull("image");
    } else {
      contentValues.put("image", getImage());
    }
    if (getBackgroundImage() == null) {
      contentValues.putNull("background_image");
    } else {
      contentValues.put("background_image", getBackgroundImage());
    }
    if (getOriginalGrids() == null) {
      contentValues.putNull("grids");
    } else {
      contentValues.put("grids", getOriginalGrids());
    }
    if (getActions() == null) {
      contentValues.putNull("actions");
    } else {
      contentValues.put("actions", getActions());
    }
    // content_id goes in without a null check; a null Integer is stored as NULL by ContentValues.
    contentValues.put("content_id", getContentId());
    if (getOriginalStampGroups() == null) {
      contentValues.putNull("stamp_groups");
    } else {
      contentValues.put("stamp_groups", getOriginalStampGroups());
    }
    if (getOriginalHistories() == null) {
      contentValues.putNull("histories");
    } else {
      contentValues.put("histories", getOriginalHistories());
    }
    if (getUpdatedAt() == null) {
      contentValues.putNull("updated_at");
    } else {
      contentValues.put("updated_at", getUpdatedAt());
    }
    return contentValues;
  }

  /**
   * True when the card carries a content_id.
   */
  public boolean hasDetail() {
    return content_id != null;
  }

  /**
   * Returns the card's groups through the listener as a map with "groups" and "status"; the first
   * successful call fills offersGroups, and later calls reuse it.
   */
  public void groups(final OffersKit.OffersListener listener) {

    // Only the first call, or a call after a failed request, reaches the database or the server.
    if (offersGroups == null) {

      String strIds = null;
      boolean isRequest = false;
      JSONArray jsonGroups = null;

      // A null or empty groups text leaves strIds null, so the bundle has no "ids" and isRequest
      // stays false.
      if (!TextUtils.isEmpty(groups)) {

        try {

          jsonGroups = new JSONArray(getGroups());

          StringBuilder builder = new StringBuilder();

          for (int n = 0; n < jsonGroups.length(); n++) {

            JSONObject jsonObject = jsonGroups.getJSONObject(n);

            // Each listed group is looked up in the local table by its id.
            OffersGroup group = OffersKit.dbHelper.getId(
                OffersGroup.class,
                jsonObject.getInt("id")
            );

            // Request from the server when a group is missing locally or outdated
            if (group == null ||
                group.getUpdatedAt().compareTo(jsonObject.getString("updated_at")) < 0) {
              isRequest = true;
            }

            // Ids are joined with commas and no trailing separator, e.g. groups 3, 5 and 8 give
            // "3,5,8".
            builder.append(jsonObject.getInt("id"));

            if (n != jsonGroups.length() - 1) {
              builder.append(",");
            }

          }

          strIds = builder.toString();

        } catch (JSONException e) {
          e.printStackTrace();
        }

      }

      // The same bundle serves the remote request and the local query, so both see the same ids.
      Bundle bundle = new Bundle();

      if (strIds != null) {
        bundle.putString("ids", strIds);
      }

      // One missing or outdated group is enough to fetch the whole list from the server.
      if (isRequest) {

        OffersKit.getInstance().requestGroups(bundle, new OffersKit.OffersListener() {

          @Override
          public void onDone(Map<String, Object> result) {

            // The server result's "groups" entry is cached; onFail leaves the cache null, so the
            // next call tries again.
            offersGroups = (List<OffersGroup>) result.get("groups");

            if (listener != null) {
              listener.onDone(result);
            }

          }

          @Override
          public void onFail(Integer result) {

            if (listener != null) {
              listener.onFail(result);
            }

          }

        });

      } else {

        // Every group is present and current locally, so the list is read from the database and
        // returned synchronously with a null status.
        offersGroups = OffersKit.getInstance().localGroups(bundle);

        Map<String, Object> hashMap = new HashMap<>();

        hashMap.put("groups", offersGroups);
        hashMap.put("status", null);

        if (listener != null) {
          listener.onDone(hashMap);
        }

      }

    } else {

      // The cached list is returned in the same map shape as the local path.
      Map<String, Object> hashMap = new HashMap<>();

      hashMap.put("groups", offersGroups);
      hashMap.put("status", null);

      if (listener != null) {
        listener.onDone(hashMap);
      }

    }

  }

  /**
   * Stamps one grid. When online, the stamp is posted and recorded only after status code 0. When
   * offline and online isn't required, the request is queued and recorded at once. When offline
   * and online is required, onFail(null) is called. Each path reports the grid's actions, plus the
   * card's actions once the card is full. Card data that can't be read ends in onFail with the
   * local library error.
   */
  public void stamp(
      final int grid_id,
      final int x,
      final int y,
      final int width,
      final int height,
      final int angle,
      final int stamp_id,
      final OffersKit.OffersListener listener
  ) {

    // One server-time date stamps the request body and any offline record; the online path takes a
    // fresh date only after the server accepts.
    final Date date = OffersKit.getServerDate();

    Bundle bundle = new Bundle();

    bundle.putInt("x", x);
    bundle.putInt("y", y);
    bundle.putInt("width", width);
    bundle.putInt("height", height);
    bundle.putInt("angle", angle);
    bundle.putString("stamped_at", OffersKit.simpleDateFormat.format(date));
    bundle.putInt("stamp_id", stamp_id);

    // Collects the grid's actions first, and the card's actions when the card becomes full; the
    // callback adds to this same list.
    final List<OffersStampAction> actions = new ArrayList<>();

    try {

      JSONArray grids = new JSONArray(
          getOriginalGrids()
      );

      JSONObject json_image = null;

      for (int i = 0; i < grids.length(); i++) {

        OffersStampGrid grid =
            new OffersStampGrid(grids.getJSONObject(i));

        // If no grid has this id, the request still goes out, with no actions and a null image.
        if (grid.getId() == grid_id) {

          // Each grid action is collected before the network call, but it is reported only on the
          // success paths.
          if (grid.getActions() != null) {

            JSONArray json_actions = new JSONArray(grid.getActions());

            for (int j = 0; j < json_actions.length(); j++) {

              OffersStampAction action = new OffersStampAction(
                  json_actions.getJSONObject(j)
              );

              actions.add(action);

            }

          }

          JSONArray json_stamp_groups = new JSONArray(
              getOriginalStampGroups()
          );

          // This loop has no break, so if several stamps share the id, the last one in the list
          // supplies the image.
          for (int j = 0; j < json_stamp_groups.length(); j++) {

            JSONObject json_group = json_stamp_groups.getJSONObject(j);

            if (json_group.getInt("id") == grid.getStampGroupId()) {

              for (int k = 0; k < json_group.getJSONArray("stamps").length(); k++) {

                JSONObject json_stamp = json_group.getJSONArray("stamps").getJSONObject(k);

                if (json_stamp.getInt("id") == stamp_id) {
                  json_image = json_stamp.getJSONObject("image");
                }

              }

            }

          }

        }

      }

      // This copy is final so the asynchronous callback below can use it.
      final JSONObject stamp_image = json_image;

      // The connection check picks one of three paths: post now, queue for later, or fail.
      if (Http.isConencted(OffersKit.getInstance().getContext())) {

        // The path format here is what the JSON constructor splits on "/" when it replays queued
        // stamps.
        OffersKit.getInstance().apiWithToken(
            "stamp_cards/" + getId() + "/grids/" + grid_id + "/stamp",
            "POST",
            bundle,
            new AlwaysCallback<JSONObject, Integer>() {

              @Override
              public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {

                // A rejected promise passes the rejection value straight to onFail.
                if (state == Promise.State.RESOLVED) {

                  try {

                    OffersStatus status =
                        new OffersStatus(resolved.getJSONObject("status"));

                    Map<String, Object> hashMap = new HashMap<>();

                    // Only a success status adds a history and reports actions; any other status
                    // still calls onDone, with the status and the stored card but no "actions".
                    if (status.getCode() == OffersKit.OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {

                      // The stamp time recorded locally is the server time at the moment of
                      // success, not the time the request was built.
                      Date date = OffersKit.getServerDate();

                      JSONArray _histories = new JSONArray(
                          getOriginalHistories()
                      );

                      JSONObject history = new JSONObject();
                      history.put("angle", angle);
                      history.put("width", width);
                      history.put("height", height);
                      history.put("stamp_id", stamp_id);
                      history.put("stamp_card_id", getId());
                      history.put("grid_id", grid_id);
                      history.put("x", x);
                      history.put("y", y);
                      history.put("stamped_at", OffersKit.simpleDateFormat.format(date));
                      // Here the image goes in as a JSON object, so it is nested in the histories
                      // text instead of being stored as quoted text.
                      history.put("image", stamp_image);

                      _histories.put(history);

                      setHistories(_histories.toString());

                      // The card is saved before the reply is built, so the "stamp_card" read back
                      // below already contains the new history.
                      OffersKit.dbHelper.upsert(
                          OffersStampCard.class,
                          "id == ?",
                          new String[]{
                              String.valueOf(getId())
                          },
                          createContentValues()
                      );

                      // A full card also triggers the card's own actions, if it has any
                      if (_histories.length() == grids.length() && getActions() != null) {

                        JSONArray json_actions = new JSONArray(getActions());

                        for (int j = 0; j < json_actions.length(); j++) {

                          OffersStampAction action = new OffersStampAction(
                              json_actions.getJSONObject(j)
                          );

                          actions.add(action);

                        }

                      }

                      // "actions" holds the grid's actions plus the card's actions when the card
                      // has just become full.
                      hashMap.put("actions", actions);

                    }

                    // The stamp card is read back from the database instead of returning this
                    // instance, so the caller gets the stored state.
                    hashMap.put("status", status);
                    hashMap.put("stamp_card",
                        OffersKit.dbHelper.getId(
                            OffersStampCard.class,
                            getId()
                        ));

                    if (listener != null) {
                      listener.onDone(hashMap);
                    }

                  } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                      listener.onFail(OffersKit.OffersKitStatusCode.OffersKitStatusLocalLibraryError.toInt());
                    }
                  }

                } else {

                  if (listener != null) {
                    listener.onFail(rejected);
                  }

                }

              }

            }
        );

      } else {

        // An online-only card fails with a null code when there is no connection, and nothing is
        // queued or recorded.
        if (isOnlineRequired()) {

          if (listener != null) {
            listener.onFail(null);
          }

        } else {

          // Offline: queue the request and record the stamp locally
          OffersQueue.insert(
              "stamp_cards/" + getId() + "/grids/" + grid_id + "/stamp",
              "POST",
              bundle,
              "stamp_card",
              getId(),
              null
          );

          // Records the stamp at once, so the card shows it before the queued request is sent; the
          // reply map has no "status" entry.
          JSONArray _histories = new JSONArray(
              getOriginalHistories()
          );

          JSONObject history = new JSONObject();
          history.put("angle", angle);
          history.put("width", width);
          history.put("height", height);
          history.put("stamp_id", stamp_id);
          history.put("stamp_card_id", getId());
          history.put("grid_id", grid_id);
          history.put("x", x);
          history.put("y", y);
          history.put("stamped_at", OffersKit.simpleDateFormat.format(date));
          history.put("image", stamp_image);

          _histories.put(history);

          setHistories(_histories.toString());

          OffersKit.dbHelper.upsert(
              OffersStampCard.class,
              "id == ?",
              new String[]{
                  String.valueOf(getId())
              },
              createContentValues()
          );

          // Same full-card rule as the online path: for example, with 10 grids the card's actions
          // are added when the tenth history is appended.
          if (_histories.length() == grids.length() && getActions() != null) {

            JSONArray json_actions = new JSONArray(getActions());

            for (int j = 0; j < json_actions.length(); j++) {

              OffersStampAction action = new OffersStampAction(
                  json_actions.getJSONObject(j)
              );

              actions.add(action);

            }

          }

          // The reply has no "status" key, which lets a caller tell this offline path from the
          // online one.
          Map<String, Object> hashMap = new HashMap<>();

          hashMap.put("actions", actions);
          hashMap.put("stamp_card",
              OffersKit.dbHelper.getId(
                  OffersStampCard.class,
                  getId()
              ));

          if (listener != null) {
            listener.onDone(hashMap);
          }

        }

      }

    } catch (JSONException e) {
      // A JSON error in the card's own data, caught before any request or queueing, is reported as
      // the local library error code.
      e.printStackTrace();
      if (listener != null) {
        listener.onFail(OffersKit.OffersKitStatusCode.OffersKitStatusLocalLibraryError.toInt());
      }
    }

  }

  // Removes the most recent stamp from the histories
  protected void reset() {

    // Drops the last history entry and saves the card; the queue is left untouched.
    try {

      JSONArray original_histories = new JSONArray(
          getOriginalHistories()
      );

      JSONArray new_histories = new JSONArray();

      // Every entry except the one at the last index is copied, so an empty array stays empty and
      // a single entry leaves an empty array.
      for (int i = 0; i < original_histories.length(); i++) {

        if (i != original_histories.length() - 1) {
          new_histories.put(original_histories.get(i));
        }

      }

      setHistories(new_histories.toString());

      // The shortened histories are written back through the same upsert that stamp() uses.
      OffersKit.dbHelper.upsert(
          OffersStampCard.class,
          "id == ?",
          new String[]{
              String.valueOf(getId())
          },
          createContentValues()
      );

    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

}
