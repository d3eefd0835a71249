/*
 * Groups Descriptor handlers under lead strings and finds the group whose lead matches the start
 * of a ParseInput, trying longer leads first. addHandler adds to the vector for a lead, records
 * each non-empty lead length and clears sorted. findHandlers sorts the lengths when needed, then
 * requests text of each length from the input, longest first, returning a copy of the first group
 * found. Handlers under the empty lead are reached only through findEmptyKeyHandlers, since length
 * 0 is never recorded.
 */
package com.aldazo.symphonia3;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class HandlerTable
{
	private boolean sorted = false;
	private Hashtable handlers = new Hashtable();
	private Hashtable lengths = new Hashtable();
	private int[] keyLengths;
	
	final void addHandler(String lead, Descriptor handler)
	{
		if (!handlers.containsKey(lead))
		{
			Vector v = new Vector();
			handlers.put(lead, v);
		}
		
		Vector v = (Vector)handlers.get(lead);
		v.addElement(handler);
		
		if (lead.length() != 0)
		{
			Integer newLen = new Integer(lead.length());
			// lengths works as a set: adding a length again leaves one entry.
			lengths.put(newLen, newLen);			
		}
		
		sorted = false;
	}
	
	final void sortLengths()
	{
		if (sorted)
			return;

		keyLengths = new int[lengths.size()];
		Enumeration e = lengths.elements();
		int i;
		for ( i = 0 ; i < keyLengths.length ; i++ )
			keyLengths[i] = ((Integer)e.nextElement()).intValue();
		// Exchange sort into descending order; lengths {2, 5, 3} end as {5, 3, 2}.
		for ( i = 0; i < keyLengths.length ; i++ )
		{
			for ( int j = i+1; j < keyLengths.length ; j++ )
			{
				if (keyLengths[j] > keyLengths[i])
				{
					int temp = keyLengths[j];
					keyLengths[j] = keyLengths[i];
					keyLengths[i] = temp;
				}
			}
		}
		
		sorted = true;
	}
	
	final Descriptor[] findHandlers(ParseInput r)
	{
		if (!sorted)
			sortLengths();
		
		// An empty table gives null rather than an empty array.
		if (handlers.isEmpty())
			return null;
		
		// The longest match wins: with leads "AB" and "ABC" and input starting "ABCD", length 3 is
		// tried first and "ABC" is returned.
		for ( int i = 0 ; i < keyLengths.length ; i++ )
		{
			String key = r.getTextAt(keyLengths[i]);
			
			if (handlers.containsKey(key))
			{
				Vector vh = (Vector)handlers.get(key);
				// Copying into a new array keeps callers from changing the stored vector.
				Descriptor[] hd = new Descriptor[vh.size()];
				vh.copyInto(hd);
				
				return hd;
			}
		}	
		return null;
	}
	final Descriptor[] findEmptyKeyHandlers()
	{
		if (!sorted)
			sortLengths();
		
		if (handlers.isEmpty())
			return null;
		
		if (handlers.containsKey(""))
		{
			Vector vh = (Vector)handlers.get("");
			Descriptor[] hd = new Descriptor[vh.size()];
			vh.copyInto(hd);
	
			return hd;
		}
		
		return null;
	}

	// every descriptor of the table, whatever its lead
	final Descriptor[] allDescriptors()
	{
		Vector all = new Vector();
		Enumeration e = handlers.elements();
		while (e.hasMoreElements())
		{
			Vector v = (Vector)e.nextElement();
			for (int i = 0; i < v.size(); i++)
				all.addElement(v.elementAt(i));
		}
		Descriptor[] hd = new Descriptor[all.size()];
		all.copyInto(hd);
		return hd;
	}
}
