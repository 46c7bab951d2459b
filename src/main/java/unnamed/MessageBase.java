/*
 * Base for XML messages. A subclass sets its group and type, calls startMessage to get a
 * serializer writing into a per-instance byte stream, writes its body, then copies the stream into
 * a char payload. That payload is what getPullParser reads, what toString returns and what
 * createHeaderMsg measures, so each of these needs a payload set first through createMsg or
 * setPayload. createMsg and processMsg must be overridden, because the base versions throw.
 */
package unnamed;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class MessageBase {
    private static String logTag = "TPCMsg_Base";
    // Tag Types
    protected static String msgTag = "msg";
    protected static String typeAttr = "type";
    protected static String idAttr = "id";
    // MetaData Nodes
    protected static String mdTag = "md";
    protected static String optsTag = "opts";
    protected static String syncDirTag = "syncdir";
    protected static String syncUtTag = "syncut";
    protected static String dtTypeTag = "dttype";
    protected static String sIdxTag = "s_idx";
    protected static String ddIdxTag = "dd_idx";
    protected static String rcntOnlyTag = "rcnt_only";
    protected static String recsPerMsgTag = "recs_pmsg";
    protected static String totalRecsTag = "ttlrecs";
    protected static String fieldsTag = "flds";
    protected static String fieldTag = "fld";
    protected static String fieldNameTag = "fn";
    protected static String fieldIdxTag = "f_idx";
    protected static String dataTypeTag = "dtype";
    protected static String filterFieldsTag = "filterfields";
    protected static String filterFieldTag = "filterfield";
    protected static String columnNameTag = "columnname";
    /**
     * Same text as fieldIdxTag; filter elements use it to carry their sort order.
     */
    protected static String filterFieldIdxTag = "f_idx";
    protected static String filterValueTag = "filtervalue";
    protected static String filterTypeTag = "filtertype";
    protected static String valueTypeTag = "valuetype";
    protected static String compareOpTag = "compareoperator";

    // NonMetaData data nodes
    protected static String recsTag = "recs";

    protected static String recsInMsgTag = "recsinmsg";
    protected static String appendNotFoundTag = "apndnotfnd";
    protected static String updateFieldsTag = "updatefields";
    protected static String keyTag = "key";
    protected static String delKeyTag = "delkey";
    protected static String recTag = "rec";
    protected static String commentTag = "comment";
    // Formatters
    protected static String idFormat = "%03d";
    protected static String typeFormat = "%03d";
    protected static String sizeFormat = "%010d";
    // Member variables
    MessageGroup msgGroup = MessageGroup.eUnassigned;
    MessageType msgName = MessageType.eUnassigned;
    int length = 0;
    private char[] payload = null;
    /**
     * Created once on first use and then reused, so every serializer this instance makes writes
     * into the same buffer.
     */
    private ByteArrayOutputStream outputStream = null;

    public MessageBase() {
        msgGroup = MessageGroup.eUnassigned;
        msgName = MessageType.eUnassigned;
        payload = null;
        length = 0;
    }

    public final void setLength(int newLen) {
        length = newLen;
    }

    protected final void setPayloadFromStream(ByteArrayOutputStream theXml) {
        // Decodes the buffered bytes into the char payload using the platform default charset.
        payload = theXml.toString().toCharArray();
    }

    public final void setPayload(char[] newPayload) {
        payload = newPayload;
    }

    public final char[] getPayload() {
        return payload;
    }

    /**
     * Builds a fresh parser over a String copy of the payload. Any failure, including a null
     * payload, is logged and null is returned.
     */
    protected final XmlPullParser getPullParser() {
        XmlPullParser retV = null;
        try {
            retV = XmlPullParserFactory.newInstance().newPullParser();
            retV.setInput(new StringReader(new String(payload)));
        } catch (Exception e) {
            Log.d(logTag, "_getPullParser: Exception: " + e.getMessage());
        }
        return retV;
    }

    protected final ByteArrayOutputStream getOutputStream() {
        ByteArrayOutputStream retV = null;

        try {
            if (outputStream == null) {
                outputStream = new ByteArrayOutputStream();
            }
            retV = outputStream;
        } catch (Exception e) {
            Log.d(logTag, "_getByteArrayOutputStream: Exception: " + e.getMessage());
        }

        return retV;
    }

    protected final XmlSerializer createSerializer() {
        XmlSerializer retV = null;
        try {
            retV = Xml.newSerializer();
            retV.setOutput(getOutputStream(), null);
        } catch (Exception e) {
            Log.d(logTag, "_initXmlSerializer: Exception: " + e.getMessage());
        }
        return retV;
    }

    /**
     * If createSerializer returned null, the startTag call throws, the exception is logged and
     * null is returned, so a caller's next write on the result throws.
     */
    protected final XmlSerializer startMessage() {
        XmlSerializer retV = null;
        retV = createSerializer();
        try {
            retV.startTag(null, msgTag);
            // Both attributes are enum ordinals, so reordering MessageGroup or MessageType
            // constants changes the values written.
            retV.attribute(null, typeAttr, String.format(typeFormat, msgGroup.ordinal()));
            retV.attribute(null, idAttr, String.format(idFormat, msgName.ordinal()));
        } catch (Exception e) {
            Log.d(logTag, "_initAndCreateXMLMsgRootNode: Exception: " + e.getMessage());
        }
        return retV;
    }

    public final MessageGroup getMsgGroup() {
        return msgGroup;
    }

    public final MessageType getMsgName() {
        return msgName;
    }

    public final int getLength() {
        return length;
    }

    /**
     * The body length is the payload's character count, not its byte count. If the payload is
     * null, the length step throws and the header is returned with only its type and group set and
     * its createMsg not run.
     */
    public final HeaderMsg createHeaderMsg() {
        HeaderMsg retV = null;
        try {
            retV = new HeaderMsg();
            retV.setBodyType(msgName);
            retV.setBodyGroup(msgGroup);
            retV.setBodyLength(new String(payload).length());
            retV.createMsg();
        } catch (Exception e) {
            Log.d(logTag, "createHeaderMsg: Exception: " + e.getMessage());
        }
        return retV;
    }

    /**
     * Throws a checked Exception without declaring it, so a subclass that does not override this
     * fails at run time.
     */
    public Boolean createMsg() {
        throw sneakyThrow(new Exception("PTSMsg_Base.createMsg method must be overridden"));
    }

    public Boolean processMsg() {
        throw sneakyThrow(new Exception("PTSMsg_Base.processMsg method must be overridden"));
    }

    /**
     * Requires a payload, because building a String from a null char array throws
     * NullPointerException.
     */
    @Override
    public String toString() {
        return new String(payload);
    }

    // Throws the given checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
