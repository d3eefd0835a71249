/*
 * Enumerates one moniker, named "children" with offset 0, for a SingleElementContext; any later
 * nextElement call throws a RimuError naming the owner's element.
 */
package com.aldazo.mapper.message;

import com.aldazo.mapper.expression.NamedMoniker;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;
import com.aldazo.mapper.rimu.RimuError;

class ChildrenMonikerEnum implements MonikerEnum {

  ChildrenMonikerEnum(SingleElementContext context) {
    owner = context;
    pending = true;
  }

  public boolean hasMoreElements() {
    return pending;
  }

  public Moniker nextElement() {
    if (pending) {
      pending = false;
      return new NamedMoniker("children", 0);
    }
    throw new RimuError(2560, "No more elements available from " + owner.element.getName(), 1);
  }

  /**
   * Starts true and is cleared by the first nextElement call, with nothing to reset it.
   */
  boolean pending;

  private final SingleElementContext owner;
}
