/*
 * Sync message kinds in a fixed order.
 */
package unnamed;

/**
 * The kind of a sync message; its ordinal is the id written in each header and payload, shared by
 * the client and the server.
 */
public enum MessageType {
	eUnassigned,
	eLoginRequest,
	eLoginResponse,
	eLogout,
	eOK,
	eError,
	eHeartBeat,
	eBeginSyncRequest,
	eBeginSyncResponse,
	eRequestData,
	eResponseData,
	eDataRecords,
	eDeleteData,
	eSyncComplete;

	/** The kind of an id; any unknown id is eUnassigned. */
	public static MessageType fromCode(int code) {
		// With fourteen kinds, ids 0 to 13 map to a kind and 14 or -1 give eUnassigned; adding a
		// kind anywhere but the end shifts every later id.
		return (code >= 0 && code < values().length) ? values()[code] : eUnassigned;
	}
}
