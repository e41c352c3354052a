/*
 * Shows a coupon's stamp card and turns the base stamp view's events into coupon-level events that
 * carry the stamp's group id. setCouponId loads the locally stored coupon, and setGroups(groups,
 * histories) reshapes its histories and stamp groups into the key layout the base view expects,
 * offering only stamps of groups with no history yet. When a stamp lands, afterStamp appends a
 * history to the shared history list, rebuilds the stamps so that group drops out, then reports to
 * the listener. Touches feed both the stamp view and a gesture recognizer.
 */
package co.zenletor.offers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import co.zenletor.leonis.Gesture;
import co.zenletor.leonis.LCast;
import co.zenletor.leonis.LeonisStampView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OffersCouponView extends LeonisStampView implements LeonisStampView.LeonisStampViewListener, Gesture.GestureListener {
    private int coupon_id;
    private Gesture gesture;
    private OffersCouponViewListener viewListener;
    /**
     * Raw stamp groups from the coupon; each has an id and a stamps list, read by setGroups and
     * stamp2group.
     */
    List<Map<String, Object>> offersStampGroups;
    /**
     * Histories in the coupon's raw layout (group_id, nested image.original.url, imageData), not
     * the layout given to setHistories; afterStamp appends to this same list.
     */
    List<Map<String, Object>> offersStampHistories;

    public interface OffersCouponViewListener extends LeonisStampViewListener {
        void matchStamp(Map<String, Object> result);
        void releaseStamp(List<Map<String, Object>> result);
        void beforeStamp(Map<String, Object> result);
        void afterStamp(Map<String, Object> result);
        void drawStamp(Map<String, Object> result, Canvas canvas);
        void gestureSuccess(Map<String, Object> result);
    }

    /**
     * The view registers itself as both stamp listener and gesture listener, so the callback
     * methods below receive the events and can forward them.
     */
    public OffersCouponView(Context context) {
        super(context);
        this.setStampViewListener(this);
        this.gesture = new Gesture(context, this);
        this.gesture.setGestureListener(this);
    }

    public void setOffersCouponViewListener(OffersCouponViewListener offersCouponViewListener) {
        viewListener = offersCouponViewListener;
    }

    protected void setCouponId(int coupon_id) {
        this.coupon_id = coupon_id;
        syncCoupon();
    }

    /**
     * Replaces the in-memory history list with at most one history, the coupon's stored
     * getStampHistory.
     */
    protected void syncCoupon() {
        OffersCoupon coupon = OffersKit.getInstance().localCoupon(coupon_id);

        offersStampGroups = coupon.getStampGroups();
        offersStampHistories = new ArrayList<>();
        Map<String, Object> stampHistory = coupon.getStampHistory();
        if (stampHistory != null) {
            offersStampHistories.add(coupon.getStampHistory());
        }
        setGroups(offersStampGroups, offersStampHistories);
    }

    /**
     * Searches every group's stamps, comparing ids as parsed text; returns 0 when no group holds
     * the stamp, and beforeStamp and afterStamp then report that 0.
     */
    private int stamp2group(int stamp_id) {
        for (Map<String, Object> group : offersStampGroups) {
            List<Map<String, Object>> stamps = (List<Map<String, Object>>) group.get("stamps");
            for (Map<String, Object> stamp : stamps) {
                if (Integer.parseInt(stamp.get("id").toString()) == stamp_id) {
                    return Integer.parseInt(group.get("id").toString());
                }
            }
        }
        return 0;
    }


    private Map<String, Object> stamp2Map(int stamp_id) {
        for (Map<String, Object> group: offersStampGroups) {
            List<Map<String, Object>> stamps = (List<Map<String, Object>>) group.get("stamps");
            for (Map<String, Object> stamp: stamps) {
                if (Integer.parseInt(stamp.get("id").toString()) == stamp_id) return stamp;
            }
        }
        return null;
    }

    /**
     * Converts each history for the base view: stamp_id, position, size, angle and stamped_at are
     * copied, image.original.url becomes url and imageData becomes image. For example,
     * {image:{original:{url:u}}, imageData:b} yields {url:u, image:b}.
     */
    private void setGroups(List<Map<String, Object>> groups,  List<Map<String, Object>> histories) {
        // histories
        List<Map<String, Object>> new_histories = new ArrayList<>();
        for (int i = 0; i < histories.size(); i++) {
            Map<String, Object> history = histories.get(i);
            Map<String, Object> new_history = new HashMap<>();
            new_history.put("stamp_id", history.get("stamp_id"));
            new_history.put("url", LCast.map(LCast.map(history.get("image"), String.class, Object.class).get("original"), String.class, Object.class).get("url"));
            new_history.put("image", history.get("imageData"));
            new_history.put("x", history.get("x"));
            new_history.put("y", history.get("y"));
            new_history.put("width", history.get("width"));
            new_history.put("height", history.get("height"));
            new_history.put("angle", history.get("angle"));
            new_history.put("stamped_at", history.get("stamped_at"));
            new_histories.add(new_history);
        }
        // The raw list must be stored before setGroups(groups) runs, because its completed-group
        // check reads offersStampHistories.
        offersStampHistories = histories;
        setHistories(new_histories);
        setGroups(groups);
    }
    private void setGroups(List<Map<String, Object>> groups) {
        if (groups == null) {
            offersStampGroups = new ArrayList<>();
        } else {
            offersStampGroups = groups;
        }

        List<Map<String, Object>> allStamps = new ArrayList<>();
        for (Map<String, Object> group : offersStampGroups) {

            // A group counts as completed as soon as any history names its id, so all its stamps
            // are withheld. With group 1 holding stamps 10 and 11, group 2 holding stamp 20, and
            // one history in group 1, only stamp 20 is passed on.
            boolean completed = false;
            for (Map<String, Object> history : offersStampHistories) {
                int group_id = Integer.parseInt(history.get("group_id").toString());
                if (Integer.parseInt(group.get("id").toString()) == group_id) {
                    completed = true;
                    break;
                }
            }
            if (completed) continue;

            allStamps.addAll(LCast.listMap(group.get("stamps"), String.class, Object.class));
        }

        List<Map<String, Object>> new_stamps = new ArrayList<>();
        for (Map<String, Object> stamp : allStamps) {
            Map<String, Object> new_stamp = new HashMap<>();

            new_stamp.put("stamp_id", stamp.get("id"));

            List<Map<String, Object>> coordinates = LCast.listMap(stamp.get("coordinates"), String.class, Object.class);
            List<PointF> new_coordinates = new ArrayList<>();
            for (Map<String, Object> coordinate : coordinates) {
                // Each coordinate is parsed through its text, so numbers and numeric strings both
                // work.
                float x = Float.parseFloat(coordinate.get("x").toString());
                float y = Float.parseFloat(coordinate.get("y").toString());
                PointF point = new PointF(x, y);
                new_coordinates.add(point);
            }
            new_stamp.put("coordinates", new_coordinates);
            new_stamp.put("tolerance", stamp.get("tolerance"));
            // url, width and height come from image.original, and x and y from image_offset.
            new_stamp.put("url", LCast.map(LCast.map(stamp.get("image"), String.class, Object.class).get("original"), String.class, Object.class).get("url"));
            new_stamp.put("image", stamp.get("imageData"));
            new_stamp.put("x", LCast.map(stamp.get("image_offset"), String.class, Object.class).get("x"));
            new_stamp.put("y", LCast.map(stamp.get("image_offset"), String.class, Object.class).get("y"));
            new_stamp.put("width", LCast.map(LCast.map(stamp.get("image"), String.class, Object.class).get("original"), String.class, Object.class).get("width"));
            new_stamp.put("height", LCast.map(LCast.map(stamp.get("image"), String.class, Object.class).get("original"), String.class, Object.class ).get("height"));
            new_stamps.add(new_stamp);
        }
        setStamps(new_stamps);
    }

    public float getArea() {
        return this.gesture.getArea();
    }

    @Deprecated
    public void setArea(float area) {
        this.gesture.setArea(area);
    }

    /**
     * Passes the value with a "%" unit tag, unlike the deprecated setArea, which passes it alone.
     */
    public void setGestureRecognitionAreaRatio(float ratio) {
        this.gesture.setArea(ratio, "%");
    }

    /**
     * Both the stamp view and the gesture recognizer see every event, and true is returned
     * whatever super returns, so the view keeps receiving the rest of the touch sequence.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        this.gesture.onTouchEvent(event);
        return true;
    }

    /**
     * This and the other forwarding callbacks drop the event when no listener is set.
     */
    public void matchStamp(Map<String, Object> result) {
        if (this.viewListener != null) this.viewListener.matchStamp(result);
    }

    public void releaseStamp(List<Map<String, Object>> result) {
        if (this.viewListener != null) this.viewListener.releaseStamp(result);
    }

    public void beforeStamp(Map<String, Object> result) {
        // beforeStamp: { stamp_id, x, y, width, height, angle }
        int stamp_id = Integer.parseInt(result.get("stamp_id").toString());
        // The result is rebuilt with group_id added, copying only the listed keys.
        int group_id = stamp2group(stamp_id);

        Map<String, Object> new_result = new HashMap<>();
        new_result.put("stamp_id", result.get("stamp_id"));
        new_result.put("group_id", group_id);
        new_result.put("x", result.get("x"));
        new_result.put("y", result.get("y"));
        new_result.put("width", result.get("width"));
        new_result.put("height", result.get("height"));
        new_result.put("angle", result.get("angle"));

        if (this.viewListener != null) this.viewListener.beforeStamp(new_result);
    }

    public void afterStamp(Map<String, Object> result) {
        // result: { stamp_id, x, y, width, height, angle, image, url }
        // afterStamp: { stamp_id, x, y, width, height, angle, group_id, stamped_at }
        Date currentDate = OffersKit.getServerDate();
        String stamped_at = OffersKit.simpleDateFormat.format(currentDate);

        int stamp_id = Integer.parseInt(result.get("stamp_id").toString());
        int group_id = stamp2group(stamp_id);

        // histories
        List<Map<String, Object>> new_histories = this.offersStampHistories;
        Map<String, Object> new_history = new HashMap<>();
        new_history.put("stamp_id", result.get("stamp_id"));
        new_history.put("x", result.get("x"));
        new_history.put("y", result.get("y"));
        new_history.put("width", result.get("width"));
        new_history.put("height", result.get("height"));
        new_history.put("angle", result.get("angle"));
        new_history.put("group_id", group_id);
        Map<String, Object> new_image = new HashMap<>();
        Map<String, Object> new_image_original = new HashMap<>();
        new_image_original.put("url", result.get("url"));
        new_image.put("original", new_image_original);
        new_history.put("image", new_image);
        new_history.put("imageData", result.get("image"));
        new_history.put("stamped_at", stamped_at);
        new_histories.add(new_history);
        // Rebuilding after the append removes the stamped group's remaining stamps from the view,
        // since setGroups skips groups that have a history.
        this.setGroups(this.offersStampGroups, new_histories);

        Map<String, Object> new_result = new HashMap<>();
        new_result.put("stamp_id", result.get("stamp_id"));
        new_result.put("group_id", group_id);
        new_result.put("x", result.get("x"));
        new_result.put("y", result.get("y"));
        new_result.put("width", result.get("width"));
        new_result.put("height", result.get("height"));
        new_result.put("angle", result.get("angle"));
        new_result.put("stamped_at", stamped_at);
        if (this.viewListener != null) this.viewListener.afterStamp(new_result);
    }

    public void gestureSuccess(Map<String, Object> result) {
        if (this.viewListener != null) this.viewListener.gestureSuccess(result);
    }

    public void drawStamp(Map<String, Object> result, Canvas canvas) {
        if (this.viewListener != null) this.viewListener.drawStamp(result, canvas);
    }
}
