package unnamed;

public final class SlotInfo {
    /**
     * Fields stay -1 and empty until assigned.
     */
    int slot = -1;
    String label = "";
    int index = -1;
}
