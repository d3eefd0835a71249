/*
 * Presents a message element as a choice among its children, where at most one child is selected
 * and later lookups must use that same name. If nothing is selected yet, the first getReferent
 * call appends a child with the requested name. Every getReferent call wraps the selected child in
 * a new EdiMapping. Access by index and setting referents are refused with a RimuError. Size,
 * emptiness and type name follow the selected child, or describe an empty, size-zero choice when
 * there is none.
 */
package com.aldazo.mapper.message;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;
import com.aldazo.symphonia3.BadParameterException;
import com.aldazo.symphonia3.MessageElement;

final class ChoiceContext extends Context {

  ChoiceContext(MessageElement parent, MessageElement currentChild) {
    element = parent;
    selectedElement = currentChild;
  }

  public final String getEncodedValue() {
    if (null != selectedElement) {
      return selectedElement.getEncodedValue();
    }
    return "";
  }

  @Override
  public final String getName() {
    return element.getName();
  }

  public final int getElementCount() {
    return element.getElementCount();
  }

  @Override
  public final Referent getReferent(Moniker index) {
    // A selection fixes the choice: asking for "B" after "A" was selected throws 2554 instead of
    // switching.
    if (null != selectedElement) {
      if (selectedElement.getName().compareTo(index.toString()) != 0) {
        throw new RimuError(2554, 1, "Cannot change message type to \"" + index.toString()
            + "\" because \"" + selectedElement.getName() + "\" has already been selected");
      }
    } else {
      try {
        // The appended child becomes the selection, so this lookup creates the choice and later
        // lookups reuse it.
        selectedElement = element.appendElement(index.toString());
      } catch (BadParameterException e) {
        throw new RimuError(2555, 1,
            "Message \"" + index.toString() + "\" could not be appended to the message set");
      }
    }
    return new EdiMapping(selectedElement);
  }

  public final Referent getReferentAt(int index) {
    throw new RimuError(2553, "Cannot access message by index");
  }

  @Override
  public final boolean optionalFieldExists(Moniker index) {
    if (null != selectedElement) {
      return selectedElement.getName().equals(index.toString());
    }
    // With nothing selected, any name counts as present, since getReferent would append it.
    return true;
  }

  @Override
  public final ValueObject getReferentValue(Moniker index) {
    // Goes through getReferent, so reading a value while nothing is selected appends a child of
    // that name.
    return ((Ref) getReferent(index)).getReferentValue();
  }

  @Override
  public final void setReferent(Moniker index, Referent value) {
    throw new RimuError(2556, "SetReferent Not Allowed");
  }

  public final void setReferentAt(int index, Referent value) {
    throw new RimuError(2556, "SetReferent Not Allowed");
  }

  @Override
  public final boolean isNull(Moniker index) {
    return false;
  }

  @Override
  public final boolean isEmpty(Moniker index) {
    if (null != selectedElement) {
      return selectedElement.isEmpty();
    }
    return true;
  }

  @Override
  public final boolean isThisNull() {
    return false;
  }

  @Override
  public final boolean isThisEmpty() {
    if (null != selectedElement) {
      return selectedElement.isEmpty();
    }
    return true;
  }

  @Override
  public final int getSize() {
    if (null != selectedElement)
      return 1;
    return 0;
  }

  @Override
  public final String getTypeName() {
    if (null != selectedElement) {
      return selectedElement.getName();
    }
    return "";
  }

  @Override
  public final MonikerEnum getMonikers() {
    return new SelectedNameMonikerEnum(this);
  }

  protected MessageElement element;

  /**
   * Null until a child is chosen, either by the constructor or by the first getReferent call.
   */
  protected MessageElement selectedElement;
}
