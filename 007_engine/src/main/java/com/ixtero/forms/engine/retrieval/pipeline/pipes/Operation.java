package com.ixtero.forms.engine.retrieval.pipeline.pipes;

import com.ixtero.forms.api.configuration.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

public final class Operation {
  private static final Map operations = new HashMap();
  
  public static final Operation UPDATE = new Operation("update");
  public static final Operation APPEND = new Operation("append");
  
  public static boolean firstOnly = false;
  
  /**
   * Get an operation based on string representation.  Valid strings are "update" and "append".
   * @param operationName the operation name specified by a string (runtime configuration)
   * @return the associated operation
   * @throws ConfigurationException
   */
  public static Operation getOperation(String operationName) throws ConfigurationException {
    if (!operations.containsKey(operationName))
      throw new ConfigurationException("Unrecognised operation '" + operationName + "'. Valid operations are " 
                                       + operations.keySet() + ".");
    return (Operation) operations.get(operationName);
  }
  
  private final String name;

  private Operation(String name) {
    this.name = name;
    operations.put(name, this);
  }
  
  public String toString() {
    return name;
  }
}
