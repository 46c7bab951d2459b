/*
 * Holds the state a sync needs, namely hosts, filters with their join type, sessions, a device
 * manager and a progress dialog, and builds a SyncClient from it for each request. Hosts, sessions
 * and filters are filled from JSON messages. doSyncRequest then looks up the host by id,
 * configures a client with that state and runs it. A client built for a host id that loadHosts did
 * not supply has no address or port set.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class  TcpSyncManager {
	private static String logTag = "TPC_SyncMgr";
	// Json serialization keys
	private static String hostsKey = "tpchosts";
	private static String hostIdKey = "hostid";
	private static String hostAddrKey = "hostaddr";
	private static String hostPortKey = "hostport";
	private static String hostLiveKey = "hostlive";

	// member variables
	private Context context = null;
	private DeviceManager deviceManager = null;

	/**
	 * Raw Vectors: hosts holds TpcHostInfo entries and syncFilters holds SyncFilter entries, cast on
	 * read.
	 */
	private Vector hosts = null;
	private Vector syncFilters = null;
	private LogicalOperator filterType = LogicalOperator.eftAnd; // this is the type join operation between filter values
														// , and, or
	private SyncSessionManager sessionMgr = null;
	private LoadingDialog progressDialog = null;

	// constructors
	public TcpSyncManager(Context activityContext) {
		context = activityContext;
	}

	// private member functions
	private SyncClient createSyncClient(int hostId) {
		// Passes the current dialog, context, device manager, session manager, filter list and
		// join type to a new client. When the host id is not found, the client is still returned,
		// only without a server address, port or profile; any exception returns null.
		SyncClient syncClient = null;
		try {
			syncClient = new SyncClient();
			syncClient.setProgressDialog(progressDialog);
			syncClient.setContext(context);
			syncClient.setLoginParams(getDeviceManager());
			syncClient.setSessionManager(ensureSessionMgr());
			syncClient.setSyncFilters(ensureSyncFilters());
			syncClient.setSyncFilterTypeValue(filterType);

			TpcHostInfo theHost = getHostById(hostId);
			if (theHost != null) {
				syncClient.setServerAddress(theHost.host);
				syncClient.setPort(theHost.port);
				syncClient.setProfile(theHost);
			}

		} catch (Exception e) {
			Log.d(logTag, "_getNewSyncClient: Exception: " + e.getMessage());
			syncClient = null;
		}
		return syncClient;
	}

	@SuppressWarnings("unchecked")
	private SyncSessionManager ensureSessionMgr() {
		if (sessionMgr == null) {
			sessionMgr = new SyncSessionManager();
		}
		return sessionMgr;
	}

	@SuppressWarnings("unchecked")
	private Vector ensureHosts() {
		try {
			if (hosts == null) {
				hosts = new Vector();
			}
		} catch (Exception e) {
			Log.d(logTag, "_getHostsList: Exception: " + e.getMessage());
		}
		return hosts;
	}

	@SuppressWarnings("unchecked")
	private Vector ensureSyncFilters() {
		try {
			if (syncFilters == null) {
				syncFilters = new Vector();
			}
		} catch (Exception e) {
			Log.d(logTag, "_getSyncFilterList: Exception: " + e.getMessage());
		}
		return syncFilters;
	}

	// public member functions
	public final Boolean doSyncRequest(int hostId, int nHostedProfileId) {
		// Returns false when no client could be built. Otherwise it sets the profile id and resets
		// the process id before doSync, and returns doSync's result.
		Boolean retV = false;
		try {
			SyncClient syncClient = createSyncClient(hostId);
			if (syncClient == null) {
				retV = false;
			} else {
				syncClient.setProfileId(nHostedProfileId);
				syncClient.resetProcessId();
				retV = syncClient.doSync();
			}

		} catch (Exception e) {
			Log.d(logTag, "doSyncRequest: Exception: " + e.getMessage());
		}
		return retV;
	}

	/**
	 * Returns the first host with a matching hostId, skipping null entries. Returns null when none
	 * matches, including before loadHosts has run.
	 */
	public final TpcHostInfo getHostById(int nHostId) {
		TpcHostInfo retV = null;
		try {
			Iterator it = ensureHosts().iterator();
			while (it.hasNext()) {
				TpcHostInfo theHost = (TpcHostInfo) it.next();
				if (theHost != null) {
					int rowId = theHost.hostId;
					if (rowId == nHostId) {
						retV = theHost;
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.d(logTag, "getHostById(int): Exception: " + e.getMessage());
		}
		return retV;
	}

	/**
	 * Created lazily from the context unless setDeviceManager supplied one first.
	 */
	public final DeviceManager getDeviceManager() {
		if (deviceManager == null) {
			deviceManager = new DeviceManager(context);
		}
		return deviceManager;
	}

	/**
	 * Replaces all filters with one per where-clause record, each tagged with the given profile
	 * and process ids and given a fresh filter id. f_idx is shifted up by one, so f_idx 2 becomes
	 * sort order 3 and a missing f_idx becomes 0. value defaults to an empty string and operator
	 * to "=". A null clause leaves the filter list empty.
	 */
	public final void setSyncFilters(int nProfileId, int nProcessId, JSONArray jaWhereClause, LogicalOperator aFilterType) {
		try {
			ensureSyncFilters().clear();
			if (jaWhereClause == null) {
				Log.d(logTag, "jaWhereClause is NULL");
			} else {
				int nCnt = jaWhereClause.length();
				int idx = 0;
				while (idx < nCnt) {
					JSONObject joFilterRec = jaWhereClause.getJSONObject(idx);
					if (joFilterRec != null) {
						SyncFilter aFilter = new SyncFilter();
						aFilter.resetFilterId();
						aFilter.setProfileId(nProfileId);
						aFilter.setProcessId(nProcessId);
						int nSortOrder = -1;
						if (joFilterRec.has("f_idx")) {
							nSortOrder = joFilterRec.getInt("f_idx");
						}
						nSortOrder += 1;
						aFilter.setSortOrder(nSortOrder);
						String sValue = "";
						if (joFilterRec.has("value")) {
							sValue = joFilterRec.getString("value");
						}
						aFilter.setValue(sValue);
						String sOperator = "=";
						if (joFilterRec.has("operator")) {
							sOperator = joFilterRec.getString("operator");
						}
						aFilter.setOperator(sOperator);
						addSyncFilter(aFilter);
						try {
							// The join type is taken only once a record is processed, so an empty
							// clause keeps the previous join type.
							filterType = aFilterType;
						} catch (Exception e) {
							Log.d(logTag, "setSyncFilterType: Exception: " + e.getMessage());
						}
					}
					idx += 1;
				}
			}
		} catch (Exception e) {
			Log.d(logTag, "Exception: setSyncFilters(nProfileID,nProcessId,jaWhereClause: " + e.getMessage());
		}
	}

	/**
	 * Hands the sessions array to the session manager, creating the manager if needed. Without a
	 * sessions key, nothing changes.
	 */
	public final void loadSessions(JSONObject joMsg) {
		try {
			if (joMsg != null) {
				if (joMsg.has("sessions") == true) {
					JSONArray ja = joMsg.getJSONArray("sessions");
					ensureSessionMgr().loadSessions(ja);
				}

			}
		} catch (JSONException je) {
			Log.d(logTag, "loadSessions: Exception: " + je.getMessage());
		}
	}

	public final void setProgressDialog(LoadingDialog theProgressDialog) {
		progressDialog = theProgressDialog;
	}

	public final void addSyncFilter(SyncFilter newFilter) {
		try {
			ensureSyncFilters().add(newFilter);
		} catch (Exception e) {
			Log.d(logTag, "addSyncFilterToList: Exception: " + e.getMessage());
		}
	}

	public final void setDeviceManager(DeviceManager dbInfo) {
		deviceManager = dbInfo;
	}

	/**
	 * Builds a new client on each call; nothing is cached.
	 */
	public final SyncClient getSyncClient(int hostId) {
		return createSyncClient(hostId);
	}

	/**
	 * Null until loadSessions runs or a client has been built.
	 */
	public final SyncSessionManager getSessionMgr() {
		return sessionMgr;
	}

	/**
	 * Appends filters without clearing the existing ones, so clearSyncFilters must run first to
	 * replace them. A missing syncfilters key throws and adds nothing, and a bad record stops the
	 * loop while keeping the filters added before it.
	 */
	public final void loadSyncFilters(JSONObject joMsg) {
		if (joMsg != null) {
			try {
				JSONArray jaFilters = joMsg.getJSONArray("syncfilters");
				try {
					int nCnt = jaFilters.length();
					int idx = 0;
					while (idx < nCnt) {
						JSONObject joFilterRec = jaFilters.getJSONObject(idx);
						if (joFilterRec != null) {
							SyncFilter syncFilter = new SyncFilter();
							syncFilter.loadFromJson(joFilterRec);
							addSyncFilter(syncFilter);
						}
						idx += 1;
					}
				} catch (JSONException je) {
					Log.d(logTag, "setSyncFilters: Exception: " + je.getMessage());
				}

			} catch (JSONException je) {
				Log.d(logTag, "setSyncFilters: Exception: " + je.getMessage());
			}
		}
	}

	/**
	 * Returns the live list, creating it if needed, so a caller's changes affect later host
	 * lookups.
	 */
	public final Vector getHosts() {
		return ensureHosts();
	}

	/**
	 * Clears the list first, so a null message leaves it empty. Each host entry must carry hostid,
	 * hostaddr, hostport and hostlive. A missing key throws, which ends the loop through the outer
	 * handler and keeps the hosts added before it.
	 */
	public final void loadHosts(JSONObject joMsg) {
		try {
			ensureHosts().clear();
			if (joMsg != null) {
				JSONArray ja = joMsg.getJSONArray(hostsKey);
				int nCnt = ja.length();
				int idx = 0;
				while (idx < nCnt) {
					JSONObject jsonHost = ja.getJSONObject(idx);
					if (jsonHost != null) {

						int rowId = jsonHost.getInt(hostIdKey);
						String hostAddr = jsonHost.getString(hostAddrKey);
						int port = jsonHost.getInt(hostPortKey);
						boolean isLive = jsonHost.getBoolean(hostLiveKey);

						try {
							TpcHostInfo aHost = new TpcHostInfo();
							aHost.hostId = rowId;
							aHost.host = hostAddr;
							aHost.port = port;
							aHost.enabled = isLive;

							try {
								ensureHosts().add(aHost);
							} catch (Exception e) {
								Log.d(logTag, "addHostToList(pts_tcphost): Exception: " + e.getMessage());
							}
						} catch (Exception e1) {
							Log.d(logTag, "addHostToList(addr,port): Exception: " + e1.getMessage());
						}

					}

					idx += 1;
				}

			}
		} catch (Exception e) {
			Log.d(logTag, "initHostsFromJSON(JSONObject): Exception: " + e.getMessage());
		}
	}

	/**
	 * Does not create the list when none exists yet.
	 */
	public final void clearSyncFilters() {
		if (syncFilters != null) {
			syncFilters.clear();
		}
	}
}
