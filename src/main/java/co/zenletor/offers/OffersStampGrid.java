package co.zenletor.offers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One grid of a stamp card's "grids" array: the cell a stamp of its stamp group lands on.
 */
public class OffersStampGrid {
    private int id;
    private int stamp_group_id;
    private String actions;

    /**
     * The grid's actions are kept as JSON array text, or null when the grid has none.
     */
    protected OffersStampGrid(JSONObject grid) throws JSONException {
        this.id = grid.getInt("id");
        this.stamp_group_id = grid.getInt("stamp_group_id");
        // isNull is true both for a missing key and for a JSON null, so either one leaves actions
        // null.
        this.actions = grid.isNull("actions") ? null : grid.getJSONArray("actions").toString();
    }

    public int getId() {
        return id;
    }

    public int getStampGroupId() {
        return stamp_group_id;
    }

    public String getActions() {
        return actions;
    }
}
