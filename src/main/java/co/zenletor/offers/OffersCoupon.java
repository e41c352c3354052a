/*
 * Represents one coupon for OffersKit and moves it between three forms: a row of the OffersCoupon
 * SQLite table (read by the Cursor constructor, written from createContentValues), a server JSON
 * object (read by the JSONObject constructor, which also folds in any pending offline queue
 * entry), and the getters the UI reads. The static SQL strings define that table and the ALTER
 * statements that add its later columns. Every apply entry point first calls preApply for the
 * common Bundle, adds its own fields, and hands off to requestApply, which either posts to the
 * server or, offline, queues the request and marks the coupon used locally. The apply, revert and
 * live paths rewrite the row through OffersKit.dbHelper and return a copy freshly read back from
 * the database; apply and revert also tell an attached OffersCouponView to sync. Template and
 * group lookups are kept on the instance once they have been loaded.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link OffersKit}で扱うクーポン情報を格納するクラス。
 * */
public class OffersCoupon {
	/** クーポンID。 */
	private int id;
	/** クーポン名。 */
	private String title;
    /** クーポン概要説明。 */
	private String description;
	/** クーポンカテゴリ。 */
	private String category;
	/** サムネイルURL。 */
	private String thumbnail_image;
	/** 詳細画像URL。 */
	private String image;
	/** 配信開始日。 */ 
	private String available_from;
	/** 配信有効期限。 */
	private String available_to;
	/** クーポン分の配信開始日。 */
	private String delivery_from;
	/** クーポン分の配信有効期限。 */
	private String delivery_to;
	/** クーポン配信数。 */
	private int available_limit;
	/** クーポン残数。 */
	private int quantity;
	/** クーポン残数最終同期日。 */
	private String quantity_updated_at;
	/** クーポン残数ゼロ時のメッセージ。 */
	private String over_available_msg;
	/** ステータス無効時に表示する文言。 */
	private String status_invalid_msg;
    /** クーポン配信時間外時に表示する文言。 */
	private String unavailable_term_msg;
	/** 表示画面上部の説明用テキスト。 */
	private String top_description;
	/** 表示画面下部の説明用テキスト。 */
	private String bottom_description;
	/** 利用条件表記用テキスト。 */
	private String use_condition_description;
	/** クーポン利用後メッセージ。 */
	private String after_use_msg;
	/** 通常価格。 */
	private String usual_price;
	/** 割引後価格。 */
	private String discount_price;
	/** 割引率。 */
	private String discount_rate;
	/** クーポンタイプ。 */
	private String coupon_type;
	/** 暗証番号。 */
	private String secrets;
	/** 使用済みフラグ。 */
	private boolean used;
	/** グループ情報 JSON。 */
	private String groups;
	/** クーポンテンプレートID。 */
	private int template_id;
	/** テンプレート最終同期日。 */
	private String template_updated;
	/** 使用日。 */
	private String used_date;
	/** オンライン利用必須フラグ。 */
	private boolean online_required;
	/** キャンペーンクーポンのトランザクションID。 */
	private int campaign_coupon_transaction_id;
	/** キャンペーン。 */
	private String campaign;
	/** 最終更新日。 */
	private String updated_at;
	/** 使用済みの暗証番号。 */
	private String secret_for_applied;
	/** 利用成功時の画像 JSON。 */
	private String apply_success_image;
	/** プロダクトコード JSON。 */
	private String products;
	/** エイリアスコード JSON。 */
	private String alias_codes;
	/** コンテントID。 */
	private int content_id;
	/** スタンプグループJSON */
	private String stamp_groups;
	/** スタンプ履歴JSON */
	private String stamp_history;
	/** 再利用フラグ。 */
	private boolean reusable;
	/** 使用可能予定日時。 reusableがtrue時に再利用可能な時間を設定 */
	private String scheduled_reusable_time;
	/** 再利用可能になるまで間隔。時間(秒)単位 */
	private int reuse_interval_seconds;
	/** スタンプデータ最終同期HTTPヘッダー */
    private String stamp_etag;
	/** 既読用のフラグ。 */
	private boolean read;

    /**
     * Maps an integer key to the ALTER TABLE statements that add the columns grouped under it. The
     * double-brace form builds an anonymous SparseArray subclass whose initializer runs once, when
     * the class is initialised. Every column added here under keys 4, 7, 8, 10 and 11 also appears
     * in createTableSQL, so a table created fresh and one altered step by step end up with the
     * same column set.
     */
    protected static SparseArray<String[]> upgradeSQLs = new SparseArray<String[]>() {{
        String[] sqls_4 = {
            "ALTER TABLE OffersCoupon ADD COLUMN apply_success_image text;",
            "ALTER TABLE OffersCoupon ADD COLUMN read BOOLEAN DEFAULT FALSE;"
        };
        // Key 4 adds apply_success_image and read. The DEFAULT FALSE on read matters because
        // createContentValues only writes read when it is true.
        put(4, sqls_4);
        String[] sqls_7 = {
            "ALTER TABLE OffersCoupon ADD COLUMN reusable boolean;",
            "ALTER TABLE OffersCoupon ADD COLUMN scheduled_reusable_time text;",
            "ALTER TABLE OffersCoupon ADD COLUMN reuse_interval_seconds integer;"
        };
        // Key 7 adds the three columns used by reusable coupons. The Cursor constructor maps NULL
        // in these columns to false, null and 0, so rows that existed before the ALTER still load.
        put(7, sqls_7);
        String[] sqls_8 = {
                "ALTER TABLE OffersCoupon ADD COLUMN quantity_updated_at text;"
        };
        put(8, sqls_8);
        String[] sqls_10 = {
                "ALTER TABLE OffersCoupon ADD COLUMN products text;",
                "ALTER TABLE OffersCoupon ADD COLUMN alias_codes text;"
        };
        put(10, sqls_10);
        String[] sqls_11 = {
                "ALTER TABLE OffersCoupon ADD COLUMN stamp_etag TEXT;",
                "ALTER TABLE OffersCoupon ADD COLUMN content_id INTEGER;",
                "ALTER TABLE OffersCoupon ADD COLUMN stamp_groups TEXT;",
                "ALTER TABLE OffersCoupon ADD COLUMN stamp_history TEXT;"
        };
        // Key 11 adds the stamp coupon columns. The JSON constructor, requestApply and
        // getStampHistory all read or rewrite stamp_groups and stamp_history.
        put(11, sqls_11);
    }};

    /**
     * Two DROP statements joined into one string: one for a table named coupons and one for
     * OffersCoupon. IF EXISTS makes each a no-op when its table is absent.
     */
    protected static String dropTableSQL = ""
        + "DROP TABLE IF EXISTS coupons;"
        + "DROP TABLE IF EXISTS OffersCoupon;";
    /**
     * _id is a local autoincrement key, separate from the server's id. The server id is NOT NULL
     * UNIQUE, so a second plain insert for the same coupon would violate the constraint. That is
     * why every write in this class goes through update or upsert, filtered by "id == ?". The
     * column order here does not matter to the Cursor constructor, because it looks each column up
     * by name.
     */
    protected static String createTableSQL = ""
        + "CREATE TABLE OffersCoupon ("
        + "_id integer primary key autoincrement not null, "
        + "id integer not null unique, "
        + "title text, "
        + "description text, "
        + "category  text, "
        + "thumbnail_image  text, "
        + "image  text, "
        + "available_from  text, "
        + "available_to  text, "
        + "delivery_from  text, "
        + "delivery_to  text, "
        + "available_limit  integer, "
        + "quantity  integer, "
        + "quantity_updated_at text, "
        + "over_available_msg  text, "
        + "status_invalid_msg  text, "
        + "unavailable_term_msg  text, "
        + "top_description  text, "
        + "bottom_description  text, "
        + "use_condition_description  text, "
        + "after_use_msg  text, "
        + "usual_price  text, "
        + "discount_price  text, "
        + "discount_rate  text, "
        + "coupon_type  text, "
        + "secrets  text, "
        + "used  boolean, "
        + "groups  text, "
        + "template_id  integer, "
        + "template_updated  text, "
        + "used_date  text, "
        + "updated_at  text, "
        + "online_required  boolean, "
        + "campaign text, "
        + "campaign_coupon_transaction_id  integer, "
        + "secret_for_applied  text, "
        + "apply_success_image text, "
        + "reusable boolean, "
        + "scheduled_reusable_time text, "
        + "reuse_interval_seconds integer, "
        + "read BOOLEAN DEFAULT FALSE, "
        + "products TEXT, "
        + "alias_codes TEXT, "
        + "stamp_etag, "
        + "content_id INTEGER, "
        + "stamp_groups TEXT, "
        + "stamp_history TEXT"
        + ");";

	/** テンプレートクラスのキャッシュ。 */
	protected OffersTemplate couponTemplate;
	/** グループのキャッシュ。 */
	private List<OffersGroup> offersGroups;
	/** 閲覧中のクーポンViewクラスのキャッシュ。 */
	private OffersCouponView couponView;
	
	/**
	 * DBのレコードからインスタンス化する。
	 * @param cursor DBのcursor。
	 * */
	protected OffersCoupon(Cursor cursor) {
		// Every column is looked up by name, and SQL NULL is turned into 0, null or false. A row
		// written before a column was added, or written with an explicit null from
		// createContentValues, therefore still produces a usable object. The id falls back to 0,
		// although the schema makes it NOT NULL.
		setId(cursor.isNull(cursor.getColumnIndex("id")) ? 0 : cursor.getInt(cursor.getColumnIndex("id")));
		setTitle(cursor.isNull(cursor.getColumnIndex("title")) ? null : cursor.getString(cursor.getColumnIndex("title")));
		setDescription(cursor.isNull(cursor.getColumnIndex("description")) ? null : cursor.getString(cursor.getColumnIndex("description")));
		setThumbnailImage(cursor.isNull(cursor.getColumnIndex("thumbnail_image")) ? null : cursor.getString(cursor.getColumnIndex("thumbnail_image")));
		setImage(cursor.isNull(cursor.getColumnIndex("image")) ? null : cursor.getString(cursor.getColumnIndex("image")));
		setAvailableFrom(cursor.isNull(cursor.getColumnIndex("available_from")) ? null : cursor.getString(cursor.getColumnIndex("available_from")));
		setAvailableTo(cursor.isNull(cursor.getColumnIndex("available_to")) ? null : cursor.getString(cursor.getColumnIndex("available_to")));
		setDeliveryFrom(cursor.isNull(cursor.getColumnIndex("delivery_from")) ? null : cursor.getString(cursor.getColumnIndex("delivery_from")));
		setDeliveryTo(cursor.isNull(cursor.getColumnIndex("delivery_to")) ? null : cursor.getString(cursor.getColumnIndex("delivery_to")));
		setCategory(cursor.isNull(cursor.getColumnIndex("category")) ? null : cursor.getString(cursor.getColumnIndex("category")));
		setAvailableLimit(cursor.isNull(cursor.getColumnIndex("available_limit")) ? 0 : cursor.getInt(cursor.getColumnIndex("available_limit")));
		// quantity and available_limit default to 0 when NULL. The live method treats an
		// available_limit of 0 as the case where the remaining quantity is never rewritten.
		setQuantity(cursor.isNull(cursor.getColumnIndex("quantity")) ? 0 : cursor.getInt(cursor.getColumnIndex("quantity")));
        setQuantityUpdatedAt(cursor.isNull(cursor.getColumnIndex("quantity_updated_at")) ? null : cursor.getString(cursor.getColumnIndex("quantity_updated_at")));
		setOverAvailableMsg(cursor.isNull(cursor.getColumnIndex("over_available_msg")) ? null : cursor.getString(cursor.getColumnIndex("over_available_msg")));
		setStatusInvalidMsg(cursor.isNull(cursor.getColumnIndex("status_invalid_msg")) ? null : cursor.getString(cursor.getColumnIndex("status_invalid_msg")));
		setUnavailableTermMsg(cursor.isNull(cursor.getColumnIndex("unavailable_term_msg")) ? null : cursor.getString(cursor.getColumnIndex("unavailable_term_msg")));
		setTopDescription(cursor.isNull(cursor.getColumnIndex("top_description")) ? null : cursor.getString(cursor.getColumnIndex("top_description")));
		setBottomDescription(cursor.isNull(cursor.getColumnIndex("bottom_description")) ? null : cursor.getString(cursor.getColumnIndex("bottom_description")));
		setUseConditionDescription(cursor.isNull(cursor.getColumnIndex("use_condition_description")) ? null : cursor.getString(cursor.getColumnIndex("use_condition_description")));
		setAfterUseMsg(cursor.isNull(cursor.getColumnIndex("after_use_msg")) ? null : cursor.getString(cursor.getColumnIndex("after_use_msg")));
		setUsualPrice(cursor.isNull(cursor.getColumnIndex("usual_price")) ? null : cursor.getString(cursor.getColumnIndex("usual_price")));
		setDiscountPrice(cursor.isNull(cursor.getColumnIndex("discount_price")) ? null : cursor.getString(cursor.getColumnIndex("discount_price")));
		setDiscountRate(cursor.isNull(cursor.getColumnIndex("discount_rate")) ? null : cursor.getString(cursor.getColumnIndex("discount_rate")));
		setCouponType(cursor.isNull(cursor.getColumnIndex("coupon_type")) ? null : cursor.getString(cursor.getColumnIndex("coupon_type")));
		// secrets holds the raw JSON array text, which the JSON constructor stores and
		// getSecretsList parses again on demand.
		setSecrets(cursor.isNull(cursor.getColumnIndex("secrets")) ? null: cursor.getString(cursor.getColumnIndex("secrets")));
		// Booleans are stored as integers. Only the value 1 reads back as true, and
		// createContentValues writes Java booleans, which are bound as 1 or 0, so the round trip
		// keeps the value.
		setUsed(cursor.isNull(cursor.getColumnIndex("used")) ? false : cursor.getInt(cursor.getColumnIndex("used")) == 1);
		setGroups(cursor.isNull(cursor.getColumnIndex("groups")) ? null : cursor.getString(cursor.getColumnIndex("groups")));
		setTemplateId(cursor.isNull(cursor.getColumnIndex("template_id")) ? 0 : cursor.getInt(cursor.getColumnIndex("template_id")));
		setTemplateUpdated(cursor.isNull(cursor.getColumnIndex("template_updated")) ? null : cursor.getString(cursor.getColumnIndex("template_updated")));
		setUsedDate(cursor.isNull(cursor.getColumnIndex("used_date")) ? null : cursor.getString(cursor.getColumnIndex("used_date")));
		setOnlineRequired(cursor.isNull(cursor.getColumnIndex("online_required")) ? false : cursor.getInt(cursor.getColumnIndex("online_required")) == 1);
		setCampaignCouponTransactionId(cursor.isNull(cursor.getColumnIndex("campaign_coupon_transaction_id")) ? 0 : cursor.getInt(cursor.getColumnIndex("campaign_coupon_transaction_id")));
		setCampaign(cursor.isNull(cursor.getColumnIndex("campaign")) ? null : cursor.getString(cursor.getColumnIndex("campaign")));
		setReusable(cursor.isNull(cursor.getColumnIndex("reusable")) ? false : cursor.getInt(cursor.getColumnIndex("reusable")) == 1);
		setScheduledReusableTime(cursor.isNull(cursor.getColumnIndex("scheduled_reusable_time")) ? null : cursor.getString(cursor.getColumnIndex("scheduled_reusable_time")));
		setReuseIntervalSeconds(cursor.isNull(cursor.getColumnIndex("reuse_interval_seconds")) ? 0 : cursor.getInt(cursor.getColumnIndex("reuse_interval_seconds")));
		setUpdatedAt(cursor.isNull(cursor.getColumnIndex("updated_at")) ? null : cursor.getString(cursor.getColumnIndex("updated_at")));
		// secret_for_applied never comes from the server JSON. This column is its only persistent
		// home, and the JSON constructor copies it forward from here.
		setSecretForApplied(cursor.isNull(cursor.getColumnIndex("secret_for_applied")) ? null : cursor.getString(cursor.getColumnIndex("secret_for_applied")));
		setApplySuccessImage(cursor.isNull(cursor.getColumnIndex("apply_success_image")) ? null : cursor.getString(cursor.getColumnIndex("apply_success_image")));
		// read is NULL or 0 until setAlreadyRead stores true, because createContentValues omits
		// the column while the flag is false.
		setRead(cursor.isNull(cursor.getColumnIndex("read")) ? false : cursor.getInt(cursor.getColumnIndex("read")) == 1);
		setProducts(cursor.isNull(cursor.getColumnIndex("products")) ? null : cursor.getString(cursor.getColumnIndex("products")));
		setAliasCodes(cursor.isNull(cursor.getColumnIndex("alias_codes")) ? null : cursor.getString(cursor.getColumnIndex("alias_codes")));
		// The stamp columns are restored as raw JSON text. getStampGroups and getStampHistory
		// parse it and attach bitmaps later, each time they are called.
		setStampEtag(cursor.isNull(cursor.getColumnIndex("stamp_etag")) ? null : cursor.getString(cursor.getColumnIndex("stamp_etag")));
		setContentId(cursor.isNull(cursor.getColumnIndex("content_id")) ? 0 : cursor.getInt(cursor.getColumnIndex("content_id")));
		setStampGroups(cursor.isNull(cursor.getColumnIndex("stamp_groups")) ? null : cursor.getString(cursor.getColumnIndex("stamp_groups")));
		setStampHistory(cursor.isNull(cursor.getColumnIndex("stamp_history")) ? null : cursor.getString(cursor.getColumnIndex("stamp_history")));

	}
	
	/**
	 * サーバから取得したJSONからインスタンス化する。
	 * @param coupon サーバから取得したクーポンのjson。
	 * */
	protected OffersCoupon(JSONObject coupon) {
		// The whole parse is one try block. A JSONException from any getter stops at the catch
		// below and leaves the remaining fields at their Java defaults (0, null, false) instead of
		// throwing to the caller.
		try {
			// Each key is applied only when present. A key the server leaves out keeps the Java
			// default, and a key sent as JSON null is stored as null.
			if(coupon.has("id")) {
				setId(coupon.getInt("id"));
			}
			if(coupon.has("title")) {
				setTitle(coupon.isNull("title") ? null : coupon.getString("title"));
			}
			if(coupon.has("description")) {
				setDescription(coupon.isNull("description") ? null : coupon.getString("description"));
			}
			if(coupon.has("thumbnail_image")) {
				setThumbnailImage(coupon.isNull("thumbnail_image") ? null : coupon.getString("thumbnail_image"));
			}
			if(coupon.has("image")) {
				setImage(coupon.isNull("image") ? null : coupon.getString("image"));
			}
			if(coupon.has("available_from")) {
				setAvailableFrom(coupon.isNull("available_from") ? null : coupon.getString("available_from"));
			}
			if(coupon.has("available_to")) {
				setAvailableTo(coupon.isNull("available_to") ? null : coupon.getString("available_to"));
			}
			if(coupon.has("delivery_from")) {
				setDeliveryFrom(coupon.isNull("delivery_from") ? null : coupon.getString("delivery_from"));
			}
			if(coupon.has("delivery_to")) {
				setDeliveryTo(coupon.isNull("delivery_to") ? null : coupon.getString("delivery_to"));
			}
			if(coupon.has("category")) {
				setCategory(coupon.isNull("category") ? null : coupon.getString("category"));
			}
			if(coupon.has("available_limit")) {
				// optInt returns 0 when the value is null or not a number, so a JSON null limit
				// becomes 0 here and does not throw.
				setAvailableLimit(coupon.optInt("available_limit", 0));
			}
			if(coupon.has("quantity")) {
				setQuantity(coupon.optInt("quantity", 0));
			}
			if(coupon.has("quantity_updated_at")) {
                setQuantityUpdatedAt(coupon.isNull("quantity_updated_at") ? null : coupon.getString("quantity_updated_at"));
			}
			if(coupon.has("over_available_msg")) {
				setOverAvailableMsg(coupon.isNull("over_available_msg") ? null : coupon.getString("over_available_msg"));
			}
			if(coupon.has("status_invalid_msg")) {
				setStatusInvalidMsg(coupon.isNull("status_invalid_msg") ? null : coupon.getString("status_invalid_msg"));
			}
			if(coupon.has("unavailable_term_msg")) {
				setUnavailableTermMsg(coupon.isNull("unavailable_term_msg") ? null : coupon.getString("unavailable_term_msg"));
			}
			if(coupon.has("top_description")) {
				setTopDescription(coupon.isNull("top_description") ? null : coupon.getString("top_description"));
			}
			if(coupon.has("bottom_description")) {
				setBottomDescription(coupon.isNull("bottom_description") ? null : coupon.getString("bottom_description"));
			}
			if(coupon.has("use_condition_description")) {
				setUseConditionDescription(coupon.isNull("use_condition_description") ? null : coupon.getString("use_condition_description"));
			}
			if(coupon.has("after_use_msg")) {
				setAfterUseMsg(coupon.isNull("after_use_msg") ? null : coupon.getString("after_use_msg"));
			}
			if(coupon.has("usual_price")) {
				setUsualPrice(coupon.isNull("usual_price") ? null : coupon.getString("usual_price"));
			}
			if(coupon.has("discount_price")) {
				setDiscountPrice(coupon.isNull("discount_price") ? null : coupon.getString("discount_price"));
			}
			if(coupon.has("discount_rate")) {
				setDiscountRate(coupon.isNull("discount_rate") ? null : coupon.getString("discount_rate"));
			}
			if(coupon.has("coupon_type")) {
				setCouponType(coupon.isNull("coupon_type") ? null : coupon.getString("coupon_type"));
			}
			if(coupon.has("secrets")) {
				// secrets arrives as a JSON array. toString serialises it back to text for the
				// secrets column, and getSecretsList turns it into a list again. For example,
				// ["a","b"] is stored as that text and later read back as a two-element list.
				setSecrets(coupon.isNull("secrets") ? null : coupon.getJSONArray("secrets").toString());
			}
			if(coupon.has("used")) {
				// getBoolean throws when the value is not a boolean, or is JSON null. That aborts
				// the rest of the constructor through the catch at the end.
				setUsed(coupon.getBoolean("used"));
			}
			if(coupon.has("groups")) {			
	            setGroups(coupon.isNull("groups") ? null : coupon.getJSONArray("groups").toString());
	        }
			if(coupon.has("template_id")) {
				setTemplateId(coupon.optInt("template_id", 0));
			}
			if(coupon.has("template_updated")) {
				setTemplateUpdated(coupon.isNull("template_updated") ? null : coupon.getString("template_updated"));
			}
			if(coupon.has("used_date")) {
				setUsedDate(coupon.isNull("used_date") ? null : coupon.getString("used_date"));
			}
			if(coupon.has("online_required")) {
				setOnlineRequired(coupon.getBoolean("online_required"));
			}
			if(coupon.has("campaign_coupon_transaction_id")) {
				setCampaignCouponTransactionId(coupon.optInt("campaign_coupon_transaction_id", 0));
			}
			if(coupon.has("campaign")) {
				setCampaign(coupon.isNull("campaign") ? null : coupon.getString("campaign"));
			}
			if(coupon.has("reusable")) {
				setReusable(coupon.getBoolean("reusable"));
			}
			if(coupon.has("scheduled_reusable_time")) {
				setScheduledReusableTime(coupon.isNull("scheduled_reusable_time") ? null : coupon.getString("scheduled_reusable_time"));
			}
			if(coupon.has("reuse_interval_seconds")) {
				// An explicit JSON null becomes 0 here. A value that is present but not an integer
				// throws instead, unlike the optInt calls above.
				setReuseIntervalSeconds(coupon.isNull("reuse_interval_seconds") ? 0 : coupon.getInt("reuse_interval_seconds"));
			}
			if(coupon.has("updated_at")) {
				setUpdatedAt(coupon.isNull("updated_at") ? null : coupon.getString("updated_at"));
			}
			// 使用済みの暗証番号はローカルのレコードから引き継ぐ
			OffersCoupon _coupon = OffersKit.dbHelper.getId(OffersCoupon.class, coupon.getInt("id"));
			if (_coupon != null) {
				// If no local row exists yet, secret_for_applied stays null. The queue check below
				// can still fill it in from a pending offline apply.
				setSecretForApplied(_coupon.secret_for_applied);
			}
			if(coupon.has("apply_success_image")) {
				setApplySuccessImage(coupon.isNull("apply_success_image") ? null : coupon.getString("apply_success_image"));
			}
			if(coupon.has("products")) {
				setProducts(coupon.isNull("products") ? null : coupon.getString("products"));
			}
			if(coupon.has("alias_codes")) {
				setAliasCodes(coupon.isNull("alias_codes") ? null : coupon.getString("alias_codes"));
			}
            if(coupon.has("stamp_etag")) {
                setStampEtag(coupon.isNull("stamp_etag") ? null : coupon.getString("stamp_etag"));
            }
            if(coupon.has("content_id")) {
                setContentId(coupon.optInt("content_id", 0));
            }
            if(coupon.has("stamp_groups")) {
                setStampGroups(coupon.isNull("stamp_groups") ? null : coupon.getString("stamp_groups"));
            }
            if(coupon.has("stamp_history")) {
                setStampHistory(coupon.isNull("stamp_history") ? null : coupon.getString("stamp_history"));
            }
			// NOTE: リモートから取得されたクーポンがある場合はここでQueueレコードを確認し使用済み情報等を書き換える
			OffersQueue queue = OffersKit.dbHelper.one(OffersQueue.class, "target_name = 'coupon' AND target_id = ?", new String[]{String.valueOf(coupon.getInt("id"))});
			if (queue != null) {
				// params holds the request body that requestApply passed to OffersQueue.insert.
				// This code reads it as a JSON object with apply_date, secret and stamp_history
				// keys.
				String body = queue.getParams();
				JSONObject json = null;
				if (body != null) {
					json = new JSONObject(body);
				}
				if (json != null) {
					// Once the queued body parses, the coupon counts as used, whether or not it
					// carries a date or secret.
					setUsed(true);
					if(json.has("apply_date") && !json.isNull("apply_date")) {
						setUsedDate(json.getString("apply_date"));
					}
					if(json.has("secret") && !json.isNull("secret")) {
						setSecretForApplied(json.getString("secret"));
					}
					// The queued stamp_history holds only a stamp_image_id. It is rewritten into
					// the same image shape that getStampHistory expects: an image object with an
					// id and an original.url. For example, stamp_image_id 5 matched against a
					// stamp whose image id is 5 and whose url is U gives image {id:5,
					// original:{url:U}}, and stamp_image_id is removed.
					if (json.has("stamp_history") && !json.isNull("stamp_history")) {
						JSONObject json_history = json.getJSONObject("stamp_history");
						JSONObject json_image = new JSONObject();
						JSONObject json_image_original = new JSONObject();
                        int image_id = 0;
                        String image_url = null;
						// ついでにスタンプデータのimage要素を合わせる
						for (Map<String, Object> group: getStampGroups()) {
							for (Map<String, Object> stamp: LCast.listMap(group.get("stamps"), String.class, Object.class)) {
								// The image id is read as text and parsed, so it works whether
								// JSON2Map produced a Number or a String.
								image_id = Integer.parseInt(LCast.map(stamp.get("image"), String.class, Object.class).get("id").toString());

								if (image_id == json_history.getInt("stamp_image_id")) {
									image_url = LCast.map(LCast.map(stamp.get("image"), String.class, Object.class).get("original"), String.class, Object.class).get("url").toString();
									// This break leaves only the inner stamp loop. The check after
									// the loop then leaves the group loop, so the first matching
									// stamp wins.
									break;
								}
							}
							if (image_url != null) break;
						}
						json_image_original.put("url", image_url);
						json_image.put("id", image_id);
						json_image.put("original", json_image_original);
						json_history.put("image", json_image);
						// stamp_image_id is removed so the stored history holds only the image
						// object form, the same as requestApply produces after a successful stamp.
						json_history.remove("stamp_image_id");

						setStampHistory(json_history.toString());
					}
				}
			}
		} catch (JSONException e) {
			// Any JSON error leaves a partly filled object. The caller still receives it, with the
			// fields parsed so far.
			e.printStackTrace();
		} 
	}
	
	/**
	 * クーポンIDを取得する。
     * @return クーポンID。
	 * */
	public int getId() {
		return id;
	}
	
	/**
	 * クーポンIDをセットする。
     * @param id クーポンID。
	 * */
	private void setId(int id) {
		this.id = id;
	}
	
	/**
	 * クーポン名を取得する。
     * @return クーポン名。
	 * */
	public String getTitle() {
		return title;
	}
	
	/**
	 * クーポン名をセットする。
     * @param title クーポン名。
	 * */
	private void setTitle(String title) {
		this.title = title;
	}

    /**
     * クーポン概要説明を取得する。
     * @return クーポン概要説明。
     * */
    public String getDescription() {
        return description;
    }

    /**
     * クーポン概要説明をセットする。
     * @param description クーポン概要説明。
     * */
    private void setDescription(String description) {
        this.description = description;
    }
	
	/**
	 * クーポンカテゴリを取得する。
     * @return クーポンカテゴリ。
	 * */
	public String getCategory() {
		return category;
	}

	/**
	 * クーポンカテゴリをセットする。
     * @param category クーポンカテゴリ。
	 * */
	private void setCategory(String category) {
		this.category = category;
	}
	
	/**
	 * サムネイルのURLを取得する。
     * @return サムネイルのURL。
	 * */
	public String getThumbnailImage() {
		return thumbnail_image;
	}
	
	/**
	 * サムネイルのURLをセットする。
     * @param thumbnail_image サムネイルのURL。
	 * */
	private void setThumbnailImage(String thumbnail_image) {
		this.thumbnail_image = thumbnail_image;
	}
	
	/**
	 * サムネイルのBitmapを取得して表示させる。サムネイルがない場合はBitmapがnullでListener#onDoneが呼ばれる。
     * @param imageView サムネイルのBitmapを表示させるView。
     * @param listener コールバック。
	 * */
	public void thumbnailImageBitmap(View imageView, Image.ImageListener listener) {
		// 画像がない場合
		if (TextUtils.isEmpty(thumbnail_image)) {
			// With no thumbnail URL, the listener is called at once with a null bitmap and the
			// image cache is not touched. A null listener is tolerated here.
			if (listener != null) {
				listener.onDone(imageView, null);
			}
		} else {
			// The cache receives the view and listener and reports the bitmap through the
			// listener.
			OffersKit.cacheImage.getBitmap(thumbnail_image, imageView, listener);
		}
	}
	
	/**
	 * クーポン詳細の画像のURLを取得する。
     * @return クーポン詳細の画像のURL。
	 * */
	public String getImage() {
		return image;
	}
	
	/**
	 * クーポン詳細の画像のURLをセットする。
     * @param image クーポン詳細の画像のURL。
	 * */
	private void setImage(String image) {
		this.image = image;
	}
	
	/**
	 * クーポン詳細の画像のBitmapを取得して表示させる。画像がない場合はBitmapがnullでListener#onDoneが呼ばれる。
     * @param imageView クーポン詳細の画像のBitmapを表示させるView。
     * @param listener コールバック。
	 * */
	public void imageBitmap(View imageView, Image.ImageListener listener) {
		// 画像がない場合
		if (TextUtils.isEmpty(image)) {
			// Same empty-URL shortcut as thumbnailImageBitmap. hasDetail uses the same emptiness
			// test on image.
			if (listener != null) {
				listener.onDone(imageView, null);
			}
		} else {
			OffersKit.cacheImage.getBitmap(image, imageView, listener);
		}
	}

	/**
	 * クーポン配信開始日を取得する。
     * @return クーポン配信開始日。
	 * */
	public String getAvailableFrom() {
		return available_from;
	}
	
	/**
	 * クーポン配信開始日をセットする。
     * @param available_from クーポン配信開始日。
	 * */
	private void setAvailableFrom(String available_from) {
		this.available_from = available_from;
	}
	
	/**
	 * クーポン配信終了日を取得する。
     * @return クーポン配信終了日。
	 * */
	public String getAvailableTo() {
		return available_to;
	}
	
	/**
	 * クーポン配信終了日をセットする。
     * @param available_to クーポン配信終了日。
	 * */
	private void setAvailableTo(String available_to) {
		this.available_to = available_to;
	}
	
	/**
	 * クーポンを配信する日時の下限。
     * @return クーポンを配信する日時の下限。
	 * */
	public String getDeliveryFrom() {
		return delivery_from;
	}
	
	/**
	 * クーポン期限とは別のクーポンを配信する日時の下限をセットする。
     * @param delivery_from クーポンを配信する日時の下限。
	 * */
	private void setDeliveryFrom(String delivery_from) {
		this.delivery_from = delivery_from;
	}
	
	/**
	 * クーポン期限とは別の、クーポンを配信する日時の上限を取得する。
     * @return クーポンを配信する日時の上限。
	 * */
	public String getDeliveryTo() {
		return delivery_to;
	}
	
	/**
	 * クーポン期限とは別の、クーポンを配信する日時の上限をセットする。
     * @param delivery_to クーポンを配信する日時の上限。
	 * */
	private void setDeliveryTo(String delivery_to) {
		this.delivery_to = delivery_to;
	}
	
	/**
	 * クーポン利用可能数を取得する。
     * @return クーポン利用可能数。
	 * */
	public int getAvailableLimit() {
		return available_limit;
	}
	
	/**
	 * クーポン利用可能数をセットする。
     * @param available_limit クーポン利用可能数。
	 * */
	private void setAvailableLimit(int available_limit) {
		this.available_limit = available_limit;
	}

	/**
	 * クーポン残数を取得する。
     * @return クーポン残数。
	 * */
	public int getQuantity() {
		return quantity;
	}
	
	/**
	 * クーポン残数をセットする。
     * @param quantity クーポン残数。
	 * */
	protected void setQuantity(int quantity) {
		this.quantity = quantity;
	}

    /**
     * クーポン残数最終同期日を取得する。
     * @return クーポン残数最終同期日。
     * */
    public String getQuantityUpdatedAt() {
        return quantity_updated_at;
    }

    /**
     * クーポン残数最終同期日をセットする。
     * @param quantity_updated_at クーポン残数最終同期日。
     * */
    protected void setQuantityUpdatedAt(String quantity_updated_at) {
        this.quantity_updated_at = quantity_updated_at;
    }

	/**
	 * クーポン使用不可時に表示するメッセージを取得する。
     * @return クーポン使用不可時に表示するメッセージ。
	 * */
	public String getOverAvailableMsg() {
		return over_available_msg;
	}
	
	/**
	 * クーポン使用不可時に表示するメッセージをセットする。
     * @param over_available_msg クーポン使用不可時に表示するメッセージ。
	 * */
	private void setOverAvailableMsg(String over_available_msg) {
		this.over_available_msg = over_available_msg;
	}
	
	/**
	 * ステータス無効時に表示するメッセージを取得する。
     * @return ステータス無効時に表示するメッセージ。
	 * */
	public String getStatusInvalidMsg() {
		return status_invalid_msg;
	}
	
	/**
	 * ステータス無効時に表示するメッセージをセットする。
     * @param status_invalid_msg ステータス無効時に表示するメッセージ。
	 * */
	private void setStatusInvalidMsg(String status_invalid_msg) {
		this.status_invalid_msg = status_invalid_msg;
	}
	
	/**
	 * クーポンで設定した期間以外の表示文言を取得する。
     * @return クーポンで設定した期間以外の表示文言。
	 * */
	public String getUnavailableTermMsg() {
		return unavailable_term_msg;
	}
	
	/**
	 * クーポンで設定した期間以外の表示文言をセットする。
     * @param unavailable_term_msg クーポンで設定した期間以外の表示文言。
	 * */
	private void setUnavailableTermMsg(String unavailable_term_msg) {
		this.unavailable_term_msg = unavailable_term_msg;
	}
	
	/**
	 * クーポン詳細画面上部の説明用テキストを取得する。
     * @return クーポン詳細画面上部の説明用テキスト。
	 * */
	public String getTopDescription() {
		return top_description;
	}
	
	/**
	 * クーポン詳細画面上部の説明用テキストをセットする。
     * @param top_description クーポン詳細画面上部の説明用テキスト。
	 * */
	private void setTopDescription(String top_description) {
		this.top_description = top_description;
	}
	
	/**
	 * クーポン詳細画面下部の説明用テキストを取得する。
     * @return クーポン詳細画面下部の説明用テキスト。
	 * */
	public String getBottomDescription() {
		return bottom_description;
	}
	
	/**
	 * クーポン詳細画面下部の説明用テキストをセットする。
     * @param bottom_description クーポン詳細画面下部の説明用テキスト。
	 * */
	private void setBottomDescription(String bottom_description) {
		this.bottom_description = bottom_description;
	}
	
	/**
	 * クーポン詳細画面の利用条件表記用テキストを取得する。
     * @return クーポン詳細画面の利用条件表記用テキスト。
	 * */
	public String getUseConditionDescription() {
		return use_condition_description;
	}
	
	/**
	 * クーポン詳細画面の利用条件表記用テキストをセットする。
     * @param use_condition_description クーポン詳細画面の利用条件表記用テキスト。
	 * */
	private void setUseConditionDescription(String use_condition_description) {
		this.use_condition_description = use_condition_description;
	}
	
	/**
	 * クーポン使用後メッセージを取得する。
     * @return クーポン使用後メッセージ。
	 * */
	public String getAfterUseMsg() {
		return after_use_msg;
	}
	
	/**
	 * クーポン使用後メッセージをセットする。
     * @param after_use_msg クーポン使用後メッセージ。
	 * */
	private void setAfterUseMsg(String after_use_msg) {
		this.after_use_msg = after_use_msg;
	}
	
	/**
	 * 通常価格を取得する。
     * @return 通常価格。
	 * */
	public String getUsualPrice() {
		return usual_price;
	}
	
	/**
	 * 通常価格をセットする。
     * @param usual_price 通常価格。
	 * */
	private void setUsualPrice(String usual_price) {
		this.usual_price = usual_price;
	}
	
	/**
	 * クーポンを使って支払う値段を取得する。
     * @return クーポンを使って支払う値段。
	 * */
	public String getDiscountPrice() {
		return discount_price;
	}
	
	/**
	 * クーポンを使って支払う値段をセットする。
     * @param discount_price クーポンを使って支払う値段。
	 * */
	private void setDiscountPrice(String discount_price) {
		this.discount_price = discount_price;
	}
	
	/**
	 * クーポンの割引率を取得する。
     * @return クーポンの割引率。
	 * */
	public String getDiscountRate() {
		return discount_rate;
	}
	
	/**
	 * クーポンの割引率をセットする。
     * @param discount_rate クーポンの割引率。
	 * */
	private void setDiscountRate(String discount_rate) {
		this.discount_rate = discount_rate;
	}
	
	/**
	 * クーポンのタイプコードを取得する。<br>
     * {@link OffersCouponType#OffersCouponTypeCodeTap}：タップ<br>
     * {@link OffersCouponType#OffersCouponTypeCodeIdentification}：暗証番号<br>
     * {@link OffersCouponType#OffersCouponTypeCodeStamp}：スタンプ<br>
     * {@link OffersCouponType#OffersCouponTypeCodeGesture}：ジェスチャー<br>
     * {@link OffersCouponType#OffersCouponTypeCodeShow}：見せるだけ<br>
     * {@link OffersCouponType#OffersCouponTypeCodeCustom}：カスタム
     * @return クーポンのタイプコード。
	 * */
	public OffersCouponType getCouponTypeCode() {
		// Maps the stored type label to the enum by exact string equality, so any label not listed
		// here, including one with different spacing, becomes OffersCouponTypeCodeUnknown.
		// coupon_type must be non-null, since the comparisons call equals on it. requestApply
		// calls this method several times to pick the endpoint and the type-specific handling.
		if (coupon_type.equals("タップ")) {
			return OffersCouponType.OffersCouponTypeCodeTap;
		} else if (coupon_type.equals("暗証番号")) {
			return OffersCouponType.OffersCouponTypeCodeIdentification;
		} else if (coupon_type.equals("スタンプ")) {
			return OffersCouponType.OffersCouponTypeCodeStamp;
		} else if (coupon_type.equals("ジェスチャー")) {
			return OffersCouponType.OffersCouponTypeCodeGesture;
		} else if (coupon_type.equals("見せるだけ")) {
			return OffersCouponType.OffersCouponTypeCodeShow;
		} else if (coupon_type.equals("カスタム")) {
			return OffersCouponType.OffersCouponTypeCodeCustom;
		} else {
			return OffersCouponType.OffersCouponTypeCodeUnknown;
		}
	}
	
	/**
	 * クーポンのタイプを取得する。<br>
     * タップ<br>
     * 暗証番号<br>
     * スタンプ<br>
     * ジェスチャー<br>
     * 見せるだけ<br>
     * カスタム
     * @return クーポンのタイプ。
	 * */
	public String getCouponType() {
		return coupon_type;
	}
	
	/**
	 * クーポンのタイプをセットする。
     * @param coupon_type クーポンのタイプ。
	 * */
	private void setCouponType(String coupon_type) {
		this.coupon_type = coupon_type;
	}

	/**
	 * クーポンの暗証番号のJSONを取得する。
     * @return クーポンの暗証番号のJSON。
	 * */
	protected String getSecrets() {
		return secrets;
	}
	
	/**
	 * クーポンの暗証番号を取得する。
     * @return クーポンの暗証番号。
	 * */
	public List<String> getSecretsList() {
		// 暗証番号がある場合
		if (!TextUtils.isEmpty(secrets)) {
			// A null or empty secrets string returns null, while a JSON array with no items
			// returns an empty list. Callers can tell "no secrets stored" from "an empty secret
			// list".
			List<String> secretsList = new ArrayList<>();
			try {
				JSONArray jsonSecrets = new JSONArray(secrets);
				for (int i = 0; i < jsonSecrets.length(); i++) {
					// If the text is not a valid array, or an element cannot be read, the
					// exception is printed and the list holds only the elements added before the
					// failure.
					secretsList.add(jsonSecrets.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return secretsList;
		} else {
			return null;
		}
	}
	
	/**
	 * クーポンの暗証番号をセットする。
     * @param secrets クーポンの暗証番号。
	 * */
	private void setSecrets(String secrets) {
		this.secrets = secrets;
	}
	
	/**
	 * クーポンを使用済みかを取得する。
     * @return trueの場合は使用済み。
	 * */
	public boolean isUsed() {
		return used;
	}
	
	/**
	 * クーポンを使用済みかをセットする。
     * @param used クーポンを使用済みかを設定。
	 * */
	private void setUsed(boolean used) {
		this.used = used;
	}

	/**
	 * クーポンを使用可能な状態かを取得する。
	 */
	public boolean usable() {
		// 再利用可能の場合
		if (reusable) {
			// 最初は使用可能
			if (scheduled_reusable_time == null) {
				// A reusable coupon with no scheduled time has never been applied, so it is
				// usable. The used flag is not consulted at all for reusable coupons.
				return true;
			} else {
				// The scheduled time is parsed in the fixed yyyyMMddHHmmss form, meaning 14 digits
				// from year to second, and compared with OffersKit's server time, not the device
				// clock.
				SimpleDateFormat simpleFormatYMDHMS = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPANESE);
				Date reusableDate = null;
				try {
					reusableDate = simpleFormatYMDHMS.parse(getScheduledReusableTime());
					Date now = OffersKit.getServerDate();
					// compareTo of 0 or more means the server time is at or after the scheduled
					// time. A coupon scheduled for exactly now is already usable.
					if (now.compareTo(reusableDate) >= 0) {
						return true;
					} else {
						return false;
					}
				} catch (ParseException e) {
					e.printStackTrace();
					// A scheduled time that does not parse makes the coupon usable, the same
					// result as having no schedule.
					return true;
				}
			}
		}
		// 一度のみ利用のクーポン
		else {
			// A single-use coupon is usable exactly while used is false. requestApply and the
			// queue check in the JSON constructor set used, and reset clears it.
			if (!used) {
				return true;
			}
		}
		return false;

	}

	/**
	 * クーポンのグループ情報のJSONを取得する。
     * @return クーポンのグループ情報のJSON。
	 * */
	public String getGroups() {
		return groups;
	}
	
	/**
	 * クーポンのグループ情報をセットする。
     * @param groups クーポンのグループ情報のJSON。
	 * */
	private void setGroups(String groups) {
		this.groups = groups;
	}

	/**
	 * クーポンのテンプレートIDを取得する。
     * @return クーポンのテンプレートID。
	 * */
	public int getTemplateId() {
		return template_id;
	}
	
	/**
	 * クーポンのテンプレートIDをセットする。
     * @param template_id クーポンのテンプレートID。
	 * */
	private void setTemplateId(int template_id) {
		this.template_id = template_id;
	}
	
	/**
	 * テンプレートの最終更新日を取得する。
     * @return テンプレートの最終更新日。
	 * */
	public String getTemplateUpdated() {
		return template_updated;
	}
	
	/**
	 * テンプレートの最終更新日をセットする。
     * @param template_updated テンプレートの最終更新日。
	 * */
	private void setTemplateUpdated(String template_updated) {
		this.template_updated = template_updated;
	}

	/**
	 * クーポンの使用日を取得する。
     * @return クーポンの使用日。
	 * */
	public String getUsedDate() {
		return used_date;
	}
	
	/**
	 * クーポンの使用日をセットする。
     * @param used_date クーポンの使用日。
	 * */
	private void setUsedDate(String used_date) {
		this.used_date = used_date;
	}
	
	/**
	 * オンライン通信必須クーポンか。
     * @return true:オンライン必須　false:オンライン非必須。
	 * */
	public boolean isOnlineRequired() {
		return online_required;
	}
	
	/**
	 * オンライン通信必須クーポンかをセットする。
     * @param online_required true:オンライン必須　false:オンライン非必須。
	 * */
	private void setOnlineRequired(boolean online_required) {
		this.online_required = online_required;
	}

	/**
	 * キャンペーンクーポンのトランザクションIDを取得する。
     * @return キャンペーンクーポンのトランザクションID。
	 * */
	protected int getCampaignCouponTransactionId() {
		return campaign_coupon_transaction_id;
	}
	
	/**
	 * キャンペーンクーポンのトランザクションIDをセットする。
     * @param campaign_coupon_transaction_id キャンペーンクーポンのトランザクションID。
	 * */
	private void setCampaignCouponTransactionId(int campaign_coupon_transaction_id) {
		this.campaign_coupon_transaction_id = campaign_coupon_transaction_id;
	}
	
	/**
	 * キャンペーンを取得する。
     * @return キャンペーン。
	 * */
	protected String getCampaign() {
		return campaign;
	}
	
	/**
	 * キャンペーンをセットする。
     * @param campaign キャンペーン。
	 * */
	private void setCampaign(String campaign) {
		this.campaign = campaign;
	}
	
	/**
	 * 最終更新日を取得する。
     * @return 最終更新日。
	 * */
	public String getUpdatedAt() {
		return updated_at;
	}
	
	/**
	 * 最終更新日をセットする。
     * @param updated_at 最終更新日。
	 * */
	private void setUpdatedAt(String updated_at) {
		this.updated_at = updated_at;
	}
	
	/**
	 * 使用済みの暗証番号を取得する。
     * @return 使用済みの暗証番号。
	 * */
	public String getSecretForApplied() {
		return secret_for_applied;
	}
	
	/**
	 * 使用済みの暗証番号をセットする。
     * @param secret_for_applied 使用済みの暗証番号。
	 * */
	protected void setSecretForApplied(String secret_for_applied) {
		this.secret_for_applied = secret_for_applied;
	}

	/**
	 * 利用成功時の画像のJSONをセットする。
     * @param apply_success_image 利用成功時の画像のJSON。
	 * */
	private void setApplySuccessImage(String apply_success_image) {
		this.apply_success_image = apply_success_image;
	}
	
	/**
	 * クーポンに利用成功時の画像があるか判断。
     * @return true:あり、false:なし
	 * */
	public boolean hasApplySuccessImage() {
		// Parses the stored JSON on every call, through getApplySuccessImageUrl. Malformed JSON or
		// a missing "original" therefore counts as no image.
		if(getApplySuccessImageUrl() == null) return false;
		return true;
	}
	
	/**
	 * クーポンの利用成功時設定のJSONを取得する。
     * @return クーポンの利用成功時設定のJSON。
	 * */
	private String getApplySuccessImage() {
		return apply_success_image;
	}
	
	/**
	 * 利用成功時の画像URLを取得する。
     * @return 利用成功時の画像URL。
	 * */
	public String getApplySuccessImageUrl() {
		// apply_success_image is stored as a JSON object text, and only its "original" value is
		// used. For example, {"original":"u"} yields "u", while an empty string, {"original":null}
		// or text that is not valid JSON all yield null.
		String apply_success_image_url = null;
		if(TextUtils.isEmpty(apply_success_image) == false) {
			try {
				JSONObject apply_success_image_json = new JSONObject(apply_success_image);
				if(apply_success_image_json.has("original") && apply_success_image_json.isNull("original") == false) {
					apply_success_image_url = apply_success_image_json.getString("original");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return apply_success_image_url;
	}
	
	/**
	 * クーポンの利用成功時の画像のBitmapを取得する。
     * @param imageView クーポンの利用成功時の画像のBitmapを表示させるView。
     * @param listener コールバック。
	 * */
	public void applySuccessImageBitmap(View imageView, Image.ImageListener listener) {
		// Repeats the parse done by getApplySuccessImageUrl, then loads the bitmap for the
		// resulting URL.
		String apply_success_image_url = null;
		if(TextUtils.isEmpty(apply_success_image) == false) {
			try {
				JSONObject apply_success_image_json = new JSONObject(apply_success_image);
				if(apply_success_image_json.has("original") && apply_success_image_json.isNull("original") == false) {
					apply_success_image_url = apply_success_image_json.getString("original");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// 画像がない場合
		if (apply_success_image_url == null) {
			// Unlike the thumbnail and detail image methods, this path calls the listener without
			// a null check, so a listener must be supplied whenever there is no success image.
			listener.onDone(imageView, null);
		} else {
			OffersKit.cacheImage.getBitmap(apply_success_image_url, imageView, listener);
		}
	}

	/**
	 * 再利用フラグを取得する
	 * @return true:再利用可能 false:一度のみの利用
	 */
	public boolean getReusable() {
		return reusable;
	}

	/**
	 * 再利用フラグを設定する
	 * @param reusable true:再利用可能 false:一度のみの利用
	 */
	private void setReusable(boolean reusable) {
		this.reusable = reusable;
	}

	/**
	 * 次回再利用可能時間を取得する
	 * @return 再利用可能時間
	 */
	public String getScheduledReusableTime() {
		return scheduled_reusable_time;
	}

	/**
	 * 次回再利用可能時間を設定する
	 * @param scheduled_reusable_time 再利用可能時間
	 */
	private void setScheduledReusableTime(String scheduled_reusable_time) {
		this.scheduled_reusable_time = scheduled_reusable_time;
	}

	/**
	 * 再利用可能になるまでの間隔(秒)を取得する
	 * @return 間隔(秒)
	 */
	public int getReuseIntervalSeconds() {
		return reuse_interval_seconds;
	}

	/**
	 * 再利用可能になるまでの間隔(秒)を設定する
	 * @param reuse_interval_seconds 秒数
	 */
	private void setReuseIntervalSeconds(int reuse_interval_seconds) {
		this.reuse_interval_seconds = reuse_interval_seconds;
	}

	/**
	 * 既読フラグを取得する。
	 * @return true：既読　false:未読
	 * */
	public boolean getRead() {
		return read;
	}
	
	/**
	 * 既読フラグをセットする。
	 * @param read true：既読　false:未読
	 * */
	private void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * 既読にする。
	 * */
	public void setAlreadyRead() {
		// The flag is set in memory first, because createContentValues writes read only when it is
		// true. The full column set is then written to the row matching this coupon's id.
		setRead(true);
		OffersKit.dbHelper.update(OffersCoupon.class, this.createContentValues(), "id == ?", new String[]{String.valueOf(getId())});
	}

	/**
	 * プロダクトコードのセット
	 * @param products コードのJSON
	 */
	private void setProducts(String products) {
		this.products = products;
	}

	/**
	 * Returns the raw products JSON text that createContentValues stores.
	 */
	protected String getProducts() {
		return products;
	}

	/**
	 * プロダクトコードを取得。
	 * @return プロダクトコード。
	 */
	public List<Map<String, Object>> getProductsList() {
		// A null or empty products string returns null. Otherwise every array element must be an
		// object with a "code" string, and only that key is kept. For example,
		// [{"code":"A1","name":"x"}] becomes a list holding one map {code=A1}.
		if (!TextUtils.isEmpty(products)) {
			List<Map<String, Object>> productsList = new ArrayList<>();
			try {
				JSONArray jsonProducts = new JSONArray(products);
				for (int i = 0; i < jsonProducts.length(); i++) {
					JSONObject productObject = jsonProducts.getJSONObject(i);
					Map<String, Object> product = new HashMap<>();
					product.put("code", productObject.getString("code"));
					// If an element is missing "code", the exception is printed and the list holds
					// only the products added before it.
					productsList.add(product);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return productsList;
		} else {
			return null;
		}
	}

	private void setAliasCodes(String alias_codes) {
		this.alias_codes = alias_codes;
	}

	protected String getAliasCodes() {
		return alias_codes;
	}

	/**
	 * エイリアスコードのリストを取得。
	 * @return エイリアスコードのリスト。
	 */
	public List<Map<String, Object>> getAliasCodesList() {
		// Same pattern as getProductsList, but each element keeps both "code" and "type". An
		// element missing either key ends the list at that point.
		if (!TextUtils.isEmpty(alias_codes)) {
			List<Map<String, Object>> aliasCodesList = new ArrayList<>();
			try {
				JSONArray jsonAliasCodes = new JSONArray(alias_codes);
				for (int i = 0; i < jsonAliasCodes.length(); i++) {
					JSONObject aliasCodeObject = jsonAliasCodes.getJSONObject(i);
					Map<String, Object> aliasCode = new HashMap<>();
					aliasCode.put("code", aliasCodeObject.getString("code"));
					aliasCode.put("type", aliasCodeObject.getString("type"));
					aliasCodesList.add(aliasCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return aliasCodesList;
		} else {
			return null;
		}
	}

	/**
	 * スタンプデータ最終取得時のHTTPヘッダーのセット
	 * @param stamp_etag レスポンスヘッダーのETag
	 */
	private void setStampEtag(String stamp_etag) {
		this.stamp_etag = stamp_etag;
	}

	/**
	 * スタンプデータ最終取得時のHTTPヘッダーを取得。
	 * @return etag
	 */
	protected String getStampEtag() {
		// The stored ETag of the last stamp data fetch. This class only stores it and passes it to
		// the database through createContentValues.
		return stamp_etag;
	}

	/**
	 * コンテントIDのセット
	 * @param content_id　コンテントID
	 */
	private void setContentId(int content_id) {
		this.content_id = content_id;
	}

	/**
	 * コンテントIDを取得。
	 * @return コンテントID
	 */
	public int getContentId() {
		return content_id;
	}

	/**
	 * スタンプデータをセットする
	 * @param stamp_groups スタンプデータのJSON
	 */
	private void setStampGroups(String stamp_groups) {
		this.stamp_groups = stamp_groups;
	}

	/**
	 * スタンプデータのjsonを取得。
	 * @return スタンプデータのJSON
	 */
	private String getOriginalStampGroups() {
		// Raw stamp_groups JSON text. createContentValues stores this, not the output of
		// getStampGroups, so the bitmaps added there never reach the database.
		return stamp_groups;
	}

	/**
	 * スタンプデータを取得。
	 * @return スタンプデータ
	 */
	public List<Map<String, Object>> getStampGroups() {
		// Parses stamp_groups into a list of group maps each time it is called; nothing is cached.
		// When JSON2Map throws, the result is null. The constructor, requestApply and
		// applyWithStamp iterate over this result directly, so they rely on stamp_groups holding
		// valid JSON.
		List<Map<String, Object>> tmpResult = null;
		try {
			tmpResult = new JSON2Map().array(getOriginalStampGroups());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<Map<String, Object>> result = null;
		if (tmpResult != null) {
			result = new ArrayList<>();
			for (Map<String, Object> stamp_group: tmpResult) {
				List<Map<String, Object>> stamps = new ArrayList<>();
				// Each stamp is expected to carry image.original.url. The url is resolved through
				// two nested LCast.map calls and toString, so the text form of the value is what
				// gets passed to the cache.
				for (Map<String, Object> stamp: LCast.listMap(stamp_group.get("stamps"), String.class, Object.class)) {
					String url = LCast.map(LCast.map(stamp.get("image"), String.class, Object.class).get("original"), String.class, Object.class).get("url").toString();
					// データストアから取ってbitmap化まで
					stamp.put("imageData", OffersKit.cacheImage.getSyncBitmap(url));
					// Each stamp map now carries an extra "imageData" entry, filled by a
					// synchronous bitmap fetch, one fetch per stamp on every call.
					stamps.add(stamp);
				}
				// The group's "stamps" entry is replaced with the rebuilt list, so callers see the
				// maps that include imageData.
				stamp_group.put("stamps", stamps);
				result.add(stamp_group);
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * スタンプ履歴をセットする
	 * @param stamp_history　スタンプ履歴のJSON
	 */
	private void setStampHistory(String stamp_history) {
		this.stamp_history = stamp_history;
	}

	/**
	 * スタンプ履歴のjsonを取得。
	 * @return スタンプ履歴のJSON
	 */
	private String getOriginalStampHistory() {
		return stamp_history;
	}

	/**
	 * スタンプ履歴を取得。
	 * @return スタンプ履歴
	 */
	public Map<String, Object> getStampHistory() {
		// stamp_history holds one object in the same image.original.url shape that the constructor
		// and requestApply produce. After parsing, its bitmap is fetched synchronously and stored
		// under "imageData". A null or unparseable history gives null, provided JSON2Map returns
		// null or throws for it.
		Map<String, Object> result = null;
		try {
			result = new JSON2Map().object(getOriginalStampHistory());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (result != null) {
			String url = LCast.map(LCast.map(result.get("image"), String.class, Object.class).get("original"), String.class, Object.class).get("url").toString();
			// データストアから取ってbitmap化まで
			result.put("imageData", OffersKit.cacheImage.getSyncBitmap(url));
		}

		return result;
	}

	/**
	 * DB保存用のContentValuesを生成する
	 * @return 値がセットされたContentValuesクラス
	 * */
	protected ContentValues createContentValues() {
		// Produces the full column set for insert or update. Nullable text fields are written with
		// putNull rather than skipped, so an update also clears values that are now null.
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", getId());
		// Each nullable column is either put or explicitly put as null, so the stored row always
		// reflects this object's current state.
		if(getTitle() == null) {contentValues.putNull("title");} else{contentValues.put("title", getTitle()); };
		if(getDescription() == null) {contentValues.putNull("description");} else{contentValues.put("description", getDescription()); };
		if(getThumbnailImage() == null) {contentValues.putNull("thumbnail_image");} else{contentValues.put("thumbnail_image", getThumbnailImage()); };
		if(getImage() == null) {contentValues.putNull("image");} else{contentValues.put("image", getImage()); };
		if(getAvailableFrom() == null) {contentValues.putNull("available_from");} else{contentValues.put("available_from", getAvailableFrom()); };
		if(getAvailableTo() == null) {contentValues.putNull("available_to");} else{contentValues.put("available_to", getAvailableTo()); };
		if(getDeliveryFrom() == null) {contentValues.putNull("delivery_from");} else{contentValues.put("delivery_from", getDeliveryFrom()); };
		if(getDeliveryTo() == null) {contentValues.putNull("delivery_to");} else{contentValues.put("delivery_to", getDeliveryTo()); };
		if(getCategory() == null) {contentValues.putNull("category");} else{contentValues.put("category", getCategory()); };
		contentValues.put("available_limit", getAvailableLimit());
		contentValues.put("quantity", getQuantity());
        if(getQuantityUpdatedAt() == null) {contentValues.putNull("quantity_updated_at");} else{contentValues.put("quantity_updated_at", getQuantityUpdatedAt());};
		if(getOverAvailableMsg() == null) {contentValues.putNull("over_available_msg");} else{contentValues.put("over_available_msg", getOverAvailableMsg()); };
		if(getStatusInvalidMsg() == null) {contentValues.putNull("status_invalid_msg");} else{contentValues.put("status_invalid_msg", getStatusInvalidMsg()); };
		if(getUnavailableTermMsg() == null) {contentValues.putNull("unavailable_term_msg");} else{contentValues.put("unavailable_term_msg", getUnavailableTermMsg()); };
		if(getTopDescription() == null) {contentValues.putNull("top_description");} else{contentValues.put("top_description", getTopDescription()); };
		if(getBottomDescription() == null) {contentValues.putNull("bottom_description");} else{contentValues.put("bottom_description", getBottomDescription()); };
		if(getUseConditionDescription() == null) {contentValues.putNull("use_condition_description");} else{contentValues.put("use_condition_description", getUseConditionDescription()); };
		if(getAfterUseMsg() == null) {contentValues.putNull("after_use_msg");} else{contentValues.put("after_use_msg", getAfterUseMsg()); };
		if(getUsualPrice() == null) {contentValues.putNull("usual_price");} else{contentValues.put("usual_price", getUsualPrice()); };
		if(getDiscountPrice() == null) {contentValues.putNull("discount_price");} else{contentValues.put("discount_price", getDiscountPrice()); };
		if(getDiscountRate() == null) {contentValues.putNull("discount_rate");} else{contentValues.put("discount_rate", getDiscountRate()); };
		if(getCouponType() == null) {contentValues.putNull("coupon_type");} else{contentValues.put("coupon_type", getCouponType()); };
		if(getSecrets() == null) {contentValues.putNull("secrets");} else{contentValues.put("secrets", getSecrets()); };
		// Booleans go into ContentValues as Boolean and reach SQLite as 1 or 0. The Cursor
		// constructor reads them back by comparing with 1.
		contentValues.put("used", isUsed());
		if(getGroups() == null) {contentValues.putNull("groups");} else{contentValues.put("groups", getGroups()); };
		contentValues.put("template_id", getTemplateId());
		if(getTemplateUpdated() == null) {contentValues.putNull("template_updated");} else{contentValues.put("template_updated", getTemplateUpdated()); };
		if(getUsedDate() == null) {contentValues.putNull("used_date");} else{contentValues.put("used_date", getUsedDate()); };
		contentValues.put("online_required", isOnlineRequired());
		contentValues.put("campaign_coupon_transaction_id", getCampaignCouponTransactionId());
		// campaign is put directly. put accepts a null String and stores SQL NULL, so the effect
		// is the same as the putNull pattern around it.
		contentValues.put("campaign", getCampaign());
		if(getSecretForApplied() == null) {contentValues.putNull("secret_for_applied");} else{contentValues.put("secret_for_applied", getSecretForApplied()); };
		if(getApplySuccessImage() == null) {contentValues.putNull("apply_success_image");} else{contentValues.put("apply_success_image", getApplySuccessImage()); };
		contentValues.put("reusable", getReusable());
		if(getScheduledReusableTime() == null) {contentValues.putNull("scheduled_reusable_time");} else{contentValues.put("scheduled_reusable_time", getScheduledReusableTime()); };
		contentValues.put("reuse_interval_seconds", getReuseIntervalSeconds());
		if(getUpdatedAt() == null) { contentValues.putNull("updated_at"); } else { contentValues.put("updated_at", getUpdatedAt()); };
		// read is included only when true. On update, a false in memory leaves the stored value
		// unchanged; on insert, the column DEFAULT FALSE applies. Nothing in this method ever
		// writes read back to false.
		if(getRead()) {contentValues.put("read", getRead());};
		if(getProducts() == null) { contentValues.putNull("products"); } else{contentValues.put("products", getProducts()); };
		if(getAliasCodes() == null) { contentValues.putNull("alias_codes"); } else { contentValues.put("alias_codes", getAliasCodes()); };
        if(getStampEtag() == null) { contentValues.putNull("stamp_etag"); } else { contentValues.put("stamp_etag", getStampEtag()); };
        contentValues.put("content_id", getContentId());
        // The raw JSON strings are stored, not the bitmap-enriched maps that getStampGroups and
        // getStampHistory return.
        if(getOriginalStampGroups() == null) { contentValues.putNull("stamp_groups"); } else { contentValues.put("stamp_groups", getOriginalStampGroups()); };
        if(getOriginalStampHistory() == null) { contentValues.putNull("stamp_history"); } else { contentValues.put("stamp_history", getOriginalStampHistory()); };
		return contentValues;
	}
	
	/**
	 * クーポンが配信期限内かどうかの判断を取得する。
     * @return true：期限内。
     * */
	public boolean isAvailable() {
		// The expiry check runs only when both available_from and available_to are non-empty;
		// otherwise the coupon counts as available. Only available_to is compared with the current
		// time. available_from is not compared.
		if(!TextUtils.isEmpty(available_to) && !TextUtils.isEmpty(available_from)) {
			SimpleDateFormat simpleFormatYMDHMS = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPANESE);
			Date toDate = null;
			try {
				toDate = simpleFormatYMDHMS.parse(getAvailableTo());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Server time, not the device clock. When no server time is available the method
			// answers true.
			Date now = OffersKit.getServerDate();
			if (now == null) { return true; }
			// At or before the end time counts as available. For example, an end time of 23:59:59
			// on a given day is still available at exactly 23:59:59, and unavailable one second
			// later.
			if (toDate.getTime() >= now.getTime()) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * クーポンのテンプレートを取得する。
     * @param listener コールバック。
	 * */
	public void template(final OffersKit.OffersListener listener) {
		// Three sources are tried in order: the instance cache, the local database copy, and a
		// network request. The first successful load is kept in couponTemplate, so later calls
		// skip both lookups.
		if (couponTemplate == null) {
			final OffersTemplate _template = OffersKit.dbHelper.getId(OffersTemplate.class, getTemplateId());
			// DB更新されてなければ
			if (_template != null && _template.getUpdatedAt().compareTo(getTemplateUpdated()) >= 0) {
				couponTemplate = _template;
				Map<String,Object> ret = new HashMap<>();
				ret.put("template", couponTemplate);
				// Local and cached results report a null status, while the network path passes
				// through whatever result map requestTemplate delivers.
				ret.put("status", null);
				if(listener != null) listener.onDone(ret);
			} else {
				OffersKit.getInstance().requestTemplate(getTemplateId(), new OffersKit.OffersListener() {
					@Override
					public void onDone(Map<String, Object> result) {
						// The template from the result map is cached. A failed request leaves
						// couponTemplate null, so the next call tries again.
						couponTemplate = (OffersTemplate)result.get("template");
						
						if (listener != null) {
							listener.onDone(result);
						}
					}
					@Override
					public void onFail(Integer statusCode) {
						if(listener != null) listener.onFail(statusCode);
					}
				});
			}
		} else {
			Map<String,Object> ret = new HashMap<>();
			ret.put("template", couponTemplate);
			ret.put("status", null);
			if(listener != null) listener.onDone(ret);
		}
	}
	
	/**
	 * クーポンのグループリストを取得する。
     * @param listener コールバック。
	 * */
	public void groups(final OffersKit.OffersListener listener) {
		// Groups are cached in offersGroups after the first lookup. When any group listed in this
		// coupon's groups JSON is missing locally or stale, the whole list is fetched from the
		// server; otherwise it is read locally with the same ids.
		if (offersGroups == null) {
			String strIds = null;
			boolean isRequest = false;
            JSONArray jsonGroups = null;
			if(!TextUtils.isEmpty(getGroups())) {
				try {
					jsonGroups = new JSONArray(getGroups());
					StringBuilder builder = new StringBuilder();
					// Builds a comma-separated id list. For example, [{"id":3,...},{"id":7,...}]
					// becomes "3,7"; the separator is skipped after the last element.
					for(int n = 0; n < jsonGroups.length(); n++){
						JSONObject jsonObject = jsonGroups.getJSONObject(n);
						// サーバも見て更新されてるかどうかを確認
						OffersGroup group = OffersKit.dbHelper.getId(OffersGroup.class, jsonObject.getInt("id"));
						// A group needs a refresh when it has no local row, when its updated_at in
						// the coupon JSON is null, or when the local updated_at is
						// lexicographically older. The null check comes before getString, so a
						// null timestamp never reaches the comparison.
						if (group == null || jsonObject.isNull("updated_at") || group.getUpdatedAt().compareTo(jsonObject.getString("updated_at")) < 0) {
							isRequest = true;
						}
						builder.append(jsonObject.getInt("id"));
						if(n != jsonGroups.length() - 1) {
							builder.append(",");
						}
					}
					// If any element fails to parse, the catch below skips this line and strIds
					// stays null. isRequest may still have been set by the elements checked before
					// the failure.
					strIds = builder.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


                
            Bundle bundle = new Bundle();
            // The "ids" key is added only when an id list was built. Otherwise an empty Bundle is
            // sent or passed to localGroups.
            if (strIds != null) {
            	bundle.putString("ids", strIds);
            }

			// グループリスト同期が必要な場合
			if (isRequest) {
        	    OffersKit.getInstance().requestGroups(bundle, new OffersKit.OffersListener() {
        	        @Override
        	        public void onDone(Map<String, Object> result) {
        	        	// The groups from the response are cached. On failure offersGroups stays
        	        	// null, so the next call runs the freshness check again.
        	        	offersGroups = (List<OffersGroup>) result.get("groups");
        	        	if(listener != null) listener.onDone(result);
        	        }
        	        @Override
        	        public void onFail(Integer statusCode) {
        	        	if(listener != null) listener.onFail(statusCode);
        	        }		
        		});
			// ローカルのグループを使用
			} else {
				// Local groups are loaded synchronously and cached, and the listener is called
				// before this method returns.
				offersGroups = OffersKit.getInstance().localGroups(bundle);
				// グループを取得
				Map<String,Object> _ret = new HashMap<>();
				_ret.put("groups", offersGroups);
				_ret.put("status", null);
				if(listener != null) listener.onDone(_ret);
			}
		} else {
			// グループを取得
			Map<String,Object> _ret = new HashMap<>();
			_ret.put("groups", offersGroups);
			_ret.put("status", null);
			if(listener != null) listener.onDone(_ret);
		}
	}
	
	/**
	 * 詳細のページが存在するかを確認する。
     * @return true:あり、false:なし
	 * */
	public boolean hasDetail() {
		// A coupon has a detail page exactly when its detail image URL is non-empty.
		if(TextUtils.isEmpty(image)) {
			return false;
		}
		return true;
	}
	
	/**
	 * クーポンの最新状態を取得
     * @param listener コールバック。
	 * */
	public void live(final OffersKit.OffersListener listener) {
        // Fetches the coupon's current state and updates only the remaining quantity. On any
        // resolved response the listener receives "status". "coupon" is added only when the status
        // code is success, and it is reloaded from the database, not taken from this instance.
        OffersKit.getInstance().apiWithToken("coupons/" + getId() + "/live", "GET", null, new AlwaysCallback<JSONObject, Integer>() {
            @Override
            public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
                if (state == Promise.State.RESOLVED) {
                    try {
                        Map<String, Object> ret = new HashMap<>();
                        // サーバからクーポン情報を取得できたら
                        if (resolved.getJSONObject("status").getInt("code") == OffersKit.OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
                            // 配信数制限ありかつ残数が変化した場合のみ書き換える
                            if (getAvailableLimit() != 0 && getQuantity() != resolved.getJSONObject("coupon").getInt("quantity")) {
                                setQuantity(resolved.getJSONObject("coupon").getInt("quantity"));
                                OffersKit.dbHelper.upsert(OffersCoupon.class, "id == ?", new String[]{String.valueOf(getId())}, createContentValues());
                            }
                            ret.put("coupon", OffersKit.dbHelper.getId(OffersCoupon.class, getId()));
                        }
                        ret.put("status", new OffersStatus(resolved.getJSONObject("status")));
                        if(listener != null) listener.onDone(ret);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A rejected request passes the Integer rejection value to onFail.
                    if(listener != null) listener.onFail(rejected);
                }
            }
        });
    }

	/**
	 * クーポン適用時の共通パラメータを生成する。
     * @return 共通パラメータのバンドル。実際にクーポンの適用処理を行うのはrequestApplyメソッド側
	 * */
	private Bundle preApply() {
		// Builds the fields shared by every apply variant: the coupon id, and an apply_date
		// formatted from server time with OffersKit.simpleDateFormat. requestApply later reads
		// apply_date back from this Bundle, or from the JSONObject copied from it, as the used
		// date.
		Date date = OffersKit.getServerDate();
			
		Bundle bundle = new Bundle();
		bundle.putInt("id", getId());
		bundle.putString("apply_date", OffersKit.simpleDateFormat.format(date));

		// Location fields are sent only when OffersKit holds a location map. latitude and
		// longitude are sent as their String.valueOf text.
		if (OffersKit.LocationMap != null) {
			bundle.putString("location_positioning_date", OffersKit.LocationMap.get("location_positioning_date"));
			bundle.putString("latitude", String.valueOf(OffersKit.LocationMap.get("latitude")));
			bundle.putString("longitude", String.valueOf(OffersKit.LocationMap.get("longitude")));
		}

		return bundle;
	}

	/**
	 * クーポンの適用をリクエストする。オフライン時はキューに登録してローカルで適用する。
     * @param object クーポン適用時のパラメータ（BundleまたはJSONObject）
     * @param listener コールバック。
	 * */
	private void requestApply(final Object object, final OffersKit.OffersListener listener) {
		// ネットに接続している場合
		if (Http.isConencted(OffersKit.getInstance().getContext())) {
			// Online path. The callback reads apply_date, and for Bundles also secret, back out of
			// the original request object, so the local record uses the same values that were
			// sent.
			AlwaysCallback alwaysCallback = new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					if (state == Promise.State.RESOLVED) {
						try {
							String apply_date = null;
							String secret = null;
							if (object instanceof Bundle) {
								apply_date = ((Bundle)object).getString("apply_date");
								secret = ((Bundle)object).getString("secret");
							} else if (object instanceof JSONObject) {
								// The JSONObject form comes from applyWithStamp and carries no
								// secret, so secret stays null on this path.
								apply_date = ((JSONObject)object).getString("apply_date");
							}

							Map<String, Object> ret = new HashMap<>();
							OffersStatus status = new OffersStatus(resolved.getJSONObject("status"));
							ret.put("status", status);

							// For reusable coupons the server's next-use time is stored whenever
							// the response includes it, even when the status is not success, so
							// usable() sees it at once.
							if (reusable && resolved.has("scheduled_reusable_time")) {
								setScheduledReusableTime(resolved.getString("scheduled_reusable_time"));
								OffersKit.dbHelper.update(OffersCoupon.class, createContentValues(), "id == ?", new String[]{String.valueOf(getId())});
							}

							// 利用成功の場合
							if (status.getCode() == OffersKit.OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
								// 暗証番号の場合
								if (getCouponTypeCode() == OffersCouponType.OffersCouponTypeCodeIdentification) {
									// For secret coupons, the secret that was sent is stored so it
									// survives later server refreshes through the JSON
									// constructor.
									setSecretForApplied(secret);
								}
								// スタンプの場合
								else if (getCouponTypeCode() == OffersCouponType.OffersCouponTypeCodeStamp) {
									// 送信したスタンプ履歴を取得
									JSONObject json_history = ((JSONObject)object).getJSONObject("stamp_history");
									JSONObject json_image = new JSONObject();
									JSONObject json_image_original = new JSONObject();
                                    int image_id = 0;
                                    String image_url = null;
									// ついでにスタンプデータのimage要素を合わせる
									for (Map<String, Object> group: getStampGroups()) {
										for (Map<String, Object> stamp: LCast.listMap(group.get("stamps"), String.class, Object.class)) {
											image_id = Integer.parseInt(LCast.map(stamp.get("image"), String.class, Object.class).get("id").toString());
											
											if (image_id == json_history.getInt("stamp_image_id")) {
												image_url = LCast.map(LCast.map(stamp.get("image"), String.class, Object.class).get("original"), String.class, Object.class).get("url").toString();
												break;
											}
										}
										if (image_url != null) break;
									}
									json_image_original.put("url", image_url);
									json_image.put("id", image_id);
									json_image.put("original", json_image_original);
									json_history.put("image", json_image);
									json_history.remove("stamp_image_id");
									setStampHistory(json_history.toString());
								}
								// used, used_date and any type-specific fields are persisted in
								// one upsert. The listener then receives a copy reloaded from the
								// database.
								setUsed(true);
								setUsedDate(apply_date);
								OffersKit.dbHelper.upsert(OffersCoupon.class, "id == ?", new String[]{String.valueOf(getId())}, createContentValues());
								ret.put("coupon", OffersKit.dbHelper.getId(OffersCoupon.class, getId()));
							}

							// The attached view is synced after every resolved response, whether
							// or not the apply succeeded, and again on rejection below.
							if (couponView != null) {
								couponView.syncCoupon();
							}
							if(listener != null) listener.onDone(ret);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {       	
						if (couponView != null) {
							couponView.syncCoupon();
						}
						if(listener != null) listener.onFail(rejected);
					}
				}
			};
			// Stamp coupons post to their own per-coupon stamp endpoint; all other types post to
			// the shared apply endpoint.
			if (getCouponTypeCode() == OffersCouponType.OffersCouponTypeCodeStamp) {
				OffersKit.getInstance().apiWithToken("coupons/" + id + "/stamp", "POST", object, alwaysCallback);
			} else {
				OffersKit.getInstance().apiWithToken("coupons/apply", "POST", object, alwaysCallback);
			}

		// ネットに接続していない場合
		} else {
			// オンライン必須の場合
			if (isOnlineRequired()) {
				// Without a connection, an online-required coupon fails with a null status code,
				// and nothing is queued or changed locally.
				if(listener != null) listener.onFail(null);
			} else {
				try {
					String apply_date = null;
					String secret = null;
					if (object instanceof Bundle) {
						apply_date = ((Bundle)object).getString("apply_date");
						secret = ((Bundle)object).getString("secret");
					} else if (object instanceof JSONObject) {
						apply_date = ((JSONObject)object).getString("apply_date");
					}

					// スタンプクーポンの場合、objectはJSONObject
					if (getCouponTypeCode() == OffersCouponType.OffersCouponTypeCodeStamp) {
						// The request is queued with the same endpoint, method and body that the
						// online path would send. The JSON constructor later finds this entry by
						// target_name 'coupon' and the coupon id and keeps the coupon marked used
						// until the entry is gone.
						OffersQueue.insert("coupons/" + id + "/stamp", "POST", object, "coupon", id, "json");
					} else {
						OffersQueue.insert("coupons/apply", "POST", object, "coupon", id, null);
					}

					// 暗証番号の場合
					if (getCouponTypeCode() == OffersCouponType.OffersCouponTypeCodeIdentification) {
						// Offline, the type-specific state is updated exactly as on a successful
						// online apply, so the local record matches what the server will hold
						// after the queue is sent.
						setSecretForApplied(secret);
					}
					// スタンプの場合
					else if (getCouponTypeCode() == OffersCouponType.OffersCouponTypeCodeStamp) {
						// 送信するスタンプ履歴を取得
						JSONObject json_history = ((JSONObject)object).getJSONObject("stamp_history");
						JSONObject json_image = new JSONObject();
						JSONObject json_image_original = new JSONObject();
						int image_id = 0;
						String image_url = null;
						// ついでにスタンプデータのimage要素を合わせる
						for (Map<String, Object> group: getStampGroups()) {
						for (Map<String, Object> stamp: LCast.listMap(group.get("stamps"), String.class, Object.class)) {
							image_id = Integer.parseInt(LCast.map(stamp.get("image"), String.class, Object.class).get("id").toString());

							if (image_id == json_history.getInt("stamp_image_id")) {
								image_url = LCast.map(LCast.map(stamp.get("image"), String.class, Object.class).get("original"), String.class, Object.class).get("url").toString();
								break;
							}
						}
						if (image_url != null) break;
						}
						json_image_original.put("url", image_url);
						json_image.put("id", image_id);
						json_image.put("original", json_image_original);
						json_history.put("image", json_image);
						json_history.remove("stamp_image_id");

						setStampHistory(json_history.toString());
					}

					// The coupon is marked used at apply_date before the server has confirmed it.
					// revert deletes the queue entry if the apply is cancelled.
					setUsed(true);
					setUsedDate(apply_date);
					// Reusable coupons get their next-use time computed locally, as apply_date
					// plus reuse_interval_seconds. For example, an interval of 3600 gives a time
					// one hour after apply_date. A date that fails to parse leaves the previous
					// scheduled time in place.
					if (reusable) {
						try {
							Calendar cal = Calendar.getInstance();
							Date date = OffersKit.simpleDateFormat.parse(apply_date);
							cal.setTime(date);
							cal.add(Calendar.SECOND, getReuseIntervalSeconds());
							setScheduledReusableTime(OffersKit.simpleDateFormat.format(cal.getTime()));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					// The local row is written, reloaded for the listener, and the view is synced,
					// all synchronously on this offline path.
					OffersKit.dbHelper.upsert(OffersCoupon.class, "id == ?", new String[]{String.valueOf(getId())}, createContentValues());

					Map<String,Object> ret = new HashMap<>();
					ret.put("coupon", OffersKit.dbHelper.getId(OffersCoupon.class, getId()));

					if(couponView != null) {
						couponView.syncCoupon();
					}

					if(listener != null) listener.onDone(ret);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * クーポンの適用を行う
     * @param listener コールバック。
	 * */
	public void apply(final OffersKit.OffersListener listener) {
		// 共通パラメータ生成
		Bundle bundle = preApply();

		// Plain apply sends only the common fields. Stamp coupons must use applyWithStamp instead,
		// because requestApply casts the request object to JSONObject for them.
		requestApply(bundle, listener);
	}

	/**
	 * クーポンの適用を行う(スタンプクーポン)
	 * @param history スタンプ履歴
	 * @param listener コールバック。
	 * */
	public void applyWithStamp(Map<String, Object> history, final OffersKit.OffersListener listener) {
		// 共通パラメータ生成
		Bundle bundle = preApply();

		// Fields missing from history, or a null history, default to 0 or null before the JSON
		// body is built.
		int group_id = 0;
		int stamp_image_id = 0;
		int stamp_id = 0;
		float x = 0;
		float y = 0;
		float width = 0;
		float height = 0;
		float angle = 0;
		String stamped_at = null;

		if (history != null) {
			// Each value is parsed from its toString form, so history may hold Numbers or Strings.
			// A present value that does not parse throws NumberFormatException out of this method.
			stamp_id = history.get("stamp_id") != null ? Integer.parseInt(history.get("stamp_id").toString()) : 0;
			x = history.get("x") != null ? Float.parseFloat(history.get("x").toString()) : 0;
			y = history.get("y") != null ? Float.parseFloat(history.get("y").toString()) : 0;
			width = history.get("width") != null ? Float.parseFloat(history.get("width").toString()) : 0;
			height = history.get("height") != null ? Float.parseFloat(history.get("height").toString()) : 0;
			angle = history.get("angle") != null ? Float.parseFloat(history.get("angle").toString()) : 0;
			stamped_at = history.get("stamped_at") != null ? history.get("stamped_at").toString() : null;
		}

		// スタンプIDからグループIDとスタンプ画像IDを探す
		for (Map<String, Object> group: getStampGroups()) {
			for (Map<String, Object> stamp: LCast.listMap(group.get("stamps"), String.class, Object.class)) {
				if (Integer.parseInt(stamp.get("id").toString()) == stamp_id) {
					group_id = Integer.parseInt(group.get("id").toString());
					stamp_image_id = Integer.parseInt(LCast.map(stamp.get("image"), String.class, Object.class).get("id").toString());
					break;
				}
			}
		}

		try {
			JSONObject jsonObject = new JSONObject();
			// The stamp endpoint takes a JSON body, so the common Bundle fields are copied into a
			// JSONObject. requestApply reads apply_date back from it.
			for(String key : bundle.keySet()) {
				jsonObject.put(key, bundle.get(key));
			}

			JSONObject stampHistoryJson = new JSONObject();
			stampHistoryJson.put("x", x);
			stampHistoryJson.put("y", y);
			stampHistoryJson.put("angle", angle);
			stampHistoryJson.put("width", width);
			stampHistoryJson.put("height", height);
			stampHistoryJson.put("stamped_at", stamped_at);
			stampHistoryJson.put("stamp_id", stamp_id);
			stampHistoryJson.put("content_id", getContentId());
			stampHistoryJson.put("group_id", group_id);
			// stamp_image_id is sent to the server. requestApply replaces it locally with the
			// image object before storing stamp_history.
			stampHistoryJson.put("stamp_image_id", stamp_image_id);
			jsonObject.put("stamp_history", stampHistoryJson);

			requestApply(jsonObject, listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * クーポンの適用を行う(暗証番号クーポン)
     * @param secret 暗証番号。
     * @param listener コールバック。
	 * */
	public void apply(String secret, final OffersKit.OffersListener listener) {
		// 共通パラメータ生成
		Bundle bundle = preApply();

		// A null secret is left out of the Bundle. requestApply then reads it back as null and
		// stores null as the applied secret for secret coupons.
		if (secret != null) {
			bundle.putString("secret", secret);
		}

		requestApply(bundle, listener);
	}

	/**
	 * 暗証番号クーポンの適用を行う
     * @param secret 暗証番号。
     * @param listener コールバック。
	 * */
	public void applyWithSecret(String secret, final OffersKit.OffersListener listener) {
		// 共通パラメータ生成
		Bundle bundle = preApply();

		// Same body as apply(String, listener): the optional secret is added to the common fields
		// and the Bundle is passed to requestApply.
		if (secret != null) {
			bundle.putString("secret", secret);
		}

		requestApply(bundle, listener);
	}

	/**
	 * 内部のクーポン情報をリセットする
	 * */
	protected void reset() {
		// Clears every field that the apply paths set: applied secret, used flag, used date, stamp
		// history and next reuse time. The row is then upserted. quantity, read and the
		// server-sent fields are left as they are.
		setSecretForApplied(null);
		setUsed(false);
		setUsedDate(null);
		setStampHistory(null);
		setScheduledReusableTime(null);
		OffersKit.dbHelper.upsert(OffersCoupon.class, "id == ?", new String[]{String.valueOf(getId())}, createContentValues());
	}
	
	/**
	 * クーポンの適用を取り消し、未使用に戻す。
     * @param listener コールバック。
	 * */
	public void revert(final OffersKit.OffersListener listener) {
		// The pending offline apply is deleted before the server call. It is gone even if the
		// DELETE request fails, and the JSON constructor will no longer mark the coupon used from
		// the queue.
		OffersKit.dbHelper.delete(OffersQueue.class, "target_name = 'coupon' AND target_id = ?", new String[]{String.valueOf(getId())});
        OffersKit.getInstance().apiWithToken("coupons/apply/" + getId(), "DELETE", null, new AlwaysCallback<JSONObject, Integer>() {
            @Override
            public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
                if (state == Promise.State.RESOLVED) {
                    try {
                        OffersStatus status = new OffersStatus(resolved.getJSONObject("status"));

                        Map<String,Object> ret = new HashMap<>();

                        // Local state is reset only when the server reports success. Other
                        // statuses still reach the listener with "status" but no "coupon".
                        if (status.getCode() == OffersKit.OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {

                        	reset();

                        	ret.put("coupon", OffersKit.dbHelper.getId(OffersCoupon.class, getId()));
                        }
                        ret.put("status", new OffersStatus(resolved.getJSONObject("status")));

                        // As in requestApply, the view is synced after both resolved and rejected
                        // responses.
                        if (couponView != null) {
                            couponView.syncCoupon();
                        }
                        if(listener != null) listener.onDone(ret);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (couponView != null) {
                        couponView.syncCoupon();
                    }
                    if(listener != null) listener.onFail(rejected);
                }
            }
        });
	}
	
	/**
	 * クーポンのViewクラスをセットする。
     * @param _couponView クーポンのViewクラス。
	 * */
	public void setCouponView(OffersCouponView _couponView) {
		// The view must be non-null. It receives this coupon's id and is synced at once.
		// requestApply and revert sync it again after each change.
		couponView = _couponView;
		couponView.setCouponId(getId());
		couponView.syncCoupon();
	}

}
