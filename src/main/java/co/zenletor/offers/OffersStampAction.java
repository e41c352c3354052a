/*
 * Holds one stamp action parsed once from an API JSON object into fields that are set only by the
 * constructor. image and presents are kept as raw JSON object text and parsed only when their
 * getters run. getImageUrl takes the original-size entry, getImageBitmap loads that URL through
 * the shared image cache, and hasPresents is derived from getPresents.
 */
package co.zenletor.offers;

import android.text.TextUtils;
import android.view.View;

import co.zenletor.leonis.Image;
import co.zenletor.leonis.JSON2Map;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * スタンプアクション
 */
public class OffersStampAction {
    /**
     * Package-visible fields. image and presents hold JSON object text, not a URL or parsed
     * values.
     */
    int id;
    String title;
    String description;
    String message;
    String image;
    String presents;

    /**
     * A missing key leaves the field at its default, and a JSON null becomes null. A JSONException
     * ends parsing at that key and keeps the fields set before it.
     */
    protected OffersStampAction(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id")) {
                setId(jsonObject.getInt("id"));
            }

            if (jsonObject.has("title")) {
                setTitle(jsonObject.isNull("title") ? null : jsonObject.getString("title"));
            }

            if (jsonObject.has("description")) {
                setDescription(jsonObject.isNull("description") ? null : jsonObject.getString("description"));
            }

            if (jsonObject.has("message")) {
                setMessage(jsonObject.isNull("message") ? null : jsonObject.getString("message"));
            }

            if (jsonObject.has("image")) {
                setImage(jsonObject.isNull("image") ? null : jsonObject.getString("image"));
            }

            if (jsonObject.has("presents")) {
                // getString turns an object value into its JSON text, which getPresents parses
                // later.
                setPresents(jsonObject.isNull("presents") ? null : jsonObject.getString("presents"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * id
     *
     * @return id
     */
    public int getId() {
        return id;
    }

    /**
     * id
     *
     * @param id id
     */
    private void setId(int id) {
        this.id = id;
    }

    /**
     * タイトル
     *
     * @return タイトル
     */
    public String getTitle() {
        return title;
    }

    /**
     * タイトル
     *
     * @param title タイトル
     */
    private void setTitle(String title) {
        this.title = title;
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
    private void setDescription(String description) {
        this.description = description;
    }

    /**
     * メッセージ
     *
     * @return メッセージ
     */
    public String getMessage() {
        return message;
    }

    /**
     * メッセージ
     *
     * @param message メッセージ
     */
    private void setMessage(String message) {
        this.message = message;
    }

    /**
     * 画像URL
     *
     * @return 画像URL
     */
    public String getImageUrl() {
        // image holds a JSON object of size variants and only the "original" entry is used. A null
        // image or an object without "original" gives null.
        String url = null;
        try {
            Map<String, Object> result = new JSON2Map().object(image);
            if (result != null && result.get("original") != null) url = result.get("original").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * getImageUrl parses image on every call, so it runs twice when a URL exists. An empty result
     * reports a null bitmap to the listener at once.
     */
    public void getImageBitmap(final View view, final Image.ImageListener listener) {
        if (TextUtils.isEmpty(getImageUrl())) {
            if (listener != null) {
                listener.onDone(view, null);
            }
        } else {
            OffersKit.cacheImage.getBitmap(getImageUrl(), view, listener);
        }
    }

    /**
     * 画像
     *
     * @param image 画像
     */
    private void setImage(String image) {
        this.image = image;
    }

    /**
     * 贈り物
     *
     * @return 贈り物
     */
    public Map<String, Object> getPresents() {
        // Parses presents again on every call, so each call returns a new map. Text that fails to
        // parse is logged and gives null.
        Map<String, Object> result = null;
        try {
            result = new JSON2Map().object(presents);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 贈り物あるか
     *
     * @return 贈り物あるか
     */
    public Boolean hasPresents() {
        // Any non-null map counts, so an empty presents object still returns true.
        if (getPresents() != null) return true;
        return false;
    }

    /**
     * 贈り物
     *
     * @param presents 贈り物
     */
    private void setPresents(String presents) {
        this.presents = presents;
    }
}
