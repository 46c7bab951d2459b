/*
 * Reads the server's sync-complete reply with a pull parser: the success and witherrors attributes
 * of the res element become Booleans, and the text inside res becomes the result text. Wrapper
 * message and metadata elements are skipped, tag names match case-insensitively, and processMsg
 * returns false only if parsing throws.
 */
package unnamed;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public final class SyncCompleteMsg extends MessageBase {
private static String LOG_TAG = "TPCMsg_SyncComplete";	
	
	private static String RES_TAG ="res";
	
	private static String SUCCESS_ATTR ="success";
	private static String WITH_ERRORS_ATTR ="witherrors";
	
	/**
	 * All three fields stay null until a res element is parsed, so the getters can return null.
	 */
	private String resultText;
	private Boolean success;
	private Boolean withErrors;
	
	
	public SyncCompleteMsg() {
		super();	
		
		msgGroup = MessageGroup.eData;
		msgName = MessageType.eSyncComplete;	
	}
	
		
	@Override
	public final Boolean processMsg() {
		Boolean retval = false;
		
		try
		{		
			XmlPullParser parser = getPullParser();
			int eventType = parser.getEventType();			
			String lastTag = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT){
			    switch (eventType){	
			        case XmlPullParser.START_TAG:
			        	if (!parser.getName().equalsIgnoreCase(msgTag) &&
			        			!parser.getName().equalsIgnoreCase(mdTag))
			        	{
			        		if (parser.getName().equalsIgnoreCase(RES_TAG))
			        		{
			        			withErrors = FileUtils.parseBoolean(parser.getAttributeValue(null, WITH_ERRORS_ATTR), false);
			        			success = FileUtils.parseBoolean(parser.getAttributeValue(null, SUCCESS_ATTR), false);
			        			lastTag = parser.getName();
			        		}
			        		else
			        			lastTag = parser.getName();
			        	}
			            break;
			        case XmlPullParser.END_TAG:
			        	// Text after an end tag belongs to no element.
			        	lastTag = "";
			            break;
			        case XmlPullParser.TEXT:
			        	// If several res elements appear, the last one's values win.
			        	if(lastTag.equalsIgnoreCase(RES_TAG))
			        	{
			        		try
			        		{
			        			resultText = parser.getText();
			        		}			        		
			        		catch (Exception e)
			        		{
			        			// Fallback text is stored when reading the text throws, so callers
			        			// still have a message to show.
			        			resultText = "Error during server response.  Unable to determine Sync Sucesss.";
			        		}
			        		
			        	}
			            break;
			    }
			    eventType = parser.next();
			}		
			retval = true;
		}
		catch (Exception e)
		{
			Log.d(LOG_TAG, "processMsg: Exception: " + e.getMessage());
		}
		return retval;		
	}
	public final String getResultText()
	{
		return resultText;
	}
	
	public final  Boolean getSuccess()
	{
		return success;
	}
	
	public final  Boolean getWithErrors()
	{
		return withErrors;
	}
}
