/*
 * Runs the client side of a message-based data sync with a server over a ClientSocket, and stores
 * and reads rows through SessionDatabase. Each operation (doSync or one of the four live methods)
 * logs in if needed and sends a begin-sync request that carries filters and field overrides.
 * processDataRequests then answers server messages until a sync-complete arrives: requests to send
 * rows go to sendDataRecords, requests to receive rows go to receiveDataRecords, and delete
 * requests go to deleteDataRecords. Every outgoing body is sent after its header, and
 * getNextAnyMsg reads every incoming body after its header, using nextExpectedMsg as its read
 * state. Connection state, the live and active flags, and the socket are fields shared by all
 * calls on one instance.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.renvovia.api.PhonegapActivity;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncClient {
	private static String logTag = "TPC_SyncClient";
	/**
	 * Device details copied into the login request; getLoginParams creates one from context when
	 * none was set.
	 */
	private DeviceManager loginParams = null;

	/**
	 * Host profile whose key is stored with the live record count after a login in a persistent
	 * session.
	 */
	private TpcHostInfo profile = null;

	private String serverAddress = null;

	private int port = 0;

	/**
	 * When true, the login asks the server to keep the session and the live methods skip their
	 * closing logout; doSync logs out regardless.
	 */
	private Boolean persistentSession = false;

	private ClientSocket clientSocket = null;

	/**
	 * Message object that the next incoming bytes are read into; null means a header is expected
	 * next. getNextAnyMsg sets it from each header it reads.
	 */
	private MessageBase nextExpectedMsg = null;

	/**
	 * A single reused header object, so every header is read into the same instance.
	 */
	private HeaderMsg nextExpectedHeader = null;

	/**
	 * This and processId are used only by doSync; the live methods compute their own ids.
	 */
	private int profileId = -1;

	private int processId = -1;

	/**
	 * eNotConnected makes getClientSocket open a new socket on next use; eLoggedIn lets operations
	 * skip the login step.
	 */
	private ConnectionState connectionState = ConnectionState.eNotConnected;

	/**
	 * While true, getNextAnyMsg returns null, which ends every read loop; each operation clears it
	 * at the start.
	 */
	private Boolean stopRequested = false;

	/**
	 * Set from the trial flag of the login response; when true, sendDataRecords sends at most
	 * maxRecordsPerBatch rows per request.
	 */
	private Boolean limitToBatch = false;

	/**
	 * Process count from the begin-sync response, shown as the total in the progress titles of
	 * processDataRequests.
	 */
	private int totalRecords = 0;

	private static int maxRecordsPerBatch = 5;

	/**
	 * getDatabase creates it lazily from context; receiveDataRecords and deleteDataRecords open
	 * their own SessionDatabase for table setup and deletes.
	 */
	private SessionDatabase database = null;

	/**
	 * Supplies session definitions to data request and record messages, and to responses through
	 * getSessionByIndex.
	 */
	private SyncSessionManager sessionManager = null;

	private LogicalOperator syncFilterType = LogicalOperator.eftAnd;

	/**
	 * SyncFilter objects sent with each begin-sync request, combined by syncFilterType.
	 */
	private Vector syncFilters = null;

	/**
	 * Where-clause entries appended to the request's clause list when rows are sent during a live
	 * operation.
	 */
	private Vector extraWhereClauses = null;

	/**
	 * Used to build the database and the device details, and cast to PhonegapActivity to show an
	 * error toast.
	 */
	private Context context = null;

	/**
	 * True only while one of the four live methods runs; it is passed to the login request and to
	 * every database call to select the live tables.
	 */
	private Boolean liveOperation = false;

	/**
	 * Passed to database calls and record messages alongside liveOperation; deleteLiveData,
	 * selectLiveData and updateLiveData replace it with their argument.
	 */
	private String sessionKey = "";
	/**
	 * Cleared in the finally block of each live method, so a failed operation doesn't leave the
	 * connection check short-circuited.
	 */
	private Boolean operationActive = false;

	private LoadingDialog progressDialog = null;

	/**
	 * FieldOverride entries sent with the next begin-sync request; doSync clears them afterwards,
	 * while the live methods keep them.
	 */
	private Vector overrideFields = null;

	/**
	 * When true, receiveDataRecords stores the live record count for each incoming data request.
	 */
	private Boolean auditEnabled = false;

	public final Boolean isOperationActive() {
		return operationActive;
	}

	/**
	 * Sends the session's update slot to the server and serves the requests that follow. Returns
	 * true only if the begin-sync request was sent, processDataRequests succeeded and, for a
	 * non-persistent session, logout succeeded; an exception gives false. The finally block clears
	 * liveOperation and operationActive on every exit.
	 */
	public final Boolean postLiveData(int sessionIndex, int profileId,
			Boolean skipRecordCount) {
		Boolean result = false;

		try {

			this.stopRequested = false;

			this.liveOperation = true;

			// The connection is probed before operationActive is set, so isConnectionActive really
			// sends heartbeats here; a dead link is closed so that the login below reconnects.
			if (this.connectionState != ConnectionState.eNotConnected) {
				if (!this.isConnectionActive()) {
					this.closeSocket();
				}
			}
			this.operationActive = true;

			Boolean bLoggedIn;
			if (this.connectionState != ConnectionState.eLoggedIn) {
				bLoggedIn = this.doLogin();
				if (bLoggedIn) {
					// The live record count is stored only when this call had to log in, the
					// session is persistent and the caller didn't ask to skip it.
					if (persistentSession && !skipRecordCount) {
						this.getDatabase().setLiveRecordCount(sessionIndex,
								this.profile.key, profileId);
					}
				}
			} else {
				bLoggedIn = true;
			}

			if (!bLoggedIn) {
				return false;
			}

			// processId is sessionIndex * SLOTS_PER_SESSION plus a slot, so each session owns a
			// block of consecutive process ids and the slot picks the operation within that block.
			int processId = sessionIndex * SessionDatabase.SLOTS_PER_SESSION
					+ SessionDatabase.SLOT_UPDATE;
			if (!this.sendSyncRequest(profileId, processId, -1, -1,
					this.syncFilters, this.syncFilterType, getOverrideFields())) {
				Log.d(logTag,
						"postLiveData info(Profile/Process) failed.(Profile/Process)"
								+ Integer.toString(profileId) + "/"
								+ Integer.toString(processId));
				return false;
			}

			// processDataRequests consumes server messages until sync-complete and returns the
			// success of the last message it handled.
			result = this.processDataRequests();

			// A non-persistent session is logged out after every operation; the result holds only
			// when both the operation and the logout succeeded.
			if (!persistentSession) {
				result = this.doLogout() && result;
			}

			return result;

		} catch (Exception ex) {
			Log.d(logTag, "postLiveData: Exception: " + ex.getMessage());

		} finally {
			this.liveOperation = false;
			this.operationActive = false;
		}
		return false;
	}

	/**
	 * Runs the session's delete slot with the current filters. The flow follows postLiveData, but
	 * this method records sessionKey for the database calls.
	 */
	public final Boolean deleteLiveData(int sessionIndex, int profileId,
			String sessionKey) {
		Boolean result = false;
		try {

			this.stopRequested = false;

			this.liveOperation = true;
			this.sessionKey = sessionKey;

			if (this.connectionState != ConnectionState.eNotConnected) {
				if (!this.isConnectionActive()) {
					this.closeSocket();
				}
			}
			this.operationActive = true;

			if (this.connectionState != ConnectionState.eLoggedIn) {
				result = this.doLogin();
			}

			if (result) {
				if (persistentSession) {
					this.getDatabase().setLiveRecordCount(sessionIndex,
							this.profile.key, profileId);
				}
			} else {
				result = true;
			}

			if (!result) {
				return false;
			}

			// SLOT_DELETE selects the delete operation within the session's block of process ids.
			int processId = sessionIndex * SessionDatabase.SLOTS_PER_SESSION
					+ SessionDatabase.SLOT_DELETE;
			if (!this.sendSyncRequest(profileId, processId, -1, -1,
					this.syncFilters, this.syncFilterType, getOverrideFields())) {

				return false;
			}
			result = this.processDataRequests();

			if (!persistentSession) {
				result = this.doLogout() && result;
			}

			return result;

		} catch (Exception ex) {
			Log.d(logTag, "deleteLiveData: Exception: " + ex.getMessage());

		} finally {
			this.liveOperation = false;
			this.operationActive = false;
		}
		return false;
	}

	/**
	 * Requests the session's insert-slot rows limited to startIndex..endIndex; passing -1 for both
	 * bounds asks for all rows.
	 */
	public final Boolean selectLiveData(int sessionIndex, int profileId,
			String sessionKey, int startIndex, int endIndex) {
		Boolean result = false;

		try {

			this.stopRequested = false;

			this.liveOperation = true;
			this.sessionKey = sessionKey;

			if (this.connectionState != ConnectionState.eNotConnected) {
				if (!this.isConnectionActive()) {
					this.closeSocket();
				}
			}
			this.operationActive = true;

			Boolean bLoggedIn;
			if (this.connectionState != ConnectionState.eLoggedIn) {
				bLoggedIn = this.doLogin();
				if (bLoggedIn) {
					if (persistentSession) {
						this.getDatabase().setLiveRecordCount(sessionIndex,
								this.profile.key, profileId);
					}
				}
			} else {
				bLoggedIn = true;
			}

			if (!bLoggedIn) {
				return false;
			}

			int processId = sessionIndex * SessionDatabase.SLOTS_PER_SESSION
					+ SessionDatabase.SLOT_INSERT;
			if (!this.sendSyncRequest(profileId, processId, startIndex,
					endIndex, this.syncFilters, this.syncFilterType,
					getOverrideFields())) {

				return false;
			}
			result = this.processDataRequests();

			if (!persistentSession) {
				result = this.doLogout() && result;
			}

			return result;

		} catch (Exception ex) {
			Log.d(logTag, "selectLiveData: Exception: " + ex.getMessage());

		} finally {
			this.liveOperation = false;
			this.operationActive = false;
		}
		return false;
	}

	/**
	 * Runs the session's blob slot. Before the request is sent, every stored filter is re-stamped
	 * with this profile and process id, because applySyncFilters may have built them for other
	 * ids.
	 */
	public final Boolean updateLiveData(int sessionIndex, int profileId,
			String sessionKey, Boolean skipRecordCount) {
		Boolean result = false;

		try {

			this.stopRequested = false;

			this.liveOperation = true;
			this.sessionKey = sessionKey;

			if (this.connectionState != ConnectionState.eNotConnected) {
				if (!this.isConnectionActive()) {
					this.closeSocket();
				}
			}
			this.operationActive = true;

			if (this.connectionState != ConnectionState.eLoggedIn) {
				result = this.doLogin();
			}

			if (result) {
				if (persistentSession && !skipRecordCount) {
					this.getDatabase().setLiveRecordCount(sessionIndex,
							this.profile.key, profileId);
				}
			} else {

				result = true;
			}

			if (!result) {

				return false;
			}

			int processId = sessionIndex * SessionDatabase.SLOTS_PER_SESSION
					+ SessionDatabase.SLOT_BLOB;

			// The filters are changed in place, so the new ids stay on them for later operations.
			if (this.syncFilters != null && this.syncFilters.size() > 0) {
				int syncFiltersSize = this.syncFilters.size();
				for (int ii = 0; ii < syncFiltersSize; ii++) {
					SyncFilter srSyncFilter = (SyncFilter) this.syncFilters
							.get(ii);
					if (srSyncFilter != null) {
						srSyncFilter.setProfileId(profileId);
						srSyncFilter.setProcessId(processId);
					}
				}
			}
			if (!this.sendSyncRequest(profileId, processId, -1, -1,
					this.syncFilters, this.syncFilterType, getOverrideFields())) {

				Log.d(logTag,
						"updateLiveData info(Profile/Process) failed.(Profile/Process)"
								+ Integer.toString(profileId) + "/"
								+ Integer.toString(processId));
				return false;
			}

			result = this.processDataRequests();

			if (!persistentSession) {
				result = this.doLogout() && result;
			}

			return result;

		} catch (Exception ex) {
			Log.d(logTag, "updateLiveData: Exception: " + ex.getMessage());

		} finally {

			this.liveOperation = false;
			this.operationActive = false;
		}
		return false;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	/**
	 * Replaces the stored filters with one SyncFilter per non-null DbFilterField. The list is
	 * cleared first, so a null vector leaves no filters. Sort order is the field index plus one
	 * (index 0 gives 1), and FilterOperator.toSql converts the operator. The filter type is set
	 * only when at least one filter is added, and an exception partway through keeps the filters
	 * built so far.
	 */
	public final void applySyncFilters(int profileId, int processId,
			Vector vWhereclause, LogicalOperator flFilterType) {
		try {
			getSyncFilters().clear();

			Vector vFilters = vWhereclause;
			if (vFilters == null) {
				Log.d(logTag, "vWhereClause is NULL");
				return;
			}

			int vFiltersSize = vFilters.size();
			for (int ii = 0; ii < vFiltersSize; ii++) {
				DbFilterField dfFieldFilter = (DbFilterField) vFilters.get(ii);
				if (dfFieldFilter != null) {
					SyncFilter sfSyncFilter = new SyncFilter();
					sfSyncFilter.resetFilterId();
					sfSyncFilter.setProfileId(profileId);
					sfSyncFilter.setProcessId(processId);
					sfSyncFilter.setSortOrder(dfFieldFilter.index + 1);
					sfSyncFilter.setValue(dfFieldFilter.value);
					sfSyncFilter
							.setOperator(FilterOperator
									.toSql(dfFieldFilter.operator));
					this.addSyncFilterToList(sfSyncFilter);

					this.setSyncFilterType(flFilterType);
				}
			}

		} catch (Exception ex) {
			Log.d(logTag, "Exception: setSyncFilters(nProfileID,nProcessId,Vector: "
					+ ex.getMessage());
		}
	}

	/**
	 * JSON form of applySyncFilters. Missing keys take defaults: f_idx becomes -1, which gives
	 * sort order 0 after the increment; value becomes an empty string; operator becomes "=". An
	 * element that isn't an object makes getJSONObject throw, which is caught and keeps the
	 * filters added so far.
	 */
	public final void applySyncFiltersFromJson(int profileId, int processId,
			JSONArray jaWhereClause, LogicalOperator flFilterType) {
		try {
			getSyncFilters().clear();

			if (jaWhereClause == null) {
				Log.d(logTag, "jaWhereClause is NULL");
				return;
			}

			int jaFiltersSize = jaWhereClause.length();
			for (int ii = 0; ii < jaFiltersSize; ii++) {
				JSONObject joFilter = jaWhereClause.getJSONObject(ii);
				if (joFilter != null) {
					SyncFilter sfSyncFilter = new SyncFilter();
					sfSyncFilter.resetFilterId();
					sfSyncFilter.setProfileId(profileId);
					sfSyncFilter.setProcessId(processId);
					int nIdx = -1;
					if (joFilter.has("f_idx")) {
						nIdx = joFilter.getInt("f_idx");
					}
					nIdx++;
					sfSyncFilter.setSortOrder(nIdx);

					String szValue = "";
					if (joFilter.has("value")) {
						szValue = joFilter.getString("value");
					}
					sfSyncFilter.setValue(szValue);

					String szOperator = "=";
					if (joFilter.has("operator")) {
						szOperator = joFilter.getString("operator");
					}
					sfSyncFilter.setOperator(szOperator);
					this.addSyncFilterToList(sfSyncFilter);
					this.setSyncFilterType(flFilterType);
				}
			}

		} catch (Exception ex) {
			Log.d(logTag, "Exception: setSyncFilters(nProfileID,nProcessId,jaWhereClause: "
					+ ex.getMessage());
		}
	}

	public final void setContext(Context context) {
		this.context = context;
	}

	public final void setPersistentSession(Boolean persistentSession) {
		this.persistentSession = persistentSession;
	}

	public final void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public final void setSyncFilters(Vector syncFilters) {
		this.syncFilters = syncFilters;
	}

	public final void setSyncFilterTypeValue(LogicalOperator syncFilterType) {
		this.syncFilterType = syncFilterType;
	}

	public final void setDatabase(SessionDatabase database) {
		this.database = database;
	}

	public final void setProfile(TpcHostInfo profile) {
		this.profile = profile;
	}

	public final void setProgressDialog(LoadingDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public final void setSessionManager(SyncSessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public final void setLoginParams(DeviceManager loginParams) {
		this.loginParams = loginParams;
	}

	/**
	 * Appends rather than replaces: each JSON object adds one FieldOverride. A missing or bad
	 * f_idx leaves -1 and a missing name leaves an empty string, because each lookup has its own
	 * catch. A null array adds nothing.
	 */
	public final void setOverrideFieldsFromJson(JSONArray jaOverrideFields) {
		try {
			int nOverrideFieldSize = (jaOverrideFields != null) ? jaOverrideFields
					.length() : 0;
			for (int ii = 0; ii < nOverrideFieldSize; ii++) {
				JSONObject joFilter = jaOverrideFields.getJSONObject(ii);
				if (joFilter != null) {
					int nIdx = -1;
					String szValue = "";
					try {
						nIdx = joFilter.getInt("f_idx");
					} catch (Exception e) {
					}
					try {
						szValue = joFilter.getString("name");
					} catch (Exception e) {
					}
					FieldOverride foOverrideField = new FieldOverride();
					foOverrideField.fieldIndex = nIdx;
					foOverrideField.value = szValue;
					this.getOverrideFields().add(foOverrideField);
				}
			}

		} catch (Exception ex) {
			Log.d(logTag, "setSyncOverrideFields: Exception: " + ex.getMessage());
		}
	}

	public final String getServerAddress() {
		return serverAddress;
	}

	public final void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	public final void setAuditEnabled(Boolean auditEnabled) {
		this.auditEnabled = auditEnabled;
	}

	public final void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public final void setExtraWhereClauses(Vector extraWhereClauses) {
		this.extraWhereClauses = extraWhereClauses;
	}

	public final int getPort() {
		return port;
	}

	public final Boolean getPersistentSession() {
		return persistentSession;
	}

	public final SyncSessionManager getSessionManager() {
		return sessionManager;
	}

	public final void clearExtraWhereClauses() {
		if (this.extraWhereClauses != null)
			this.extraWhereClauses.clear();
	}

	public final void clearSyncFilters() {
		if (this.syncFilters != null)
			this.syncFilters.clear();
	}

	/**
	 * Created on first use, so callers and sendSyncRequest always get a non-null vector.
	 */
	public final Vector getOverrideFields() {
		if (overrideFields == null) {
			overrideFields = new Vector();
		}
		return overrideFields;
	}

	/**
	 * Unless an operation is active, this sends heartbeats and closes the socket if they fail.
	 */
	public final Boolean checkConnection() {

		return isConnectionActive();

	}

	public final void resetProcessId() {

		processId = -1;
	}

	/**
	 * Runs one full sync using the profileId and processId fields, and logs out at the end
	 * whatever persistentSession says. Returns the logout result, or false on a failed login, a
	 * failed request or an exception. Titles on progressDialog report each stage.
	 */
	public final Boolean doSync() {
		Boolean result = false;
		this.setDialogTitle("Sync started.");
		try {

			this.stopRequested = false;
			this.setDialogTitle("Logging in...");
			Boolean bLoggedIn = this.doLogin();
			if (!bLoggedIn) {

				// After a refused login the state is eUnAuthorized rather than eNotConnected, so
				// the socket is still open and is logged out; a failed connection needs no logout.
				if (this.connectionState == ConnectionState.eNotConnected) {
					this.setDialogTitle("Login failed.");
				} else if (this.connectionState == ConnectionState.eUnAuthorized) {
					this.setDialogTitle("Not authorized.");
					this.doLogout();
				}

				if (this.progressDialog != null)
					this.progressDialog.dismiss();

				return false;
			}

			Boolean bSyncRequestSuccess = this.sendSyncRequest(
					this.profileId,
					this.processId,
					-1,
					-1,
					this.syncFilters,
					this.syncFilterType,

					getOverrideFields());
			// Overrides apply to this request only; they are cleared whether or not it was sent.
			getOverrideFields().clear();

			if (!bSyncRequestSuccess) {
				this.setDialogTitle("Sync Request failed.");
				return false;
			}

			this.processDataRequests();

			this.setDialogTitle("Logging out...");

			result = this.doLogout();
			if (this.progressDialog != null)
				this.progressDialog.dismiss();
			if (!result) {
				this.setDialogTitle("Sync Interrupted.");

			}

		} catch (Exception ex) {
			Log.d(logTag, "doSync: Exception: " + ex.getMessage());

		}
		return result;
	}

	public final void disconnect() {

		this.closeSocket();

	}

	public final Boolean login() {

		return this.doLogin();

	}

	/**
	 * Sends a begin-sync request and reads its reply, logging in first when not logged in. The
	 * result reflects only whether the request was sent. The reply is consumed, and if it is a
	 * begin-sync response its process count becomes totalRecords for the progress titles.
	 */
	private Boolean sendSyncRequest(int profileId, int processId,
			int startIndex, int endIndex, Vector syncFilters,
			LogicalOperator syncFilterType, Vector overrideFields) {
		Boolean result = false;
		try {
			Boolean bLoggedIn;

			bLoggedIn = this.connectionState == ConnectionState.eLoggedIn;
			if (!bLoggedIn) {
				bLoggedIn = this.doLogin();
			}
			if (!bLoggedIn) {
				return false;
			}

			BeginSyncRequestMsg bsrRequestMsg = new BeginSyncRequestMsg();
			bsrRequestMsg.setProfileId(profileId);
			bsrRequestMsg.setProcessId(processId);
			// A limit is added when either bound is set: (-1, -1) adds none, while (0, 49) or (10,
			// -1) each add one.
			if (startIndex >= 0 || endIndex >= 0) {
				bsrRequestMsg.addSyncLimit(profileId, processId, startIndex,
						endIndex);
			}
			bsrRequestMsg.setFilters(syncFilters);
			bsrRequestMsg.setFilterType(syncFilterType);
			bsrRequestMsg.setFieldOverrides(overrideFields);
			bsrRequestMsg.createMsg();
			result = this.sendMsg(bsrRequestMsg);
			if (result) {
				MessageBase msgResponse = this.getNextRealMsg();

				if (msgResponse != null) {
					if (msgResponse.getMsgName() == MessageType.eBeginSyncResponse) {
						BeginSyncResponseMsg bsrRespMsg = (BeginSyncResponseMsg) msgResponse;
						if (bsrRespMsg != null) {
							this.totalRecords = bsrRespMsg.getProcCount();
						}

					}
				}

			}

		} catch (Exception ex) {
			Log.d(logTag, "_sendSyncRequest: Exception: " + ex.getMessage());
			return false;
		}
		return result;
	}

	/**
	 * Sends a message, preceded by its header when the message isn't a header itself. The
	 * recursion ends after one level because the header's group is eHeader. If the header send
	 * fails, the body is not sent. getClientSocket may open a new socket here when the state is
	 * eNotConnected.
	 */
	private Boolean sendMsg(MessageBase msg) {
		Boolean result = true;
		try {
			ClientSocket socket = getClientSocket();
			if (socket == null) {
				return false;
			}

			// every non-header message is preceded by its header
			if (msg.getMsgGroup() != MessageGroup.eHeader) {
				MessageBase hdrMsg = msg.createHeaderMsg();
				result = sendMsg(hdrMsg);

			}

			if (result) {
				result = socket.send(new String(msg.getPayload()));
			}
		} catch (Exception ex) {
			Log.d(logTag, "_sendMsg: Exception: " + ex.getMessage());
			return false;
		}
		return result;
	}

	/**
	 * Handles a request for the server to send rows to this client. It validates the request,
	 * clears the target data when the server asks for an overwrite on the last part, answers with
	 * a data response and an OK, then acknowledges each data-records message with OK until the
	 * server sends OK. Returns false for invalid input, a send failure, a missing or unexpected
	 * message, or an exception.
	 */
	private Boolean receiveDataRecords(DataRequestMsg drMsg) {
		Boolean bFieldsInDB = true;
		try {
			if (drMsg == null) {
				return false;
			}
			if (drMsg.getMsgName() != MessageType.eRequestData) {
				return false;
			}
			int nFields = drMsg.getItems().size();
			if (nFields <= 0) {
				return false;
			}

			int nSessionIndex = drMsg.getSessionIndex();
			// The request's row count is used as the drop-down table index.
			int nDropDownIndex = drMsg.getRowCount();
			if (nSessionIndex < 0) {
				return false;
			}

			// Only an overwrite request with no further parts clears the table, using the
			// request's sessions and filter type as the delete condition; incremental requests
			// keep existing rows.
			if (drMsg.getUpdateMode() == UpdateType.eutOverwrite
					&& !drMsg.getHasMore()) {
				try {
					SessionDatabase db = new SessionDatabase(context);
					if (drMsg.getEditType() == EditType.edtSession) {
						bFieldsInDB = db.createSessionTable(nSessionIndex,
								liveOperation, sessionKey);
						if (bFieldsInDB) {
							bFieldsInDB = db.deleteSessionData(nSessionIndex,
									drMsg.getSessions(), drMsg.getFilterType(),
									liveOperation, sessionKey);
						}
					} else {
						bFieldsInDB = db.createSessionDDTable(nSessionIndex,
								nDropDownIndex, liveOperation);
						if (bFieldsInDB) {
							bFieldsInDB = db.deleteDropDownData(nSessionIndex,
									nDropDownIndex, drMsg.getSessions(),
									drMsg.getFilterType(), liveOperation);
						}
					}
					if (!bFieldsInDB) {
						Log.d(logTag,
								"_receiveDataRecords: ERRROR getting table for session: "
										+ Integer.toString(nSessionIndex)
										+ "DropDown: "
										+ Integer.toString(nDropDownIndex));
						return false;
					}

				} catch (Exception ex) {
					// A failure while preparing the table is only logged, and the rows are still
					// requested.
					Log.d(logTag,
							"_receiveDataRecords: Exception during delete table: "
									+ ex.getMessage());

				}
			}
			// Audit mode stores the request's record id as the live record count under sessionKey.
			if (auditEnabled) {
				this.getDatabase().setLiveRecordCount(drMsg.getSessionIndex(),
						sessionKey, drMsg.getRecordId());
			}

			// The response echoes the request: the session index goes in the row-count slot and
			// the row count goes in the record-id slot, as in sendDataRecords.
			DataResponseMsg drResponse = new DataResponseMsg();
			drResponse.setEditType(drMsg.getEditType());
			drResponse.setRowCount(drMsg.getSessionIndex());
			drResponse.setRecordId(drMsg.getRowCount());
			drResponse.setHasMore(drMsg.getHasMore());
			drResponse.setTotalCount(drMsg.getTotalCount());
			if (this.sessionManager != null) {
				drResponse.setSession(this.sessionManager
						.getSessionByIndex(drMsg.getSessionIndex()));
			}
			drResponse.setItems(drMsg.getItems());
			drResponse.createMsg();
			Boolean bDataResponseSuccess = this.sendMsg(drResponse);
			if (bDataResponseSuccess) {

				// The same OK message is reused below as the acknowledgement for every records
				// message.
				OkMsg okMsg = new OkMsg();
				okMsg.createMsg();
				this.sendMsg(okMsg);

				// acknowledge each batch of records until the server sends OK
				Boolean bMoreDRs = true;
				int nRecordsSent = 0;
				while (bMoreDRs) {
					MessageBase msgFromServer = this.getNextRealMsg();

					// Progress is shown only during a full sync, with the request's record id as
					// the denominator.
					if (!this.liveOperation) {
						try {
							// The records are handled by the DataRecordsMsg that
							// createNextExpectedMsg built with the database and session key; this
							// loop only counts and acknowledges them.
							if (msgFromServer.getMsgName() == MessageType.eDataRecords) {
								DataRecordsMsg drm = (DataRecordsMsg) msgFromServer;
								if (drm != null) {
									nRecordsSent += drm.getRecordsInMsg();

									this.setDialogMsg("Syncing records: "
											+ nRecordsSent + " of "
											+ (drMsg.getRecordId()));
								}
							}
						} catch (Exception ex) {
							Log.d(logTag,
									"Unexpected exception when setting record count for sync dialog: Exception: "
											+ ex.getMessage());
						}

					}

					if (msgFromServer != null) {
						if (msgFromServer.getMsgName() == MessageType.eDataRecords) {
							bDataResponseSuccess = this.sendMsg(okMsg);
							if (!bDataResponseSuccess) {
								return false;
							}
						} else if (msgFromServer.getMsgName() == MessageType.eOK) {
							bMoreDRs = false;
						} else {
							return false;
						}
					} else {

						return false;
					}
				}
			} else {

				return false;
			}

		} catch (Exception ex) {
			Log.d(logTag, "_receiveDataRecords: Exception: " + ex.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Handles a server delete request: it makes sure the session or drop-down table exists, then
	 * deletes the rows that match the request's sessions and filter type. The start and end index
	 * fields carry the session and drop-down indexes. An OK is sent only on success; on false,
	 * processDataRequests sends an error message and keeps reading.
	 */
	private Boolean deleteDataRecords(DeleteDataMsg ddMsg) {
		Boolean bDataDeleted = false;

		try {
			int nSessionIndex = ddMsg.getStartIndex();
			int nDropDownIndex = ddMsg.getEndIndex();
			if (nSessionIndex < 0) {
				return false;
			}

			SessionDatabase db = new SessionDatabase(context);
			if (ddMsg.getEditType() == EditType.edtSession) {
				bDataDeleted = db.createSessionTable(nSessionIndex,
						this.liveOperation, sessionKey);
				if (bDataDeleted) {
					// The delete runs on the table just created: the live one during a live
					// operation.
					bDataDeleted = db.deleteSessionData(nSessionIndex,
							ddMsg.getSessions(), ddMsg.getFilterType(), this.liveOperation,
							sessionKey);
				}
			} else {
				bDataDeleted = db.createSessionDDTable(nSessionIndex, nDropDownIndex,
						this.liveOperation);
				if (bDataDeleted) {
					bDataDeleted = db.deleteDropDownData(nSessionIndex, nDropDownIndex,
							ddMsg.getSessions(), ddMsg.getFilterType(),
							this.liveOperation);
				}

			}

			if (bDataDeleted) {
				OkMsg okMsg = new OkMsg();
				okMsg.createMsg();
				this.sendMsg(okMsg);
			}

		} catch (Exception ex) {
			Log.d(logTag, "_deleteDataRecords: Exception: " + ex.getMessage());
			return false;
		}
		return bDataDeleted;
	}

	/**
	 * Builds, from the body type, the empty message that the body after hdrMsg will be read into.
	 * Data request and records messages get the session manager, database, live flag and session
	 * key they use. The header's body length becomes the message length, so getNextAnyMsg reads
	 * exactly that many bytes. Unknown types and non-header input give null, which makes the next
	 * read expect a header again.
	 */
	private MessageBase createNextExpectedMsg(HeaderMsg hdrMsg) {
		MessageBase msg = null;
		if (hdrMsg == null) {
			return null;
		}

		try {
			if (hdrMsg.getMsgGroup() == MessageGroup.eHeader) {
				switch (hdrMsg.getBodyType()) {
				case eError:
					msg = new ErrorMsg();
					break;
				case eOK:
					msg = new OkMsg();
					break;
				case eHeartBeat:
					msg = new HeartBeatMsg();
					break;
				case eLoginResponse:
					msg = new LoginResponseMsg();
					break;
				case eBeginSyncResponse:
					msg = new BeginSyncResponseMsg();
					break;
				case eRequestData:
					DataRequestMsg drm = new DataRequestMsg();
					if (this.sessionManager != null) {
						drm.setSessionManager(this.sessionManager);
					}
					msg = drm;
					break;
				case eDataRecords:

					DataRecordsMsg drecs = new DataRecordsMsg();
					DataRecordsMsg.init();
					drecs.setLiveOperation(this.liveOperation);
					drecs.setDb(this.getDatabase());
					drecs.setDefsProvider(this.sessionManager);
					drecs.setSessionKey(this.sessionKey);

					msg = drecs;
					break;
				case eDeleteData:
					msg = new DeleteDataMsg();
					break;
				case eSyncComplete:
					msg = new SyncCompleteMsg();
					break;
				default:
					break;
				}
				if (msg != null) {
					msg.setLength(hdrMsg.getBodyLength());
				}
			}
		} catch (Exception ex) {
			Log.d(logTag,
					"_createNextExpectedMsg: Exception: " + ex.getMessage());
			return null;
		}
		return msg;
	}

	private void setConnectionState(ConnectionState connectionState) {
		this.connectionState = connectionState;
		if (this.profile != null) {
			Boolean bConnected = this.connectionState != ConnectionState.eLoggedIn ? false
					: true;

		}
	}

	private void addSyncFilterToList(SyncFilter sfFilter) {
		try {
			this.getSyncFilters().add(sfFilter);
		} catch (Exception ex) {
			Log.d(logTag, "addSyncFilterToList: Exception: " + ex.getMessage());
		}

	}

	/**
	 * Handles a request for this client to send rows. It selects the requested fields from the
	 * session or drop-down table and sends a data response with the row count. When the request is
	 * the last part, it then sends rows in DataRecordsMsg batches and waits for an OK after each.
	 * Returns false if a send fails, if a batch gets no OK, or on an exception.
	 */
	private Boolean sendDataRecords(DataRequestMsg drReqMsg) {
		Boolean bSendRecord = false;
		Boolean bRecordsSent = false;
		SessionDatabase db = null;
		int nRs = -1;
		try {

			if (drReqMsg == null) {
				return false;
			}
			if (drReqMsg.getMsgName() != MessageType.eRequestData) {
				return false;
			}
			int nFields = drReqMsg.getItems().size();
			if (nFields <= 0) {
				return false;
			}

			int nSessionIndex = drReqMsg.getSessionIndex();
			int nDropDownIndex = drReqMsg.getRowCount();
			if (nSessionIndex < 0) {
				return false;
			}

			Vector vWhereClause = drReqMsg.getSessions();
			// In live mode the extra clauses are appended to the vector the request returns,
			// before the session select uses it.
			if (this.liveOperation) {
				if (this.extraWhereClauses != null) {
					if (this.extraWhereClauses.size() > 0) {
						vWhereClause.addAll(this.extraWhereClauses);
					}
				}
			}

			// first column is always the record id
			String szFields[] = new String[nFields + 1];

			// Field list example: items a and b give [RECORD_ID, a, b]; a null item leaves a null
			// name in its slot.
			szFields[0] = SessionDatabase.RECORD_ID;
			for (int ii = 0; ii < nFields; ii++) {
				DbField dbField = (DbField) drReqMsg.getItems().get(ii);
				if (dbField != null) {
					szFields[ii + 1] = dbField.name;
				}
			}

			int nRecordCount = 0;
			int nMaxRecords = drReqMsg.getTotalCount();

			db = this.getDatabase();
			if (drReqMsg.getEditType() == EditType.edtSession) {
				db.createSessionTable(nSessionIndex, this.liveOperation,
						this.sessionKey);

				nRs = db.selectSessionData(nSessionIndex, szFields,
						vWhereClause, drReqMsg.getFilterType(),
						this.liveOperation, this.sessionKey);

			} else {
				db.createSessionDDTable(nSessionIndex, nDropDownIndex,
						this.liveOperation);
				nRs = db.selectDropDownData(nSessionIndex, nDropDownIndex,
						szFields, drReqMsg.getSessions(),
						drReqMsg.getFilterType(), this.liveOperation);
			}

			bRecordsSent = false;

			Cursor cur = db.getResultSet(nRs);
			if (cur == null) {

				return false;
			}
			nRecordCount = cur.getCount();
			Log.d(logTag, "_sendDataRecords: Record count: "
					+ Integer.toString(nRecordCount));
			// Trial mode caps both counts: 12 rows with a total of 20 become 5 and 5, while 3 rows
			// stay as they are, and the total is capped only when the rows exceeded the cap.
			if (this.limitToBatch) {
				if (nRecordCount > SyncClient.maxRecordsPerBatch) {
					nRecordCount = SyncClient.maxRecordsPerBatch;

					if (nMaxRecords > SyncClient.maxRecordsPerBatch) {
						nMaxRecords = SyncClient.maxRecordsPerBatch;
					}

				}
			}
			DataResponseMsg drrRespMsg = new DataResponseMsg();
			drrRespMsg.setEditType(drReqMsg.getEditType());
			drrRespMsg.setRowCount(drReqMsg.getSessionIndex());
			drrRespMsg.setRecordId(drReqMsg.getRowCount());
			drrRespMsg.setHasMore(drReqMsg.getHasMore());
			// The response carries the row count in the session-index slot and the capped total in
			// the total-count slot.
			drrRespMsg.setSessionIndex(nRecordCount);
			drrRespMsg.setTotalCount(nMaxRecords);

			if (this.sessionManager != null) {
				drrRespMsg.setSession(this.sessionManager
						.getSessionByIndex(drReqMsg.getSessionIndex()));
			}
			drrRespMsg.setItems(drReqMsg.getItems());

			drrRespMsg.createMsg();

			bRecordsSent = this.sendMsg(drrRespMsg);
			if (!bRecordsSent) {
				return false;
			}

			// Rows follow only on the last part of a request; earlier parts get just the response.
			if (!drrRespMsg.getHasMore()) {
				cur.moveToFirst();

				int nRecordsSent = 0;
				MessageBase msgNew = null;
				DataRecordsMsg drmRecordSender = null;

				// send records in batches, each acknowledged by the server
				while (!cur.isAfterLast()) {

					// The loop ends when the cursor passes its last row, so each batch has to move
					// the shared cursor forward; it also ends on a failed send, a reply other than
					// OK, or the trial cap.
					drmRecordSender = new DataRecordsMsg();
					drmRecordSender.setLiveOperation(this.liveOperation);
					drmRecordSender.setSessionKey(this.sessionKey);
					if (nMaxRecords < SyncClient.maxRecordsPerBatch) {
						nMaxRecords = SyncClient.maxRecordsPerBatch
								- nRecordsSent;
					}
					if (nMaxRecords <= 0) {
						break;
					}
					drmRecordSender.setMaxRecords(nMaxRecords);

					drmRecordSender.setCursor(cur);
					drmRecordSender.setDb(db);
					drmRecordSender.setEditType(drrRespMsg.getEditType());
					drmRecordSender.setFormId(drrRespMsg.getRowCount());
					drmRecordSender.setSubId(drrRespMsg.getRecordId());

					drmRecordSender.setMaxRecords(drrRespMsg.getTotalCount());

					drmRecordSender.setRecords(drrRespMsg.getItems());
					drmRecordSender.setFieldDefs(drrRespMsg.getSession());
					drmRecordSender.createMsg();
					bRecordsSent = this.sendMsg(drmRecordSender);
					if (!bRecordsSent) {

						break;
					}

					msgNew = this.getNextRealMsg();

					bSendRecord = false;
					if (msgNew != null) {
						if (msgNew.getMsgName() == MessageType.eOK) {
							bSendRecord = true;
						}

					}
					if (!bSendRecord) {
						break;
					}

					// The message shows the count from before this batch is added.
					this.setDialogMsg("Syncing:   " + nRecordsSent + "/"
							+ nRecordCount + " records.");
					nRecordsSent += drmRecordSender.getRecordsInMsg();

					// In trial mode the loop stops once maxRecordsPerBatch rows have gone out.
					if (this.limitToBatch) {
						if (nRecordsSent >= SyncClient.maxRecordsPerBatch) {

							break;
						}
					}
				}
				// An OK is sent after the loop in every case. The result is false unless the last
				// reply was OK or there were no rows to send.
				if (msgNew != null) {
					if (msgNew.getMsgName() != MessageType.eOK) {
						bRecordsSent = false;
						OkMsg okmsg = new OkMsg();
						okmsg.createMsg();
						this.sendMsg(okmsg);
					}
				} else if (drmRecordSender != null) {
					bRecordsSent = false;
					OkMsg okmsg = new OkMsg();
					okmsg.createMsg();
					this.sendMsg(okmsg);
				}

				if (bRecordsSent) {
					OkMsg okmsg = new OkMsg();
					okmsg.createMsg();
					this.sendMsg(okmsg);
				}

			}

			db.closeResultSet(nRs);

		} catch (Exception ex) {
			Log.d(logTag, "_sendDataRecords: Exception: " + ex.getMessage());
			return false;
		} finally {
			// The finally block closes the result set on every exit, including the early returns
			// above.
			if (db != null) {
				db.closeResultSet(nRs);
			}
		}
		return bRecordsSent;
	}

	private void setSyncFilterType(LogicalOperator syncFltType) {
		try {
			this.syncFilterType = syncFltType;
		} catch (Exception ex) {
			Log.d(logTag,
					"setSyncFilterType: Exception: " + ex.getMessage());
		}
	}

	private void setDialogMsg(String szMsg) {
		try {

			if (this.progressDialog != null) {
				this.progressDialog.setMessage(szMsg);
			}
		} catch (Exception ex) {
			Log.d(logTag, "setDialogMsg: Exception: " + ex.getMessage());
		}
	}

	private void setDialogTitle(String szTitle) {
		try {
			if (this.progressDialog != null) {
				this.progressDialog.setTitle(szTitle);
			}
		} catch (Exception ex) {
			Log.d(logTag, "setDialogTitle: Exception: " + ex.getMessage());
		}
	}

	private DeviceManager getLoginParams() {
		if (this.loginParams == null) {
			this.loginParams = new DeviceManager(this.context);
		}
		return this.loginParams;
	}

	private Vector getSyncFilters() {
		if (this.syncFilters == null) {
			this.syncFilters = new Vector();
		}
		return this.syncFilters;
	}

	/**
	 * Returns false for any state other than connected or logged in.
	 */
	private Boolean isConnectionActive() {
		try {
			Boolean result = false;
			if (this.connectionState == ConnectionState.eConnected
					|| this.connectionState == ConnectionState.eLoggedIn) {
				// While an operation is flagged active, the flag alone counts as alive and no
				// heartbeat is sent. The live methods set that flag after they call this.
				// Otherwise two heartbeats are sent, and any send failure closes the socket.
				result = this.operationActive;
				if (!result) {
					HeartBeatMsg hbx = new HeartBeatMsg();
					result = hbx.createMsg();
					if (result) {
						result = this.sendMsg(hbx);
					}
					if (result) {
						result = this.sendMsg(hbx);
					}
					if (!result) {
						this.closeSocket();
					}
				}
			}
			return result;
		} catch (Exception ex) {
			Log.d(logTag, "_isConnectionActive: Exception: " + ex.getMessage());
		}
		return false;
	}

	/**
	 * Returns the open socket, or opens a new one when none exists or the state is eNotConnected;
	 * returns null if opening fails.
	 */
	private ClientSocket getClientSocket() {
		try {
			if (clientSocket != null) {
				if (this.connectionState != ConnectionState.eNotConnected) {
					return clientSocket;
				}
			}
			if (!this.initAndOpenSocket()) {
				this.clientSocket = null;
			}
		} catch (Exception ex) {
			Log.d(logTag, "getClientSocket: Exception: " + ex.getMessage());
			this.clientSocket = null;
		}
		return this.clientSocket;
	}

	/**
	 * Returns the pending body message, or the reused header when none is pending.
	 */
	private MessageBase getExpectedMsg() {
		try {
			if (this.nextExpectedMsg == null) {
				if (nextExpectedHeader == null) {
					nextExpectedHeader = new HeaderMsg();
				}
				nextExpectedMsg = nextExpectedHeader;
			}
		} catch (Exception ex) {
			Log.d(logTag,
					"getNextExpectedMsg: Exception: " + ex.getMessage());
		}
		return this.nextExpectedMsg;
	}

	private SessionDatabase getDatabase() {
		if (database == null) {
			database = new SessionDatabase(this.context);
		}
		return database;
	}

	/**
	 * Creates a new socket to serverAddress and port and connects it; on success the state becomes
	 * eConnected. On failure the state stays as it was, and getClientSocket drops the socket.
	 */
	private Boolean initAndOpenSocket() {
		try {
			Boolean result = false;
			this.clientSocket = new ClientSocket();
			if (this.clientSocket != null) {
				this.clientSocket.setServerAddress(this.serverAddress);
				this.clientSocket.setPort(this.port);
				result = this.clientSocket.connect(true);
				if (!result) {
					return false;
				} else {
					if (result) {
						setConnectionState(ConnectionState.eConnected);
					} else {
						setConnectionState(ConnectionState.eNotConnected);
					}
					return true;
				}
			}
		} catch (Exception ex) {
			Log.d(logTag,
					"_initAndOpenSocket: Exception: " + ex.getMessage());
		}
		return false;
	}

	/**
	 * The state is set first, so even a failing close leaves the client marked as disconnected
	 * with no socket.
	 */
	private void closeSocket() {
		try {
			this.setConnectionState(ConnectionState.eNotConnected);
			if (this.clientSocket != null) {
				this.clientSocket.close();
				this.clientSocket = null;
			}
		} catch (Exception ex) {

			this.setConnectionState(ConnectionState.eNotConnected);
			this.clientSocket = null;
		}
	}

	/**
	 * Sends a login request with the device details plus the keep-alive and live flags, then reads
	 * the reply. An authorized reply sets eLoggedIn and the trial flag; a refusal sets
	 * eUnAuthorized, which doSync reports. Returns true only if the request was sent and the state
	 * afterwards is eLoggedIn. Because liveOperation goes into the request, the live methods set
	 * it before logging in.
	 */
	private Boolean doLogin() {
		Boolean result = false;
		try {
			LoginRequestMsg lrMsg = new LoginRequestMsg();

			lrMsg.setManufacturer(this.getLoginParams().getManufacturer());
			lrMsg.setModel(this.getLoginParams().getModel());
			lrMsg.setOsType(this.getLoginParams().getOsType());
			lrMsg.setOsVersion(this.getLoginParams().getOsVersion());

			lrMsg.setDeviceId(this.getLoginParams().getDeviceId());
			lrMsg.setScreenHeight(this.getLoginParams().getScreenHeight());
			lrMsg.setScreenWidth(this.getLoginParams().getScreenWidth());
			lrMsg.setRegCode(this.getLoginParams().getRegCode());
			lrMsg.setTpVersion(this.getLoginParams().getTpVersion());

			lrMsg.setKeepAlive(this.persistentSession);
			lrMsg.setLive(this.liveOperation);

			lrMsg.createMsg();

			Boolean bLoginRequestSuccess = this.sendMsg(lrMsg);
			if (bLoginRequestSuccess) {
				MessageBase msg = this.getNextRealMsg();
				if (msg != null) {
					if (msg.getMsgName() == MessageType.eLoginResponse) {
						LoginResponseMsg loginMsg = (LoginResponseMsg) msg;
						if (loginMsg != null) {
							if (loginMsg.getAuth()) {
								setConnectionState(ConnectionState.eLoggedIn);
								this.limitToBatch = loginMsg.getTrial();

								if (loginMsg.getCommTimeout() > 0) {
									loginMsg.getCommTimeout();
								}

								// Both branches fetch the socket and clear the static session
								// cache of ClientSocket.
								if (loginMsg.getKey() != null
										&& loginMsg.getKey().length() > 0) {
									getClientSocket();
									ClientSocket.clearSessionCache();
									loginMsg.getKey();
								} else {
									getClientSocket();
									ClientSocket.clearSessionCache();
								}
							} else {

								setConnectionState(ConnectionState.eUnAuthorized);
							}
						}
					}
				}
			}
			if (bLoginRequestSuccess) {
				result = this.connectionState == ConnectionState.eLoggedIn;
			} else {
				result = bLoginRequestSuccess;
			}
		} catch (Exception ex) {
			Log.d(logTag, "_doLogin: Exception: " + ex.getMessage());
			return false;
		}
		return result;
	}

	private Boolean doLogout() {
		Boolean result = false;

		try {
			LogoutMsg lmLogoutMsg = new LogoutMsg();
			lmLogoutMsg.createMsg();
			// The logout send result is not checked; the socket is closed either way.
			this.sendMsg(lmLogoutMsg);
			if (this.getClientSocket() != null) {
				this.getClientSocket().close();
			}

			// The reference and the state are cleared even if close fails. The next getClientSocket
			// call then opens a new connection, and the next operation logs in again.
			this.clientSocket = null;
			setConnectionState(ConnectionState.eNotConnected);
			result = true;
		} catch (Exception ex) {
			Log.d(logTag, "_doLogout: Exception: " + ex.getMessage());
			return false;
		}
		return result;
	}

	/**
	 * Serves server messages until a sync-complete, a failed data request, an unexpected type or a
	 * missing message. OK and heartbeat messages just continue the loop. A failed delete sends an
	 * error message but keeps the loop going, while a failed data request sends an error and stops
	 * it. The result is that of the last message handled, so after a completed sync it is the
	 * success flag of the sync-complete message.
	 */
	private Boolean processDataRequests() {
		Boolean result = true;

		int nProgressRecords = 0;
		// Progress titles count finished requests against the begin-sync process count, for
		// example "Sync process: 1 of 3" after the first request with no further parts.
		int nTotalRecords = this.totalRecords;
		try {
			Boolean bMore = true;
			while (bMore) {
				MessageBase msg = this.getNextRealMsg();

				if (msg == null) {
					return false;
				} else {
					switch (msg.getMsgName()) {
					case eOK:
						result = true;
						bMore = true;
						break;
					case eHeartBeat:
						result = true;
						bMore = true;
						break;
					case eDeleteData:
						result = this.deleteDataRecords((DeleteDataMsg) msg);
						if (!result) {
							ErrorMsg em = new ErrorMsg();
							em.setComment("Error processing data delete request");
							em.createMsg();
							this.sendMsg(em);
						}
						break;
					case eSyncComplete:
						SyncCompleteMsg syncCompleteMsg = (SyncCompleteMsg) msg;
						result = true;
						if (syncCompleteMsg != null) {
							result = syncCompleteMsg.getSuccess();

							Boolean bWithErrors = syncCompleteMsg
									.getWithErrors();
							String szResultText = syncCompleteMsg
									.getResultText();

							// Errors are shown as a toast only in live mode, on the UI thread; a
							// context that isn't a PhonegapActivity throws ClassCastException,
							// which is logged.
							if (this.liveOperation) {
								if (bWithErrors) {
									try {
										PhonegapActivity act = (PhonegapActivity) this.context;
										if (act != null) {
											act.runOnUiThread(new ErrorToastRunnable(
													szResultText, act));
										}
									} catch (Exception ex) {
										Log.d(logTag,
												"SYNC RESULT exception: "
														+ ex.getMessage());
									}
								}
							}
						}
						bMore = false;
						break;
					case eRequestData:
						DataRequestMsg drm = (DataRequestMsg) msg;

						String szError = "";
						if (drm
								.getDataSource() == DataDirection.esdToServer) {
							// A request counts toward progress only when it has no further parts.
							if (!drm.getHasMore()) {
								nProgressRecords++;
							}
							this.setDialogTitle("Sync process:   "
									+ nProgressRecords + " of " + nTotalRecords);
							result = this.sendDataRecords(drm);
							if (!result) {
								szError = "Error sending data to the server.";
							} else {

								szError = "Unknown error.";
							}
						} else if (drm
								.getDataSource() == DataDirection.esdFromServer) {
							if (!drm.getHasMore()) {
								nProgressRecords++;
							}
							this.setDialogTitle("Sync process:   "
									+ nProgressRecords + " of " + nTotalRecords);
							result = this.receiveDataRecords(drm);
							if (!result) {
								szError = "Error receiving data from the server.";
							} else {

								szError = "Unknown error.";
							}
						} else {
							szError = "Invalid Data Sync direction request.";
							result = false;
						}
						if (!result) {
							ErrorMsg em = new ErrorMsg();
							em.setComment(szError);
							em.createMsg();
							this.sendMsg(em);
							bMore = false;
						}
						break;
					// Any other message type ends the loop with failure.
					default:
						Log.d(logTag,
								"_processDataRequests: Received unexpected Msg:"
										+ Integer.toString(msg.getMsgName()
												.ordinal()));
						result = false;
						bMore = false;
						break;
					}

				}
			}
			return result;
		} catch (Exception ex) {
			Log.d(logTag,
					"_processDataRequests: Exception: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Returns the next message that isn't a heartbeat, or null when reading fails or a stop is
	 * requested.
	 */
	private MessageBase getNextRealMsg() {
		try {
			MessageBase msg = null;
			Boolean bNeedReal = true;
			// skip heartbeats
			while (bNeedReal) {
				msg = this.getNextAnyMsg();
				if (msg == null) {
					return null;
				}
				if (msg != null) {
					if (msg.getMsgName() != MessageType.eHeartBeat) {
						bNeedReal = false;
					}
				} else {
					bNeedReal = false;
				}
			}
			return msg;
		} catch (Exception ex) {
			Log.d(logTag,
					"_getNextRealMsgFromSocket: Exception: " + ex.getMessage());
		}
		return null;
	}

	/**
	 * Reads the next message into the expected object, waiting up to the socket's timeout for its
	 * full length; negative read counts add nothing. A processed header is replaced at once by the
	 * body it announces, which a recursive call reads. After a body, or a header that fails
	 * processing, the next read expects a header again. If the bytes don't all arrive in time,
	 * nextExpectedMsg is kept and the object is returned without a payload.
	 */
	private MessageBase getNextAnyMsg() {
		MessageBase nextMsg = null;
		try {
			if (this.stopRequested) {
				return null;
			}

			nextMsg = this.getExpectedMsg();
			if (nextMsg == null) {
				return null;
			}

			ClientSocket cs = this.getClientSocket();
			if (cs == null) {
				return null;
			}

			int nLength = nextMsg.getLength();

			long lTimeIn = System.currentTimeMillis();
			long lDuration = 0;
			long lTimeout = this.getClientSocket().getTimeout();
			int nReceived = 0;
			while (nReceived < nLength && lDuration < lTimeout) {
				int nReceivedThisTime = cs.read(nLength);
				if (nReceivedThisTime >= 0) {
					nReceived += nReceivedThisTime;
				}
				lDuration = System.currentTimeMillis() - lTimeIn;
			}

			Boolean bPayloadReceived = nReceived >= nLength;

			if (bPayloadReceived) {
				nextMsg.setPayload(cs.readPayload(nReceived));
				// a header announces the next message; read that one right away
				if (nextMsg.processMsg()
						&& nextMsg.getMsgGroup() == MessageGroup.eHeader) {
					this.nextExpectedMsg = createNextExpectedMsg((HeaderMsg) nextMsg);
					nextMsg = this.getNextAnyMsg();
				} else {
					this.nextExpectedMsg = null;
				}
			}

		} catch (Exception ex) {
			Log.d(logTag,
					"_getNextAnyMsgFromSocket: Exception: " + ex.getMessage());
			return null;
		}
		return nextMsg;
	}
}
