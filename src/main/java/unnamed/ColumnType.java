/*
 * The four storage types a table column can be declared with.
 */
package unnamed;

/**
 * A table column's storage type; DbField.getSqlType maps it to SQLite's.
 */
public enum ColumnType {
	ftString,
	ftInteger,
	ftReal,
	ftText
}
