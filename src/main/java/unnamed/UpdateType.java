/*
 * Decodes an update code: 0 gives eutAppendToExisting, 1 gives eutOverwrite and 2 gives
 * eutUpdateExisting. Any other code, including a negative one, falls back to eutAppendToExisting.
 */
package unnamed;

public enum UpdateType {
	eutAppendToExisting,
	eutOverwrite,
	eutUpdateExisting;

	public static UpdateType fromCode(int code)
        {
            UpdateType result = UpdateType.eutAppendToExisting;
            
            switch(code)
            {
                case 0:
                    result = UpdateType.eutAppendToExisting;
                    break;
                case 1:
                    result = UpdateType.eutOverwrite;
                    break;
                case 2:
                    result = UpdateType.eutUpdateExisting;
                    break;
                default:
                    result = UpdateType.eutAppendToExisting;
                    break;
            }
            
            return result;
	}
}
