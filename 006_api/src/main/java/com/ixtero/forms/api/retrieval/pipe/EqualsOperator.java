package com.ixtero.forms.api.retrieval.pipe;

/**
 * The equals operator for conditions.
 * <p>
 * 
 *  
 */
class EqualsOperator extends Operator {
    
    private static final String SYMBOL = "=";
    
    private EqualsOperator() {
        super(null);
    }
    
    /**
     * Test equality, ensuring that nullity is preserved.
     * 
     * @see com.ixtero.forms.api.retrieval.pipe.Operator#evaluate(java.lang.String, java.lang.String)
     * @return if both values non-null then return actual.equals(expected), else
     *         return (actual == expected)
     */
    public boolean evaluate(String actual, String expected) {
        if (actual == null) return expected == null;
        return actual.equals(expected);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return SYMBOL;
    }

    EqualsOperator(AccessMarker m) {
        this();
    }
    
}
