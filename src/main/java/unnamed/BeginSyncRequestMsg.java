/*
 * Builds the XML body of a begin-sync request. Callers set the profile and process ids, filters
 * and their join type, limits and field overrides, then createMsg writes them under the md node of
 * the msg root that MessageBase opens and stores the text as the payload. Filters, limits and
 * overrides are each written only when their list is non-null and non-empty, so an unset section
 * leaves no tag at all. The top-level profile and process ids are also reused as attributes of the
 * field-override block.
 */
package unnamed;

import android.util.Log;

import java.io.OutputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public final class BeginSyncRequestMsg extends MessageBase {
    private static String logTag = "TPCMsg_BeginSyncRequest";

    private static String isCradledTag = "iscradled";
    private static String profIdTag = "prof_id";
    private static String procIdTag = "proc_id";
    private static String limitsTag = "lms";
    private static String limitTag = "lm";
    private static String srTag = "sr";
    private static String rcTag = "rc";

    private static String fieldOverridesTag = "fld_ovrds";
    private static String fieldOverrideTag = "fld_ovrd";

    private static String filtersTag = "filters";
    private static String filterTag = "filter";
    private static String filtersTypeTag = "flt_type";
    private static String filterIdTag = "flt_id";
    private static String filterOpTag = "flt_op";

    /**
     * Only assigned here, so every message this class builds writes iscradled as false.
     */
    private Boolean isCradled = false;
    /**
     * Written as-is, so -1 appears in prof_id or proc_id when the matching setter was not called.
     */
    private int profileId = -1;
    private int processId = -1;
    private LogicalOperator filterType = LogicalOperator.eftAnd;

    /**
     * Raw Vectors: filters must hold SyncFilter, limits SyncLimit and fieldOverrides FieldOverride
     * entries, because createMsg casts each element to that type.
     */
    private Vector filters = null;
    private Vector limits = null;
    private Vector fieldOverrides = null;

    // Constructors
    public BeginSyncRequestMsg() {
        msgGroup = MessageGroup.eSystem;
        msgName = MessageType.eBeginSyncRequest;
    }

    /**
     * Appends one limit and creates the list on first use. Limits are only added, never removed,
     * so repeated calls on one message accumulate; any exception is logged and that limit is
     * dropped.
     */
    public final void addSyncLimit(int profId, int procId, int syncRecs, int recordCnt) {
        try {
            SyncLimit newLimit = new SyncLimit();
            newLimit.profileId = profId;
            newLimit.processId = procId;
            newLimit.syncRecords = syncRecs;
            newLimit.recordCount = recordCnt;

            if (limits == null) {
                limits = new Vector();
            }
            limits.add(newLimit);
        } catch (Exception e) {
            Log.d(logTag, "addSyncLimit: Exception: " + e.getMessage());
        }

    }

    /**
     * Stores the caller's Vector itself, so changes the caller makes to it before createMsg show
     * up in the message.
     */
    public final void setFilters(Vector newFilters) {
        filters = newFilters;
    }

    public final void setFilterType(LogicalOperator aFilterType) {
        filterType = aFilterType;
    }

    public final void setProfileId(int profId) {
        profileId = profId;
    }

    public final void setFieldOverrides(Vector newFldOverrides) {
        fieldOverrides = newFldOverrides;
    }

    public final void setProcessId(int newProcId) {
        processId = newProcId;
    }

    @Override
    public final Boolean createMsg() {
        Boolean retV = false;
        try {
            // startMessage has already opened msg with its type and id attributes, so the endTag
            // calls at the end must close md and then msg to match this nesting.
            XmlSerializer nodeWriter = startMessage();
            nodeWriter.startTag(null, mdTag);
            nodeWriter.startTag(null, isCradledTag);
            nodeWriter.text(Boolean.toString(isCradled));
            nodeWriter.endTag(null, isCradledTag);

            nodeWriter.startTag(null, profIdTag);
            nodeWriter.text(Integer.toString(profileId));
            nodeWriter.endTag(null, profIdTag);

            nodeWriter.startTag(null, procIdTag);
            nodeWriter.text(Integer.toString(processId));
            nodeWriter.endTag(null, procIdTag);

            if (filters != null){
                if (filters.size() > 0) {
                    nodeWriter.startTag(null, filtersTag);
                    // flt_type is the LogicalOperator ordinal, so the order of LogicalOperator constants is
                    // part of the format.
                    nodeWriter.attribute(null, filtersTypeTag, Integer.toString(filterType.ordinal()));
                    int idx = 0;
                    while (idx < filters.size()) {
                        // Null entries are skipped. The f_idx attribute carries the filter's sort
                        // order, and the element text is its value.
                        SyncFilter aFtr = (SyncFilter) filters.get(idx);
                        if (aFtr != null) {
                            nodeWriter.startTag(null, filterTag);
                            nodeWriter.attribute(null, profIdTag, Integer.toString(aFtr.getProfileId()));
                            nodeWriter.attribute(null, procIdTag, Integer.toString(aFtr.getProcessId()));
                            nodeWriter.attribute(null, filterIdTag, Integer.toString(aFtr.getFilterId()));
                            nodeWriter.attribute(null, filterFieldIdxTag, Integer.toString(aFtr.getSortOrder()));
                            nodeWriter.attribute(null, filterOpTag, Integer.toString(aFtr.getOperatorCode()));
                            nodeWriter.text(aFtr.getValue());
                            nodeWriter.endTag(null, filterTag);
                        }
                        idx += 1;
                    }
                    nodeWriter.endTag(null, filtersTag);
                }
            }

            if (limits != null) {
                if (limits.size() > 0) {
                    nodeWriter.startTag(null, limitsTag);
                    int idx = 0;
                    while (idx < limits.size()) {
                        SyncLimit syncLmt = (SyncLimit) limits.get(idx);
                        if (syncLmt != null) {
                            nodeWriter.startTag(null, limitTag);
                            nodeWriter.attribute(null, profIdTag, Integer.toString(syncLmt.profileId));
                            nodeWriter.attribute(null, procIdTag, Integer.toString(syncLmt.processId));
                            nodeWriter.attribute(null, srTag, Integer.toString(syncLmt.syncRecords));
                            nodeWriter.attribute(null, rcTag, Integer.toString(syncLmt.recordCount));
                            nodeWriter.endTag(null, limitTag);
                        }

                        idx += 1;
                    }
                    nodeWriter.endTag(null, limitsTag);
                }
            }


            // All overrides share one fld_ovrd element tagged with this message's profile and
            // process ids, and each override becomes an fn child. Example: overrides {3, "A"} and
            // {5, "B"} give an fn with f_idx 3 and text A, then an fn with f_idx 5 and text B.
            if (fieldOverrides != null) {
                if (fieldOverrides.size() > 0) {
                    nodeWriter.startTag(null, fieldOverridesTag);
                    nodeWriter.startTag(null, fieldOverrideTag);
                    nodeWriter.attribute(null, profIdTag, Integer.toString(profileId));
                    nodeWriter.attribute(null, procIdTag, Integer.toString(processId));
                    int idx = 0;
                    while (idx < fieldOverrides.size()) {
                        
                        FieldOverride lmtOvrd = (FieldOverride) fieldOverrides.get(idx);
                        nodeWriter.startTag(null, fieldNameTag);
                        nodeWriter.attribute(null, fieldIdxTag, Integer.toString(lmtOvrd.fieldIndex));
                        nodeWriter.text(lmtOvrd.value);
                        nodeWriter.endTag(null, fieldNameTag);
                        idx += 1;
                    }
                    nodeWriter.endTag(null, fieldOverrideTag);
                    nodeWriter.endTag(null, fieldOverridesTag);
                }
            }

            // flush pushes buffered text into the shared ByteArrayOutputStream before the next
            // steps read it.
            nodeWriter.endTag(null, mdTag);
            nodeWriter.endTag(null, msgTag);
            nodeWriter.endDocument();
            nodeWriter.flush();

            OutputStream os = getOutputStream();
            os.close();
            // The payload is set only here, so an exception at any earlier step leaves the
            // previous payload unchanged and returns false.
            setPayloadFromStream(getOutputStream());
            retV = true;
        } catch (Exception e) {
            Log.d(logTag, "createMsg: Exception: " + e.getMessage());
        }
        return retV;
    }
}
