/*
 * Reads one signed term of a formula from a stream and computes it against a tree of message
 * elements. read decodes a lead byte whose top bit marks the term negative and whose low bits pick
 * either a sum term or a separate kind byte. It then fills a TermData with a nested formula, a
 * field reference or a constant. evaluate, evaluateAsString and describe switch on that kind to
 * give a number, a text value or a printable form. read must run first, because the other methods
 * use the term it creates.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

final class FormulaTerm
{
	private static final int FLAG_NONE = 0;
	private static final int FLAG_NEGATIVE = 1;
	private static final int KIND_FORMULA = 0;
	private static final int KIND_ELEMENT = 1;
	private static final int KIND_SUM = 2;
	private static final int KIND_CONSTANT = 3;
	private static final int KIND_INDEX = 4;

	private int negative = FLAG_NONE;
	private TermData term;
	
	final void read(Stream s, int version, MessageItemDef r) throws IOException
	{
		term = new TermData();
		
		// Masking with 255 gives the byte as 0 to 255; for example 0x81 becomes 129, which sets
		// the sign bit, and 129 & 127 = 1 selects a sum term.
		int first = s.readByte() & 255;
		
		if ((first & 128) == 128)
			negative = FLAG_NEGATIVE;
		
		if ((first & 127) == 1)	// a sum term carries no separate kind byte
		{
			term.kind = KIND_SUM;
		}
		else
		{
			// A kind byte outside 0 to 4 reaches the default branch and leaves reference, constant
			// and subFormula unset.
			term.kind = s.readByte();
		} 
		switch (term.kind)
		{
			case KIND_FORMULA:
				
				term.subFormula = new AdditiveExpression();
				term.subFormula.read(s, version, r);

				break;
			
			case KIND_ELEMENT:

				// From version 872 a full descriptor is read; older streams hold only a name,
				// prefixed with "(parent)." once, or twice when the item's maxRepeat is not 1, so
				// "qty" with maxRepeat 5 becomes "(parent).(parent).qty".
				if (version >= 872)
				{
					term.reference = FieldDescriptorReader.read(s);
				}
				else
				{
					term.reference = new FieldDescriptor();
					term.reference.name = s.readString();
					
					if (r.maxRepeat != 1)
						term.reference.name = "(parent).(parent)." + term.reference.name;
					else
						term.reference.name = "(parent)." + term.reference.name;
				}
				
				break;

			case KIND_SUM:
				
				if (version >= 872)
				{
					term.reference = FieldDescriptorReader.read(s);
				}
				else
				{
					term.reference = new FieldDescriptor();
					term.reference.name = s.readString();
					
					if (r.maxRepeat != 1)
						term.reference.name = "(parent).(parent)." + term.reference.name;
					else
						term.reference.name = "(parent)." + term.reference.name;
				}
								
				break;

			case KIND_CONSTANT:
				
				term.constant = s.readDouble();
	
				break;
				
			case KIND_INDEX:
				
				// Index terms read a descriptor in every version, with no name prefixing.
				term.reference = FieldDescriptorReader.read(s);

				break;
				
			default:

				break;
		}
	}
	/**
	 * Resolves the reference from parent, or from parent.findGroup() when flagOne is set, and
	 * negates the result for a negative term; a BadParameterException skips the sign and returns
	 * 0.0.
	 */
	final double evaluate(FieldDef[] defs, AbstractMessageElement parent, AbstractMessageElement[] _this)
	{
		double result = 0.0d;

		try
		{	
			switch (term.kind)
			{
				case KIND_FORMULA:
					
					result = term.subFormula.evaluate(defs, parent, _this);
					
					break;
					
				case KIND_ELEMENT: 
					
					String elementValue;
					
					AbstractMessageElement container = parent;
					
					if (term.reference.flagOne)
						container = parent.findGroup();

					AbstractMessageElement element;

					// An empty reference name means the container itself supplies the value.
					if (term.reference.name.length() != 0)
						element = (AbstractMessageElement) container.getElementAt(term.reference.name);
					else
						element = container;
					elementValue = element.getValue();
					
					try
					{
						// Text that does not parse as a double counts as 0, so a value of "abc"
						// gives 0.0 here.
						result = Double.valueOf(elementValue).doubleValue();
					}
					catch (NumberFormatException nfe)
					{
						result = 0.0d;
					}
					
					break;
					
				case KIND_SUM: 
					
					container = parent;
					
					if (term.reference.flagOne)
						container = parent.findGroup();
					
					ElementCollection ce = container.getElementCollection(term.reference.name);
					
					double temp;

					// Adds every element of the named collection, counting unparseable values as
					// 0; values "2", "x" and "3.5" sum to 5.5.
					for (int ix = 0; ix < ce.getElementCount(); ix++)
					{
						temp = 0.0d;

						elementValue = ce.getElementAt(ix).getValue();

						try
						{
							temp = Double.valueOf(elementValue).doubleValue();
						}
						catch (NumberFormatException nfe)
						{
							temp = 0.0d;
						}

						result += temp;
					}
					
					break;
					
				case KIND_CONSTANT:
					
					result = term.constant;

					break;
					
				case KIND_INDEX:

					container = parent;
					
					if (term.reference.flagOne)
						container = parent.findGroup();

					if (term.reference.name.length() != 0)
						container = (AbstractMessageElement) container.getElementAt(term.reference.name);

					// The element's index in its collection becomes the term's numeric value.
					result = container.getElementIndex();
					
					break;
			}
			
			if (negative == FLAG_NEGATIVE)
				return -result;
			else
				return result;
		}
		catch (BadParameterException e)
		{
		}
		
		return 0.0d;
	}
	/**
	 * Returns the term as text with no sign applied, and "" when a lookup throws
	 * BadParameterException.
	 */
	final String evaluateAsString(FieldDef[] defs, AbstractMessageElement parent, AbstractMessageElement[] _this)
	{
		try
		{	
			AbstractMessageElement container;
			AbstractMessageElement element;	
			ElementCollection ce;
			
			switch (term.kind)
			{
				case KIND_FORMULA:
					
					return term.subFormula.evaluateAsString(defs, parent, _this);
					
				case KIND_ELEMENT: 
					
					container = parent;
					
					if (term.reference.flagOne)
						container = parent.findGroup();

					if (term.reference.name.length() != 0)
						element = (AbstractMessageElement) container.getElementAt(term.reference.name);
					else
						element = container;

					return element.getValue();
					
				case KIND_SUM: 
					
					container = parent;
					
					if (term.reference.flagOne)
						container = parent.findGroup();

					ce = container.getElementCollection(term.reference.name);
					
					// A sum term yields only the first element's raw value; an empty collection
					// breaks out and ends with "".
					if (ce.getElementCount() > 0)
					{
						return ce.getElementAt(0).getValue();
					}
					
					break;
					
				case KIND_CONSTANT:
					
					return String.valueOf(term.constant);
					
				case KIND_INDEX:

					container = parent;
					
					if (term.reference.flagOne)
						container = parent.findGroup();

					if (term.reference.name.length() != 0)
						container = (AbstractMessageElement) container.getElementAt(term.reference.name);

					return String.valueOf(container.getElementIndex());
			}
		}
		catch (BadParameterException e)
		{
		}
		
		return "";
	}
	/**
	 * Prints the sign then the term, so a negative sum over "qty" reads "-SUM(qty)" and a flagged
	 * index term reads "indexOf(msg.name)".
	 */
	final String describe()
	{
		StringBuffer b = new StringBuffer();
		
		if (negative == FLAG_NEGATIVE)
			b.append("-");
		
		switch (term.kind)
		{
			case KIND_FORMULA:
				
				b.append("(");
				b.append(term.subFormula.format());
				b.append(")");
	
				break;
	
			case KIND_ELEMENT:
	
				b.append(term.reference.name);
	
				break;
	
			case KIND_SUM:
	
				b.append("SUM(");
				b.append(term.reference.name);
				b.append(")");
				
				break;
	
			case KIND_CONSTANT:
				
				b.append(String.valueOf(term.constant));
	
				break;
	
			case KIND_INDEX:
				
				b.append("indexOf(");
				
				if (term.reference.flagOne)
					b.append("msg.");
				
				b.append(term.reference.name);
				b.append(")");
	
				break;
		}

		return b.toString();
	}
}
