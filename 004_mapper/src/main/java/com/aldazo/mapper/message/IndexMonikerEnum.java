/*
 * Enumerates positional monikers 0, 1, 2 and onward while the index is below the owner element's
 * child count, which hasMoreElements reads afresh on each call.
 */
package com.aldazo.mapper.message;

import com.aldazo.mapper.expression.NamedMoniker;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;

class IndexMonikerEnum implements MonikerEnum {

  IndexMonikerEnum(ElementContext context) {
    owner = context;
    index = 0;
  }

  public boolean hasMoreElements() {
    return index < owner.element.getElementCount();
  }

  public Moniker nextElement() {
    return new NamedMoniker(index++, 0);
  }

  int index;

  private final ElementContext owner;

}
