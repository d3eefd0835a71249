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
		String contextAttribute = (String) message.getContext().get(contextKey);
		if (contextAttribute == null) 
		{
			return false;
		}
		return compiledPattern.matcher(contextAttribute).matches();
	}

	private static final String[] messages;
	static
	{
		// The encoded text is a run of chunks: the first chunk length is fixed,
		// every following chunk is preceded by a char holding its length.
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = 22;
		int offset = -1;
		while (true)
		{
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int key;
				switch (index % 7)
				{
					case 0:
						key = 77;
						break;
					case 1:
						key = 57;
						break;
					case 2:
						key = 3;
						break;
					case 3:
						key = 53;
						break;
					case 4:
						key = 58;
						break;
					case 5:
						key = 16;
						break;
					default:
						key = 97;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < encodedLength)
			{
				chunkLength = encoded.charAt(offset);
				continue;
			}
			break;
		}
		messages = decoded;
	}
}
