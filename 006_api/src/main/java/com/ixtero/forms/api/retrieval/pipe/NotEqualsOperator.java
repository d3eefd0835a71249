package com.ixtero.forms.api.retrieval.pipe;

/**
 * The not equals operator for conditions.
 * <p>
 * 
 *  
 */
class NotEqualsOperator extends Operator {
    
    private static final String SYMBOL = "!=";
    
    private NotEqualsOperator() {
        super(null);
    }

    /**
     * Test equality, ensuring that nullity is preserved. This simply returns the
     * negation of the equals tests.
     * 
     * @see com.ixtero.forms.api.retrieval.pipe.Operator#evaluate(java.lang.String, java.lang.String)
     * @see com.ixtero.forms.api.retrieval.pipe.EqualsOperator#evaluate(java.lang.String, java.lang.String)
     * @return if both values non-null then return !(actual.equals(expected)), else
     *         return (actual != expected)
     */
    public boolean evaluate(String actual, String expected) {
        return !Operator.EQUALS.evaluate(actual, expected);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return SYMBOL;
    }

    NotEqualsOperator(AccessMarker m) {
        this();
    }
    
}
