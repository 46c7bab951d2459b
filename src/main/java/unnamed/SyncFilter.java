/*
 * Holds one filter condition: profile, process and filter ids, a value, an operator and a sort
 * order. It is filled through setters or loadFromJson. Ids and sort order start at -1 and the
 * operator at "=", so any field never set keeps that default. getOperatorCode turns the operator
 * text into a small integer code.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncFilter {
    private static String TAG = "TPC_SyncFilter";

    /**
     * -1 marks an id or sort order not yet set; resetFilterId puts filterId back to that marker.
     */
    private int profileId = -1;
    private int processId = -1;
    private int filterId = -1;
    private int sortOrder = -1;

    private String value = "";
    private String operator = "=";

    public final int getProfileId() {
        return profileId;
    }

    public final void setProfileId(int mProfileId) {
        this.profileId = mProfileId;
    }

    public final void setOperator(String _operator) {
        this.operator = _operator;
    }

    /**
     * Reads the four keys in order and stops at the first missing or mistyped key, only logging
     * it, so earlier fields keep their new values and later ones keep their old values; operator
     * and sort order never come from JSON, and null input changes nothing.
     */
    public final void loadFromJson(JSONObject jsonObject) {
        if (jsonObject != null)
        {
            try
            {
                profileId = jsonObject.getInt("profileid");
                processId = jsonObject.getInt("processid");
                filterId = jsonObject.getInt("filterid");
                value = jsonObject.getString("value");

            }
            catch (JSONException e)
            {
                Log.d(TAG, "initSyncFilterFromJson: Exception: " + e.getMessage());
            }
        }
    }

    public final int getProcessId() {
        return processId;
    }

    public final void setProcessId(int mProcessId) {
        this.processId = mProcessId;
    }

    public final void setValue(String _value) {
        this.value = _value;
    }

    public final void resetFilterId() {
        filterId = -1;
    }

    public final void setSortOrder(int _sort_order) {
        this.sortOrder = _sort_order;
    }

    public final int getFilterId() {
        return filterId;
    }

    public final int getSortOrder() {
        return sortOrder;
    }

    /**
     * Case-insensitively maps =, <>, LIKE, >, >=, <, <= to 0 through 6, so "like" gives 2;
     * unrecognised text such as "!=" also gives 0, like "=", and a null operator throws inside the
     * try, is logged, and yields 0.
     */
    public final int getOperatorCode() {
        int result = 0;
        try
        {
            if (operator.equalsIgnoreCase("="))
            {
                result = 0;
            }
            else if (operator.equalsIgnoreCase("<>"))
            {
                result = 1;
            }
            else if (operator.equalsIgnoreCase("LIKE"))
            {
                result = 2;
            }
            else if (operator.equalsIgnoreCase(">"))
            {
                result = 3;
            }
            else if (operator.equalsIgnoreCase(">="))
            {
                result = 4;
            }
            else if (operator.equalsIgnoreCase("<"))
            {
                result = 5;
            }
            else if (operator.equalsIgnoreCase("<="))
            {
                result = 6;
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Exception during getOperatorAsHashCode: " + e.getMessage());
        }
        return result;
    }

    public final String getValue() {
        return value;
    }
}
