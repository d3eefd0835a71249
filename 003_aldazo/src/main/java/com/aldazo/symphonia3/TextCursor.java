/*
 * Reads a string front to back through a position and a remaining count, which each consuming
 * method moves by the same amount so their sum stays the text length. matches, matchAny and
 * getTextAt only peek, while startsWith, matchPair, getTextFor, getCurrent and match consume
 * input. getState and setState copy the pair into and out of a CursorSnapshot so parsing can be
 * rewound to a saved point. match walks a TrieNode to find the next delimiter or translation entry
 * and returns the text before it.
 */
package com.aldazo.symphonia3;

import java.util.ArrayList;

final class TextCursor implements ParseInput
{
	private final String text;
	private int position;
	private int remaining;

	TextCursor(String str)
	{
		text = str;
		position = 0;
		remaining = text.length();
	}

	public final boolean matchAny(ArrayList matches)
	{
		for (int i = 0, js = matches.size(); i < js; i++)
		{
			if (text.startsWith((String)matches.get(i), position))
			{
				return true;
			}
		}

		return false;
	}

	public final boolean matches(String str)
	{
		return text.startsWith(str, position);
	}

	public final boolean startsWith(String str)
	{
		boolean result;

		// Consumes the prefix only on a match; a failed test leaves position and remaining
		// untouched.
		if (result = text.startsWith(str, position))
		{
			int length = str.length();
			position += length;
			remaining -= length;
		}

		return result;
	}

	public final boolean matchPair(String str1, String str2)
	{
		// The longer string is tried first, so "ab" wins over "a" when both start here; on equal
		// lengths str2 goes first.
		String longerStr = str1.length() > str2.length() ? str1 : str2;
		String shorterStr = str1.length() <= str2.length() ? str1 : str2;

		return startsWith(longerStr) ? true : startsWith(shorterStr);
	}

	public final String getCurrent()
	{
		int oldPosition = position;
		
		position += remaining;
		remaining = 0;
		
		// position now equals the text length, so this branch runs only for empty text; either way
		// the unread rest is returned.
		if (position == 0)
		{
			return text;
		}
		else
		{
			return text.substring(oldPosition);
		}
	}

	public final String getTextAt(int index)
	{
		// Peeks without moving: with 3 characters left, getTextAt(5) returns those 3.
		if (index > remaining)
			index = remaining;

		return text.substring(position, position + index);
	}

	public final String getTextFor(int length)
	{
		if (length > remaining)
			length = remaining;

		position += length;
		remaining -= length;

		return text.substring(position - length, position);
	}

	public final ValueHolder getState()
	{
		CursorSnapshot cursorState = new CursorSnapshot(null);

		CursorSnapshot.setPosition(cursorState, position);
		CursorSnapshot.setRemaining(cursorState, remaining);

		return new ValueHolder(cursorState);
	}

	public final void setState(ValueHolder savedState)
	{
		CursorSnapshot cursorState = (CursorSnapshot)savedState.getValue();

		position = CursorSnapshot.getPosition(cursorState);
		remaining = CursorSnapshot.getRemaining(cursorState);
	}

	public final boolean isDone()
	{
		return remaining == 0;
	}

	public final String match(TrieNode trie, int length, boolean activateTriggers, int[] token)
	{
		StringBuffer translation = null;
		
		if (length == 0 || length > remaining)
		{
			length = remaining;
		}
		
		if (token != null)
		{
			// -1 means no token was recognised.
			token[0] = -1;
		}
				
		int startPos;
		int curPos;
		int firstCharPos = position;	
		int endPos = position + length;
		int maxDepth = trie.getDepth();
		int alphaLength = trie.getMatchCount();
		TrieNode current;
		TrieNode child;

		for (startPos = firstCharPos, curPos = position;
				startPos != endPos; 
				startPos = curPos)
		{

			// find the first character in the string that is in the translate table
			scan:
			while (curPos < endPos)
			{
				// Skips characters that cannot begin a match; the first alphaLength entries of
				// matchBuffer are the characters that can.
				char ch = text.charAt(curPos);
				for (int j = 0; j < alphaLength; j++)
				{
					if (trie.matchBuffer[j] == ch)
						break scan;
				}
				curPos++;
			}

			startPos = curPos;

			// No candidate before the limit, so everything up to endPos is returned.
			if (startPos == endPos)
			{
				break;
			}

			// Now search the translate table
			for (current = trie; current.isNotLeaf() && curPos < endPos; current = child)
			{
				child = current.findChild(text.charAt(curPos++), maxDepth);
				if (null == child)
					break;
			}

			// When the limit is reached in the middle of a match, keep matching past it and stop if the match completes there
			if (curPos == endPos && length != remaining && current.isNotLeaf())
			{
				// fullEndPos lets an entry straddling the limit be recognised; if it completes,
				// the loop stops with startPos at its first character.
				int fullEndPos = position + remaining;
				for (; current.isNotLeaf() && curPos < fullEndPos; current = child)
				{
					child = current.findChild(text.charAt(curPos++), maxDepth);
					if (null == child)
						break;
				}

				if (!current.isNotLeaf())
				{
					break;
				}
			}

			// Kind 1 is a complete delimiter: its payload goes to token and the text before it is
			// returned.
			if (current.getKind() == 1 && current.getDepth() <= maxDepth)
			{
				if (token != null)
				{
					token[0] = current.getPayload();
				}
				break;
			}
			else if ((current.getKind() & 0x10000) == 65536 && current.getDepth() <= maxDepth)
			{
				// see if the text from here starts a token symbol
				curPos--;

				symbolScan:
				while (curPos < endPos)
				{
					char ch = text.charAt(curPos);
					for (int j = 0; j < alphaLength; j++)
					{
						if (trie.matchBuffer[j] == ch)
							break symbolScan;
					}
					curPos++;
				}

				if (curPos == endPos)
				{
					break;
				}

				TrieNode symbolNode;
				for (symbolNode = trie; symbolNode.isNotLeaf() && curPos < endPos; symbolNode = child)
				{
					child = symbolNode.findChild(text.charAt(curPos++), maxDepth);
					if (null == child)
						break;

					// was a token symbol matched?
					if ((child.getKind() & 0x20000) == 131072 && child.getDepth() <= maxDepth)
					{
						// A node with bit 0x20000 ends a symbol: the text through it is consumed
						// into translation and the outer scan continues after it.
						int textLength = curPos - position;

						if (translation == null)
						{
							translation = new StringBuffer();
						}

						translation.append(text.substring(position, position + textLength));
						remaining = remaining - textLength;
						position = curPos;
						startPos = curPos;
						symbolNode = null;

						break;
					}
				}

				// symbolNode is null only when a symbol was consumed above, so scanning resumes
				// from curPos.
				if (null == symbolNode)
				{
					continue;
				}

				if (symbolNode.isPrefixReachable(maxDepth))
				{
					// Otherwise the cut is placed one character before curPos and the node's
					// payload reported.
					startPos = curPos - 1;
					if (token != null)
					{
						token[0] = symbolNode.getPayload();
					}
					break;
				}
			}

			// Kind 2 is a translation entry whose text replaces the matched input when triggers
			// are active.
			if (2 == current.getKind())
			{
				String cs = new String(trie.matchBuffer);
				if (activateTriggers && current.getText() != null)
				{
					int textLength = startPos - position;

					if (translation == null)
					{
						translation = new StringBuffer();
					}

					translation.append(text.substring(position, position + textLength));
					position = position + textLength;
					remaining = remaining - textLength;

					// A negated entry whose text starts with a matchable character stops here,
					// after flushing the text before it into translation.
					if (current.isNegated() && cs.indexOf(current.getText().charAt(0)) != -1)
					{
						break;
					}

					translation.append(current.getText());
					remaining = remaining - (curPos - position);
					position = curPos;
				}

				// if we are negated, keep going if it is not present, otherwise return a delimiter
				if (current.isNegated() && cs.indexOf(current.getText().charAt(0)) != -1)
				{
					// if the translation's first character starts no entry, skip past it
					if (trie.findChild(current.getText().charAt(0), maxDepth) == null)
					{
						// If that character begins no entry, scanning resumes two characters past
						// the match start.
						curPos = startPos + 2;
						continue;
					}
					else
					{
						if (token != null)
						{
							token[0] = 21; // negated delimiter token
						}
						break;
					}
				}

				startPos = curPos;
				continue;
			}

			// accept the first byte and start over
			startPos++;
			// No entry matched at startPos: keep that one character and retry from the next.
			curPos = startPos;
		}

		// return the current segment without the delimiter
		int textLen = startPos - position;

		// Nothing left before the cut: return only what translation collected, or an empty string.
		if (0 == textLen)
		{
			return (translation != null) ? translation.toString() : "";
		}

		String result = text.substring(position, startPos);

		position = position + textLen;
		remaining -= textLen;
		
		if (translation == null)
		{
			return result;
		}
		else
		{
			translation.append(result);
			return translation.toString();
		}
	}

	final void setPosition(int newPosition)
	{
		// Shifting remaining by the same distance keeps the sum fixed; moving back 4 adds 4 to
		// remaining.
		remaining += position - newPosition;
		position = newPosition;
	}
}
