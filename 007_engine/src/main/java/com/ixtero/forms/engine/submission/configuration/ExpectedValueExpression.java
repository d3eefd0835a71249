/*
 * Tests a ParsedContent by comparing one named field's value with a fixed expected string, logging
 * both at debug level. When the expected value is not null and PipeConfiguration.pipeFlag is
 * nonzero, evaluate also flips the static ResponseAnalysisConfiguration.loopBreakFlag.
 * StackConfigurationLoader reads that flag to decide how many transformers and conditionals to
 * load.
 */
package com.ixtero.forms.engine.submission.configuration;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.ParsedContent;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import org.apache.log4j.Logger;

public class ExpectedValueExpression implements Expression  {
    private static final Logger logger = Logger.getLogger(ExpectedValueExpression.class);

    private final String field;

    private final String expectedValue;

    public ExpectedValueExpression(String field, String expectedValue) {
        this.field = field;
        this.expectedValue = expectedValue;
    }

    public String getExpectedValue() {
        return expectedValue;
    }

    public String getField() {
        return field;
    }

    public boolean evaluate(ParsedContent content) throws FormsException {
    	
    	// Read before the comparison, so the stored value is the inverse of its value on entry;
    	// for example, false with pipeFlag 1 becomes true, and the next such call sets it back to
    	// false.
    	boolean flag = ResponseAnalysisConfiguration.loopBreakFlag;

    	String fieldValue = content.getFieldValue(field);

        logger.debug("Comparing '" + expectedValue + "' to '" + fieldValue + "'");

        // A null expected value matches only a missing (null) field and returns before the flag is
        // touched.
        if (expectedValue == null) {
            if (fieldValue == null)
                return true;
            else
                return false;
        }

        // equals is false when fieldValue is null, so an absent field never matches a non-null
        // expected value; the comparison is case-sensitive.
        boolean truth = expectedValue.equals(fieldValue);

        if(PipeConfiguration.pipeFlag != 0){
        	
        	flag = !flag;
        	
        	ResponseAnalysisConfiguration.loopBreakFlag = flag;
        	
        }
        
        return truth;
    }
}
