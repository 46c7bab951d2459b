package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Combines a base variable with operands parsed from XML, using a single operator. Each load
 * appends operands, so loading twice accumulates them.
 */
public final class PtsFunction
{
	private static int[] operatorIndexMap;
	private static String OPERATOR_ADD = "+";
	private static String OPERATOR_SUBTRACT = "-";
	private static String OPERATOR_MULTIPLY = "*";
	private static String OPERATOR_DIVIDE = "/";
	private static String OPERATOR_MODULUS = "%";
	private static String MODE_MIN = "MIN";
	private static String MODE_MAX = "MAX";
	private static String POSITION_LEFT = "LEFT";
	private static String POSITION_RIGHT = "RIGHT";
	private static String POSITION_MID = "MID";
	private static String POSITION_MIDRIGHT = "MIDRIGHT";
	private Context context = null;
	private VariableManager registry = null;
	private ReportVariable baseValue = null;
	private Vector operands = null;
	private PtsOperator operator = PtsOperator.eAdd;

	public PtsFunction(Context context, VariableManager registry, ReportVariable reportvariable)
	{
		this.context = context;
		this.registry = registry;
		baseValue = reportvariable;
	}

	/**
	 * Lazily maps each operator ordinal to the case number used by the switches in getInt and
	 * getDouble. A NoSuchFieldError for a missing constant is swallowed and leaves that slot 0,
	 * which falls to the default branch.
	 */
	private static int[] getOperatorIndexMap()
	{
		int ai[] = operatorIndexMap;
		if(ai == null)
		{
			ai = new int[PtsOperator.allValues().length];
			try
			{
				ai[PtsOperator.eAdd.ordinal()] = 1;
			}
			catch(NoSuchFieldError _ex) { }
			try
			{
				ai[PtsOperator.eDivide.ordinal()] = 4;
			}
			catch(NoSuchFieldError _ex) { }
			try
			{
				// MIN, MAX and the position operators get cases 6 to 11. The numeric switches do
				// not handle these, so such operands leave the running result unchanged.
				ai[PtsOperator.eLeft.ordinal()] = 8;
			}
			catch(NoSuchFieldError _ex) { }
			try
			{
				ai[PtsOperator.eMax.ordinal()] = 7;
			}
			catch(NoSuchFieldError _ex) { }
			try
			{
				ai[PtsOperator.eMid.ordinal()] = 10;
			}
			catch(NoSuchFieldError _ex) { }
			try
			{
				ai[PtsOperator.eMidRight.ordinal()] = 11;
			}
			catch(NoSuchFieldError _ex) { }
			try
			{
				ai[PtsOperator.eMin.ordinal()] = 6;
			}
			catch(NoSuchFieldError _ex) { }
			try
			{
				ai[PtsOperator.eModulus.ordinal()] = 5;
			}
			catch(NoSuchFieldError _ex) { }
			try
			{
				ai[PtsOperator.eMultiply.ordinal()] = 3;
			}
			catch(NoSuchFieldError _ex) { }
			try
			{
				ai[PtsOperator.eRight.ordinal()] = 9;
			}
			catch(NoSuchFieldError _ex) { }
			try
			{
				ai[PtsOperator.eSubtract.ordinal()] = 2;
			}
			catch(NoSuchFieldError _ex) { }
			operatorIndexMap = ai;
		}
		return ai;
	}

	/**
	 * Starts from the base value's text. With "+", each non-null operand string is appended in
	 * list order.
	 */
	public final String getString()
	{
		String s = baseValue.getValueAsString(false);
		// Only the add operator concatenates operand strings
		if(operands != null && operator == PtsOperator.eAdd) {
			try
			{
				int i = operands.size();
				for(int j = 0; j < i; j++)
				{
					ReportVariable reportvariable = (ReportVariable)operands.get(j);
					if(reportvariable != null)
					{
						String s1 = reportvariable.getValueAsString(false);
						if(s1 != null)
							s = (new StringBuilder(String.valueOf(s))).append(s1).toString();
					}
				}
			} catch(Exception exception)
			{
				// Any failure while concatenating yields an empty string rather than a partial
				// result.
				s = "";
				Log.d("PTS_Function", (new StringBuilder("refreshFunction_String: Exception: ")).append(exception.getMessage()).toString());
			}
		}
		return s;
	}

	public final boolean loadFromXml(Node node)
	{
		boolean flag = false;
		if(node == null) {
			return false;
		}
		try
		{
			Node orNot;
		    // The operator is matched case-insensitively. An absent or unrecognised value keeps
		    // the current operator, which starts as add.
		    if((orNot = node.getAttributes().getNamedItem("operator")) != null)
			{
				String s1;
				if((s1 = orNot.getNodeValue()) != null)
					if(s1.equalsIgnoreCase(OPERATOR_ADD))
						operator = PtsOperator.eAdd;
					else
					if(s1.equalsIgnoreCase(OPERATOR_SUBTRACT)) 
						operator = PtsOperator.eSubtract;
					else
					if(s1.equalsIgnoreCase(OPERATOR_MULTIPLY))
						operator = PtsOperator.eMultiply;
					else
					if(s1.equalsIgnoreCase(OPERATOR_DIVIDE))
						operator = PtsOperator.eDivide;
					else
					if(s1.equalsIgnoreCase(OPERATOR_MODULUS))
						operator = PtsOperator.eModulus;
					else
					if(s1.equalsIgnoreCase(MODE_MIN))
						operator = PtsOperator.eMin;
					else
					if(s1.equalsIgnoreCase(MODE_MAX))
						operator = PtsOperator.eMax;
					else
					if(s1.equalsIgnoreCase(POSITION_LEFT))
						operator = PtsOperator.eLeft;
					else
					if(s1.equalsIgnoreCase(POSITION_RIGHT))
						operator = PtsOperator.eRight;
					else
					if(s1.equalsIgnoreCase(POSITION_MID))
						operator = PtsOperator.eMid;
					else
					if(s1.equalsIgnoreCase(POSITION_MIDRIGHT))
						operator = PtsOperator.eMidRight;
			}
			NodeList nodelist;
			if((nodelist = node.getChildNodes()) != null && nodelist.getLength() > 0)
			{
				for(int i = 0; i < nodelist.getLength(); i++)
				{
					Node node1;
					Node node2;
					// Children with no attributes, such as text nodes, and children without a name
					// attribute are skipped.
					if((node1 = nodelist.item(i)).getAttributes() != null && node1.getAttributes().getLength() >= 0 && (node2 = node1.getAttributes().getNamedItem("name")) != null)
					{
						String s = node2.getNodeValue();
						ReportVariable reportvariable;
						// A child naming the base variable reuses it instead of creating a
						// duplicate.
						if(s.equalsIgnoreCase(baseValue.getName()))
						{
							reportvariable = baseValue;
						} else
						{
							reportvariable = registry.getVariableByName(s);
							if(reportvariable == null)
							{
								// Unknown names are built from the child node and registered, so
								// later lookups share this instance.
								reportvariable = new ReportVariable(context, registry);
								reportvariable.loadFromXml(node1);
								registry.addVariable(reportvariable);
							}
						}
						if(operands == null) {
							operands = new Vector();
						}
						operands.add(reportvariable);
					}
				}
				// Returns true once any child nodes exist, even if none became an operand. Returns
				// false on null input or any exception.
				flag = true;
			}
		}

		catch(Exception exception)
		{
			Log.d("PTS_Function", (new StringBuilder("loadFromXml: Exception: ")).append(exception.getMessage()).toString());
		}
		return flag;
	}

	/**
	 * Folds left to right: operands 7, 3, 2 with "-" give 7 - 3 - 2 = 2. The base value survives
	 * only when there are no operands or the first is null; in that case later operands combine
	 * with it.
	 */
	public final int getInt()
	{
		int i = baseValue.getValueAsInt();
		if(operands != null)
			try
			{
				int j = operands.size();
				for(int k = 0; k < j; k++)
				{
					ReportVariable reportvariable = (ReportVariable)operands.get(k);
					if(reportvariable != null)
					{
						int l = reportvariable.getValueAsInt();
						// The first operand replaces the base value
						if(k == 0)
							i = l;
						else
							switch(getOperatorIndexMap()[operator.ordinal()])
							{
							default:
								break;

							case 1:
								i += l;
								break;

							case 2:
								i -= l;
								break;

							case 3:
								i *= l;
								break;

							// Division or modulus by zero throws ArithmeticException, which the
							// catch below turns into a result of 0.
							case 4:
								i /= l;
								break;

							case 5:
								i %= l;
								break;
							}
					}
				}

			}
			catch(Exception exception)
			{
				i = 0;
				Log.d("PTS_Function", (new StringBuilder("refreshFunction_Int: Exception: ")).append(exception.getMessage()).toString());
			}
		return i;
	}

	/**
	 * Uses the same fold as getInt in double arithmetic. Dividing by zero yields infinity or NaN
	 * instead of throwing.
	 */
	public final Double getDouble()
	{
		Double double1 = baseValue.getValueAsDouble();
		if(operands != null)
			try
			{
				int j = operands.size();
				for(int k = 0; k < j; k++)
				{
					ReportVariable reportvariable = (ReportVariable)operands.get(k);
					if(reportvariable != null)
					{
						Double d = reportvariable.getValueAsDouble();
						// The first operand replaces the base value
						if(k == 0)
							double1 = d;
						else
							switch(getOperatorIndexMap()[operator.ordinal()])
							{
							default:
								break;

							case 1:
								double1 += d;
								break;

							case 2:
								double1 = double1 - d;
								break;

							case 3:
								double1 *= d;
								break;

							case 4:
								double1 = double1 / d;
								break;

							case 5:
								double1 = double1 % d;
								break;
							}
					}
				}

			}
			catch(Exception exception)
			{
				double1 = 0.0D;
				Log.d("PTS_Function", (new StringBuilder("refreshFunction_Double: Exception: ")).append(exception.getMessage()).toString());
			}
		return double1;
	}

}
