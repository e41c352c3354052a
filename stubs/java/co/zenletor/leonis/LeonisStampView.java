// Stand-in for the platform library's stamp view, written from its callers in this project
// (OffersCouponView, OffersStampCardView).
package co.zenletor.leonis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws placed stamps (histories) and recognises a multi-touch stamp press: the pressed pointers
 * match an offered stamp when their pairwise distances equal those of the stamp's contact points
 * within its tolerance, for some one-to-one assignment of pointers to points.
 */
public class LeonisStampView extends View {

    public interface LeonisStampViewListener {
        void matchStamp(Map<String, Object> result);
        void releaseStamp(List<Map<String, Object>> result);
        void beforeStamp(Map<String, Object> result);
        void afterStamp(Map<String, Object> result);
        void drawStamp(Map<String, Object> result, Canvas canvas);
    }

    /** When set, the current touch points are drawn on top. */
    protected boolean debug;

    private LeonisStampViewListener listener;
    private List<Map<String, Object>> stamps = new ArrayList<>();
    private List<Map<String, Object>> histories = new ArrayList<>();
    private final List<Map<String, Object>> pressMatched = new ArrayList<>();
    private final Set<String> pressMatchedIds = new HashSet<>();
    private final List<PointF> touches = new ArrayList<>();
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint debugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LeonisStampView(Context context) {
        super(context);
        shapePaint.setColor(Color.RED);
        shapePaint.setStyle(Paint.Style.FILL);
        debugPaint.setColor(Color.BLUE);
        debugPaint.setStyle(Paint.Style.STROKE);
        debugPaint.setStrokeWidth(3f);
    }

    public void setStampViewListener(LeonisStampViewListener listener) {
        this.listener = listener;
    }

    public void setStamps(List<Map<String, Object>> stamps) {
        this.stamps = stamps == null ? new ArrayList<>() : new ArrayList<>(stamps);
        invalidate();
    }

    public void setHistories(List<Map<String, Object>> histories) {
        this.histories = histories == null ? new ArrayList<>() : new ArrayList<>(histories);
        invalidate();
    }

    // Default callbacks: hand over to the listener, if any. Subclasses may override.

    public void matchStamp(Map<String, Object> result) {
        if (listener != null) listener.matchStamp(result);
    }

    public void releaseStamp(List<Map<String, Object>> result) {
        if (listener != null) listener.releaseStamp(result);
    }

    public void beforeStamp(Map<String, Object> result) {
        if (listener != null) listener.beforeStamp(result);
    }

    public void afterStamp(Map<String, Object> result) {
        if (listener != null) listener.afterStamp(result);
    }

    public void drawStamp(Map<String, Object> result, Canvas canvas) {
        if (listener != null) listener.drawStamp(result, canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Map<String, Object> history : new ArrayList<>(histories)) {
            Bitmap bitmap = history.get("image") instanceof Bitmap b ? b : null;
            float w = num(history.get("width"), 0f);
            float h = num(history.get("height"), 0f);
            if (bitmap != null) {
                if (w <= 0f) w = bitmap.getWidth();
                if (h <= 0f) h = bitmap.getHeight();
            }
            if (w > 0f && h > 0f) {
                // x, y are the top-left corner of the image's rectangle; it turns about its centre.
                float x = num(history.get("x"), 0f), y = num(history.get("y"), 0f);
                canvas.save();
                canvas.rotate(num(history.get("angle"), 0f), x + w / 2f, y + h / 2f);
                RectF dst = new RectF(x, y, x + w, y + h);
                if (bitmap != null) canvas.drawBitmap(bitmap, null, dst, imagePaint);
                else canvas.drawOval(dst, shapePaint);
                canvas.restore();
            }
            drawStamp(history, canvas);
        }
        if (debug) {
            for (PointF p : touches) canvas.drawCircle(p.x, p.y, 40f, debugPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) resetPress();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE: {
                touches.clear();
                for (int i = 0; i < event.getPointerCount(); i++) {
                    touches.add(new PointF(event.getX(i), event.getY(i)));
                }
                tryMatch(new ArrayList<>(touches));
                if (debug) invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                List<Map<String, Object>> matched = new ArrayList<>(pressMatched);
                resetPress();
                touches.clear();
                if (debug) invalidate();
                if (!matched.isEmpty()) releaseStamp(matched);
                break;
            }
            default:
                break;
        }
        return true;
    }

    private void resetPress() {
        pressMatched.clear();
        pressMatchedIds.clear();
    }

    /** Tries the offered stamps in order; fires the callbacks for the first match and stops. */
    private void tryMatch(List<PointF> pressed) {
        for (Map<String, Object> stamp : new ArrayList<>(stamps)) {
            String id = String.valueOf(stamp.get("stamp_id"));
            if (pressMatchedIds.contains(id)) continue;
            List<PointF> points = points(stamp.get("coordinates"));
            if (points.size() != pressed.size()) continue;
            int[] assign = new int[pressed.size()];
            boolean[] used = new boolean[points.size()];
            if (!assign(pressed, points, num(stamp.get("tolerance"), 0f), assign, used, 0)) continue;

            pressMatched.add(stamp);
            pressMatchedIds.add(id);
            fire(stamp, pressed, points, assign);
            return;
        }
    }

    private void fire(Map<String, Object> stamp, List<PointF> pressed, List<PointF> points, int[] assign) {
        double angle = 0;
        if (pressed.size() >= 2) {
            PointF p0 = pressed.get(0), p1 = pressed.get(1);
            PointF s0 = points.get(assign[0]), s1 = points.get(assign[1]);
            if (!(s0.x == s1.x && s0.y == s1.y) && !(p0.x == p1.x && p0.y == p1.y)) {
                angle = Math.toDegrees(Math.atan2(p1.y - p0.y, p1.x - p0.x)
                        - Math.atan2(s1.y - s0.y, s1.x - s0.x));
                while (angle > 180) angle -= 360;
                while (angle <= -180) angle += 360;
            }
        }
        float cx = 0f, cy = 0f;
        for (PointF p : pressed) { cx += p.x; cy += p.y; }
        cx /= pressed.size();
        cy /= pressed.size();
        // The stamp's x, y is the offset from the press centre to its image's top-left corner.
        float x = cx + num(stamp.get("x"), 0f);
        float y = cy + num(stamp.get("y"), 0f);

        matchStamp(stamp);

        Map<String, Object> before = new HashMap<>();
        before.put("stamp_id", stamp.get("stamp_id"));
        before.put("x", x);
        before.put("y", y);
        before.put("width", stamp.get("width"));
        before.put("height", stamp.get("height"));
        before.put("angle", (float) angle);
        Map<String, Object> after = new HashMap<>(before);
        after.put("image", stamp.get("image"));
        after.put("url", stamp.get("url"));
        beforeStamp(before);

        // Recorded before afterStamp, so a setHistories from inside the callback replaces it
        // rather than being followed by a duplicate.
        histories.add(new HashMap<>(after));
        invalidate();
        afterStamp(after);
    }

    /** Backtracking search for a one-to-one assignment of pressed pointers to stamp points. */
    private static boolean assign(List<PointF> pressed, List<PointF> points, float tolerance,
                                  int[] assign, boolean[] used, int i) {
        if (i == pressed.size()) return true;
        for (int k = 0; k < points.size(); k++) {
            if (used[k]) continue;
            boolean ok = true;
            for (int j = 0; j < i && ok; j++) {
                float dp = dist(pressed.get(i), pressed.get(j));
                float ds = dist(points.get(k), points.get(assign[j]));
                ok = Math.abs(dp - ds) <= tolerance;
            }
            if (!ok) continue;
            used[k] = true;
            assign[i] = k;
            if (assign(pressed, points, tolerance, assign, used, i + 1)) return true;
            used[k] = false;
        }
        return false;
    }

    private static float dist(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    private static List<PointF> points(Object value) {
        List<PointF> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object o : list) if (o instanceof PointF p) out.add(p);
        }
        return out;
    }

    /** Lenient number: accepts Number, String or anything whose toString parses; else fallback. */
    private static float num(Object value, float fallback) {
        if (value == null) return fallback;
        if (value instanceof Number n) return n.floatValue();
        try {
            return Float.parseFloat(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
