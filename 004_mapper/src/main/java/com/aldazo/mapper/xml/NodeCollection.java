/*
 * Read-only base for collections backed by a DOM node. Subclasses supply getReferent(int), and the
 * indexed value, null and empty queries all go through it. Writes fail with RimuError 2755, and
 * the collection itself never reports null or empty.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.expression.MappingAbortException;
import com.aldazo.mapper.rimu.Collection;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import org.w3c.dom.Node;

abstract class NodeCollection extends Collection {

    protected Node node;

    NodeCollection (Node n) {
	node = n;
    }

    public abstract Referent getReferent (int n);

    /**
     * The second argument is ignored, so the lookup is the same as getReferent(n).
     */
    public final Referent getReferent (int n, int b) {
	return getReferent (n);
    }

    public final ValueObject getReferentValue (int n) {
	// The referent at n must also be a Ref, or the cast throws ClassCastException.
	return ((Ref) (Object) getReferent (n)).getReferentValue ();
    }

    public final void setReferent (int n, Referent ref) {
	throw new RimuError (2755, "SetReferent Not Allowed");
    }

    public final boolean isNull (int n) {
	return getReferent (n).isThisNull ();
    }

    public final boolean isEmpty (int n) {
	return getReferent (n).isThisEmpty ();
    }

    public final boolean isThisNull () {
	return false;
    }

    public final boolean isThisEmpty () {
	return false;
    }

    public final int getArrayItemType () {
	return 2;
    }

    public final int getArrayItemPrimitiveType () {
	// Always aborts the mapping by throwing MappingAbortException.
	throw new MappingAbortException ();
    }

    public final String getTypeName () {
	return ((Referent) this).getName ();
    }
}
