/*
 * Holds one field index and value for a begin-sync field override.
 */
package unnamed;

public final class FieldOverride {
    public int fieldIndex = -1;
    public String value ="";
    public FieldOverride(){}
}
