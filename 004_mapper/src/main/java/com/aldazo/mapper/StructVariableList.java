/*
 * Exposes a Context's entries as variables. The constructor fills items with one null slot per
 * context entry, and createItem later builds a ReferentVariable for a slot from the moniker at
 * that index. Monikers are read from the context on first use and cached.
 */
package com.aldazo.mapper;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.util.ArrayList;

public final class StructVariableList extends VariableListBase {
	StructVariableList(Context context) {
		this.context = context;
		super.items.ensureCapacity(this.context.getSize());
		for (int i = 0; i < this.context.getSize(); i++) {
			super.items.add(null);
		}
	}

	final IVariable createItem(int index) {
		try {
			this.loadMonikers();
			// Index i maps to the i-th moniker in the order the context enumerates them.
			Moniker moniker = (Moniker) this.monikers.get(index);
			Referent referent = context.getReferent(moniker);
			return new ReferentVariable(referent);
		} catch (RimuError e) {
			throw new ElementNotPresentException("Element at index "
					+ index + " is not present in the structure");
		}
	}

	public final ArrayList getVariableNames() {
		ArrayList names = new ArrayList();
		this.loadMonikers();
		int size = this.monikers.size();

		for (int i = 0; i < size; i++) {
			names.add(this.monikers.get(i).toString());
		}

		return names;
	}

	private final void loadMonikers() {
		// The load runs only when the cache is empty, so a context with no monikers is enumerated
		// again on every call.
		if (0 == this.monikers.size()) {
			MonikerEnum monikerEnum = this.context.getMonikers();

			while (monikerEnum.hasMoreElements()) {
				Moniker moniker = monikerEnum.nextElement();
				this.monikers.add(moniker);
			}
		}
	}

	private Context context;

	private ArrayList monikers = new ArrayList();
}
