/*
 * Evaluates a report function that combines a base variable with a list of operand variables under
 * one operator read from an XML node. Call loadFromXml first: it sets the operator and resolves
 * each named child node through the shared VariableManager registry, creating and registering any
 * variable it cannot find. getInt and getDouble fold the operand values arithmetically. getString
 * concatenates them only for addition. With no operands loaded, each getter returns the base
 * variable's own value.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PtsFunction
{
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
	/**
	 * The function's own variable; a child node with the same name (ignoring case) reuses this
	 * object instead of the registry entry.
	 */
	private ReportVariable baseValue = null;
	/**
	 * Operands are in XML child order and are created on the first named child. They stay null
	 * when no child matched.
	 */
	private Vector operands = null;
	/**
	 * Stays eAdd when the operator attribute is missing or its value matches no known name.
	 */
	private PtsOperator operator = PtsOperator.eAdd;

	public PtsFunction(Context context, VariableManager registry, ReportVariable reportvariable)
	{
		this.context = context;
		this.registry = registry;
		baseValue = reportvariable;
	}

	public final String getString()
	{
		// Operands are appended after the base text; unlike the numeric getters, the first operand
		// does not replace it.
		String text = baseValue.getValueAsString(false);
		// Only the add operator concatenates operand strings
		if(operands != null && operator == PtsOperator.eAdd) {
			try
			{
				int count = operands.size();
				for(int index = 0; index < count; index++)
				{
					ReportVariable reportvariable = (ReportVariable)operands.get(index);
					if(reportvariable != null)
					{
						String operandText = reportvariable.getValueAsString(false);
						if(operandText != null)
							text = text + operandText;
					}
				}
			} catch(Exception exception)
			{
				// On any exception the whole result becomes empty, not the partial concatenation.
				text = "";
				Log.d("PTS_Function", "refreshFunction_String: Exception: " + exception.getMessage());
			}
		}
		return text;
	}

	public final boolean loadFromXml(Node node)
	{
		boolean loaded = false;
		if(node == null) {
			return false;
		}
		try
		{
			Node operatorAttr;
		    // Names are matched ignoring case, so "min" and "MIN" both select eMin.
		    if((operatorAttr = node.getAttributes().getNamedItem("operator")) != null)
			{
				String operatorName;
				if((operatorName = operatorAttr.getNodeValue()) != null)
					if(operatorName.equalsIgnoreCase(OPERATOR_ADD))
						operator = PtsOperator.eAdd;
					else
					if(operatorName.equalsIgnoreCase(OPERATOR_SUBTRACT)) 
						operator = PtsOperator.eSubtract;
					else
					if(operatorName.equalsIgnoreCase(OPERATOR_MULTIPLY))
						operator = PtsOperator.eMultiply;
					else
					if(operatorName.equalsIgnoreCase(OPERATOR_DIVIDE))
						operator = PtsOperator.eDivide;
					else
					if(operatorName.equalsIgnoreCase(OPERATOR_MODULUS))
						operator = PtsOperator.eModulus;
					else
					if(operatorName.equalsIgnoreCase(MODE_MIN))
						operator = PtsOperator.eMin;
					else
					if(operatorName.equalsIgnoreCase(MODE_MAX))
						operator = PtsOperator.eMax;
					else
					if(operatorName.equalsIgnoreCase(POSITION_LEFT))
						operator = PtsOperator.eLeft;
					else
					if(operatorName.equalsIgnoreCase(POSITION_RIGHT))
						operator = PtsOperator.eRight;
					else
					if(operatorName.equalsIgnoreCase(POSITION_MID))
						operator = PtsOperator.eMid;
					else
					if(operatorName.equalsIgnoreCase(POSITION_MIDRIGHT))
						operator = PtsOperator.eMidRight;
			}
			NodeList nodelist;
			// Only a node with at least one child returns true, even if no child carried a name
			// attribute and no operand was added.
			if((nodelist = node.getChildNodes()) != null && nodelist.getLength() > 0)
			{
				for(int i = 0; i < nodelist.getLength(); i++)
				{
					Node child;
					Node nameAttr;
					if((child = nodelist.item(i)).getAttributes() != null && child.getAttributes().getLength() >= 0 && (nameAttr = child.getAttributes().getNamedItem("name")) != null)
					{
						String name = nameAttr.getNodeValue();
						ReportVariable reportvariable;
						if(name.equalsIgnoreCase(baseValue.getName()))
						{
							reportvariable = baseValue;
						} else
						{
							// A name already in the registry is shared by reference, so other
							// functions using that variable see the same object.
							reportvariable = registry.getVariableByName(name);
							if(reportvariable == null)
							{
								reportvariable = new ReportVariable(context, registry);
								reportvariable.loadFromXml(child);
								registry.addVariable(reportvariable);
							}
						}
						if(operands == null) {
							operands = new Vector();
						}
						// Repeated calls keep appending, so loading the same node twice doubles
						// the operand list.
						operands.add(reportvariable);
					}
				}
				loaded = true;
			}
		}

		catch(Exception exception)
		{
			Log.d("PTS_Function", "loadFromXml: Exception: " + exception.getMessage());
		}
		return loaded;
	}

	public final int getInt()
	{
		int result = baseValue.getValueAsInt();
		if(operands != null)
			try
			{
				int count = operands.size();
				for(int index = 0; index < count; index++)
				{
					ReportVariable reportvariable = (ReportVariable)operands.get(index);
					if(reportvariable != null)
					{
						int value = reportvariable.getValueAsInt();
						// The first operand replaces the base value
						if(index == 0)
							result = value;
						else
							switch(operator)
							{
							// MIN, MAX and the position operators leave the running result unchanged.
							default:
								break;

							case eAdd:
								result += value;
								break;

							case eSubtract:
								result -= value;
								break;

							case eMultiply:
								result *= value;
								break;

							case eDivide:
								// Integer division truncates (7 / 2 gives 3). A zero divisor
								// throws ArithmeticException, which the catch turns into 0.
								result /= value;
								break;

							case eModulus:
								result %= value;
								break;
							}
					}
				}

			}
			catch(Exception exception)
			{
				// Any failure, including division or modulus by zero, discards the partial result
				// and returns 0.
				result = 0;
				Log.d("PTS_Function", "refreshFunction_Int: Exception: " + exception.getMessage());
			}
		return result;
	}

	public final Double getDouble()
	{
		// A null Double from any variable throws when it is unboxed for arithmetic, which lands in
		// the catch and returns 0.0.
		Double result = baseValue.getValueAsDouble();
		if(operands != null)
			try
			{
				int count = operands.size();
				for(int index = 0; index < count; index++)
				{
					ReportVariable reportvariable = (ReportVariable)operands.get(index);
					if(reportvariable != null)
					{
						Double d = reportvariable.getValueAsDouble();
						// The first operand replaces the base value
						if(index == 0)
							result = d;
						else
							switch(operator)
							{
							// MIN, MAX and the position operators do not change the running result
							// here either.
							default:
								break;

							case eAdd:
								result += d;
								break;

							case eSubtract:
								result = result - d;
								break;

							case eMultiply:
								result *= d;
								break;

							case eDivide:
								// Floating division by zero does not throw: 5.0 / 0.0 yields
								// Infinity rather than falling back to 0.0.
								result = result / d;
								break;

							case eModulus:
								// Floating remainder keeps fractions: 7.5 % 2.0 gives 1.5.
								result = result % d;
								break;
							}
					}
				}

			}
			catch(Exception exception)
			{
				result = 0.0D;
				Log.d("PTS_Function", "refreshFunction_Double: Exception: " + exception.getMessage());
			}
		return result;
	}

}
