// Stand-in for the platform library's gesture recogniser, written from its callers in this
// project (OffersCouponView).
package co.zenletor.leonis;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Recognises a single stroke (first finger down to ACTION_UP) whose bounding box reaches a set
 * area, given in square pixels or as a percentage of the view's area.
 */
public class Gesture {

    public interface GestureListener {
        void gestureSuccess(Map<String, Object> result);
    }

    private final View view;
    private GestureListener listener;
    private float area;
    private boolean percent;

    private boolean tracking;
    private int pointerId;
    private float minX, minY, maxX, maxY;

    public Gesture(Context context, View view) {
        this.view = view;
    }

    public void setGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    /** Threshold in square pixels as currently set ("%" is evaluated against the view's size). */
    public float getArea() {
        return percent ? area / 100f * viewArea() : area;
    }

    /** Threshold in square pixels. */
    @Deprecated
    public void setArea(float area) {
        this.area = area;
        this.percent = false;
    }

    /** With unit "%", a percentage of the view's area; any other unit means square pixels. */
    public void setArea(float ratio, String unit) {
        this.area = ratio;
        this.percent = "%".equals(unit);
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                pointerId = event.getPointerId(0);
                minX = maxX = event.getX(0);
                minY = maxY = event.getY(0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    int index = event.findPointerIndex(pointerId);
                    if (index >= 0) {
                        for (int h = 0; h < event.getHistorySize(); h++) {
                            include(event.getHistoricalX(index, h), event.getHistoricalY(index, h));
                        }
                        include(event.getX(index), event.getY(index));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    tracking = false;
                    if (event.getPointerId(0) == pointerId) include(event.getX(0), event.getY(0));
                    finish();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void include(float x, float y) {
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    private void finish() {
        float box = (maxX - minX) * (maxY - minY);
        if (box <= 0f || box < getArea() || listener == null) return;
        float total = viewArea();
        Map<String, Object> result = new HashMap<>();
        result.put("area", box);
        result.put("ratio", total > 0f ? box / total * 100f : 0f);
        listener.gestureSuccess(result);
    }

    private float viewArea() {
        return view == null ? 0f : (float) view.getWidth() * view.getHeight();
    }
}
