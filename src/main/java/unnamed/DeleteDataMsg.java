/*
 * Reads a delete request in one pull-parser pass. The edit type and two indexes arrive as element
 * text, while filters arrive as attributes on filter elements and are collected in the sessions
 * vector. Text is matched to the last non-filter start tag seen, and each end tag clears that
 * match. The edit type must be read before the filters, because it decides how each filter's
 * column name is formed. The getters expose the results once processMsg returns true.
 */
package unnamed;

import android.util.Log;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public final class DeleteDataMsg extends MessageBase
{
	public DeleteDataMsg()
	{
        // This is in the data message group and it is an DeleteData message
        msgGroup = MessageGroup.eData;
        msgName = MessageType.eDeleteData;
	}

	private static String TAG = "TPCMsg_DeleteData";

	private EditType editType = EditType.edtSession;
    /**
     * startIndex and endIndex start at -1 and also fall back to -1 on malformed text, so a caller
     * cannot tell an absent index from a bad one.
     */
    private int startIndex = -1;
    private int endIndex = -1;
    private LogicalOperator filterType = LogicalOperator.eftAnd;
    /**
     * Holds DbFilterField entries in document order; getSessions creates it on first access.
     */
    private Vector sessions = null;

    /**
     * Returns true once the whole document has been walked. Bad values only set fallbacks, but an
     * exception outside the inner handlers ends the walk with false and keeps what was parsed so
     * far.
     */
    @Override
    public final Boolean processMsg()
    {
        Boolean result = false;
        int eventType;
        String elemName;
        DbFilterField currFilter = null;
        try
        {
        	// Parse the DeleteData message XML and extract it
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
                        // Envelope, metadata and options tags are skipped, so they never become
                        // elemName.
                        if ((!p.getName().equalsIgnoreCase(msgTag)) &&
                                (!p.getName().equalsIgnoreCase(mdTag)) &&
                                (!p.getName().equalsIgnoreCase(optsTag)))
                        {
                            // There are multiple  tags
                            if (p.getName().equalsIgnoreCase(filterFieldsTag))
                            {
                                // The filterType attribute of the filter list element gives the
                                // operator that combines the filters, replacing the eftAnd
                                // default.
                                filterType = LogicalOperator.fromName(p.getAttributeValue(null, filterTypeTag));
                            }
                            else if (p.getName().equalsIgnoreCase(filterFieldTag))
                            {
                                // Each filter element gets a new entry, so repeated filters are
                                // all kept.
                                currFilter = new DbFilterField();
                                try
                                {
                                    currFilter.index = Integer.parseInt(p.getAttributeValue(null, filterFieldIdxTag));
                                    // editType must already be parsed, so dtType has to come
                                    // before the filters in the document. Otherwise the edtSession
                                    // default decides the column name.
                                    if (editType == EditType.edtSession)
                                    {
                                        // Session mode derives the column from the 0-based index,
                                        // so index 2 becomes FIELD_PREFIX + "3" and any columnName
                                        // attribute is ignored.
                                        currFilter.name = SessionDatabase.FIELD_PREFIX + Integer.toString(currFilter.index + 1);
                                    }
                                    else
                                    {
                                        currFilter.name = p.getAttributeValue(null, columnNameTag);
                                    }
                                    currFilter.setOperator(p.getAttributeValue(null, compareOpTag));
                                    currFilter.value = p.getAttributeValue(null, filterValueTag);
                                    currFilter.setDataType(p.getAttributeValue(null, valueTypeTag));
                                    // The entry is added only after every attribute has been read;
                                    // an exception at any earlier step skips the add and marks the
                                    // discarded entry with index -1.
                                    getSessions().add(currFilter);
                                }
                                catch (Exception ex)
                                {
                                    currFilter.index = -1;
                                }
                            }
                            else
                            {
                            	// Filter tags do not set elemName; their values are attributes.
                            	elemName = p.getName();
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Text after an end tag belongs to no element.
                        elemName = "";
                        break;
                    case XmlPullParser.TEXT:
                        // The last element name tells which value the text belongs to
                        if (elemName.equalsIgnoreCase(dtTypeTag))
						{
                        	try
                        	{
                                // Any parse or conversion failure resets editType to edtSession,
                                // which then decides the column names of later filters.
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
                                // The sIdx text sets startIndex and the ddIdx text sets endIndex;
                                // text with surrounding spaces, such as " 3", fails
                                // Integer.parseInt and gives -1.
                                startIndex = Integer.parseInt(p.getText());
                        	}
                        	catch (Exception ex)
                        	{
                                startIndex = -1;
                        	}
						}
                        else if (elemName.equalsIgnoreCase(ddIdxTag))
						{
                       		try
                        	{
                                endIndex = Integer.parseInt(p.getText());
                        	}
                        	catch (Exception ex)
                        	{
                                endIndex = -1;
                        	}
						}
                        break;
                    default:
                        // Not interesting at all
                        break;
                }
                eventType = p.next();
            }
            result = true;
        }
        catch (Exception ex)
        {
            Log.d(TAG, "processMsg: Exception: " + ex.getMessage());
            result = false;
        }

        return result;
    }

    public final EditType getEditType()
    {
        return editType;
    }

    public final int getStartIndex()
    {
        return startIndex;
    }

    public final int getEndIndex()
    {
        return endIndex;
    }

    public final LogicalOperator getFilterType()
    {
        return filterType;
    }

    public final Vector getSessions()
    {
        // Never returns null; the same vector is returned each time, so changes made by a caller
        // alter the parsed filters.
        if (sessions == null)
        {
           sessions = new Vector();
        }
        return sessions;
    }

}
