package co.zenletor.offers;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offer
 * <pre>
 * This class include other object, which is identified by the offer type.
 * </pre>
 *
 */
public class OffersOffer {
    /** Offer id */
    private int id;
    /** Offer type which to check its */
    private String offer_type;
    /** OffersOffer's updated time */
    private String updated_at;

    /** Offer object, which is identified by {@link #offer_type} */
    private Object object;

    protected static String dropTableSQL = "DROP TABLE IF EXISTS OffersOffer;";
    /**
     * A row is identified by the pair (id, offer_type), so one id may appear under different offer
     * types. offer_type and updated_at are NOT NULL. There is no IF NOT EXISTS, so this may only
     * run when the table is absent.
     */
    protected static String createTableSQL = "CREATE TABLE OffersOffer (_id integer primary key autoincrement not null, id integer not null, offer_type  text not null, updated_at  text not null, UNIQUE(id, offer_type));";

    /**
     * This table has no column upgrades.
     */
    protected static SparseArray<String[]> upgradeSQLs =  new SparseArray<String[]>(){};


    /**
     * Only id, offer_type and updated_at are stored, so an offer read back has a null object until
     * setObject is called.
     */
    protected OffersOffer(Cursor cursor) {
        this.setId        (cursor.isNull(cursor.getColumnIndex("id"        )) ? 0 : cursor.getInt    (cursor.getColumnIndex("id"        )));
        this.setOfferType (cursor.isNull(cursor.getColumnIndex("offer_type")) ? null : cursor.getString (cursor.getColumnIndex("offer_type" )));
        this.setUpdatedAt (cursor.isNull(cursor.getColumnIndex("updated_at")) ? null : cursor.getString (cursor.getColumnIndex("updated_at")));
    }

    protected OffersOffer(JSONObject object) {
        try {
            // optInt gives 0 for a missing or non-numeric id and does not throw, so offer_type and
            // updated_at are still read.
            if (object.has("id" )        ) this.setId        (object.optInt("id", 0));
            if (object.has("offer_type" )) this.setOfferType (object.isNull("offer_type" ) ? null : object.getString("offer_type" ));
            if (object.has("updated_at" )) this.setUpdatedAt (object.isNull("updated_at" ) ? null : object.getString("updated_at" ));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get id
     * @return Offer Id
     */
    public int getId() {
        return id;
    }

    protected void setId( int id) { this.id = id;  }

    /**
     * Get offer type
     * @return type of offer
     */
    public String getOfferType() {
        return offer_type;
    }

    protected void setOfferType( String offer_type) {
        this.offer_type = offer_type;
    }

    /**
     * Get updated time of offer
     * @return timestamp
     */
    public String getUpdatedAt() {
        return updated_at;
    }

    protected void setUpdatedAt( String updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * Get another object, which is identified by {@link #getOfferType()}
     * @return another object
     */
    public Object getObject() {
        return object;
    }

    protected void setObject(Object object) {
        this.object = object;
    }

    /**
     * The object is not persisted. A null offer_type or updated_at is put as-is and breaks the NOT
     * NULL columns on insert.
     */
    protected ContentValues createContentValues() {
        ContentValues values = new ContentValues();
        values.put("id" , this.getId());
        values.put("offer_type" , this.getOfferType());
        values.put("updated_at" , this.getUpdatedAt());
        return values;
    }
}
