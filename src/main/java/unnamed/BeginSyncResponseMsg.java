package unnamed;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a system-group BeginSyncResponse message. Only the proc_cnt value is kept, and it is read
 * through getProcCount().
 */
public final class BeginSyncResponseMsg extends MessageBase
{
	public BeginSyncResponseMsg()
	{
        // This is in the system message group and it is an BeginSyncResponse message
        msgGroup = MessageGroup.eSystem;
        msgName = MessageType.eBeginSyncResponse;
	}

	private static String TAG = "TPCMsg_BeginSyncResponse";
    private int procCount = 0;

    private static String procCountTag = "proc_cnt";

    @Override
    public final Boolean processMsg()
    {
        Boolean result = false;
        int eventType;
        String elemName;
        try
        {
        	// Parse the BeginSyncResponse message XML and extract the process count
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
                        // Envelope and metadata tags are skipped so that elemName holds the last
                        // inner tag until its end tag.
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
                        if (elemName.equalsIgnoreCase(procCountTag))
                        {
                       		// A proc_cnt text that is not an int sets procCount to 0 instead of
                       		// failing the whole message.
                       		try
                        	{
                                procCount = Integer.parseInt(p.getText());
                        	}
                        	catch (Exception ex)
                        	{
                                Log.d(TAG, "processMsg-getSyncProcessCount: Exception : " + ex.getMessage());
                                procCount = 0;
                        	}
                        }
                        break;
                    default:
                        // Not interesting at all
                        break;
                }
                eventType = p.next();
            }
            // Reaching END_DOCUMENT counts as success even when proc_cnt never appeared. procCount
            // then keeps its initial 0.
            result = true;
        }
        catch (Exception ex)
        {
            Log.d(TAG, "processMsg: Exception: " + ex.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Returns 0 both when the tag was missing and when its text did not parse.
     */
    public final int getProcCount()
    {
        return procCount;
    }
}
