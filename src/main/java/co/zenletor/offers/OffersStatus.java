package co.zenletor.offers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "status" object of a server reply. A code of 0 is success; the others are listed in
 * {@link OffersKit.OffersKitStatusCode}.
 */
public class OffersStatus {
    private int code;

    protected OffersStatus(JSONObject status) throws JSONException {
        // A missing or non-numeric code throws JSONException, so no status is built without one.
        this.code = status.getInt("code");
    }

    public int getCode() {
        return code;
    }
}
