package unnamed;

/**
 * A report variable's data type.
 */
public enum DataType2 {
	eString,
	eInt,
	eDouble,
	eDate
}
