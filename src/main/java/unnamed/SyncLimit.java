/*
 * A plain holder that the caller fills and reads directly, with no checks.
 */
package unnamed;

/**
 * One row limit of a BeginSync request: the offset (syncRecords) and count of a profile's process.
 */
public final class SyncLimit {
	public int profileId;
	public int processId;
	public int syncRecords;
	public int recordCount;
}
