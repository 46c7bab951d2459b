/*
 * Reads the server's login response from the payload with a pull parser, remembering the name of
 * the last start tag other than the message and metadata wrappers and parsing the text that
 * follows it into auth, trial, key or comm_timeout. Tag names match case-insensitively, and values
 * missing from the response keep their constructor defaults. processMsg returns true once the
 * document has been read to the end and false if the parser throws.
 */
package unnamed;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public final class LoginResponseMsg extends MessageBase {

	private static String LOG_TAG = "TPCMsg_LoginResponse";
		
	private static String AUTH_TAG = "auth";
	private static String TRIAL_TAG = "trial";
	private static String COMMENT_TAG = "comment";
	private static String KEY_TAG = "key";
	private static String COMM_TIMEOUT_TAG = "comm_timeout";	
	
	private Boolean auth;
	private Boolean trial;
	private int commTimeout;
	private String key;
	
	public LoginResponseMsg() {
		super();	
		auth = false;
		// Trial defaults to true and auth to false, so a response lacking both reads as an
		// unauthorised trial; key stays null until a key element is seen.
		trial = true;
		commTimeout = 0;
		
		msgGroup = MessageGroup.eSystem;
		msgName = MessageType.eLoginResponse;	
	}
	
	@Override
	public final Boolean processMsg() {
		Boolean retval = false;
		try
		{
			XmlPullParser parser = getPullParser();
			int eventType = parser.getEventType();			
			String lastTag = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
			    switch (eventType){
			        case XmlPullParser.START_TAG:	
			        	if (!parser.getName().equalsIgnoreCase(msgTag) &&
			        			!parser.getName().equalsIgnoreCase(mdTag))
			        	{
			        		// Wrapper elements never become lastTag, so their own text is not
			        		// matched against the field names.
			        		lastTag = parser.getName();

			        	}
			            break;
			        case XmlPullParser.END_TAG:
			        	// Text after an end tag belongs to no element.
			        	lastTag = "";
			            break;
			        case XmlPullParser.TEXT:
			        	if (lastTag.equalsIgnoreCase(AUTH_TAG))
			        	{
			        		try
			        		{
			        			auth = FileUtils.parseBoolean(parser.getText(), false);			        				
			        		}			        	
			        		catch (Exception e)
			        		{
			        			auth = false;		        			
			        		}
			        	}			        	
			        	else if (lastTag.equalsIgnoreCase(TRIAL_TAG))
			        	{
			        		try
			        		{
			        			trial = FileUtils.parseBoolean(parser.getText(), true);		        				
			        		}			        	
			        		catch (Exception e)
			        		{
			        			trial = true;		        			
			        		}			        		
			        	}
			        	else if (lastTag.equalsIgnoreCase(COMMENT_TAG))			        		
			        	{
			        		try
			        		{
			        			// Comment text is read but not kept.
			        			parser.getText();
			        		}
			        		catch (Exception e)
			        		{
			        		}			        		
			        	}
			        	else if (lastTag.equalsIgnoreCase(KEY_TAG))
			        	{
			        		try
			        		{
			        			key = parser.getText();
			        		}
			        		catch (Exception e)
			        		{
			        			key = "";
			        		}			        		
			        	}
			        	else if (lastTag.equalsIgnoreCase(COMM_TIMEOUT_TAG))
			        	{
			        		try
			        		{
			        			// A non-numeric timeout, e.g. "30s", resets it to 0.
			        			commTimeout = Integer.parseInt(parser.getText());		        					
			        		}
			        		catch (Exception e)
			        		{
			        			commTimeout = 0;
			        		}			        		
			        	}			        	
			            break;
			    }
			    
			    // next() returns END_DOCUMENT once the payload is exhausted, which ends the loop.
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
	
	public final  Boolean getAuth()
	{
		return auth;
	}
	
	public final  Boolean getTrial()
	{
		return trial;
	}	

	public final int getCommTimeout()
	{
		return commTimeout;
	}
	
	public final String getKey()
	{
		return key;
	}
}
