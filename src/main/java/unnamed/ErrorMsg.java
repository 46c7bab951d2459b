package unnamed;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * An Error message carrying one comment text. It is built with createMsg and read with processMsg.
 */
public final class ErrorMsg extends MessageBase
{
	public ErrorMsg()
	{
        // This is in the system message group and it is an Error message
        msgGroup = MessageGroup.eSystem;
        msgName = MessageType.eError;
	}

	private static String TAG = "TPCMsg_Error";
    private String comment;

    /**
     * Must be set before createMsg, since its value is the only content of the message.
     */
    public final void setComment(String value)
    {
        comment = value;
    }


    @Override
    public final Boolean createMsg()
    {
    	Boolean result = false;
        XmlSerializer s;
        try
        {
            // Create the Error message
            s = startMessage();
            // There is no options wrapper here. The comment tag sits directly under the metadata
            // tag.
            s.startTag(null, mdTag);
            // Add the comment tag
            s.startTag(null, commentTag);
            // Add the text node for the comment tag
            s.text(comment);
            // Close the comment tag
            s.endTag(null, commentTag);
            // Done with metadata table
            s.endTag(null, mdTag);
            // Done with message envelope
            s.endTag(null, msgTag);
            s.endDocument();
            // Flushed before the stream is closed so that the payload holds the complete document.
            s.flush();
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

    @Override
	public final Boolean processMsg()
    {
        Boolean result = false;
        int eventType;
        String elemName;
        try
        {
        	// Parse the Error message XML and extract the comment blindly!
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
                        // Envelope and metadata tags are skipped, so elemName holds the last inner
                        // tag until its end tag.
                        if ((!p.getName().equalsIgnoreCase(msgTag)) &&
                                (!p.getName().equalsIgnoreCase(mdTag)))
                        {
                            // There are multiple  tags
                            elemName = p.getName();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Text after an end tag belongs to no element.
                        elemName = "";
                        break;
                    case XmlPullParser.TEXT:
                        // The last element name tells which value the text belongs to
                        if (elemName.equalsIgnoreCase(commentTag))
                        {
                        	try
                        	{
                                // Each text event read while elemName is the comment tag
                                // overwrites the comment. The last one wins.
                                comment = p.getText();
                        	}
                        	catch (Exception ex)
                        	{
                                // Stored as a fallback so that the comment still has a value after
                                // a read failure.
                                comment = "Unknown error comment: Error parsing Error message.";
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

}
