/*
 * Builds an empty logout message: createMsg closes the message element opened by startMessage,
 * ends the document, flushes, closes the output stream and copies that stream into the payload,
 * returning false if any step throws.
 */
package unnamed;

import android.util.Log;

import org.xmlpull.v1.XmlSerializer;

public final class LogoutMsg extends MessageBase {

	private static String LOG_TAG = "TPCMsg_Logout";

	public LogoutMsg() {
		super();	
		
		msgGroup = MessageGroup.eSystem;
		msgName = MessageType.eLogout;	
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
}
