/*
 * Keeps the list of SyncSession objects built from a JSON array and finds a session by its session
 * index. loadSessions replaces the whole list, and getSessionByIndex searches it in order.
 */
package unnamed;

import android.util.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncSessionManager {
    private static String logTag = "TPC_SyncSessionMgr";
    private static String sessionKey = "session";

    /**
     * Stays null until ensureSessions runs, so getSessions returns null before the first load or
     * lookup.
     */
    private Vector sessions = null;

    @SuppressWarnings("unchecked")
    private Vector ensureSessions() {
        try {
            if (sessions == null) {
                sessions = new Vector();
            }
        } catch (Exception e) {
            Log.d(logTag, "_getSessionList: Exception: " + e.getMessage());
        }
        return sessions;
    }

    public final Vector getSessions() {
        return sessions;
    }

    /**
     * The first match wins when two sessions share an index; returns null if none matches.
     */
    public final SyncSession getSessionByIndex(int nIdx) {
        SyncSession retV = null;
        try {
            int nCnt = ensureSessions().size();
            int idx = 0;
            while (idx < nCnt) {
                SyncSession aSession = (SyncSession) ensureSessions().get(idx);
                if (aSession != null) {
                    if (aSession.getSessionIndex() == nIdx) {
                        retV = aSession;
                        break;
                    }
                }
                idx += 1;
            }
        } catch (Exception e) {
            Log.d(logTag, "getSessionByIndex: Exception: " + e.getMessage());
        }
        return retV;
    }

    /**
     * Expects each element to be an object holding a session array. The list is cleared first,
     * then each session is parsed and appended. A JSONException stops the loop but keeps the
     * sessions added so far, and a null argument leaves the current list untouched.
     */
    public final void loadSessions(JSONArray jaSessions) {
        if (jaSessions != null) {
            try {
                int nCnt = jaSessions.length();
                ensureSessions().clear();
                int idx = 0;
                while (idx < nCnt) {
                    JSONObject joSession = jaSessions.getJSONObject(idx);
                    if (joSession != null) {
                        JSONArray sessionData = joSession.getJSONArray(sessionKey);
                        if (sessionData != null) {
                            SyncSession aSession = new SyncSession();
                            aSession.loadFromJson(sessionData);
                            try {
                                ensureSessions().add(aSession);
                            } catch (Exception e) {
                                Log.d(logTag, "addSessionToList: Exception: " + e.getMessage());
                            }
                        }
                    }
                    idx += 1;
                }
            } catch (JSONException je) {
                Log.d(logTag, "setSyncSessionMgr: Exception: " + je.getMessage());
            }
        }
    }
}
