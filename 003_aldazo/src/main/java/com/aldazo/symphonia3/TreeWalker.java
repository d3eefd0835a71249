/*
 * Replays a recorded list of steps over a field's composite structure to build its record schema.
 * Each step either names a child by index or, with -2, climbs back up a level. The IntList holds
 * the current path, and the stack holds the enclosing composites. Leaf children are always
 * defined.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

import java.util.ArrayList;
import java.util.Stack;

final class TreeWalker implements TreeVisitor
{
	private ArrayList steps = new ArrayList();
	
	public final void visit(FieldDef f) throws InvalidFileException
	{
		f.descriptor = RecordSchema.create(f.composite);
		
		Stack stack = new Stack();
		
		CompositeDefinition ch = f.composite;
		IntList il = new IntList();
		
		for ( int ix = 0 ; ix < steps.size() ; ++ix)
		{
			FieldEntry fe = (FieldEntry)steps.get(ix);
			
			// -2 closes the current composite level
			if (fe.childIndex == -2)
			{
				il.pop_back();
				ch = (CompositeDefinition)stack.pop();
			}
			else
			{
				il.add_back(fe.childIndex);
				
				if (ch.getField(fe.childIndex).structure == 0)
				{
					// A leaf is defined at its full path, for example [0, 2], and its index is
					// dropped at once because there is nothing to descend into.
					f.descriptor.define(il, fe.flags, fe.displayName, fe.description, fe.initialValue, fe.indexable,
							fe.cached, null, null, fe.fixedWidth, fe.fixedCount);
					
					il.pop_back();
				}
				else
				{
					// When descending, the index stays on the path until a matching -2 step pops
					// it together with the saved parent.
					stack.push(ch);
					ch = ch.getField(fe.childIndex).composite;

					// a composite is defined itself only when it has a kind
					if (fe.flags != 0)
					{
						f.descriptor.define(il, fe.flags, fe.displayName, fe.description, fe.initialValue, fe.indexable,
							fe.cached, null, null, fe.fixedWidth, fe.fixedCount);
					}
				}
			}
		}
	}
	final void addStep(FieldEntry fe)
	{
		steps.add(fe);
	}
}
