/*
 * Holds one group's detail record and converts it between three forms: a SQLite row read through a
 * Cursor, a JSON object from the server, and ContentValues for writing back to the OffersGroup
 * table. Both constructors fill the fields through private setters; a field that is never set
 * stays 0 for id and null for the rest. The table SQL and the column additions in upgradeSQLs
 * define the columns that the cursor constructor and createContentValues depend on. Images are
 * fetched on request through OffersKit.cacheImage, and the listener gets null when no URL is
 * stored.
 */
package co.zenletor.offers;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import co.zenletor.leonis.Image;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group <br/>
 * Use it for showing group detail.
 */
public class OffersGroup {
    /** Group ID */
    private int id;
    /** Group name */
    private String name;
    /** Image url of the group for top detail screen */
    private String group_image1;
    /** Image url of the group for bottom detail screen */
    private String group_image2;
    /** Phone number of the shop */
    private String phone_number;
    /** Group openings hours */
    private String opening_hours;
    /** Group address */
    private String address;
    /** Group latitude */
    private String latitude;
    /** Group longitude */
    private String longitude;
    /** Group email */
    private String email;
    /** Group twitter */
    private String twitter;
    /** Group facebook */
    private String facebook;
    /** Group website */
    private String website;
    /** Group blog */
    private String blog;
    /** Group updated */
    private String updated_at;

    /**
     * Both statements carry IF EXISTS, so neither fails when its table, groups or OffersGroup, is
     * absent.
     */
    protected static String dropTableSQL = "DROP TABLE IF EXISTS groups;DROP TABLE IF EXISTS OffersGroup;";
    /**
     * The server id is kept separate from the local autoincrement _id and is declared unique, so a
     * second row with the same id breaks the constraint. createContentValues never supplies _id,
     * which leaves it for SQLite to assign. Coordinates are stored as text, not numbers.
     */
    protected static String createTableSQL = "CREATE TABLE IF NOT EXISTS OffersGroup (_id integer primary key autoincrement not null, id integer not null unique, name text, group_image1 text, group_image2  text, phone_number  text, opening_hours text, address  text, latitude  text, longitude  text, email  text, twitter  text, facebook  text, website  text, blog  text, updated_at  text);";

    /**
     * Double-brace initialisation fills this anonymous SparseArray subclass once, when the class
     * loads, with key 6 mapped to the statements below.
     */
    protected static SparseArray<String[]> upgradeSQLs =  new SparseArray<String[]>(){{
        // These eight statements add address through blog. Those are the columns createTableSQL
        // declares beyond id, name, the two images, phone_number, opening_hours and updated_at, so
        // a table created without them ends up with the same columns as a new one.
        String sqls6[] = {"ALTER TABLE OffersGroup ADD COLUMN address TEXT;",
                "ALTER TABLE OffersGroup ADD COLUMN latitude TEXT;",
                "ALTER TABLE OffersGroup ADD COLUMN longitude TEXT;",
                "ALTER TABLE OffersGroup ADD COLUMN email TEXT;",
                "ALTER TABLE OffersGroup ADD COLUMN twitter TEXT;",
                "ALTER TABLE OffersGroup ADD COLUMN facebook TEXT;",
                "ALTER TABLE OffersGroup ADD COLUMN website TEXT;",
                "ALTER TABLE OffersGroup ADD COLUMN blog TEXT;"
        };
        put(6, sqls6);
    }};


    /**
     * Reads the row the cursor is positioned on. Every column looked up below must exist in the
     * result set, because getColumnIndex returns -1 for a missing name. A NULL id becomes 0 and a
     * NULL text column becomes null, so a row maps back to the field values createContentValues
     * wrote.
     */
    protected OffersGroup(Cursor cursor) {
        this.setId (cursor.isNull(cursor.getColumnIndex("id")) ? 0 : cursor.getInt (cursor.getColumnIndex("id")));
        this.setName (cursor.isNull(cursor.getColumnIndex("name")) ? null : cursor.getString(cursor.getColumnIndex("name")));
        this.setGroupImage1 (cursor.isNull(cursor.getColumnIndex("group_image1")) ? null : cursor.getString(cursor.getColumnIndex("group_image1")));
        this.setGroupImage2 (cursor.isNull(cursor.getColumnIndex("group_image2")) ? null : cursor.getString(cursor.getColumnIndex("group_image2")));
        this.setPhoneNumber (cursor.isNull(cursor.getColumnIndex("phone_number")) ? null : cursor.getString(cursor.getColumnIndex("phone_number")));
        this.setOpeningHours(cursor.isNull(cursor.getColumnIndex("opening_hours")) ? null : cursor.getString(cursor.getColumnIndex("opening_hours")));
        this.setAddress(cursor.isNull(cursor.getColumnIndex("address")) ? null : cursor.getString(cursor.getColumnIndex("address")));
        this.setLatitude(cursor.isNull(cursor.getColumnIndex("latitude")) ? null : cursor.getString(cursor.getColumnIndex("latitude")));
        this.setLongitude(cursor.isNull(cursor.getColumnIndex("longitude")) ? null : cursor.getString(cursor.getColumnIndex("longitude")));
        this.setEmail(cursor.isNull(cursor.getColumnIndex("email")) ? null : cursor.getString(cursor.getColumnIndex("email")));
        this.setTwitter(cursor.isNull(cursor.getColumnIndex("twitter")) ? null : cursor.getString(cursor.getColumnIndex("twitter")));
        this.setFacebook(cursor.isNull(cursor.getColumnIndex("facebook")) ? null : cursor.getString(cursor.getColumnIndex("facebook")));
        this.setWebsite(cursor.isNull(cursor.getColumnIndex("website")) ? null : cursor.getString(cursor.getColumnIndex("website")));
        this.setBlog(cursor.isNull(cursor.getColumnIndex("blog")) ? null : cursor.getString(cursor.getColumnIndex("blog")));

        this.setUpdatedAt (cursor.isNull(cursor.getColumnIndex("updated_at")) ? null : cursor.getString(cursor.getColumnIndex("updated_at")));
    }

    /**
     * Only keys present in the object are applied, so a missing key leaves its field at its
     * default, and an explicit JSON null also gives null. getString coerces non-string values; for
     * example, a numeric latitude 35.6 is stored as the text "35.6".
     */
    protected OffersGroup(JSONObject object) {
        try {
            // id is read first with getInt, which accepts a number or a numeric string such as
            // "12" and throws JSONException for anything else. The catch below then skips every
            // later field, so they all stay null.
            if (object.has("id")             ) this.setId             (                                       object.getInt("id")             );
            if (object.has("name")           ) this.setName           (object.isNull("name"           ) ? null : object.getString("name")           );
            if (object.has("group_image1")   ) this.setGroupImage1    (object.isNull("group_image1"   ) ? null : object.getString("group_image1")   );
            if (object.has("group_image2")   ) this.setGroupImage2    (object.isNull("group_image2"   ) ? null : object.getString("group_image2")   );
            if (object.has("phone_number")   ) this.setPhoneNumber    (object.isNull("phone_number"   ) ? null : object.getString("phone_number")   );
            if (object.has("address")        ) this.setAddress        (object.isNull("address"   ) ? null : object.getString("address")   );
            if (object.has("latitude")       ) this.setLatitude       (object.isNull("latitude"   ) ? null : object.getString("latitude")   );
            if (object.has("longitude")      ) this.setLongitude      (object.isNull("longitude"   ) ? null : object.getString("longitude")   );
            if (object.has("email")          ) this.setEmail          (object.isNull("email"   ) ? null : object.getString("email")   );
            if (object.has("twitter")        ) this.setTwitter        (object.isNull("twitter"   ) ? null : object.getString("twitter")   );
            if (object.has("facebook")       ) this.setFacebook       (object.isNull("facebook"   ) ? null : object.getString("facebook")   );
            if (object.has("website")        ) this.setWebsite        (object.isNull("website"   ) ? null : object.getString("website")   );
            if (object.has("blog")           ) this.setBlog           (object.isNull("blog"   ) ? null : object.getString("blog")   );
            if (object.has("opening_hours")  ) this.setOpeningHours   (object.isNull("opening_hours"   ) ? null : object.getString("opening_hours")   );

            if (object.has("updated_at"     )) this.setUpdatedAt      (object.isNull("updated_at"     ) ? null : object.getString("updated_at")     );
        } catch (JSONException e) {
            // A failure is only logged. The constructor still returns an object holding whatever
            // fields were set before the failing key.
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
    public String getGroupImage1() {
        return group_image1;
    }
    private void setGroupImage1(String group_image1) { this.group_image1 = group_image1;    }
    /**
     * An empty or null URL calls onDone at once with a null bitmap, on the caller's thread.
     * Otherwise the URL, view and listener are passed to OffersKit.cacheImage, which decides how
     * and when the listener is called.
     */
    public void groupImage1Bitmap(View view, Image.ImageListener listener) {
        if (TextUtils.isEmpty(group_image1)) {
            listener.onDone(view, null);
        } else {
            OffersKit.cacheImage.getBitmap(group_image1, view, listener);
        }
    }

    public String getGroupImage2() {
        return group_image2;
    }
    private void setGroupImage2(String group_image2) {
        this.group_image2 = group_image2;
    }
    /**
     * Same flow as groupImage1Bitmap, using the bottom image URL.
     */
    public void groupImage2Bitmap(View view, Image.ImageListener listener) {
        if (TextUtils.isEmpty(group_image2)) {
            listener.onDone(view, null);
        } else {
            OffersKit.cacheImage.getBitmap(group_image2, view, listener);
        }
    }


    public String getPhoneNumber() {
        return phone_number;
    }
    private void setPhoneNumber(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getAddress() {
        return address;
    }
    private void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }
    private void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }
    private void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getEmail() {
        return email;
    }
    private void setEmail(String email) {
        this.email = email;
    }

    public String getTwitter() {
        return twitter;
    }
    private void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getFacebook() {
        return facebook;
    }
    private void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getWebsite() {
        return website;
    }
    private void setWebsite(String website) {
        this.website = website;
    }

    public String getBlog() {
        return blog;
    }
    private void setBlog(String blog) {
        this.blog = blog;
    }

    public String getOpeningHours() {
        return opening_hours;
    }
    private void setOpeningHours(String opening_hours) {
        this.opening_hours = opening_hours;
    }

    public String getUpdatedAt() {
        return updated_at;
    }
    private void setUpdatedAt(String updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * Builds the column values for writing this group. Every column except _id gets a key, so
     * SQLite assigns _id and a null field is written as NULL. id is always written, as 0 when it
     * was never set, and the unique constraint accepts that value for only one row.
     */
    protected ContentValues createContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", this.getId());
        if (this.getName() == null) {
            values.putNull("name");
        }else {
            values.put("name", this.getName());
        }
        if (this.getGroupImage1() == null) {
            values.putNull("group_image1");
        }else {
            values.put("group_image1", this.getGroupImage1());
        }
        if (this.getGroupImage2() == null) {
            values.putNull("group_image2");
        }else {
            values.put("group_image2", this.getGroupImage2());
        }
        if (this.getPhoneNumber() == null) {
            values.putNull("phone_number");
        }else {
            values.put("phone_number", this.getPhoneNumber());
        }
        if (this.getAddress() == null) {
            values.putNull("address");
        }else {
            values.put("address", this.getAddress());
        }
        if (this.getLatitude() == null) {
            values.putNull("latitude");
        }else {
            values.put("latitude", this.getLatitude());
        }
        if (this.getLongitude() == null) {
            values.putNull("longitude");
        }else {
            values.put("longitude", this.getLongitude());
        }
        if (this.getEmail() == null) {
            values.putNull("email");
        }else {
            values.put("email", this.getEmail());
        }
        if (this.getTwitter() == null) {
            values.putNull("twitter");
        }else {
            values.put("twitter", this.getTwitter());
        }
        if (this.getFacebook() == null) {
            values.putNull("facebook");
        }else {
            values.put("facebook", this.getFacebook());
        }
        if (this.getWebsite() == null) {
            values.putNull("website");
        }else {
            values.put("website", this.getWebsite());
        }
        if (this.getBlog() == null) {
            values.putNull("blog");
        }else {
            values.put("blog", this.getBlog());
        }
        if (this.getOpeningHours() == null) {
            values.putNull("opening_hours");
        }else {
            values.put("opening_hours", this.getOpeningHours());
        }
        if (this.getUpdatedAt() == null) {
            values.putNull("updated_at");
        }else {
            values.put("updated_at", this.getUpdatedAt());
        }
        return values;
    }
}
