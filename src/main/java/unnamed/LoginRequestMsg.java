/*
 * Builds the XML login request a client sends: setters fill device, version and connection fields,
 * and createMsg writes them as attributes of one client element inside the metadata element,
 * closes the message element left open by startMessage, and copies the finished output stream into
 * the payload. Unset strings are written as empty attributes, unset screen sizes as -1 and unset
 * flags as false. createMsg returns false, without setting the payload, if serialisation throws.
 */
package unnamed;

import android.util.Log;

import org.xmlpull.v1.XmlSerializer;

public final class LoginRequestMsg extends MessageBase {

	private static String LOG_TAG = "TPCMsg_LoginRequest";
	private static String CLIENT_TAG = "client";
	
	private static String MANUFACTURER_ATTR = "d_mnf";
	private static String MODEL_ATTR = "d_mdl";
	private static String OS_TYPE_ATTR = "d_os";
	private static String OS_VERSION_ATTR = "d_osv";
	private static String TP_VERSION_ATTR = "d_tpv";
	private static String DEVICE_ID_ATTR = "d_id";
	private static String REG_CODE_ATTR = "d_reg";
	private static String SCREEN_HEIGHT_ATTR = "d_scrnh";
	private static String SCREEN_WIDTH_ATTR = "d_scrnw";
	private static String KEEP_ALIVE_ATTR = "conn_keepalive";
	private static String LIVE_ATTR = "live";
	private static String ENCRYPTION_ATTR ="encr_sup";
	
	private String manufacturer;
	private String model;
	private String osType;
	private String osVersion;
	private String tpVersion;
	
	private String deviceId;
	private String regCode;
	private int screenHeight;
	private int screenWidth;
	private Boolean keepAlive;
	private Boolean live;
	/**
	 * No setter exists for this flag, so the encr_sup attribute is always written as false.
	 */
	private Boolean encryption;
	
	
	public LoginRequestMsg() {
		super();	
		manufacturer = "";
		model = "";
		osType = "";
		osVersion = "";
		tpVersion = "";
		deviceId = "";
		regCode = "";
		screenHeight = -1;
		screenWidth = -1;
		keepAlive = false;
		live = false;
		encryption = false;
		
		msgGroup = MessageGroup.eSystem;
		msgName = MessageType.eLoginRequest;	
	}
	
	public final void setKeepAlive(Boolean val)
	{
		keepAlive = val;
	}
	
	public final void setManufacturer(String val)
	{
		manufacturer = val;
	}
	
	public final void setScreenHeight(int val)
	{
		screenHeight = val;
	}
	
	public final void setLive (Boolean val)
	{
		live = val;
	}
	
	public final void setModel(String val)
	{
		model = val;
	}
	
	public final void setScreenWidth (int val)
	{
		screenWidth = val;
	}
	
	public final void setOsType(String val)
	{
		osType = val;
	}
	
	public final void setOsVersion (String val)
	{
		osVersion = val;
	}
	
	public final void setTpVersion(String val)
	{
		tpVersion = val;
	}
	
	public final void setDeviceId(String val)
	{
		deviceId = val;
	}
	
	public final void setRegCode(String val)
	{
		regCode = val;
	}
	
	@Override
	public final Boolean createMsg() {
		Boolean retval = false;
		try
		{
			XmlSerializer ser = startMessage();			
						
			ser.startTag(null, mdTag);
			ser.startTag(null, CLIENT_TAG);
			ser.attribute(null, MANUFACTURER_ATTR, manufacturer);
			ser.attribute(null, MODEL_ATTR, model);
			ser.attribute(null, OS_TYPE_ATTR, osType);
			ser.attribute(null, OS_VERSION_ATTR, osVersion);
			// Screen sizes are written as decimal text, so the default shows as "-1".
			ser.attribute(null, SCREEN_WIDTH_ATTR, Integer.toString(screenWidth));
			ser.attribute(null, SCREEN_HEIGHT_ATTR, Integer.toString(screenHeight));
			ser.attribute(null, TP_VERSION_ATTR, tpVersion);
			// Only these two are null-checked, so a null device id or registration code drops its
			// attribute from the client element.
			if (deviceId != null)
				ser.attribute(null, DEVICE_ID_ATTR, deviceId);
			if (regCode != null)
				ser.attribute(null, REG_CODE_ATTR, regCode);
			// Booleans become the text true or false.
			ser.attribute(null, KEEP_ALIVE_ATTR, Boolean.toString(keepAlive));
			ser.attribute(null, LIVE_ATTR, Boolean.toString(live));	
			ser.attribute(null, ENCRYPTION_ATTR, Boolean.toString(encryption));
			ser.endTag(null, CLIENT_TAG);									
			ser.endTag(null, mdTag);
						
			ser.endTag(null, msgTag);
			ser.endDocument();
			
			// Flushing before closing pushes the serializer's pending output into the stream that
			// setPayloadFromStream then reads.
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
