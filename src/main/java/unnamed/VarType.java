/*
 * Names the six kinds of source a report variable's value can have.
 */
package unnamed;

/**
 * Where a report variable's value comes from: the row, a formula, or its own value.
 */
public enum VarType {
	eDB,
	eCalc,
	eConst,
	eParam,
	eFieldState,
	eBinary
}
