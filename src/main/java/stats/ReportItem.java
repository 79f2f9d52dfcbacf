/*
 * Base for statistics records that each turn themselves into a JSON object.
 */
package stats;

import org.json.JSONException;
import org.json.JSONObject;

/** A statistics record waiting to be spooled for upload. */
public abstract class ReportItem {
    public abstract JSONObject toJson() throws JSONException;
}
