/*
 * Holds one recommendation, built either from a local SQLite row (the Cursor constructor) or from
 * an API JSON object, and written back through createContentValues into the table whose schema and
 * per-version migrations are kept here as static SQL. The JSON constructor looks for a queued open
 * or view action for the same id, so a read marked while offline is not overwritten by the
 * server's unread flag. groups() turns the stored groups JSON text into OffersGroup objects. It
 * uses the local database unless a group is missing or stale, and caches the list on the instance.
 * actionType posts an action when connected and queues it otherwise. On both paths an open or view
 * clears unread and upserts the row, and reset sets unread back to true.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * おすすめ
 */
public class OffersRecommendation {
    /**
     * Server id, stored in the UNIQUE id column and separate from the table's autoincrement _id.
     * Every upsert and getId lookup in this class keys on it.
     */
    private int id;
    private String name;
    private String description;
    private String url;
    private String image;
    private String thumbnail_image;
    /**
     * Raw JSON array text of group objects, each expected to carry id and updated_at as groups()
     * reads them.
     */
    private String groups;
    private String delivery_from_at;
    private String delivery_to_at;
    /**
     * Stored in the unread column as an integer, and the Cursor constructor treats only 1 as true.
     */
    private boolean unread;
    private String created_at;
    private String updated_at;
    private String type;
    private String content;

    /**
     * ローカルグループ配列
     */
    private List<OffersGroup> offersGroups;

    /**
     *
     * データベース
     *
     */
    
    /**
     * テーブル削除SQL
     */
    protected static String dropTableSQL = "DROP TABLE IF EXISTS OffersRecommendation;";
    
    /**
     * テーブル作成SQL
     */
    protected static String createTableSQL = "CREATE TABLE OffersRecommendation (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "id INTEGER NOT NULL UNIQUE, " +
            "name TEXT, " +
            "description TEXT, " +
            "url TEXT, " +
            "image  TEXT, " +
            "thumbnail_image  TEXT, " +
            "groups  TEXT, " +
            "delivery_from_at  TEXT, " +
            "delivery_to_at  TEXT, " +
            "unread  BOOLEAN, " +
            "created_at  TEXT, " +
            "updated_at  TEXT, " +
            "type  TEXT, " +
            "content  TEXT" +
            ");";

    /**
     * アップグレードSQL
     */
    protected static SparseArray<String[]> upgradeSQLs = new SparseArray<String[]>() {{
        //5
        String[] sqls_5 = {
            "ALTER TABLE OffersRecommendation ADD COLUMN type TEXT DEFAULT RecommendedUrl;",
            "ALTER TABLE OffersRecommendation ADD COLUMN content TEXT;"
        };
        // The key is the schema version whose upgrade runs these statements. Version 5 adds type,
        // with RecommendedUrl given as its column default, and content.
        put(5, sqls_5); // バージョンとSQLの組み合わせ
        // 6
        String[] sqls_6 = {
                "ALTER TABLE OffersRecommendation ADD COLUMN description TEXT;"
        };
        // Version 6 adds description, so tables created by an older schema lack that column until
        // this runs.
        put(6, sqls_6); // バージョンとSQLの組み合わせ
    }};
    
    /**
     * コンストラクタ
     * データベースからの復元時に使われる。
     *
     * @param cursor カーソル
     */
    protected OffersRecommendation(Cursor cursor) {
        // Columns are looked up by name, so their order in the query does not matter. A NULL id
        // becomes 0, a NULL unread becomes false, and NULL text columns stay null.
        setId((cursor.isNull(cursor.getColumnIndex("id")) ? 0 : cursor.getInt(cursor.getColumnIndex("id"))));
        setName((cursor.isNull(cursor.getColumnIndex("name")) ? null : cursor.getString(cursor.getColumnIndex("name"))));
        setDescription((cursor.isNull(cursor.getColumnIndex("description")) ? null : cursor.getString(cursor.getColumnIndex("description"))));
        setUrl((cursor.isNull(cursor.getColumnIndex("url")) ? null : cursor.getString(cursor.getColumnIndex("url"))));
        setImage((cursor.isNull(cursor.getColumnIndex("image")) ? null : cursor.getString(cursor.getColumnIndex("image"))));
        setThumbnailImage((cursor.isNull(cursor.getColumnIndex("thumbnail_image")) ? null : cursor.getString(cursor.getColumnIndex("thumbnail_image"))));
        setGroups((cursor.isNull(cursor.getColumnIndex("groups")) ? null : cursor.getString(cursor.getColumnIndex("groups"))));
        setDeliveryFromAt((cursor.isNull(cursor.getColumnIndex("delivery_from_at")) ? null : cursor.getString(cursor.getColumnIndex("delivery_from_at"))));
        setDeliveryToAt((cursor.isNull(cursor.getColumnIndex("delivery_to_at")) ? null : cursor.getString(cursor.getColumnIndex("delivery_to_at"))));
        // SQLite has no boolean type, so the value is read as an integer and only 1 counts as
        // unread; for example 0 or 2 both give false.
        setUnread((cursor.isNull(cursor.getColumnIndex("unread")) ? false : cursor.getInt(cursor.getColumnIndex("unread")) == 1));
        setCreatedAt((cursor.isNull(cursor.getColumnIndex("created_at")) ? null : cursor.getString(cursor.getColumnIndex("created_at"))));
        setUpdatedAt((cursor.isNull(cursor.getColumnIndex("updated_at")) ? null : cursor.getString(cursor.getColumnIndex("updated_at"))));
        setType((cursor.isNull(cursor.getColumnIndex("type")) ? null : cursor.getString(cursor.getColumnIndex("type"))));
        setContent((cursor.isNull(cursor.getColumnIndex("content")) ? null : cursor.getString(cursor.getColumnIndex("content"))));
    }

    /**
     * コンストラクタ
     * JSONからの復元時に使われる。
     *
     * @param jsonObject JSONオブジェクト
     */
    protected OffersRecommendation(JSONObject jsonObject) {
        // A key absent from the JSON leaves the field at its default (0, null or false), while a
        // JSON null maps to Java null. A JSONException stops parsing at the failing key, keeps the
        // fields set so far and skips the queue check below.
        try {
            if (jsonObject.has("id")) {
                setId(jsonObject.getInt("id"));
            }
            if (jsonObject.has("name")) {
                setName(jsonObject.isNull("name") ? null : jsonObject.getString("name"));
            }
            if (jsonObject.has("description")) {
                setDescription(jsonObject.isNull("description") ? null : jsonObject.getString("description"));
            }
            if (jsonObject.has("url")) {
                setUrl(jsonObject.isNull("url") ? null : jsonObject.getString("url"));
            }
            if (jsonObject.has("image")) {
                setImage(jsonObject.isNull("image") ? null : jsonObject.getString("image"));
            }
            if (jsonObject.has("thumbnail_image")) {
                setThumbnailImage(jsonObject.isNull("thumbnail_image") ? null : jsonObject.getString("thumbnail_image"));
            }
            if (jsonObject.has("groups")) {
                // The array is kept as its serialized text so it fits a TEXT column and can be
                // parsed again by groups().
                setGroups(jsonObject.isNull("groups") ? null : jsonObject.getJSONArray("groups").toString());
            }
            if (jsonObject.has("delivery_from_at")) {
                setDeliveryFromAt(jsonObject.isNull("delivery_from_at") ? null : jsonObject.getString("delivery_from_at"));
            }
            if (jsonObject.has("delivery_to_at")) {
                setDeliveryToAt(jsonObject.isNull("delivery_to_at") ? null : jsonObject.getString("delivery_to_at"));
            }
            if (jsonObject.has("unread")) {
                setUnread(jsonObject.isNull("unread") ? false : jsonObject.getBoolean("unread"));
            }
            if (jsonObject.has("created_at")) {
                setCreatedAt(jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at"));
            }
            if (jsonObject.has("updated_at")) {
                // A JSON null stays the text "null", as the callers compare updated_at as text.
                setUpdatedAt(jsonObject.getString("updated_at"));
            }
            if (jsonObject.has("type")) {
                setType(jsonObject.isNull("type") ? null : jsonObject.getString("type"));
            }
            if (jsonObject.has("content")) {
                setContent(jsonObject.isNull("content") ? null : jsonObject.getString("content"));
            }

            // Looks up a pending queued action for this recommendation. getInt("id") throws when
            // id is absent, which lands in the catch below.
            OffersQueue queue = OffersKit.dbHelper.one(
                    OffersQueue.class,
                    "target_name = 'recommendation' AND target_id = ?",
                    new String[]{String.valueOf(jsonObject.getInt("id"))}
            );
            if (queue != null) {
                final String api = queue.getApi();
                // Queued paths are built by actionType as recommendations/<id>/<action>, so index
                // 2 is the action; for example recommendations/12/open gives open.
                final String[] apis = api.split("/");
                final String action_type = apis[2];
                // A queued open or view means actionType already cleared unread offline, so that
                // state wins over the incoming JSON until the queue entry is gone.
                if (action_type.equals("open") || action_type.equals("view")) {
                    setUnread(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ID
     *
     * @return ID
     */
    public int getId() {
        return id;
    }

    /**
     * ID
     *
     * @param id ID
     */
    protected void setId(int id) {
        this.id = id;
    }

    /**
     * 名前
     *
     * @return 名前
     */
    public String getName() {
        return name;
    }

    /**
     * 名前
     *
     * @param name 名前
     */
    protected void setName(String name) {
        this.name = name;
    }

    /**
     * 説明文
     *
     * @return 説明文
     */
    public String getDescription() {
        return description;
    }

    /**
     * 説明文
     *
     * @param description 説明文
     */
    protected void setDescription(String description) {
        this.description = description;
    }

    /**
     * URL
     *
     * @return URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * URL
     *
     * @param url URL
     */
    protected void setUrl(String url) {
        this.url = url;
    }

    /**
     * 画像
     *
     * @return 画像
     */
    public String getImage() {
        return image;
    }

    /**
     * 画像
     *
     * @param image 画像
     */
    protected void setImage(String image) {
        this.image = image;
    }

    /**
     * 画像ビットマップ
     *
     * @param view     ビュー
     * @param listener リスナー
     */
    public void imageBitmap(final View view, final Image.ImageListener listener) {
        // With a null or empty path the cache is skipped and the listener gets a null bitmap at
        // once, on the calling thread.
        if (TextUtils.isEmpty(image)) {
            if (listener != null) {
                listener.onDone(view, null);
            }
        } else {
            OffersKit.cacheImage.getBitmap(image, view, listener);
        }
    }

    /**
     * サムネイル画像
     *
     * @return サムネイル画像
     */
    public String getThumbnailImage() {
        return thumbnail_image;
    }

    /**
     * サムネイル画像
     *
     * @param thumbnail_image サムネイル画像
     */
    protected void setThumbnailImage(String thumbnail_image) {
        this.thumbnail_image = thumbnail_image;
    }

    /**
     * サムネイル-ビットマップ
     *
     * @param view     ビュー
     * @param listener リスナー
     */
    public void thumbnailImageBitmap(final View view, final Image.ImageListener listener) {
        // Same as imageBitmap but for thumbnail_image, so a missing thumbnail reports null even
        // when image is set.
        if (TextUtils.isEmpty(thumbnail_image)) {
            if (listener != null) {
                listener.onDone(view, null);
            }
        } else {
            OffersKit.cacheImage.getBitmap(thumbnail_image, view, listener);
        }
    }

    /**
     * グループ配列（JSON)
     *
     * @return グループ配列
     */
    public String getGroups() {
        return groups;
    }

    /**
     * グループ配列(JSON)
     *
     * @param groups グループ配列
     */
    protected void setGroups(String groups) {
        this.groups = groups;
    }

    /**
     * 配信開始日時
     *
     * @return 配信開始日時
     */
    public String getDeliveryFromAt() {
        return delivery_from_at;
    }

    /**
     * 配信開始日時
     *
     * @param delivery_from_at 配信開始日時
     */
    protected void setDeliveryFromAt(String delivery_from_at) {
        this.delivery_from_at = delivery_from_at;
    }

    /**
     * 配信終了日時
     *
     * @return 配信終了日時
     */
    public String getDeliveryToAt() {
        return delivery_to_at;
    }

    /**
     * 配信終了日時
     *
     * @param delivery_to_at 配信終了日時
     */
    protected void setDeliveryToAt(String delivery_to_at) {
        this.delivery_to_at = delivery_to_at;
    }

    /**
     * 未読か
     *
     * @return 未読か
     */
    public boolean isUnread() {
        return unread;
    }

    /**
     * 未読か
     *
     * @param unread 未読か
     */
    protected void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * 作成日時
     *
     * @return 作成日時
     */
    public String getCreatedAt() {
        return created_at;
    }

    /**
     * 作成日時
     *
     * @param created_at 作成日時
     */
    protected void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    /**
     * 更新日時
     *
     * @return 更新日時
     */
    public String getUpdatedAt() {
        return updated_at;
    }

    /**
     * 更新日時
     *
     * @param updated_at 更新日時
     */
    protected void setUpdatedAt(String updated_at) {
        this.updated_at = updated_at;
    }


    /**
     * タイプ
     *
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * タイプ
     *
     * @param type タイプ
     */
    protected void setType(String type) {
        this.type = type;
    }

    /**
     * 内容
     *
     * @return content
     */
    public String getContent() {
        return content;
    }

    /**
     * 内容
     *
     * @param content 内容
     */
    protected void setContent(String content) {
        this.content = content;
    }

    /**
     * データの作成
     *
     * @return ContentValues
     */
    protected ContentValues createContentValues() {
        // Builds the full row for upsert with every column listed, so a null field is stored as
        // NULL rather than left out of the values.
        final ContentValues contentValues = new ContentValues();
        
        contentValues.put("id", getId());
        if (getName() == null) {
            contentValues.putNull("name");
        } else {
            contentValues.put("name", getName());
        }
        if (getDescription() == null) {
            contentValues.putNull("description");
        } else {
            contentValues.put("description", getDescription());
        }
        if (getUrl() == null) {
            contentValues.putNull("url");
        } else {
            contentValues.put("url", getUrl());
        }
        if (getImage() == null) {
            contentValues.putNull("image");
        } else {
            contentValues.put("image", getImage());
        }
        if (getThumbnailImage() == null) {
            contentValues.putNull("thumbnail_image");
        } else {
            contentValues.put("thumbnail_image", getThumbnailImage());
        }
        if (getGroups() == null) {
            contentValues.putNull("groups");
        } else {
            contentValues.put("groups", getGroups());
        }
        if (getDeliveryFromAt() == null) {
            contentValues.putNull("delivery_from_at");
        } else {
            contentValues.put("delivery_from_at", getDeliveryFromAt());
        }
        if (getDeliveryToAt() == null) {
            contentValues.putNull("delivery_to_at");
        } else {
            contentValues.put("delivery_to_at", getDeliveryToAt());
        }
        // The Boolean is stored as an integer, which the Cursor constructor reads back expecting 1
        // for true.
        contentValues.put("unread", isUnread());
        // These two timestamps go straight to put, which also records a null when the field is
        // null.
        contentValues.put("created_at", getCreatedAt());
        contentValues.put("updated_at", getUpdatedAt());
        if (getType() == null) {
            contentValues.putNull("type");
        } else {
            contentValues.put("type", getType());
        }
        if (getContent() == null) {
            contentValues.putNull("content");
        } else {
            contentValues.put("content", getContent());
        }

        return contentValues;
    }

    /**
     * 詳細要求
     *
     * @return 詳細要求
     */
    public boolean hasDetail() {
        // A detail view counts as available exactly when the full image path is non-empty;
        // thumbnail, url and content are not considered.
        return !TextUtils.isEmpty(image);
    }

    /**
     * グループ
     *
     * @param listener リスナー
     */
    public void groups(final OffersKit.OffersListener listener) {
        // offersGroups caches the resolved list on this instance, so only the first successful
        // call touches the database or network, and later calls answer from the cache.
        if (offersGroups == null) {
            String strIds = null;
            boolean isRequest = false;
            
            JSONArray jsonGroups = null;
            // With no groups text, strIds stays null and isRequest stays false, so the local
            // lookup below runs with an empty Bundle.
            if (!TextUtils.isEmpty(groups)) {
                try {
                    jsonGroups = new JSONArray(getGroups());
                    StringBuilder builder = new StringBuilder();
                    for (int n = 0; n < jsonGroups.length(); n++) {
                        JSONObject jsonObject = jsonGroups.getJSONObject(n);
                        // SQLite
                        OffersGroup group = OffersKit.dbHelper.getId(OffersGroup.class, jsonObject.getInt("id"));
                        // 必要があれば API
                        if (group == null || group.getUpdatedAt().compareTo(jsonObject.getString("updated_at")) < 0) {
                            isRequest = true;
                        }
                        // Builds a comma-separated id list; for example entries with ids 3 and 7
                        // give "3,7".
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
            
            Bundle bundle = new Bundle();
            if (strIds != null) {
                bundle.putString("ids", strIds);
            }

            if (isRequest) {
                // The cache is filled only in onDone. After a failure offersGroups stays null and
                // the next call tries again.
                OffersKit.getInstance().requestGroups(bundle, new OffersKit.OffersListener() {
                    @Override
                    public void onDone(Map<String, Object> result) {
                        OffersRecommendation.this.offersGroups = (List<OffersGroup>) result.get("groups");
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
                // Reads from SQLite with the same ids Bundle. The result map mirrors the remote
                // result's keys, with status set to null because no request was made.
                offersGroups = OffersKit.getInstance().localGroups(bundle);
                Map<String, Object> result = new HashMap<>();
                result.put("groups", offersGroups);
                result.put("status", null);
                if (listener != null) {
                    listener.onDone(result);
                }
            }
        } else {
            // Answers from the cache with the same map shape and a null status.
            final Map<String, Object> result = new HashMap<>();
            result.put("groups", offersGroups);
            result.put("status", null);
            if (listener != null) {
                listener.onDone(result);
            }
        }
    }

    /**
     * アクション送信（オフライン時はキューに積む）
     *
     * @param action_type アクション種別
     * @param listener    リスナー
     */
    public void actionType(final String action_type, final OffersKit.OffersListener listener) {
        // The Bundle stays empty, because the action travels only in the path
        // recommendations/<id>/<action_type>.
        final Bundle bundle = new Bundle();
        // Online, the action is posted now. Offline, it is queued as an OffersQueue entry, which
        // the JSON constructor later inspects.
        if (Http.isConencted(OffersKit.getInstance().getContext())) {
             OffersKit.getInstance().apiWithToken("recommendations/" + getId() + "/" + action_type, "POST", bundle
                     , new AlwaysCallback<JSONObject, Integer>() {
                         @Override
                         public void onAlways(Promise.State state, JSONObject jsonObject, Integer errorCode) {
                             if (state == Promise.State.RESOLVED) {
                                 try {
                                     Map<String, Object> result = new HashMap<>();
                                     OffersStatus status = new OffersStatus(jsonObject.getJSONObject("status"));
                                     // Only a success status clears unread for open or view and
                                     // adds the stored row. Other statuses still reach onDone,
                                     // with only status in the map.
                                     if (status.getCode() == OffersKit.OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
                                         if (action_type.equals("open") || action_type.equals("view")) {
                                             setUnread(false);
                                             // The upsert writes every column from this instance's
                                             // fields, not only unread.
                                             OffersKit.dbHelper.upsert(OffersRecommendation.class, "id == ?", new String[]{String.valueOf(getId())}, createContentValues());
                                         }
                                         // The returned recommendation is read again from the
                                         // database by id rather than being this instance.
                                         result.put("recommendation", OffersKit.dbHelper.getId(OffersRecommendation.class, getId()));
                                     }
                                     result.put("status", status);
                                     if (listener != null) {
                                         listener.onDone(result);
                                     }
                                 } catch (JSONException e) {
                                     // A response without a parseable status object is only
                                     // logged, and the listener is not called at all.
                                     e.printStackTrace();
                                 }
                             } else {
                                 // Transport failures pass the error code straight to onFail.
                                 if (listener != null) {
                                     listener.onFail(errorCode);
                                 }
                             }
                         }
                     });
        } else {
            // Queued with target recommendation and this id, the same pair the JSON constructor
            // queries to keep the read state.
            OffersQueue.insert("recommendations/" + getId() + "/" + action_type, "POST", bundle, "recommendation", getId(), null);
            if (action_type.equals("open") || action_type.equals("view")) {
                setUnread(false);
                OffersKit.dbHelper.upsert(OffersRecommendation.class, "id == ?", new String[]{String.valueOf(getId())}, createContentValues());
            }
            // The offline result has no status key, unlike the online one, so callers must handle
            // its absence.
            final Map<String, Object> result = new HashMap<>();
            result.put("recommendation", OffersKit.dbHelper.getId(OffersRecommendation.class, getId()));
            if (listener != null) {
                listener.onDone(result);
            }
        }
    }

    /**
     * リセット
     */
    protected void reset() {
        // Marks the recommendation unread again and rewrites the whole row under its id.
        setUnread(true);
        OffersKit.dbHelper.upsert(OffersRecommendation.class, "id == ?", new String[]{String.valueOf(getId())}, createContentValues());
    }
}
