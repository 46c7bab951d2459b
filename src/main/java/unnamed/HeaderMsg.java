package unnamed;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * A header with one flat element. Its attributes give the group, type and length of the message it
 * describes.
 */
public final class HeaderMsg extends MessageBase
{
	public HeaderMsg()
	{
        msgGroup = MessageGroup.eHeader;
        msgName = MessageType.eUnassigned;
        // The base length field holds the version constant. The described message's length is kept
        // separately in bodyLength.
        length = version;
        bodyGroup = MessageGroup.eUnassigned;
        bodyType = MessageType.eUnassigned;
        bodyLength = 0;
    }

	static private String TAG = "TPCMsg_Header";
    private static String elementName = "msghdr";
    private static String lengthAttribute = "len";
    private static int version = 47;

    private MessageGroup bodyGroup = MessageGroup.eUnassigned;
    private MessageType bodyType = MessageType.eUnassigned;
    private int bodyLength = 0;

    public final void setBodyType(MessageType value)
    {
        bodyType = value;
    }

    public final void setBodyGroup(MessageGroup value)
    {
        bodyGroup = value;
    }

    public final void setBodyLength(int value)
    {
        bodyLength = value;
    }


    @Override
    public final Boolean createMsg()
    {
        Boolean result = false;
        XmlSerializer s;
        try
        {
            // Notice that we don't use the MessageBase structure since the header
            // message is outside the other structure!
            s = createSerializer();
            s.startTag(null, elementName);
            // Add the message group attribute
            s.attribute(null, typeAttr, String.format(typeFormat, bodyGroup.ordinal()));
            // Add the message type attribute
            s.attribute(null, idAttr, String.format(idFormat, bodyType.ordinal()));
            // Add the length attribute
            s.attribute(null, lengthAttribute, String.format(sizeFormat, bodyLength));
            // IMPORTANT: Close the header message with just
            // the root(header) tag with no child nodes with no text
            s.endTag(null, elementName);
            s.endDocument();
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
        try
        {
        	// Parse the message header(root XML tag) blindly
            XmlPullParser p = getPullParser();
            eventType = p.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Only the header element is read. Any other tag is ignored.
                        if (p.getName().equalsIgnoreCase(elementName))
                        {
                        	String typeStr = p.getAttributeValue(null, typeAttr);
                        	String idStr = p.getAttributeValue(null, idAttr);
                        	String lenStr = p.getAttributeValue(null, lengthAttribute);
                        	// A missing attribute makes Integer.parseInt(null) throw
                        	// NumberFormatException, so the method returns false. Values parsed
                        	// before the failure stay set.
                        	bodyGroup = MessageGroup.fromCode(Integer.parseInt(typeStr));
                        	bodyType = MessageType.fromCode(Integer.parseInt(idStr));
                        	bodyLength = Integer.parseInt(lenStr);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Nothing to do with end tags since this is the header level
                        break;
                    default:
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

    public final MessageType getBodyType()
    {
        return bodyType;
    }

    public final int getBodyLength()
    {
        return bodyLength;
    }

}
