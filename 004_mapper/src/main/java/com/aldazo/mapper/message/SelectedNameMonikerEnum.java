/*
 * Yields at most one moniker, the name of the choice's selected child, and yields nothing when no
 * child is selected.
 */
package com.aldazo.mapper.message;

import com.aldazo.mapper.expression.NamedMoniker;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;

class SelectedNameMonikerEnum implements MonikerEnum {

  SelectedNameMonikerEnum(ChoiceContext context) {
    owner = context;
    // The name is captured here, so a child selected after construction is not enumerated.
    nextName = null != owner.selectedElement ? owner.selectedElement.getName() : null;
  }

  public final boolean hasMoreElements() {
    return null != nextName;
  }

  public final Moniker nextElement() {
    NamedMoniker result = new NamedMoniker(nextName, 0);
    nextName = null;
    return result;
  }

  String nextName;

  private final ChoiceContext owner;

}
