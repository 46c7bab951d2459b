/*
 * Names the group a message belongs to, and turns a stored number back into a group.
 */
package unnamed;

public enum MessageGroup {
    eUnassigned,
    eHeader,
    eSystem,
    eData;

    /**
     * Codes 0 to 3 match the declaration order. Any other code maps to eUnassigned, the same as 0.
     */
    public static MessageGroup fromCode(int code)
    {
        MessageGroup result = MessageGroup.eUnassigned;

        // For example, code 2 gives eSystem and 7 gives eUnassigned, so an eUnassigned result
        // cannot tell 0 apart from a bad code.
        switch(code)
        {
            case 0:
                result = MessageGroup.eUnassigned;
                break;
            case 1:
                result = MessageGroup.eHeader;
                break;
            case 2:
                result = MessageGroup.eSystem;
                break;
            case 3:
                result = MessageGroup.eData;
                break;
            default:
                result = MessageGroup.eUnassigned;
                break;
        }

        return result;
    }
}
