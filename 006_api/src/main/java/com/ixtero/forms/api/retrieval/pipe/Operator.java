package com.ixtero.forms.api.retrieval.pipe;

import com.ixtero.forms.api.configuration.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

/**
 * An operator class for comparing expected and actual context values.
 * <p>
 * 
 *  
 */
abstract class Operator {

    static Operator EQUALS = new EqualsOperator(null);
    static Operator NOT_EQUALS = new NotEqualsOperator(null);
    
    private static Map OPERATORS = new HashMap();
    
    static {
        OPERATORS.put(EQUALS.toString(), EQUALS);
        OPERATORS.put(NOT_EQUALS.toString(), NOT_EQUALS);
    }
    
    /**
     * Subclasses go through the constructor taking an access marker.
     * 
     * @see AccessMarker
     */
    private Operator() {}
    
    /**
     * Retrieve an operator by a presumed symbolic representation.
     * 
     * @param symbol the symbol to interpret as an operator
     * @return the operator the symbol represents
     * @throws ConfigurationException if the symbol is unrecognised
     */
    public static Operator getOperator(String symbol) 
            throws ConfigurationException {
        if (!OPERATORS.containsKey(symbol))
            throw new ConfigurationException ("Unrecognised operator '" + 
                    symbol + "'. Valid operators are " + OPERATORS.keySet() + 
                    ".");
        return (Operator)OPERATORS.get(symbol);
    }
    
    /**
     * Evaluate this operator with a left and right value. The operator does not
     * have to be symmetric.
     * 
     * @param actual the left value
     * @param expected the right value
     * @return true iff the operation between the left and right values holds
     */
    public abstract boolean evaluate(String actual, String expected);

    Operator(AccessMarker m) {
        this();
    }

}
