package unnamed;

import android.util.Log;

import org.xmlpull.v1.XmlSerializer;

/**
 * A HeartBeat message with only the message envelope and no metadata.
 */
public final class HeartBeatMsg extends MessageBase
{
	public HeartBeatMsg()
	{
        // This is in the system message group and it is an HeartBeat message
        msgGroup = MessageGroup.eSystem;
        msgName = MessageType.eHeartBeat;
	}

	private static String TAG = "TPCMsg_HeartBeat";

    @Override
    public final Boolean createMsg()
    {
    	Boolean result = false;
        XmlSerializer s;
        try
        {
            // Create the HeartBeat message
            s = startMessage();
            // Done with message envelope
            s.endTag(null, msgTag);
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
	public final Boolean processMsg() // We do nothing!
    {
        // An incoming heartbeat has no content to parse, so it always succeeds.
        return true;
    }

}
