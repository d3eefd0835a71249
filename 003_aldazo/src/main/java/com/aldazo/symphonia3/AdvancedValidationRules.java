/*
 * Reads an optional 'else' regular expression and a list of AdvancedRule objects from a Stream,
 * then applies them to a message element's id during validation. load fills the rules array and
 * elseRegex, and validate reads them afterwards. Every rule is evaluated in array order, and the
 * 'else' pattern is tested only when no rule reported PASSED or FAILED. The error-code setting for
 * the advanced-rule check can skip validation entirely before any rule runs.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

import org.apache.regexp.RESyntaxException;

final class AdvancedValidationRules
{
    /**
     * Stays null until load reads a positive count, so getRuleCount reports 0 and validate skips
     * the rule loop.
     */
    private AdvancedRule rules[];
    private RegexValueMatcher elseRegex;
    private String name;

    final void load(Stream input, int version)
        throws IOException
    {
        // A null or empty string leaves elseRegex null, which turns off the 'else' check in
        // validate.
        String elseRegExString = input.readWideString();
        if(elseRegExString != null && elseRegExString.length() != 0)
            try
            {
                elseRegex = new RegexValueMatcher(elseRegExString);
            }
            catch(RESyntaxException rese)
            {
                // A pattern that does not compile aborts the load here, before the rule count is
                // read.
                throw new InvalidFileException("Error in advanced validation rule 'else' regular expression");
            }
        // A zero or negative count returns without allocating, leaving rules as it was.
        int count = input.readInt();
        if(count <= 0)
        {
            return;
        } else
        {
            rules = new AdvancedRule[count];
            int i = 0;
            // Reads exactly count rules in stream order, passing the file version to each.
            do
            {
                if(i >= count)
                    break;
                rules[i] = new AdvancedRule();
                rules[i].read(input, version);
                i++;
            } while(true);
            return;
        }
    }

    final boolean validate(AbstractMessageElement element, String id, String path, String pathNum, int segNum, BitWriter separators, ValidationErrorCollection errorcoll, boolean reportNonRequiredFieldErrors)
    {
        boolean retval = true;
        boolean applyElse = true;
        // Code 1 skips all checks and reports success, and code 2 does the same unless
        // non-required field errors are requested; this code is also attached to any 'else' error.
        int code = separators.getErrorCode(ErrorCodes.FieldDoesNotMatchAdvancedValidationRuleRegExp);
        if(1 == code || 2 == code && !reportNonRequiredFieldErrors)
            return true;
        if(rules != null)
        {
            for(int i = 0; i < rules.length; i++)
            {
                // Later rules are still evaluated after a failure. For example, results FAILED
                // then PASSED give retval false and skip the 'else' check, while two results that
                // are neither PASSED nor FAILED leave applyElse true.
                Kind result = rules[i].validate(i, element, id, path, pathNum, segNum, separators, errorcoll, reportNonRequiredFieldErrors);
                if(Kind.PASSED == result)
                    applyElse = false;
                else
                if(Kind.FAILED == result)
                {
                    applyElse = false;
                    retval = false;
                }
            }

        }
        // The 'else' expression applies only when no rule was matched
        if(applyElse)
            if(elseRegex != null && !elseRegex.equalsString(id))
            {
                retval = false;
                errorcoll.add(new ValidationError(path, "Field did not match the 'else' advanced validation rule regular expression", ErrorCodes.FieldDoesNotMatchElseAdvancedValidationRuleRegExp, segNum, pathNum, code));
            }
        return retval;
    }

    final int getRuleCount()
    {
        return rules == null ? 0 : rules.length;
    }

    final AdvancedRule getRule(int i)
    {
        // The caller must keep i within 0 to getRuleCount() minus 1, and rules is null when none
        // were loaded.
        return rules[i];
    }

    final String getName()
    {
        return name;
    }
}
