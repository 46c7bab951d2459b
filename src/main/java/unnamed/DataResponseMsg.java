/*
 * Builds an outgoing data response as XML. The caller sets the option values, the field list and,
 * if wanted, a SyncSession, and then calls createMsg. createMsg writes the envelope from
 * startMessage, an options block and one field element for each item that may be sent, then stores
 * the bytes as the payload. When a session is set, it both hides fields marked not visible and
 * supplies the type code written for each field.
 */
package unnamed;

import android.util.Log;

import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public final class DataResponseMsg extends MessageBase
{
	public DataResponseMsg()
	{
        // This is in the data message group and it is an DataResponse message
        msgGroup = MessageGroup.eData;
        msgName = MessageType.eResponseData;
	}

	private static String TAG = "TPCMsg_DataResponse";
    private Boolean hasMore = false;
    /**
     * Stays null until setItems or getItems is called; getItems replaces null with an empty
     * vector, so createMsg with no items writes an empty fields element.
     */
    private Vector items;
    /**
     * Optional; when null, every non-null item is sent with its own dataType ordinal.
     */
    private SyncSession session = null;
    private int totalCount = 0;
    private EditType editType = EditType.edtSession;
    private int rowCount = 0;
    /**
     * recordId is -1 and sessionIndex 0 unless their setters are called.
     */
    private int recordId = -1;
    private int sessionIndex;

	public final void setHasMore(Boolean value)
    {
        hasMore = value;
    }

    public final void setItems(Vector value)
    {
        items = value;
    }

    public final void setSession(SyncSession value)
    {
        session = value;
    }

    public final void setEditType(EditType value)
    {
        editType = value;
    }

    public final void setTotalCount(int value)
    {
        totalCount = value;
    }

    public final void setRowCount(int value)
    {
        rowCount = value;
    }

    public final void setRecordId(int value)
    {
        recordId = value;
    }

    public final void setSessionIndex(int value)
    {
        sessionIndex = value;
    }


    /**
     * Returns false and logs if any serializer call throws; a null hasMore also fails, because
     * Boolean.toString unboxes it.
     */
    @Override
    public final Boolean createMsg()
    {
    	Boolean result = false;
        XmlSerializer s;
        try
        {
            // Create the DataResponse message
            s = startMessage();
            s.startTag(null, mdTag);
            // Add the metadata options first!
            s.startTag(null, optsTag);
            s.startTag(null, dtTypeTag);
            // The edit type is written as its enum ordinal, so reordering the EditType constants
            // changes the number sent.
            s.text(Integer.toString(editType.ordinal()));
            s.endTag(null, dtTypeTag);
            s.startTag(null, sIdxTag);
            s.text(Integer.toString(rowCount));
            s.endTag(null, sIdxTag);
            s.startTag(null, ddIdxTag);
            s.text(Integer.toString(recordId));
            s.endTag(null, ddIdxTag);
            s.startTag(null, rcntOnlyTag);
            s.text(Boolean.toString(hasMore));
            s.endTag(null, rcntOnlyTag);
            s.startTag(null, totalRecsTag);
            s.text(Integer.toString(sessionIndex));
            s.endTag(null, totalRecsTag);
            s.startTag(null, recsPerMsgTag);
            s.text(Integer.toString(totalCount));
            s.endTag(null, recsPerMsgTag);
            s.startTag(null, totalRecsTag);
            s.text(Integer.toString(sessionIndex));
            s.endTag(null, totalRecsTag);
            // Loops on each field item
            s.startTag(null, fieldsTag);
            SyncField sessField;
            // Raw Vector cast. An element that is not a SyncField throws, and the catch below
            // abandons the whole message.
            for (SyncField f : (Vector<SyncField>) getItems())
            {
            	// An item is skipped when it is null, or when the session has an entry for its
            	// index that is not visible; an item whose index is missing from the session is
            	// still sent.
            	if ((f == null) ||
            		((session != null) && ((sessField = session.getFieldByIndex(f.index)) != null) && (!sessField.isVisible())))
            	{// Only send non-null and visible fields!
            		continue;
            	}
            	else
            	{
                    s.startTag(null, fieldNameTag);
                    // Add the field type as attribute
                    if (session != null)
                    {
                    	sessField = session.getFieldByIndex(f.index);
                    	// When a session is set but has no entry for this index, no data type
                    	// attribute is written for the field.
                    	if (sessField != null)
                    	{
                    		FieldType matchType = sessField.getFieldType();

                            s.attribute(null, dataTypeTag, Integer.toString(FieldType.getTypeCode(matchType)));
                    	}
                    }
                    else
                    {
                    	// Without a session, the item's own dataType ordinal is sent instead of a
                    	// FieldType code.
                    	s.attribute(null, dataTypeTag, Integer.toString(f.dataType.ordinal()));
                    }
                    // Use the label, or the name when there is no label
                    String textValue = (f.label != null) ? f.label : f.name;

                    s.attribute(null, fieldIdxTag, Integer.toString(f.index));

                    s.text(textValue);
                    s.endTag(null, fieldNameTag);
            	}
            }
            s.endTag(null, fieldsTag);
            // Close the metadata options
            s.endTag(null, optsTag);
            // Done with metadata table
            s.endTag(null, mdTag);
            // Done with message envelope
            s.endTag(null, msgTag);
            s.endDocument();
            s.flush();
            // The serializer is flushed and the stream closed before the payload is taken from it,
            // so everything written is included.
            getOutputStream().close();
            // Set the message payload
            setPayloadFromStream(getOutputStream());
            result = true;
        }
        catch (Exception ex)
        {
            Log.d(TAG, "createMsg: Exception: " +  ex.getMessage());
        	result = false;
        }
        return result;
    }

    public final Boolean getHasMore()
    {
        return hasMore;
    }

    public final SyncSession getSession()
    {
        return session;
    }

    public final int getTotalCount()
    {
        return totalCount;
    }

    public final EditType getEditType()
    {
        return editType;
    }

    public final int getRowCount()
    {
        return rowCount;
    }

    public final int getRecordId()
    {
        return recordId;
    }

    public final Vector getItems()
    {
        if (items == null)
        {
            items = new Vector();
        }
        return items;
    }

}
