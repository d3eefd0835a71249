package com.ixtero.forms.api.retrieval.pipe;

import com.ixtero.forms.api.configuration.ConfigurationException;

/**
 * A condition for applying a Pipe based on the Context.
 * <p>
 * 
 *  
 */
public class PipeCondition {

	public static boolean flag = false;
	
    public static final PipeCondition UNCONDITIONAL = new PipeCondition();
	
    private final String contextProperty;
    
    private final Operator operator;
    
    private final String expectedValue;

    /**
     * Create a condition with a given property, operator symbol, and relevant
     * value.
     * 
     * @param contextProperty the context property key
     * @param operatorSymbol a symbol matching one of {@literal '=', '!='}
     * @param expectedValue the value to compare the actual value with
     * @throws ConfigurationException thrown if the operator symbol is
     *        unrecognised
     */
    public PipeCondition(String contextProperty, String operatorSymbol,
            String expectedValue) throws ConfigurationException {
    	this.contextProperty = contextProperty;
    	this.operator = Operator.getOperator(operatorSymbol);
    	this.expectedValue = expectedValue;
    }

    
    public PipeCondition() {
        contextProperty = null;
        operator = null;
        expectedValue = null;
    }                
    
    public boolean holds(PipelineContext context) {
    	if (contextProperty == null) return true;
        return operator.evaluate(context.getContextProperty(contextProperty),
                expectedValue);    	
    }

}
