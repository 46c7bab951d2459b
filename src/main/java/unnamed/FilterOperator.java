/*
 * Maps each comparison to the SQL text used in a where entry, and maps text the caller supplies
 * back to a comparison.
 */
package unnamed;

import java.util.Locale;

/**
 * A where entry's comparison, with its SQL token.
 */
public enum FilterOperator {
	efoEqual("="),
	efoNotEqual("<>"),
	efoLike("LIKE"),
	efoGreaterThan(">"),
	efoGreaterThanOrEqual(">="),
	efoLessThan("<"),
	efoLessThanOrEqual("<="),
	efoNotLike("NOT LIKE"),
	efoGlob("GLOB"),
	efoIs("IS"),
	efoIsNot("IS NOT");

	private final String sql;

	FilterOperator(String sql) {
		this.sql = sql;
	}

	/**
	 * The operator of an SQL token, in any case and spacing; "==" and "!=" stand for "=" and "<>".
	 * Throws IllegalArgumentException for any other token.
	 */
	public static FilterOperator fromName(String name) {
		// Spaces are collapsed and case is raised first, so " not   like " matches efoNotLike.
		String token = name.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
		if (token.equals("=="))
			return efoEqual;
		if (token.equals("!="))
			return efoNotEqual;
		// Tokens are compared with the SQL text, not the constant names, so "efoEqual" is
		// rejected.
		for (FilterOperator operator : values())
			if (operator.sql.equals(token))
				return operator;
		throw new IllegalArgumentException("Unsupported operator: " + name);
	}

	public static String toSql(FilterOperator operator) {
		return operator.sql;
	}
}
