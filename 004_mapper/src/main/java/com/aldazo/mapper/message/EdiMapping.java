/*
 * Maps a message element's children to referents, choosing the wrapper from the child's node type
 * and metadata. Plain values become FieldValue and groups a nested EdiMapping. Single-repeat
 * choices become ChoiceContext, some single-repeat entries SettableElementContext or FieldValue,
 * and everything else RepeatCollection. Lookups by index fill and reuse the array from getCache.
 * Lookups by name first try the moniker's offset and keep it only if the name matches; otherwise
 * they search by name without caching.
 */
package com.aldazo.mapper.message;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.symphonia3.BadParameterException;
import com.aldazo.symphonia3.MessageElement;
import com.aldazo.symphonia3.MetaData;

public final class EdiMapping extends ElementContext {

  public EdiMapping(MessageElement node) {
    super(node);
  }

  @Override
  public final Referent getReferent(Moniker moniker) {
    int index = moniker.getOffset();
    // The normalized name is what both the positional check and the search by name compare
    // against.
    String fieldName = normalizeName(moniker.toString());
    // try the entry at the moniker's offset first, if its name matches
    try {
      // An offset of -101010 skips the positional try entirely.
      if (index != -101010) {
        Referent value = getReferentAt(index);
        if (value.getName().equals(fieldName)) {
          return value;
        }
      }
    } catch (Exception e) {
      // Do Nothing
    }
    // Any failure in the positional try, such as an index outside the cache, falls through to
    // here, as does a name mismatch.
    try {
      MessageElement child = element.getElementAt(fieldName);
      Referent result = null;
      // Unlike getReferentAt, this result is not stored in the cache, so each named lookup builds
      // a new wrapper.
      switch (child.getNodeType()) {
        case 0 : {
          result = new FieldValue(child);
          break;
        }
        case 1 : {
          if (0 == child.getMetaData().type) {
            result = new FieldValue(child);
          } else {
            result = new EdiMapping(child);
          }
          break;
        }
        case 3 : {
          // A choice that may occur once becomes a ChoiceContext, preselecting its first child if
          // one exists.
          if (child.getMetaData().maxRepeat == 1) {
            if (child.getElementCount() == 0) {
              result = new ChoiceContext(child, null);
            } else {
              result = new ChoiceContext(child, child.getElementAt(0));
            }
          } else {
            result = new RepeatCollection(child);
          }
          break;
        }
        default : {
          MetaData meta = child.getMetaData();
          // if the repeat is > 1 then it is a collection regardless
          if (0 == meta.type && 1 == meta.maxRepeat) {
            // checking type for collection option
            if (7 == meta.dataType) {
              result = new SettableElementContext(child);
            } else if (8 == meta.dataType) {
              result = new FieldValue(child);
            }
          }
          // Metadata matching neither single-repeat case, for example dataType 7 with maxRepeat 2,
          // ends up as a RepeatCollection.
          if (null == result) {
            result = new RepeatCollection(child);
          }
          break;
        }
      }
      return result;
    } catch (BadParameterException e) {
      throw new RimuError(2507, 1,
          "Invalid Index when trying to retrieve " + index + " from " + element.getName());
    }
  }

  @Override
  public final Referent getReferentAt(int index) {
    Referent[] cache = getCache();
    // The array is indexed before the element is asked, so an index beyond its length throws
    // ArrayIndexOutOfBoundsException.
    Referent referent = cache[index];
    if (null == referent) {
      try {
        MessageElement child = element.getElementAt(index);
        switch (child.getNodeType()) {
          case 0 : {
            referent = new FieldValue(child);
            break;
          }
          case 1 : {
            if (0 == child.getMetaData().type) {
              referent = new FieldValue(child);
            } else {
              referent = new EdiMapping(child);
            }
            break;
          }
          case 3 : {
            if (child.getMetaData().maxRepeat == 1) {
              if (child.getElementCount() == 0) {
                referent = new ChoiceContext(child, null);
              } else {
                referent = new ChoiceContext(child, child.getElementAt(0));
              }
            } else {
              referent = new RepeatCollection(child);
            }
            break;
          }
          default : {
            MetaData meta = child.getMetaData();
            if (0 == meta.type && 1 == meta.maxRepeat) {
              if (7 == meta.dataType) {
                referent = new SettableElementContext(child);
              } else if (8 == meta.dataType) {
                referent = new FieldValue(child);
              }
            }
            if (null == referent) {
              referent = new RepeatCollection(child);
            }
            break;
          }
        }
        // Only a successfully built referent is cached; after a BadParameterException the slot
        // stays null and a later call tries again.
        cache[index] = referent;
      } catch (BadParameterException e) {
        throw new RimuError(2507, 1,
            "Invalid Index when trying to retrieve " + index + " from " + element.getName());
      }
    }
    return referent;
  }

  final MessageElement getElement() {
    return element;
  }
  
  public final void setEncodedValue(String encodedValue) {
    element.setEncodedValue(encodedValue);
  }

}
