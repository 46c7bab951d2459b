/*
 * Arithmetic, min, max and substring operators of a formula.
 */
package unnamed;

/**
 * A report formula's operator.
 */
public enum PtsOperator {
	eAdd,
	eSubtract,
	eMultiply,
	eDivide,
	eModulus,
	eMin,
	eMax,
	eLeft,
	eRight,
	eMid,
	eMidRight
}
