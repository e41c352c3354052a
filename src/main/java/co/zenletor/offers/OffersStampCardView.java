/*
 * Drives a stamp card on top of LeonisStampView. setCard takes the card's grids, stamp groups and
 * stamp histories in their nested server shape and flattens them. It hands the superclass the past
 * stamps through setHistories and the stamps still allowed through setStamps. Which stamps are
 * allowed depends on keepOrder: either only the group of the grid after the last stamped one, or
 * every group not yet stamped. When a stamp lands, beforeStamp and afterStamp snap it to its
 * grid's rectangle, and afterStamp appends a history and calls setCard again so the allowed stamps
 * advance; results go to the optional OffersStampCardViewListener.
 */
package co.zenletor.offers;

import android.content.Context;
import android.graphics.PointF;

import co.zenletor.leonis.LCast;
import co.zenletor.leonis.LeonisStampView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OffersStampCardView extends LeonisStampView {

    /**
     * Raw group maps, each with an "id" and a "stamps" list; setGroups replaces a null list with
     * an empty one, so it is not null after that call.
     */
    List<Map<String, Object>> offersStampCardGroups = new ArrayList<Map<String, Object>>();
    /**
     * Raw history maps in the server shape, including "grid_id"; afterStamp appends to this same
     * list object.
     */
    List<Map<String, Object>> offersStampCardHistories = new ArrayList<Map<String, Object>>();
    boolean keepOrder = false;
    /**
     * In keepOrder mode, the grid and group that the next stamp goes to, as chosen by setGroups; 0
     * when the card is full or keepOrder is off.
     */
    int grid_id = 0;
    int group_id = 0;
    /**
     * Grid maps with "id", "stamp_group_id" and the rectangle "x", "y", "width", "height"; when
     * keepOrder is set, list order is the stamping order.
     */
    List<Map<String, Object>> grids = new ArrayList<Map<String, Object>>();
    private OffersStampCardViewListener viewListener;

    public interface OffersStampCardViewListener extends LeonisStampViewListener {
        void matchStamp(Map<String, Object> result);
        void releaseStamp(List<Map<String, Object>> result);
        void beforeStamp(Map<String, Object> result);
        void afterStamp(Map<String, Object> result);
    }

    public OffersStampCardView(Context context) {
        super(context);

        // Copies the kit-wide debug flag into the superclass once, at construction.
        super.debug = OffersKit.debug;
    }

    public void setOffersStampCardViewListener(OffersStampCardViewListener viewListener) {
        this.viewListener = viewListener;
    }

    protected void reset() {

    }

    /**
     * Each history is flattened to the keys the superclass reads: the image URL comes from
     * image.original.url and the decoded image from imageData. setGrid must run first and the raw
     * histories must be stored before setGroups, because setGroups reads both.
     */
    public void setCard(List<Map<String, Object>> grids, boolean keepOrder, List<Map<String, Object>> groups, List<Map<String, Object>> histories) {
        setGrid(grids, keepOrder);

        List<Map<String, Object>> new_histories = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> history : histories) {
            Map<String, Object> new_history = new HashMap<String, Object>();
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
        // Keeps the raw histories rather than the flattened copies, since only the raw ones carry
        // "grid_id", which setGroups and grid2group need.
        offersStampCardHistories = histories;

        setHistories(new_histories);
        setGroups(groups);
    }

    protected void setGrid(List<Map<String, Object>> grids, boolean keepOrder) {
        this.grids = grids;
        this.keepOrder = keepOrder;
    }

    /**
     * Maps a grid id to its stamp_group_id by linear search; returns 0 when grids is null or no
     * grid has that id.
     */
    private int grid2group(int grid_id) {
        if (grids == null)
            return 0;
        for (Map<String, Object> grid : grids) {
            if (Integer.parseInt(grid.get("id").toString()) == grid_id) {
                return Integer.parseInt(grid.get("stamp_group_id").toString());
            }
        }

        return 0;
    }

    protected void setGroups(List<Map<String, Object>> groups) {
        if (groups == null) {
            this.offersStampCardGroups = new ArrayList<Map<String, Object>>();
        } else {
            this.offersStampCardGroups = groups;
        }

        // Only the newest history matters in keepOrder mode; it is the last element because
        // afterStamp appends at the end.
        Map<String, Object> lastStampStamped = null;
        if (offersStampCardHistories.size() > 0) {
            lastStampStamped = offersStampCardHistories.get(offersStampCardHistories.size()-1);
        }

        List<Map<String, Object>> allStamps = new ArrayList<Map<String, Object>>();
        grid_id = 0;
        group_id = 0;

        // Example: grids with ids 10, 11, 12 and a last history on grid 11 select grid 12 and its
        // group; a last history on grid 12 leaves grid_id 0, so no stamps are offered; no history
        // at all selects grid 10.
        if (keepOrder) {
            int last_stamped_grid_id = 0;
            if (lastStampStamped != null) {
                last_stamped_grid_id = Integer.parseInt(lastStampStamped.get("grid_id").toString());
            }

            Map<String, Object> nextGrid = null;
            if (grids.size() > 0 && last_stamped_grid_id == 0) {
                nextGrid = grids.get(0);
                grid_id = Integer.parseInt(nextGrid.get("id").toString());
                group_id = Integer.parseInt(nextGrid.get("stamp_group_id").toString());
            }
            for (int i = 0; i < grids.size(); i++) {
                Map<String, Object> grid = grids.get(i);
                if (last_stamped_grid_id == Integer.parseInt(grid.get("id").toString())) {
                    if (i >= grids.size() - 1) {
                        nextGrid = null;
                        grid_id = 0;
                        group_id = 0;
                    } else {
                        nextGrid = grids.get(i + 1);
                        grid_id = Integer.parseInt(nextGrid.get("id").toString());
                        group_id = Integer.parseInt(nextGrid.get("stamp_group_id").toString());
                    }
                    break;
                }
            }

            // A last grid id that matches no grid also leaves grid_id 0, so the stamp list stays
            // empty.
            if (grid_id != 0) {
                for (Map<String, Object> group : offersStampCardGroups) {
                    if (Integer.parseInt(group.get("id").toString()) != group_id)
                        continue;
                    allStamps = LCast.listMap(group.get("stamps"), String.class, Object.class);
                    break;
                }
            }
        } else {
            // only the stamps of groups that have no history yet
            for (Map<String, Object> group : offersStampCardGroups) {
                boolean stamped = false;
                for (Map<String, Object> history : this.offersStampCardHistories) {
                    // This local group_id shadows the field, so in this mode the field keeps the 0
                    // set above; each history's grid is turned into its group through grid2group.
                    int group_id = grid2group(Integer.parseInt(history.get("grid_id").toString()));
                    if (Integer.parseInt(group.get("id").toString()) == group_id) {
                        stamped = true;
                        break;
                    }
                }
                if (!stamped) {
                    allStamps.addAll(LCast.listMap(group.get("stamps"), String.class, Object.class));
                }
            }
        }

        // Converts each allowed stamp to the superclass shape: stamp_id, its outline as PointF
        // points, tolerance, image URL and data, an offset from image_offset and a size from
        // image.original. Coordinates are parsed via toString, so both numbers and numeric strings
        // are accepted.
        List<Map<String, Object>> new_stamps = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> stamp : allStamps) {
            Map<String, Object> new_stamp = new HashMap<String, Object>();
            new_stamp.put("stamp_id", stamp.get("id"));

            List<Map<String, Object>> coordinates = LCast.listMap(stamp.get("coordinates"), String.class, Object.class);
            List<PointF> new_coordinates = new ArrayList<PointF>();
            for (Map<String, Object> coordinate : coordinates) {
                float x = Float.parseFloat(coordinate.get("x").toString());
                float y = Float.parseFloat(coordinate.get("y").toString());
                PointF point = new PointF(x, y);
                new_coordinates.add(point);
            }
            new_stamp.put("coordinates", new_coordinates);

            new_stamp.put("tolerance", stamp.get("tolerance"));
            new_stamp.put("url", LCast.map(LCast.map(stamp.get("image"), String.class, Object.class).get("original"), String.class, Object.class).get("url"));
            new_stamp.put("image", stamp.get("imageData"));
            new_stamp.put("x", LCast.map(stamp.get("image_offset"), String.class, Object.class).get("x"));
            new_stamp.put("y", LCast.map(stamp.get("image_offset"), String.class, Object.class).get("y"));
            new_stamp.put("width", LCast.map(LCast.map(stamp.get("image"), String.class, Object.class).get("original"), String.class, Object.class).get("width"));
            new_stamp.put("height", LCast.map(LCast.map(stamp.get("image"), String.class, Object.class).get("original"), String.class, Object.class).get("height"));
            new_stamps.add(new_stamp);
        }

        setStamps(new_stamps);
    }

    /**
     * Returns the id of the group whose stamps list contains the stamp id, or 0 when none does.
     */
    private int stamp2group(int stamp_id) {
        for (Map<String, Object> group : offersStampCardGroups) {
            List<Map<String, Object>> stamps = LCast.listMap(group.get("stamps"), String.class, Object.class);
            for (Map<String, Object> stamp : stamps) {
                if (Integer.parseInt(stamp.get("id").toString()) != stamp_id)
                    continue;
                return Integer.parseInt(group.get("id").toString());
            }
        }

        return 0;
    }

    /**
     * In keepOrder mode every stamp goes to the grid chosen by setGroups, whatever its id;
     * otherwise it goes to the first grid bound to the stamp's group.
     */
    private int stamp2grid(int stamp_id) {
        int before_grid_id = 0;
        if (keepOrder) {
            before_grid_id = grid_id;
        } else {
            before_grid_id = group2grid(stamp2group(stamp_id));
        }

        return before_grid_id;
    }

    /**
     * Returns the first grid in list order that is bound to the group, or 0; if several grids
     * share a group, later ones are never chosen here.
     */
    private int group2grid(int group_id) {
        for (Map<String, Object> grid : grids) {
            if (Integer.parseInt(grid.get("stamp_group_id").toString()) == group_id) {
                return Integer.parseInt(grid.get("id").toString());
            }
        }

        return 0;
    }

    /**
     * Overwrites x, y, width and height in the given map with the grid's rectangle and returns
     * that same map, so the caller's map is changed. grid_id must name a grid in grids.
     */
    private Map<String, Object> history2grid(Map<String, Object> delegateStamp, int grid_id) {
        Map<String, Object> before_grid = null;
        for (Map<String, Object> grid : grids) {
            if (Integer.parseInt(grid.get("id").toString()) == grid_id) {
                before_grid = grid;
                break;
            }
        }

        delegateStamp.put("x", before_grid.get("x"));
        delegateStamp.put("y", before_grid.get("y"));
        delegateStamp.put("width", before_grid.get("width"));
        delegateStamp.put("height", before_grid.get("height"));

        return delegateStamp;
    }

    /**
     * Forwards the match result unchanged to the listener, if one is set.
     */
    public void matchStamp(Map<String, Object> result) {
        if (this.viewListener != null) {
            this.viewListener.matchStamp(result);
        }
    }

    /**
     * Forwards the released list unchanged to the listener, if one is set.
     */
    public void releaseStamp(List<Map<String, Object>> result) {
        if (this.viewListener != null) {
            this.viewListener.releaseStamp(result);
        }
    }

    /**
     * Snaps the stamp to its grid and reports a new map with stamp_id, grid_id, rectangle and
     * angle; unlike afterStamp it records no history and leaves the card unchanged.
     */
    public void beforeStamp(Map<String, Object> result) {
        int stamp_id = Integer.parseInt(result.get("stamp_id").toString());
        int grid_id = stamp2grid(stamp_id);
        result = history2grid(result, grid_id);

        Map<String, Object> new_result = new HashMap<String, Object>();
        new_result.put("stamp_id", result.get("stamp_id"));
        new_result.put("grid_id", grid_id);
        new_result.put("x", result.get("x"));
        new_result.put("y", result.get("y"));
        new_result.put("width", result.get("width"));
        new_result.put("height", result.get("height"));
        new_result.put("angle", result.get("angle"));

        if (this.viewListener != null) {
            this.viewListener.beforeStamp(new_result);
        }
    }

    public void afterStamp(Map<String, Object> result) {
        // The stamp time comes from OffersKit's server date, formatted with its shared formatter;
        // the same string goes into the history and into the listener result.
        Date currentDate = OffersKit.getServerDate();
        String stamped_at = OffersKit.simpleDateFormat.format(currentDate);

        int stamp_id = Integer.parseInt(result.get("stamp_id").toString());
        int grid_id = stamp2grid(stamp_id);
        result = history2grid(result, grid_id);

        // new_histories is the same list object as offersStampCardHistories, so the append below
        // changes the stored histories before setCard runs.
        List<Map<String, Object>> new_histories = this.offersStampCardHistories;
        Map<String, Object> new_history = new HashMap<String, Object>();

        new_history.put("stamp_id", result.get("stamp_id"));
        new_history.put("x", result.get("x"));
        new_history.put("y", result.get("y"));
        new_history.put("width", result.get("width"));
        new_history.put("height", result.get("height"));
        new_history.put("angle", result.get("angle"));
        new_history.put("grid_id", grid_id);

        // The image is nested as image.original.url and imageData so that setCard can read this
        // history back like one from the server.
        Map<String, Object> new_image = new HashMap<String, Object>();
        Map<String, Object> new_image_original = new HashMap<String, Object>();
        new_image_original.put("url", result.get("url"));
        new_image.put("original", new_image_original);
        new_history.put("image", new_image);
        new_history.put("imageData", result.get("image"));
        new_history.put("stamped_at", stamped_at);
        new_histories.add(new_history);
        // Rebuilding the card recomputes the allowed stamps: in keepOrder mode the next grid moves
        // one step, otherwise the group just stamped drops out.
        setCard(grids, keepOrder, offersStampCardGroups, new_histories);

        Map<String, Object> new_result = new HashMap<String, Object>();
        new_result.put("stamp_id", result.get("stamp_id"));
        new_result.put("grid_id", grid_id);
        new_result.put("x", result.get("x"));
        new_result.put("y", result.get("y"));
        new_result.put("width", result.get("width"));
        new_result.put("height", result.get("height"));
        new_result.put("angle", result.get("angle"));
        new_result.put("stamped_at", stamped_at);

        if (this.viewListener != null) {
            this.viewListener.afterStamp(new_result);
        }
    }
}
