/*
 * Represents a system OK message with no body: createMsg only closes the message element opened by
 * startMessage, ends and flushes the document and copies the closed stream into the payload, while
 * processMsg accepts any payload and always returns true.
 */
package unnamed;

import android.util.Log;

import org.xmlpull.v1.XmlSerializer;

public final class OkMsg extends MessageBase {
	private static String LOG_TAG = "TPCMsg_OK";
	
	public OkMsg() {
		super();	
		
		msgGroup = MessageGroup.eSystem;
		msgName = MessageType.eOK;	
	}
	

	
	@Override
	public final Boolean createMsg() {
		Boolean retval = false;
		try
		{
			XmlSerializer ser = startMessage();
				
		
			ser.endTag(null, msgTag);
			ser.endDocument();
			
			ser.flush();
			
			this.getOutputStream().close();
			setPayloadFromStream(this.getOutputStream());
			
			retval = true;
		}
		catch (Exception e)
		{
			Log.d(LOG_TAG, "createMsg: Exception: " + e.getMessage());
		}
		return retval;
	}
	
	
	@Override
	public final Boolean processMsg() {
		Boolean retval = true;
		
		return retval;		
	}
}
