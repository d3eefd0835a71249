/*
 * Wraps a single message element that is reachable only by its exact name. getReferent returns a
 * plain ElementContext over the same element when the moniker matches case-sensitively and raises
 * error 2550 otherwise; indexed access always fails.
 */
package com.aldazo.mapper.message;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.symphonia3.MessageElement;

final class MessageContext  extends ElementContext
{
	MessageContext(MessageElement el) { super(el); }
	
	public final Referent getReferent(Moniker name) {
		if ((name.toString().compareTo(this.element.getName()) != 0)) {
			throw new RimuError(2550, 1, "The message \"" + name.toString() + "\" does is not available here");
		}
		return new ElementContext(this.element);
	}
	
	public final Referent getReferentAt(int offset) {
		// a message is reached by name only
		throw new RimuError(2551, "Cannot access message by index");
	}
	public final boolean optionalFieldExists(Moniker name) {
		return (name.toString().compareTo(this.element.getName()) == 0);
	}
}
