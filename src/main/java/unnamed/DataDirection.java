/*
 * Decodes a direction code: 0 gives esdFromServer, 1 gives esdToServer, and any other code falls
 * back to esdFromServer.
 */
package unnamed;

public enum DataDirection {
    esdFromServer,
    esdToServer;

    public static DataDirection fromCode(int code)
    {
        DataDirection result = DataDirection.esdFromServer;
        
        switch(code)
        {
            case 0:
                result = DataDirection.esdFromServer;
                break;
            case 1:
                result = DataDirection.esdToServer;
                break;
            default:
                result = DataDirection.esdFromServer;
                break;
        }
        
        return result;
    }
}
