/*
 * Names the four kinds of value a report variable can hold.
 */
package unnamed;

/**
 * A report variable's data type.
 */
public enum VarDataType {
	eString,
	eInt,
	eDouble,
	eDate
}
