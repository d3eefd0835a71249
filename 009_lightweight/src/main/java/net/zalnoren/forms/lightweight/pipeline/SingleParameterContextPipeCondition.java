/*
 * Tests one string value from a message's context against a regular expression, so a pipeline can
 * decide whether a message qualifies. The constructor checks and stores the key and the pattern
 * text, and match compiles the pattern the first time it runs.
 */
package net.zalnoren.forms.lightweight.pipeline;

import java.util.regex.Pattern;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.QuantumMessage;

/**
 * The <code>SingleParameterContextPipeCondition</code>
 * compares a single parameters from lightweight's Context with a pattern.
 */

public class SingleParameterContextPipeCondition implements PipeCondition 
{
	private String contextKey;
	private String patternText;
	private Pattern compiledPattern;

	/**
	 * Blank or null arguments are rejected here, but an invalid regex only throws when match first
	 * compiles it.
	 */
	public SingleParameterContextPipeCondition(String contextKey, String pattern) 
	{
		if(StringUtils.isBlank(contextKey))
		{
			throw new NullPointerException(messages[1]);
		}
		if(StringUtils.isBlank(pattern))
		{
			throw new NullPointerException(messages[0]);
		}

		this.contextKey = contextKey;
		this.patternText = pattern;
	}

	@Override
	public boolean match(QuantumMessage message) 
	{
		if (compiledPattern == null) 
		{
			compiledPattern = Pattern.compile(patternText);
		}		
		// A missing key yields false; a non-String value throws ClassCastException.
		String contextAttribute = (String) message.getContext().get(contextKey);
		if (contextAttribute == null) 
		{
			return false;
		}
		// matches() needs the whole value to fit: pattern "ab" accepts "ab" but not "xaby".
		return compiledPattern.matcher(contextAttribute).matches();
	}

	private static final String[] messages;
	static
	{
		messages = new String[] { "The condition has no pattern", "The condition has no context key" };
	}
}
