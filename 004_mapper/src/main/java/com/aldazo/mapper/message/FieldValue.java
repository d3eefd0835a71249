/*
 * Wraps a single message field as a typed value, keeping a ValueObject in step with the element.
 * The constructor and setEncodedValue load the value from the element through refreshValue. Each
 * setter updates the value first and then writes to the element, using either the value's string
 * form or the raw argument.
 */
package com.aldazo.mapper.message;

import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.ValueObject;
import com.aldazo.symphonia3.MVField;
import com.aldazo.symphonia3.MessageElement;

public final class FieldValue extends RefValue {

  FieldValue(MessageElement field) {
    element = field;
    refreshValue();
  }

  public final ValueObject getReferentValue() {
    return m_value;
  }

  public final void setReferentValue(boolean value) {
    m_value.setValue(value);
    // Booleans, ints and doubles reach the element as the value's string form, not as the raw
    // argument.
    element.setValue(m_value.toString());
  }

  public final void setReferentValue(int value) {
    m_value.setValue(value);
    element.setValue(m_value.toString());
  }

  public final void setReferentValue(double value) {
    m_value.setValue(value);
    element.setValue(m_value.toString());
  }

  public final void setReferentValue(String value) {
    m_value.setValue(value);
    element.setValue(value);
  }

  public final void setReferentValue(byte[] value) {
    m_value.setValue(value);
    element.setValue(value);
  }

  public final void setReferentValue(ValueObject newValue) {
    // Null and empty are passed on as states rather than text; type 6 is written as binary, others
    // as strings.
    m_value.setValue(newValue);
    if (m_value.isNull()) {
      element.setNull();
    } else if (m_value.isEmpty()) {
      element.setEmpty();
    } else {
      if (m_value.type() == 6) {
        element.setValue(m_value.binaryValue());
      } else {
        element.setValue(m_value.toString());
      }
    }
  }

  public final String getName() {
    return element.getName();
  }

  public final void setEncodedValue(String encodedValue) {
    element.setEncodedValue(encodedValue);
    // Re-reading keeps m_value consistent with the element after its encoded text changes.
    refreshValue();
  }

  public final String getEncodedValue() {
    return element.getEncodedValue();
  }

  protected final void refreshValue() {
    if (element.isNull()) {
      m_value.setNull();
    } else if (element.isEmpty()) {
      m_value.setEmpty();
    } else {
      String encoded = element.getValue();
      int type = element.getMetaData().dataType;
      // resolve array and custom types to their underlying data type
      if (7 == type) {
        type = ((MVField) element.getMetaData().pMetaElement).getVariableArrayType().getDataType();
        if (6 == type) {
          type = ((MVField) element.getMetaData().pMetaElement).getVariableArrayType().getCustomType().getBaseType();
        }
      } else if (6 == type) {
        type = ((MVField) element.getMetaData().pMetaElement).getVariableCustomType().getBaseType();
      }
      switch (type) {
        case 0 :
        case 1 : {
          try {
            // Types 0 and 1 parse as int; text such as "12a" becomes 0 instead of raising an
            // error.
            int value = Integer.parseInt(encoded);
            m_value.setValue(value);
          } catch (NumberFormatException e) {
            m_value.setValue(0);
          }
          break;
        }

        case 2 :
        case 3 : {
          try {
            // Unparsable text for types 2 and 3 becomes NaN.
            double value = Double.parseDouble(encoded);
            m_value.setValue(value);
          } catch (NumberFormatException e) {
            m_value.setValue(Double.NaN);
          }
          break;
        }

        case 4 :
        case 8 : {
          m_value.setValue(encoded);
          break;
        }

        case 5 : {
          // Type 5 takes the element's binary value instead of its text; a type matching no case
          // leaves m_value unchanged.
          byte[] binary = element.getBinaryValue();
          m_value.setValue(binary);
        }
      }
    }
  }

  public boolean getRepresentsEmptyString() {
    // Reads the element's text directly, so it does not depend on m_value.
    return element.getValue().length() == 0;
  }

  protected MessageElement element;
}
