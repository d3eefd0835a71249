/*
 * Enumerates monikers for an element's attributes first and then its children; an element without
 * children yields one "#PCDATA" moniker in their place. position counts across both groups, and
 * limit is the attribute count plus the child count, with the child count raised to one when there
 * are no children.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.expression.NamedMoniker;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;

import java.util.Iterator;
import java.util.Map;

final class MonikerIterator implements MonikerEnum {

    private ElementType element;

    private int position;

    private int limit;

    MonikerIterator (ElementType element) {

        this.element = element;
        this.position = 0;

        int count = this.element.getSize ();
        int attrSize = this.element.attributes.size ();

        if (0 == count) count = 1;
        limit = count + attrSize;
    }

    public final boolean hasMoreElements () {
        return position < limit;
    }

    public final Moniker nextElement () {

        // Walks the attribute map to the entry at index position, so each step scans from the
        // start. The order follows HashMap iteration and stays consistent only while attributes is
        // unchanged.
        if (position < element.attributes.size ()) {
            Map.Entry entry;
            int i = 0;
            Iterator it = element.attributes.entrySet ().iterator ();

            while (it.hasNext ()) {
                entry = (Map.Entry) it.next ();
                if (i++ == position) {
                    position ++;
                    return new NamedMoniker ((String) entry.getKey (), 1);
                }
            }

            return null;
        }

        if (element.getSize () == 0) {
            position ++;
            return new NamedMoniker ("#PCDATA", 1);
        }

        // The child index is position minus the attribute count; with 2 attributes, position 2
        // gives child 0.
        ElementType child = this.element.getElementAt (position++ - element.attributes.size ());
        return new NamedMoniker (child.name, child.contentType);
    }
}
