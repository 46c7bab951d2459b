package unnamed;

public enum MessageType2 {
    eUnassigned,
    eHeader,
    eSystem,
    eData;

    /**
     * Codes 0 to 3 match the declaration order. Any other code maps to eUnassigned, the same as 0.
     */
    public static MessageType2 fromCode(int code)
    {
        MessageType2 result = MessageType2.eUnassigned;

        switch(code)
        {
            case 0:
                result = MessageType2.eUnassigned;
                break;
            case 1:
                result = MessageType2.eHeader;
                break;
            case 2:
                result = MessageType2.eSystem;
                break;
            case 3:
                result = MessageType2.eData;
                break;
            default:
                result = MessageType2.eUnassigned;
                break;
        }

        return result;
    }
}
