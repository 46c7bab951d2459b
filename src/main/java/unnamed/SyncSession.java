/*
 * Holds one sync session parsed from JSON: its index, whether it is live-enabled, its host and
 * profile ids, and a lazily created list of SyncField entries. loadFromJson fills these from a
 * three-element array, and the lookup and visibility methods then work on the field list. Before
 * any load, the session reports index 0, disabled, and host and profile ids of -1.
 */
package unnamed;

import android.util.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncSession {
    private static String logTag = "TPC_SyncSession";

    private static String indexKey = "sessionindex";
    private static String liveKey = "tpclive";
    private static String enabledKey = "enabled";
    private static String profileIdKey = "profileid";
    private static String hostIdKey = "hostid";
    private static String fieldsKey = "fields";

    private int sessionIndex = 0;
    private Boolean enabled = false;
    private int hostId = -1;
    private int profileId = -1;

    /**
     * Raw Vector of SyncField, cast on read. Every use goes through ensureFieldList, so it is
     * created before first use.
     */
    private Vector fields = null;

    @SuppressWarnings("unchecked")
    private Vector ensureFieldList() {
        try {
            if (fields == null) {
                fields = new Vector();
            }
        } catch (Exception e) {
            Log.d(logTag, "_getFieldList: Exception: " + e.getMessage());
        }
        return fields;
    }

    public final int getSessionIndex() {
        return sessionIndex;
    }

    /**
     * Linear search that returns the first field whose index equals nIdx, skipping null entries.
     * Returns null when nothing matches or the list is empty.
     */
    public final SyncField getFieldByIndex(int nIdx) {
        SyncField retV = null;
        try {
            int nCnt = ensureFieldList().size();
            int idx = 0;
            while (idx < nCnt) {
                SyncField aSyncField = (SyncField) ensureFieldList().get(idx);
                if (aSyncField != null) {
                    if (aSyncField.index == nIdx) {
                        retV = aSyncField;
                        break;
                    }
                }
                idx += 1;
            }
        } catch (Exception e) {
            Log.d(logTag, "getFieldByFieldIndex: Exception: " + e.getMessage());
        }
        return retV;
    }

    /**
     * Expects position 0 to carry sessionindex, position 1 to carry a tpclive object with enabled,
     * hostid and profileid, and position 2 to carry a fields array; each key inside is optional.
     * getJSONObject throws when a position is missing or is not an object, so the handler stops
     * loading there and values already read stay set. Fields are appended, so loading twice into
     * one session doubles the list, and a null array leaves everything unchanged.
     */
    public final void loadFromJson(JSONArray jaSession) {
        if (jaSession != null) {
            try {
                JSONObject joIndex = jaSession.getJSONObject(0);
                if (joIndex != null) {
                    if (joIndex.has(indexKey) == true) {
                        sessionIndex = joIndex.getInt(indexKey);
                    }
                    JSONObject joTcpLive = jaSession.getJSONObject(1).getJSONObject(liveKey);
                    if (joTcpLive != null) {
                        if (joTcpLive.has(enabledKey)) {
                            enabled = joTcpLive.getBoolean(enabledKey);
                        }
                        if (joTcpLive.has(hostIdKey)) {
                            hostId = joTcpLive.getInt(hostIdKey);
                        }
                        if (joTcpLive.has(profileIdKey)) {
                            profileId = joTcpLive.getInt(profileIdKey);
                        }
                    }
                    JSONObject joFields = jaSession.getJSONObject(2);
                    if (joFields != null) {
                        if (joFields.has(fieldsKey) == true) {
                            JSONArray jaFields = joFields.getJSONArray(fieldsKey);
                            if (jaFields != null) {
                                int nCnt = jaFields.length();
                                int idx = 0;
                                while (idx < nCnt) {
                                    JSONObject fieldObj = jaFields.getJSONObject(idx);
                                    if (fieldObj != null) {
                                        // Each field parses itself from its own JSON object before
                                        // it is added.
                                        SyncField aField = new SyncField();
                                        aField.initFromJson(fieldObj);
                                        try {
                                            ensureFieldList().add(aField);
                                        } catch (Exception e) {
                                            Log.d(logTag, "addFieldToList: Exception: " + e.getMessage());
                                        }

                                    }
                                    idx += 1;
                                }
                            }
                        }
                    }
                }

            } catch (JSONException je) {
                Log.d(logTag, "initSyncSessionFromJson: Exception: " + je.getMessage());
            }
        }
    }

    public final Boolean isEnabled() {
        return enabled;
    }

    public final int getHostId() {
        return hostId;
    }

    public final int getProfileId() {
        return profileId;
    }

    /**
     * Marks each non-null field visible; the count is taken once, before the loop starts.
     */
    public final void setAllFieldsIncluded() {
        try {
            int nIdx = 0;
            int nCnt = ensureFieldList().size();
            while (nIdx < nCnt) {
                SyncField aField = (SyncField) ensureFieldList().get(nIdx);
                if (aField != null) {
                    aField.setVisible(true);
                }
                nIdx += 1;
            }
        } catch (Exception e) {
            Log.d(logTag, "setAllFieldsIncludedInSubmit: Exception: " + e.getMessage());
        }
    }

    /**
     * Counterpart of setAllFieldsIncluded that marks each non-null field not visible.
     */
    public final void clearFieldsIncluded() {
        try {
            int nIdx = 0;
            int nCnt = ensureFieldList().size();
            while (nIdx < nCnt) {
                SyncField aField = (SyncField) ensureFieldList().get(nIdx);
                if (aField != null) {
                    aField.setVisible(false);
                }
                nIdx += 1;
            }
        } catch (Exception e) {
            Log.d(logTag, "setAllFieldsIncludedInSubmit: Exception: " + e.getMessage());
        }
    }
}
