/*
 * Drives the stamp and gesture coupon view and the stamp card view with synthesized finger
 * MotionEvents and checks what each view reports, draws and stores. press() sends a multi-finger
 * touch, stroke() a one-finger drag, and placed() turns and moves a stamp shape so one stamp can
 * be pressed at any angle and position. Recorder implements both listener interfaces and keeps the
 * callback order and the maps it is given. drawnAt() renders a view into a bitmap to read a pixel
 * back. Several tests feed the recorded after map back into the coupon or card, then read it again
 * to check the stored history.
 */
package co.zenletor.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The stamp and gesture coupon view and the stamp card view, pressed as a finger would. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OffersViewsTest extends KitTestBase {
    /** The colour of the stand-in server's stamp.png. */
    private static final int STAMP_COLOUR = 0xFFDC1E1E;
    /** The contact points of the stand-in server's two stamp shapes. */
    private static final float[][] SHAPE_A = {{100, 100}, {160, 100}, {182, 187}};
    /**
     * Sides of SHAPE_A are about 60, 90 and 120 pixels; those of SHAPE_B are about 70, 100 and
     * 140, so the two triangles differ in size as well as shape.
     */
    private static final float[][] SHAPE_B = {{120, 80}, {120, 150}, {214, 184}};

    /** What the views report to their listener. */
    static class Recorder implements OffersCouponView.OffersCouponViewListener, OffersStampCardView.OffersStampCardViewListener {
        /**
         * Callback names in arrival order; gestureSuccess and drawStamp never add to it.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Each holds only the latest map and is never reset, so a test clears calls before a press
         * whose emptiness it checks.
         */
        Map<String, Object> before, after, gesture;
        final List<Map<String, Object>> drawn = new ArrayList<>();

        /**
         * Only the fact of the call is kept; the match result itself is dropped.
         */
        public void matchStamp(Map<String, Object> result) {
            calls.add("match");
        }

        public void releaseStamp(List<Map<String, Object>> result) {
            calls.add("release");
        }

        public void beforeStamp(Map<String, Object> result) {
            calls.add("before");
            before = result;
        }

        public void afterStamp(Map<String, Object> result) {
            calls.add("after");
            after = result;
        }

        /**
         * The canvas is ignored; only the result map is kept for checking.
         */
        public void drawStamp(Map<String, Object> result, Canvas canvas) {
            drawn.add(result);
        }

        public void gestureSuccess(Map<String, Object> result) {
            gesture = result;
        }
    }

    @Test
    public void job16_aStampPressedOnTheCouponViewIsPlacedAndApplied() throws Exception {
        OffersCoupon stampCoupon = coupon(3, true);
        Recorder recorder = new Recorder();
        OffersCouponView view = couponView(stampCoupon, recorder);

        // Rotating by 30 degrees about the origin, then shifting, puts the first finger at about
        // (186.6, 356.6).
        PointF[] fingers = placed(SHAPE_A, 30, 150, 220);
        press(view, fingers);
        assertEquals(List.of("match", "before", "after", "release"), recorder.calls);
        assertEquals(3011, ((Number) recorder.after.get("stamp_id")).intValue());
        assertEquals(301, recorder.after.get("group_id"));
        // The view must recover the 30 degree turn that placed() applied, within half a degree.
        assertEquals(30f, (Float) recorder.before.get("angle"), 0.5f);

        assertEquals(0, status(call(listener -> stampCoupon.applyWithStamp(recorder.after, listener))));
        OffersCoupon used = coupon(3, false);
        assertTrue(used.isUsed());
        assertEquals(3011, ((Number) used.getStampHistory().get("stamp_id")).intValue());
        assertEquals(701, ((Map<?, ?>) used.getStampHistory().get("image")).get("id"));

        // The centroid of the three fingers is about (213.1, 405.4), which falls inside the 500 by
        // 500 bitmap.
        assertEquals(STAMP_COLOUR, drawnAt(view, (fingers[0].x + fingers[1].x + fingers[2].x) / 3,
                (fingers[0].y + fingers[1].y + fingers[2].y) / 3));
        // One press draws the stamp once.
        assertEquals(1, recorder.drawn.size());
        assertTrue(recorder.drawn.get(0).get("url").toString().endsWith("/images/stamp.png"));

        // The status of the apply made while offline is not checked; only the history read
        // afterwards must still show image 701.
        offline();
        call(listener -> stampCoupon.applyWithStamp(recorder.after, listener));
        assertEquals(701, ((Map<?, ?>) coupon(3, false).getStampHistory().get("image")).get("id"));
        online();
        assertEquals(701, ((Map<?, ?>) coupon(3, true).getStampHistory().get("image")).get("id"));
    }

    @Test
    public void pointsMatchingNoOfferedStampGiveNothing() throws Exception {
        OffersCoupon stampCoupon = coupon(3, true);
        Recorder recorder = new Recorder();
        OffersCouponView view = couponView(stampCoupon, recorder);

        // SHAPE_A enlarged about 1.5 times about its first point gives sides of 90, 134 and 179,
        // and the test expects no callback at all.
        press(view, new PointF(100, 100), new PointF(190, 100), new PointF(223, 230));
        assertTrue(recorder.calls.isEmpty());

        // At minus 90 degrees, shifted by (200, 200), the points become (280, 80), (350, 80) and
        // (384, -14); one finger lies above the view.
        press(view, placed(SHAPE_B, -90, 200, 200));
        assertEquals(302, recorder.after.get("group_id"));
        // Only calls is cleared, and after keeps the earlier map, so the next check relies on
        // calls alone.
        recorder.calls.clear();
        press(view, placed(SHAPE_B, 0, 0, 0));
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void aGestureOverTheAreaRatioSucceedsAndOneUnderItDoesNot() {
        OffersCoupon gestureCoupon = coupon(4, true);
        Recorder recorder = new Recorder();
        OffersCouponView view = couponView(gestureCoupon, recorder);
        // A 400 by 400 view gives an area of 160000, so a ratio of 30 asks for a box of at least
        // 48000 square pixels.
        view.layout(0, 0, 400, 400);
        view.setGestureRecognitionAreaRatio(30);

        // The bounding box is 100 by 60, which is 6000 and well under the threshold.
        stroke(view, new PointF(20, 20), new PointF(120, 80));
        assertNull(recorder.gesture);

        // The box runs from (20, 20) to (380, 380), so it is 360 by 360, or 129600; that is 81
        // percent of 160000.
        stroke(view, new PointF(20, 20), new PointF(300, 200), new PointF(380, 380));
        assertEquals(360f * 360f, (Float) recorder.gesture.get("area"), 1f);
        assertEquals(81f, (Float) recorder.gesture.get("ratio"), 0.1f);
    }

    @Test
    public void job17_aStampPressedOnTheCardViewLandsOnItsGrid() throws Exception {
        OffersStampCard card = stampCard(1, true);
        Recorder recorder = new Recorder();
        OffersStampCardView view = cardView(card, recorder);

        // SHAPE_B turned by minus 45 degrees and moved by (100, 300) must land on grid 102 at x
        // 110.
        press(view, placed(SHAPE_B, -45, 100, 300));
        Map<String, Object> after = recorder.after;
        assertEquals(102, after.get("grid_id"));
        assertEquals(10021, ((Number) after.get("stamp_id")).intValue());
        assertEquals(110, after.get("x"));
        assertEquals(STAMP_COLOUR, drawnAt(view, 150, 100));

        // The card takes the angle as an int, so the recorded float angle is rounded first.
        call(listener -> card.stamp((Integer) after.get("grid_id"), (Integer) after.get("x"), (Integer) after.get("y"),
                (Integer) after.get("width"), (Integer) after.get("height"), Math.round((Float) after.get("angle")),
                ((Number) after.get("stamp_id")).intValue(), listener));
        assertEquals(102, ((Number) stampCard(1, false).getHistories().get(0).get("grid_id")).intValue());
    }

    @Test
    public void aKeepOrderCardOffersOnlyTheNextGridsStamps() throws Exception {
        OffersStampCard card = stampCard(2, true);
        Recorder recorder = new Recorder();
        OffersStampCardView view = cardView(card, recorder);

        // With keep order set, SHAPE_B is refused while grid 201 is still open, SHAPE_A then fills
        // 201, a second SHAPE_A is refused, and only then is SHAPE_B taken, for 202.
        press(view, placed(SHAPE_B, 0, 0, 0));
        assertTrue(recorder.calls.isEmpty());
        press(view, placed(SHAPE_A, 0, 0, 0));
        assertEquals(201, recorder.after.get("grid_id"));
        recorder.calls.clear();
        press(view, placed(SHAPE_A, 0, 0, 0));
        assertTrue(recorder.calls.isEmpty());
        press(view, placed(SHAPE_B, 0, 0, 0));
        assertEquals(202, recorder.after.get("grid_id"));
    }

    private OffersCouponView couponView(OffersCoupon coupon, Recorder recorder) {
        OffersCouponView view = new OffersCouponView(app);
        view.setOffersCouponViewListener(recorder);
        // The coupon is linked to the view before any press, so the view can offer that coupon's
        // stamps.
        coupon.setCouponView(view);
        return view;
    }

    private OffersStampCardView cardView(OffersStampCard card, Recorder recorder) {
        OffersStampCardView view = new OffersStampCardView(app);
        view.setOffersStampCardViewListener(recorder);
        // The view gets only the card's grids, order flag, stamp groups and histories, not the
        // card object.
        view.setCard(card.getGrids(), card.isKeepOrder(), card.getStampGroups(), card.getHistories());
        return view;
    }

    /** The colour the view draws at x, y. */
    private static int drawnAt(View view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        // Laying the view out at the bitmap's size makes view pixels map one to one onto bitmap
        // pixels; without it the view has no size to draw into.
        view.layout(0, 0, 500, 500);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(Math.round(x), Math.round(y));
    }

    /** A stamp's contact points turned by degrees and moved by dx, dy. */
    private static PointF[] placed(float[][] shape, double degrees, float dx, float dy) {
        double rad = Math.toRadians(degrees);
        PointF[] points = new PointF[shape.length];
        for (int i = 0; i < shape.length; i++) {
            // The rotation is about (0, 0), not about the shape, so a turn also moves the shape;
            // with 0 degrees and no shift the points come back as declared.
            points[i] = new PointF((float) (shape[i][0] * Math.cos(rad) - shape[i][1] * Math.sin(rad)) + dx,
                    (float) (shape[i][0] * Math.sin(rad) + shape[i][1] * Math.cos(rad)) + dy);
        }
        return points;
    }

    /** The fingers go down one by one, then lift. */
    private static void press(View view, PointF... points) {
        for (int n = 1; n <= points.length; n++) {
            // The nth finger has pointer index n - 1, which is packed into the action bits; each
            // event carries the first n points.
            int action = n == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            view.onTouchEvent(event(action, points, n));
        }
        // The lift is one ACTION_UP for the first pointer only, with no ACTION_POINTER_UP for the
        // other fingers.
        view.onTouchEvent(event(MotionEvent.ACTION_UP, points, 1));
    }

    /** One finger down at the first point, moved through the others, lifted at the last. */
    private static void stroke(View view, PointF... points) {
        // Each event in a stroke carries one pointer and no history, so the view sees only the
        // listed points.
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, new PointF[]{points[0]}, 1));
        for (int i = 1; i < points.length; i++) {
            view.onTouchEvent(event(MotionEvent.ACTION_MOVE, new PointF[]{points[i]}, 1));
        }
        view.onTouchEvent(event(MotionEvent.ACTION_UP, new PointF[]{points[points.length - 1]}, 1));
    }

    private static MotionEvent event(int action, PointF[] points, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, 0 to count - 1, and only the first count points are
            // used.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i].x;
            coords[i].y = points[i].y;
        }
        // Down time, event time, meta and button state, device id, edge flags and flags are all
        // zero, and the x and y precision are 1.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
