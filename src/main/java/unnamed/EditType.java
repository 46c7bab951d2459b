/*
 * Decodes an edit code: 0 gives edtSession, 1 gives edtDropDown, and any other value, negative or
 * large, falls back to edtSession.
 */
package unnamed;

public enum EditType {
    edtSession,
    edtDropDown;

    public static EditType fromCode(int code)
    {
        EditType result = EditType.edtSession;
        
        switch(code)
        {
            case 0:
                result = EditType.edtSession;
                break;
            case 1:
                result = EditType.edtDropDown;
                break;
            default:
                result = EditType.edtSession;
                break;
        }
        
        return result;
    }
}
