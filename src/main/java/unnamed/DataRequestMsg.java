/*
 * Reads an incoming data request in one pull-parser pass inside processMsg and stores plain fields
 * that the getters then expose. Option values arrive as element text and are matched to the most
 * recent start tag name. Field entries and filter entries are built at their own start tags from
 * attributes and collected in the items and sessions vectors. Fields can take their types from a
 * SyncSession, found through the injected manager once the sIdx value has been read. Several
 * branches read values parsed earlier in the same pass, so the order of elements in the document
 * changes the result.
 */
package unnamed;

import android.util.Log;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a DataRequest message. It reads the sync options, the requested field list into items,
 * and the filter conditions into sessions. Call setSessionManager before processMsg if field types
 * should come from a sync session.
 */
public final class DataRequestMsg extends MessageBase
{
	public DataRequestMsg()
	{
        // This is in the data message group and it is an DataRequest message
        msgGroup = MessageGroup.eData;
        msgName = MessageType.eRequestData;
	}

	private static String TAG = "TPCMsg_DataRequest";
    /**
     * Option values start at these defaults and keep them when their element is absent; hasMore
     * and the enum options fall back to these same defaults when their text fails to parse.
     */
    private Boolean hasMore = false;
    /**
     * totalCount, recordId, sessionIndex and rowCount start at 0 but become -1 when their text
     * does not parse, so 0 means absent and -1 means malformed.
     */
    private int totalCount = 0;
    private int recordId = 0;
    private DataDirection dataSource = DataDirection.esdFromServer;
    private UpdateType updateMode = UpdateType.eutAppendToExisting;
    private EditType editType = EditType.edtSession;
    private int sessionIndex = 0;
    private int rowCount = 0;
    /**
     * Holds SyncField objects in document order, with no check for duplicate indexes; getItems
     * creates it on first use, so callers never see null.
     */
    private Vector items = null;
    private LogicalOperator filterType = LogicalOperator.eftAnd;
    /**
     * Holds the DbFilterField entries read from filter elements; getSessions creates it on first
     * use.
     */
    private Vector sessions = null;

    /**
     * Set only through setSessionManager. While it is null, the sIdx value is stored but no session
     * is looked up.
     */
    private SyncSessionManager sessionManager  = null;
    /**
     * Session found for the parsed sIdx value; only field tags that come after the sIdx text take
     * their types from it, and it keeps its last value if a lookup throws.
     */
    private SyncSession currentSession = null;

    /**
     * Goes through getItems so the vector exists first; any exception during the add is swallowed
     * and reported as false, and processMsg ignores the result.
     */
    private Boolean addItem(SyncField field)
    {
        Boolean result = false;
        try
        {
            result = getItems().add(field);
        }
        catch (Exception ex)
        {
            result = false;
        }

        return result;
    }

    /**
     * Must be called before processMsg for the sIdx value to select a session, because
     * currentSession is only looked up while parsing.
     */
    public final void setSessionManager(SyncSessionManager value)
    {
        sessionManager = value;
    }

    /**
     * Walks every parser event once and returns true when the document end is reached. Bad values
     * inside the inner try blocks only set fallbacks, but an exception outside them, such as
     * malformed XML raised by next(), stops the walk, returns false and leaves the values read so
     * far in place.
     */
    @Override
    public final Boolean processMsg()
    {
        Boolean result = false;
        int eventType;
        String elemName;
        SyncField currField =  null;
        SyncField newField;
        SyncField currSessField;
        DbFilterField currFilter;
        try
        {
        	// Parse the DataRequest message XML and extract it
            XmlPullParser p = getPullParser();
            eventType = p.getEventType();
            elemName = "";
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // elemName is set for every start tag here, including the envelope,
                        // metadata, options and fields tags; their text, typically whitespace,
                        // matches none of the value names in the TEXT branch.
                        elemName = p.getName();
                        if ((!p.getName().equalsIgnoreCase(msgTag)) &&
                                (!p.getName().equalsIgnoreCase(mdTag)) &&
                                (!p.getName().equalsIgnoreCase(optsTag)) &&
                                (!p.getName().equalsIgnoreCase(fieldsTag)))
                        {
                            // There are multiple  tags
                            if (p.getName().equalsIgnoreCase(fieldNameTag))
                            {
                                // Each field tag makes a new SyncField that starts as a general
                                // string field, so a repeated index gives two entries.
                                newField = new SyncField();
                                try
                                {
                                    newField.label = p.getText();
                                    // A missing or non-numeric index attribute throws here; the
                                    // catch sets index to -1, and in session mode such a field is
                                    // never added.
                                    newField.index = Integer.parseInt(p.getAttributeValue(null, fieldIdxTag));
                                    newField.type = ColumnType.ftString;
                                    newField.dataType = FieldDataType.dtGeneral;
                                    if (currentSession != null)
                                    {
                                        // Take the field and data types from the current sync session
                                        currSessField = currentSession.getFieldByIndex(newField.index);
                                        // If the session has no entry for this index, the string
                                        // and general defaults stay.
                                        if (currSessField != null)
                                        {
                                            newField.setFieldType(currSessField.getFieldType());
                                            newField.setDataType(currSessField.getDataType());
                                        }
                                    }
                                    if (editType == EditType.edtSession)
                                    {
                                        // Session columns use FIELD_PREFIX plus the 1-based index,
                                        // so index 0 gives FIELD_PREFIX + "1". editType must be
                                        // parsed before the fields, otherwise the edtSession
                                        // default applies.
                                        newField.name = SessionDatabase.FIELD_PREFIX + Integer.toString(newField.index + 1);
                                        // The field is added at its start tag and the same object
                                        // stays in currField, so the label read later from its
                                        // text still reaches the stored item.
                                        addItem(newField);
                                    }
                                    else
                                    {
                                        // In other modes the field is not added here; the TEXT
                                        // branch supplies its name and, in drop-down mode, adds
                                        // it.
                                        newField.name = "n/a";
                                    }
                                }
                                catch (Exception ex)
                                {
                                    newField.index = -1;
                                }
                                // currField is kept even after an index error, so the following
                                // text can still fill it.
                                currField = newField;
                            }
                            else if (p.getName().equalsIgnoreCase(filterFieldsTag))
                            {
                                // The operator that combines the filters comes from the filterType
                                // attribute of the enclosing filter list element.
                                filterType = LogicalOperator.fromName(p.getAttributeValue(null, filterTypeTag));
                            }
                            else if (p.getName().equalsIgnoreCase(filterFieldTag))
                            {
                                // Each filter tag creates a new entry; all attributes are read
                                // before the add, so a failure at any step leaves the entry out of
                                // sessions with index -1.
                                currFilter = new DbFilterField();
                                try
                                {
                                    currFilter.index = Integer.parseInt(p.getAttributeValue(null, filterFieldIdxTag));

                                    currFilter.setOperator(p.getAttributeValue(null, compareOpTag));
                                    currFilter.value = p.getAttributeValue(null, filterValueTag);
                                    currFilter.setDataType(p.getAttributeValue(null, valueTypeTag));

                                    if (editType == EditType.edtSession)
                                    {
                                        // Session-mode filter columns are FIELD_PREFIX plus
                                        // index+1, as for fields: index 4 gives FIELD_PREFIX +
                                        // "5".
                                        currFilter.name = SessionDatabase.FIELD_PREFIX + Integer.toString(currFilter.index + 1);
                                    }
                                    else
                                    {
                                        // Outside session mode the column name is taken as given
                                        // from the columnName attribute.
                                        currFilter.name = p.getAttributeValue(null, columnNameTag);
                                    }
                                    getSessions().add(currFilter);
                                }
                                catch (Exception ex)
                                {
                                    currFilter.index = -1;
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Text after an end tag belongs to no element.
                        elemName = "";
                        break;
                    case XmlPullParser.TEXT:
                        // The last element name tells which value the text belongs to
                        if (elemName.equalsIgnoreCase(syncDirTag))
                        {
                        	try
                        	{
                                // Any exception in parsing or in fromCode falls back to
                                // esdFromServer. Text is parsed as it stands, so " 1" with a
                                // leading space fails Integer.parseInt and gives the fallback.
                                dataSource = DataDirection.fromCode(Integer.parseInt(p.getText()));
                        	}
                        	catch (Exception ex)
                        	{
                                dataSource = DataDirection.esdFromServer;
                        	}
                        }
                        else if (elemName.equalsIgnoreCase(syncUtTag))
						{
                        	try
                        	{
                                updateMode = UpdateType.fromCode(Integer.parseInt(p.getText()));
                        	}
                        	catch (Exception ex)
                        	{
                                updateMode = UpdateType.eutAppendToExisting;
                        	}
						}
                        else if (elemName.equalsIgnoreCase(dtTypeTag))
						{
                        	try
                        	{
                                // The editType read here steers the field and filter branches only
                                // for tags that come after it.
                                editType = EditType.fromCode(Integer.parseInt(p.getText()));
                        	}
                        	catch (Exception ex)
                        	{
                                editType = EditType.edtSession;
                        	}
						}
                        else if (elemName.equalsIgnoreCase(sIdxTag))
						{
                       		try
                        	{
                                // sessionIndex is stored before the lookup, so it keeps the parsed
                                // number even when no manager is set or the lookup throws; if
                                // parsing fails, sessionIndex is -1 and currentSession is
                                // unchanged.
                                int index = sessionIndex = Integer.parseInt(p.getText());
                                if (sessionManager != null)
                                {
                                    try
                                    {
                                        // A failed lookup is only logged; currentSession keeps
                                        // whatever an earlier sIdx element set, or null.
                                        currentSession = sessionManager.getSessionByIndex(index);
                                    }
                                    catch (Exception ex)
                                    {
                                        Log.d(TAG, "setCurrentSyncSessionBySessionIndex: Exception: " + ex.getMessage());
                                    }
                                }
                        	}
                        	catch (Exception ex)
                        	{
                                sessionIndex = -1;
                        	}
						}
                        else if (elemName.equalsIgnoreCase(ddIdxTag))
						{
                       		try
                        	{
                                // The ddIdx text is kept as rowCount; "ten" gives -1, while a
                                // missing element leaves 0.
                                rowCount = Integer.parseInt(p.getText());
                        	}
                        	catch (Exception ex)
                        	{
                                rowCount = -1;
                        	}
						}
                        else if (elemName.equalsIgnoreCase(rcntOnlyTag))
						{
                       		try
                        	{
                                // hasMore is read from the rcntOnly text through
                                // FileUtils.parseBoolean, with false as the second argument.
                                hasMore = FileUtils.parseBoolean(p.getText(), false);
                        	}
                        	catch (Exception ex)
                        	{
                                hasMore = false;
                        	}
						}
                        else if (elemName.equalsIgnoreCase(recsPerMsgTag))
						{
                       		try
                        	{
                                // The recsPerMsg text feeds totalCount here, and the totalRecs
                                // text feeds recordId below.
                                totalCount = Integer.parseInt(p.getText());
                        	}
                        	catch (Exception ex)
                        	{
                                totalCount = -1;
                        	}
						}
                        else if (elemName.equalsIgnoreCase(totalRecsTag))
						{
                       		try
                        	{
                                recordId = Integer.parseInt(p.getText());
                        	}
                        	catch (Exception ex)
                        	{
                                recordId = -1;
                        	}
						}
                        else if (elemName.equalsIgnoreCase(fieldNameTag))
                        {
                            // Text is ignored when no field tag has opened yet.
                            if (currField != null)
                            {
                        		try
                        		{
                                    // In drop-down mode the text is the column name and the field
                                    // is added only now, so a field element with no text is never
                                    // added; in session mode the item was already added at its
                                    // start tag, and the text only sets its label.
                                    if (editType == EditType.edtDropDown)
                                    {
                                        currField.name = p.getText();
                                        addItem(currField);
                                    }
                                    else
                                    {
                                        currField.label = p.getText();
                                    }
                        		}
                        		catch (Exception ex)
                        		{
                        			// On error we do nothing!
                        		}
                        	}
                        }
                        break;
                    default:
                        // Not interesting at all
                        break;
                }
                eventType = p.next();
            }
            // Reached only after END_DOCUMENT, however many inner values fell back to defaults.
            result = true;
        }
        catch (Exception ex)
        {
            Log.d(TAG, "processMsg: Exception: " + ex.getMessage());
            result = false;
        }

        return result;
    }

    public final Boolean getHasMore()
    {
        return hasMore;
    }

    public final int getTotalCount()
    {
        return totalCount;
    }

    public final int getRecordId()
    {
        return recordId;
    }

    public final DataDirection getDataSource()
    {
        return dataSource;
    }

    public final UpdateType getUpdateMode()
    {
        return updateMode;
    }

    public final EditType getEditType()
    {
        return editType;
    }

    public final int getSessionIndex()
    {
        return sessionIndex;
    }

    public final int getRowCount()
    {
        return rowCount;
    }

    /**
     * An empty message gives an empty vector, not null; the same vector is returned on each call,
     * so changes made by a caller change the parsed result.
     */
    public final Vector getItems()
    {
        if (items == null)
        {
            items = new Vector();
        }
        return items;
    }

    public final LogicalOperator getFilterType()
    {
        return filterType;
    }

    /**
     * Returns the filter list, created empty on the first call, and the same vector on each later
     * call.
     */
    public final Vector getSessions()
    {
        if (sessions == null)
        {
            sessions = new Vector();
        }
        return sessions;
    }

}
