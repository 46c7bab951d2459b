/*
 * Converts an index or a name to AND or OR: 1, or "or" in any letter case, gives eftOr, while
 * every other index, every other name and a null name give eftAnd.
 */
package unnamed;

public enum LogicalOperator { 
	eftAnd, 
	eftOr;
	
	public static LogicalOperator fromIndex(int ind)
	{
		LogicalOperator res = LogicalOperator.eftAnd;
		switch (ind)
		{
		case 0:
			res = LogicalOperator.eftAnd;
			break;

		case 1:
			res = LogicalOperator.eftOr;
			break;
		}
		return res;
	}
	
	public static LogicalOperator fromName(String value)
	{
		LogicalOperator result = LogicalOperator.eftAnd;
		try {
			if (value.equalsIgnoreCase("AND"))
				result = eftAnd;
			else if (value.equalsIgnoreCase("OR"))
				result = eftOr;
			else
				result = eftAnd;
		} 
		catch (Exception ex) {
			result = eftAnd;
		}
		return result;
	}	
}
