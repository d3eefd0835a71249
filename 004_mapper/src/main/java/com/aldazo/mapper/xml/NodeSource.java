/*
 * Source of DOM nodes with named child indexes and resettable item slots.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Referent;

import org.w3c.dom.Node;

interface NodeSource {
	Node getFirstNode ();
	Referent asReferent ();

	void initItems (int n);
	void clearItems ();

	int getIndex (String name);
}
