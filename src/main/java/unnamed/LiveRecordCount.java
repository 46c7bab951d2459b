/*
 * Groups a record count with its label and index.
 */
package unnamed;

public final class LiveRecordCount {
    /**
     * Fields stay -1 and empty until assigned.
     */
    int recordCount = -1;
    String label = "";
    int index = -1;
}
