package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.MultiMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

final class PcfDocument
{

	private static final int MAX_VERSION = 882;
	private static final String HEADER_MAGIC = "PCFFILE";


	int getCacheSegmentCount()
	{
		return this.cacheSegmentCount;
	}

	PcfDocument(final int segmentCacheSize)
	{
		this.segmentCount = 0;
		this.segments = null;
		this.frozen = false;
		this.entries = null;
		this.links = null;
		this.names = null;
		this.stringTable = null;
		this.linkCount = 0;
		this.entryCount = 0;
		this.nameCount = 0;
		this.extended = false;
		this.flags = 0;
		this.cacheSegmentCount = segmentCacheSize;
	}

	final synchronized MetaViewer getMetaViewer()
	{
		if (null == this.metaViewer)
			this.metaViewer = new MessageSetViewer(this);
		return this.metaViewer;
	}

	private final synchronized void readHeader(final Stream st)
		throws IOException
	{
		final int version = st.readInt();
		if (version > MAX_VERSION)
			throw new InvalidFileException("The PCF is newer than this version of Symphonia");
		if (version < 512)
			throw new InvalidFileException("Invalid version number in PCF");
		if (version >= 866 && !st.readString().equals(HEADER_MAGIC))
			throw new InvalidFileException("Corrupt PCF: Header is invalid");
		if (version >= 853)
		{
			this.entryCount = st.readInt();
			if (this.entryCount > 0)
			{
				this.entries = new HashMap();
				for (int i = 0; i < this.entryCount; ++i)
				{
					final SegmentHeader entry = new SegmentHeader();
					entry.read(st, version);
					this.entries.put(new Integer(entry.getVersion()), entry);
				}
			}
			this.linkCount = st.readInt();
			if (this.linkCount > 0)
			{
				this.links = new HashMap();
				for (int i = 0; i < this.linkCount; ++i)
				{
					final FieldInfo link = new FieldInfo();
					link.readFrom(st, this);
					this.links.put(new Integer(link.attribute), link);
				}
			}
		}
		if (version >= 854)
			this.extended = st.readBoolean();
		if (version >= 855)
		{
			this.nameCount = st.readCompactInt();
			if (this.nameCount > 0)
			{
				this.names = new String[this.nameCount];
				for (int i = 0; i < this.nameCount; ++i)
					this.names[i] = st.readWideString();
			}
			final int stringCount = st.readCompactInt();
			if (stringCount > 0)
			{
				this.stringTable = new HashMap(stringCount);
				for (int i = 0; i < stringCount; ++i)
				{
					final int handle = st.readCompactInt();
					final String str = st.readWideString();
					this.stringTable.put(new Integer(handle), str);
				}
			}
		}
		if (version >= 880)
			this.flags = st.readInt();
		else
			this.flags = 0;
		this.segmentCount = st.readInt();
		final ArrayList matchq = new ArrayList();
		this.segments = new MessageSetDef[this.segmentCount];
		for (int i = 0; i < this.segmentCount; ++i)
		{
			this.segments[i] = new MessageSetDef();
			this.segments[i].read(this, st, version, matchq);
		}
		if (this.segmentCount > 1)
		{
			for (int i = 0; i < this.segmentCount; ++i)
			{
				final MessageSetDef segment = this.segments[i];
				for (int j = 0; j < segment.messageCount; ++j)
				{
					final SegmentDef lcat = segment.messages[j];
					for (int k = 0; k < lcat.count; ++k)
						lcat.children[k].bind(this);
				}
			}
		}
		for (int pending = 0; pending < matchq.size(); ++pending)
			((SegmentDef)matchq.get(pending)).buildFsms();
		for (int i = 0; i < this.segmentCount; ++i)
			this.segments[i].typeId = i;
		for (int i = 0; i < this.segmentCount; ++i)
			this.segments[i].bind(this.getMetaViewer().getMessageSet(i));
	}

	final void load(final URL url)
		throws IOException
	{
		this.readHeader(new Stream(url));
	}

	final void load(final String path)
		throws IOException
	{
		this.readHeader(new Stream(path));
	}

	final void load(final File file)
		throws IOException
	{
		this.readHeader(new Stream(file));
	}

	final void load(final InputStream stream)
		throws IOException
	{
		this.readHeader(new Stream(stream));
	}

	final MessageElement parse(final ParseInput inputReader, final ParserCallback parserCallback)
	{
		if (0 == this.segmentCount)
			return null;
		final ParseContext ctx = this.createParseState((BitWriter)null);
		if ((this.segments[0].properties[0].getFlags() & 0x10) != 0x0)
			inputReader.startsWith(this.segments[0].properties[0].getText());
		do
		{
			final ValueHolder rewindState = inputReader.getState();
			final int startOrdinal = ctx.position;
			final ParseContextSnapshot stateSnap = new ParseContextSnapshot(this, ctx);
			MatchResult match;
			do
			{
				match = this.findNextMatch(ctx, inputReader, null, null, null, true);
				if (match.element == null)
				{
					if (match.pushed)
					{
						if (ctx.currentGroup == match.writer)
							ctx.currentGroup = null;
						match.writer = null;
					}
					if (inputReader.isDone() || ((null == match.text || 0 == match.text.length()) && -1 == match.segment))
						return null;
				}
			} while (match.element == null);
			final int initIndex = match.segment;
			int matchIndex = initIndex;
			// Stops at the first earlier segment set whose start state accepts the matched layout
			for (int k = 0; k < matchIndex; ++k)
				if (this.segments[k].messageCount > 0)
					if (this.segments[k].messages[0].fsm.size() > 0)
					{
						for (int g = 0; g < this.segments[k].messages[0].fsm.get(0).context.size(); ++g)
						{
							final NamedCursorEntry slot = this.segments[k].messages[0].fsm.get(0).context.get(g);
							if (match.element instanceof AbstractSegment)
								if (slot.name.equals(((AbstractSegment)match.element).getLayout().getName()))
								{
									final StateFrame tmState = slot.state;
									if (tmState.rule.kind == 2 && tmState.rule.value == ((AbstractSegment)match.element).getLayout().getIndex())
									{
										matchIndex = k;
										break;
									}
								}
						}
					}
			final ArrayList partialResults = new ArrayList();
			partialResults.add(match);
			final int[] resultCode = {0};
			AbstractMessageElement result = null;
			try
			{
				final MessageSetDef mset = this.segments[matchIndex];
				final AbstractMessageElement parsed = new GroupElement(mset).parseElement(ctx, partialResults, resultCode, inputReader, parserCallback);
				if (parsed != null)
					parsed.setChanged(false);
				result = parsed;
			}
			catch (final BadParameterException err)
			{
				if (ctx.typeIndex.get(new Integer(matchIndex)) != null)
				{
					for (int mi = partialResults.size(), m = 0; m < mi; ++m)
					{
						final MatchResult mr = (MatchResult)partialResults.get(m);
						if (mr.element != null)
							ctx.cursor.removeError(mr.element);
					}
					partialResults.clear();
					inputReader.setState(rewindState);
					ctx.position = startOrdinal;
					stateSnap.restore();
					break;
				}
			}
			for (int m = 0; m != partialResults.size(); ++m)
			{
				final MatchResult mr = (MatchResult)partialResults.get(m);
				if (mr.element != null)
				{
					ctx.cursor.removeError(mr.element);
					if (result != null)
						if (result instanceof MessageComposite)
							((MessageComposite)result).getErrorListeners().attach((MessageComposite)result);
					mr.element = null;
					mr.writer = null;
				}
			}
			partialResults.clear();
			if (result != null)
				return result;
			ctx.typeIndex.put(new Integer(initIndex), new Integer(initIndex));
			inputReader.setState(rewindState);
			ctx.position = startOrdinal;
			stateSnap.restore();
		} while (ctx.typeIndex.size() != this.segmentCount);
		ErrorRecovery errorElement = null;
		if (this.collectMode)
		{
			ctx.typeIndex.clear();
			ctx.nameIndex.clear();
			final MatchResult match = this.findNextMatch(ctx, inputReader, null, null, null, false);
			if (match.element != null)
			{
				ErrorRecovery r = new ErrorRecovery(this, ctx.currentGroup);
				r.addChild(match.element);
				if (!r.parseChildren(ctx, inputReader))
				{
					ctx.cursor.release(r);
					r = null;
				}
				else
					r.setChanged(false);
				errorElement = r;
			}
		}
		return errorElement;
	}

	final ParseContext createParseState(final BitWriter creator)
	{
		ParseContext nc = new ParseContext(this.cacheSegmentCount);
		nc.currentRoot = creator;
		nc.currentDepth = -1;
		nc.maxDepth = 0;
		nc.currentGroup = null;
		nc.position = 0;
		nc.groupStack = new Stack();
		nc.depthStack = new Stack();
		return nc;
	}

	final ParseContext createParseStateFrom(final MessageComposite lcat)
	{
		ParseContext nc = this.createParseState((BitWriter)null);
		if (null != lcat)
		{
			final ArrayList stack = new ArrayList();
			stack.add(lcat);
			for (AbstractMessageElement par = lcat.parent; null != par; par = par.parent)
				if (par instanceof MessageComposite)
					stack.add(par);
			for (int i = stack.size() - 1; i >= 0; --i)
				nc.groupStack.push(((MessageComposite)stack.get(i)).getContext());
		}
		return nc;
	}

	final MatchResult findNextMatch(final ParseContext ctx, final ParseInput inputReader, final ArrayList mustMatch, final IntList stateList, final StateStack stateStack, final boolean selectionMode)
	{
		int segmentIndex = 0;
		final MatchResult match = new MatchResult();
		match.element = null;
		match.ordinal = ctx.position++;
		Descriptor[] tevents = null;
		if (-1 == ctx.currentDepth)
		{
			for (int i = 0; i < this.segmentCount; ++i)
			{
				final MessageSetDef seg = this.segments[i];
				if (seg.rootCount > 0)
				{
					tevents = seg.segmentIndex.findHandlers(inputReader);
					if (tevents != null)
					{
						match.segment = i;
						this.enterSegment(ctx, tevents[0], match);
						match.state = inputReader.getState();
						match.element = AbstractSegment.create(ctx.buffer, null, seg.messages[0].children[0].composite, ctx.currentGroup, match.ordinal, false);
						if (match.element.applyRuleTo(inputReader, ctx.cursor, match.flags))
							return match;
						inputReader.setState(match.state);
						match.element = null;
					}
				}
			}
		}
		int j;
		for (j = 0; j < this.segmentCount; ++j)
		{
			segmentIndex = (j + ((ctx.currentDepth == -1) ? 0 : ctx.currentDepth)) % this.segmentCount;
			ValueHolder vh = null;
			if ((this.segments[segmentIndex].properties[0].getFlags() & 0x10) != 0x0)
			{
				vh = inputReader.getState();
				if (!inputReader.startsWith(this.segments[segmentIndex].properties[0].getText()))
					vh = null;
			}
			if (ctx.typeIndex.get(new Integer(segmentIndex)) == null)
			{
				tevents = this.segments[segmentIndex].segmentIndex.findHandlers(inputReader);
				if (tevents != null)
				{
					if (vh != null)
						inputReader.setState(vh);
					break;
				}
			}
			if (vh != null)
				inputReader.setState(vh);
		}
		if (j == this.segmentCount)
			segmentIndex = ctx.currentDepth;
		if (tevents != null)
		{
			final int saveDepth = ctx.currentDepth;
			for (int i = 0; i < this.segmentCount; ++i)
			{
				if (null == tevents)
				{
					segmentIndex = (i + ((saveDepth == -1) ? 0 : saveDepth)) % this.segmentCount;
					if (ctx.typeIndex.get(new Integer(segmentIndex)) == null)
						tevents = this.segments[segmentIndex].segmentIndex.findHandlers(inputReader);
				}
				if (tevents != null)
				{
					match.segment = segmentIndex;
					this.enterSegment(ctx, tevents[0], match);
					match.state = inputReader.getState();
					final MessageSetDef seg = this.segments[segmentIndex];
					if (-1 == ctx.currentDepth)
						for (int root = 0; root < seg.rootCount; ++root)
						{
							final Descriptor startSpec = seg.messages[0].children[root].composite;
							int q = 0;
							while (q < tevents.length)
							{
								if (startSpec == tevents[q])
								{
									match.element = AbstractSegment.create(ctx.buffer, null, startSpec, ctx.currentGroup, match.ordinal, false);
									if (match.element.applyRuleTo(inputReader, ctx.cursor, match.flags))
										return match;
									inputReader.setState(match.state);
									match.element = null;
									break;
								}
								++q;
							}
						}
					final String firstTag = tevents[0].getName();
					if (mustMatch != null)
					{
						boolean newseg = false;
						for (int k = 0; k < mustMatch.size(); ++k)
						{
							final Descriptor ld = (Descriptor)mustMatch.get(k);
							if (ld.getName().equals(firstTag) && ld.getFlag() != 0)
							{
								if (seg != ld.getSchema())
								{
									match.segment = this.indexOfSegment(ld.getSchema());
									newseg = true;
								}
								else
									match.segment = segmentIndex;
								if (newseg)
									this.enterSegment(ctx, ld, match);
								match.element = AbstractSegment.create(ctx.buffer, null, ld, ctx.currentGroup, match.ordinal, false);
								if (match.element.applyRuleTo(inputReader, ctx.cursor, match.flags))
									return match;
								inputReader.setState(match.state);
								match.element = null;
							}
						}
						for (int k = 0; k < mustMatch.size(); ++k)
						{
							final Descriptor ld = (Descriptor)mustMatch.get(k);
							if (ld.getName().equals(firstTag) && ld.getFlag() == 0)
							{
								if (seg != ld.getSchema())
								{
									match.segment = this.indexOfSegment(ld.getSchema());
									newseg = true;
								}
								else
									match.segment = segmentIndex;
								if (newseg)
									this.enterSegment(ctx, ld, match);
								match.element = AbstractSegment.create(ctx.buffer, null, ld, ctx.currentGroup, match.ordinal, false);
								match.element.applyRuleTo(inputReader, ctx.cursor, match.flags);
								return match;
							}
						}
						if (stateList != null && stateStack != null)
						{
							final MultiMap multimap = this.buildMultiMap(stateList, stateStack);
							Iterator iterator = multimap.iterator();
							while (iterator.hasNext())
							{
								final ArrayList layoutInstances = (ArrayList)iterator.next();
								for (int size = layoutInstances.size(), l = 0; l < size; ++l)
								{
									final Descriptor ld = (Descriptor)layoutInstances.get(l);
									if (ld.getName().equals(firstTag) && ld.getFlag() != 0)
									{
										match.element = AbstractSegment.create(ctx.buffer, null, ld, ctx.currentGroup, match.ordinal, false);
										if (match.element.applyRuleTo(inputReader, ctx.cursor, match.flags))
											return match;
										inputReader.setState(match.state);
										match.element = null;
									}
								}
							}
							iterator = multimap.iterator();
							while (iterator.hasNext())
							{
								final ArrayList layoutInstances = (ArrayList)iterator.next();
								for (int size = layoutInstances.size(), l = 0; l < size; ++l)
								{
									final Descriptor ld = (Descriptor)layoutInstances.get(l);
									if (ld.getName().equals(firstTag) && ld.getFlag() == 0)
									{
										match.element = AbstractSegment.create(ctx.buffer, null, ld, ctx.currentGroup, match.ordinal, false);
										match.element.applyRuleTo(inputReader, ctx.cursor, match.flags);
										return match;
									}
								}
							}
						}
					}
					for (int k = 0; k != tevents.length; ++k)
						if (tevents[k].getFlag() != 0)
						{
							match.element = AbstractSegment.create(ctx.buffer, null, tevents[k], ctx.currentGroup, match.ordinal, false);
							if (match.element.applyRuleTo(inputReader, ctx.cursor, match.flags))
								return match;
							inputReader.setState(match.state);
							match.element = null;
						}
					for (int k = 0; k != tevents.length; ++k)
						if (tevents[k].getFlag() == 0)
						{
							match.element = AbstractSegment.create(ctx.buffer, null, tevents[k], ctx.currentGroup, match.ordinal, false);
							match.element.applyRuleTo(inputReader, ctx.cursor, match.flags);
							return match;
						}
				}
			}
			if (ctx.currentGroup.isOpen(0))
			{
				final int[] slotId = new int[1];
				match.text = ctx.currentGroup.matchOutput(inputReader, 0, true, false, slotId, null);
				match.flags.extraData = true;
				if (0 == slotId[0])
					match.flags.terminator0Found = true;
				else if (19 == slotId[0])
					match.flags.terminator19Found = true;
				else if (18 == slotId[0])
					match.flags.terminator18Found = true;
				if (ctx.currentGroup.isOpen(slotId[0]) && !inputReader.startsWith(ctx.currentGroup.getSlotText(slotId[0])))
					match.segment = -1;
				if (ctx.currentGroup.isOpen(0))
					if (ctx.currentGroup.getConflictSlot() != 0)
						inputReader.startsWith(ctx.currentGroup.getSlotText(0));
					else
						inputReader.matchPair(ctx.currentGroup.getSlotText(0), "\r\n");
				if (ctx.currentGroup.isOpen(19))
					if (ctx.currentGroup.getConflictSlot() != 19)
						inputReader.startsWith(ctx.currentGroup.getSlotText(19));
					else
						inputReader.matchPair(ctx.currentGroup.getSlotText(19), "\r\n");
				if (ctx.currentGroup.isOpen(18))
					if (ctx.currentGroup.getConflictSlot() != 18)
						inputReader.startsWith(ctx.currentGroup.getSlotText(18));
					else
						inputReader.matchPair(ctx.currentGroup.getSlotText(18), "\r\n");
			}
			else
				match.text = inputReader.getCurrent();
			match.element = null;
			return match;
		}
		final ValueHolder rewindState = inputReader.getState();
		match.state = rewindState;
		match.segment = segmentIndex;
		final int savdepth = ctx.currentDepth;
		final int savmax = ctx.maxDepth;
		final BitWriter savgroup = ctx.currentGroup;
		final Vector groupStack = new Stack();
		groupStack.addAll(ctx.groupStack);
		final Vector depthStack = new Stack();
		depthStack.addAll(ctx.depthStack);
		int i = 0;
		if (ctx.currentDepth == -1)
			for (int k = 0; k < this.segmentCount; ++k)
			{
				segmentIndex = (k + ((ctx.currentDepth == -1) ? 0 : ctx.currentDepth)) % this.segmentCount;
				match.segment = segmentIndex;
				final Descriptor[] tlevel = this.segments[segmentIndex].segmentIndex.allDescriptors();
				if (tlevel != null)
					for (int l = 0; l < this.segments[segmentIndex].rootCount; ++l)
					{
						final Descriptor ld = this.segments[segmentIndex].messages[0].children[l].composite;
						for (int m = 0; m < tlevel.length; ++m)
							if (tlevel[m] != null)
								if (tlevel[m].getIdentity() == ld.getIdentity())
								{
									this.enterSegment(ctx, ld, match);
									match.element = AbstractSegment.create(ctx.buffer, null, ld, ctx.currentGroup, match.ordinal, false);
									if (match.element.applyRuleTo(inputReader, ctx.cursor, match.flags))
										return match;
									inputReader.setState(rewindState);
									match.element = null;
									ctx.currentDepth = savdepth;
									ctx.maxDepth = savmax;
									ctx.currentGroup = savgroup;
									ctx.groupStack = new Stack();
									ctx.groupStack.addAll(groupStack);
									ctx.depthStack = new Stack();
									ctx.depthStack.addAll(depthStack);
								}
					}
			}
		if (mustMatch != null)
		{
			for (int m = 0; m < mustMatch.size(); ++m)
			{
				final Descriptor ld = (Descriptor)mustMatch.get(m);
				if (ld.getName().length() == 0 && ld.getFlag() != 0)
				{
					if (this.segments[segmentIndex] != ld.getSchema())
						match.segment = this.indexOfSegment(ld.getSchema());
					else
						match.segment = segmentIndex;
					this.enterSegment(ctx, ld, match);
					match.element = AbstractSegment.create(ctx.buffer, null, ld, ctx.currentGroup, match.ordinal, false);
					if (match.element.applyRuleTo(inputReader, ctx.cursor, match.flags))
						return match;
					inputReader.setState(rewindState);
					match.element = null;
					ctx.currentDepth = savdepth;
					ctx.maxDepth = savmax;
					ctx.currentGroup = savgroup;
					ctx.groupStack = new Stack();
					ctx.groupStack.addAll(groupStack);
					ctx.depthStack = new Stack();
					ctx.depthStack.addAll(depthStack);
				}
			}
			for (int m = 0; m < mustMatch.size(); ++m)
			{
				final Descriptor ld = (Descriptor)mustMatch.get(m);
				if (ld.getName().length() == 0 && ld.getFlag() == 0)
				{
					if (this.segments[segmentIndex] != ld.getSchema())
						match.segment = this.indexOfSegment(ld.getSchema());
					else
						match.segment = segmentIndex;
					this.enterSegment(ctx, ld, match);
					match.element = AbstractSegment.create(ctx.buffer, null, ld, ctx.currentGroup, match.ordinal, false);
					match.element.applyRuleTo(inputReader, ctx.cursor, match.flags);
					return match;
				}
			}
			if (stateList != null && stateStack != null)
			{
				final MultiMap m2 = this.buildMultiMap(stateList, stateStack);
				for (Iterator iterator = m2.iterator(); iterator.hasNext();)
				{
					final ArrayList layoutInstances = (ArrayList)iterator.next();
					for (int size = layoutInstances.size(), l = 0; l < size; ++l)
					{
						final Descriptor ld = (Descriptor)layoutInstances.get(l);
						if (ld.getName().length() == 0 && ld.getFlag() != 0)
						{
							this.enterSegment(ctx, ld, match);
							match.element = AbstractSegment.create(ctx.buffer, null, ld, ctx.currentGroup, match.ordinal, false);
							if (match.element.applyRuleTo(inputReader, ctx.cursor, match.flags))
								return match;
							inputReader.setState(rewindState);
							match.element = null;
							ctx.currentDepth = savdepth;
							ctx.maxDepth = savmax;
							ctx.currentGroup = savgroup;
							ctx.groupStack = new Stack();
							ctx.groupStack.addAll(groupStack);
							ctx.depthStack = new Stack();
							ctx.depthStack.addAll(depthStack);
						}
					}
				}
				for (Iterator iterator = m2.iterator(); iterator.hasNext();)
				{
					final ArrayList layoutInstances = (ArrayList)iterator.next();
					for (int size = layoutInstances.size(), l = 0; l < size; ++l)
					{
						final Descriptor ld = (Descriptor)layoutInstances.get(l);
						if (ld.getName().length() == 0 && ld.getFlag() == 0)
						{
							this.enterSegment(ctx, ld, match);
							match.element = AbstractSegment.create(ctx.buffer, null, ld, ctx.currentGroup, match.ordinal, false);
							match.element.applyRuleTo(inputReader, ctx.cursor, match.flags);
							return match;
						}
					}
				}
			}
		}
		for (int k = 0; k < this.segmentCount; ++k)
		{
			segmentIndex = (k + ((ctx.currentDepth == -1) ? 0 : ctx.currentDepth)) % this.segmentCount;
			if (ctx.typeIndex.get(new Integer(segmentIndex)) == null)
			{
				final Descriptor[] tlevel = this.segments[segmentIndex].segmentIndex.allDescriptors();
				if (tlevel != null)
				{
					match.segment = segmentIndex;
					for (int kj = 0; kj != tlevel.length; ++kj)
						if (tlevel[kj].getFlag() != 0)
						{
							this.enterSegment(ctx, tlevel[kj], match);
							match.element = AbstractSegment.create(ctx.buffer, null, tlevel[kj], ctx.currentGroup, match.ordinal, false);
							if (match.element.applyRuleTo(inputReader, ctx.cursor, match.flags))
								return match;
							inputReader.setState(rewindState);
							match.element = null;
							ctx.currentDepth = savdepth;
							ctx.maxDepth = savmax;
							ctx.currentGroup = savgroup;
							ctx.groupStack = new Stack();
							ctx.groupStack.addAll(groupStack);
							ctx.depthStack = new Stack();
							ctx.depthStack.addAll(depthStack);
						}
					for (int kj = 0; kj != tlevel.length; ++kj)
						if (tlevel[kj].getFlag() == 0)
						{
							match.segment = segmentIndex;
							this.enterSegment(ctx, tlevel[kj], match);
							match.element = AbstractSegment.create(ctx.buffer, null, tlevel[kj], ctx.currentGroup, match.ordinal, false);
							match.element.applyRuleTo(inputReader, ctx.cursor, match.flags);
							return match;
						}
				}
			}
		}
		if (null == ctx.currentGroup)
		{
			final MessageSetDef st = this.segments[0];
			ctx.currentGroup = new BitWriter(st, st.caseSensitive, null);
			ctx.currentGroup.resetState(true, true, true);
			match.newScope = true;
			match.pushed = true;
			ctx.maxDepth = -1;
			ctx.currentDepth = 0;
		}
		match.writer = ctx.currentGroup;
		if (1 == ctx.position)
		{
			for (i = 0; i < this.segmentCount && 0 == this.segments[0].messageCount; ++i)
			{
			}
			if (i == this.segmentCount)
				for (int k = 0; k < this.segments[ctx.currentDepth].propertyCount; ++k)
					ctx.currentGroup.markPrefix(this.segments[ctx.currentDepth].properties[k].getName2());
		}
		if (ctx.currentGroup.isOpen(0) && !inputReader.matches(ctx.currentGroup.getSlotText(0)) && (!selectionMode || null == ctx.nameIndex.get(new Integer(match.segment))))
		{
			ctx.nameIndex.put(new Integer(match.segment), new Integer(match.segment));
			match.element = new RepeatingElementGroup(this, null, 0, ctx.currentGroup, match.ordinal, false);
			match.element.applyRuleTo(inputReader, ctx.cursor, match.flags);
			match.newScope = false;
			return match;
		}
		final int[] slotId = new int[1];
		if (ctx.currentGroup.isOpen(0))
		{
			match.text = ctx.currentGroup.matchOutput(inputReader, 0, true, false, slotId, null);
			match.flags.extraData = true;
			if (0 == slotId[0])
				match.flags.terminator0Found = true;
			else if (19 == slotId[0])
				match.flags.terminator19Found = true;
			else if (18 == slotId[0])
				match.flags.terminator18Found = true;
			if (ctx.currentGroup.isOpen(slotId[0]) && !inputReader.startsWith(ctx.currentGroup.getSlotText(slotId[0])))
				match.segment = -1;
			if (ctx.currentGroup.isOpen(0))
				if (ctx.currentGroup.getConflictSlot() != 0)
					inputReader.startsWith(ctx.currentGroup.getSlotText(0));
				else
					inputReader.matchPair(ctx.currentGroup.getSlotText(0), "\r\n");
			if (ctx.currentGroup.isOpen(19))
				if (ctx.currentGroup.getConflictSlot() != 19)
					inputReader.startsWith(ctx.currentGroup.getSlotText(19));
				else
					inputReader.matchPair(ctx.currentGroup.getSlotText(19), "\r\n");
			if (ctx.currentGroup.isOpen(18))
				if (ctx.currentGroup.getConflictSlot() != 18)
					inputReader.startsWith(ctx.currentGroup.getSlotText(18));
				else
					inputReader.matchPair(ctx.currentGroup.getSlotText(18), "\r\n");
		}
		else
			match.text = inputReader.getCurrent();
		match.element = null;
		return match;
	}

	private final MultiMap buildMultiMap(final IntList stateList, final StateStack stateStack)
	{
		final MultiMap multimap = new MultiMap();
		for (int j = 0; j < stateList.size(); ++j)
		{
			final EntryList stateVector = stateStack.get(j).context;
			for (int k = 0; k < stateVector.size(); ++k)
				if (stateVector.get(k).state.rule != null && stateVector.get(k).state.rule.items != null)
					multimap.insert(new Integer(stateVector.get(k).position), stateVector.get(k).state.rule.items);
		}
		return multimap;
	}

	// Selects, opens or pops back to the writer scope for the matched descriptor's segment set
	private final BitWriter enterSegment(final ParseContext ctx, final Descriptor descriptor, final MatchResult matchInfo)
	{
		final int segid = matchInfo.segment;
		final MessageSetDef ds = this.segments[segid];
		matchInfo.newScope = false;
		matchInfo.pushed = false;
		int reps = 0;
		int rootIndex;
		for (rootIndex = 0; rootIndex < ds.rootCount; ++rootIndex)
		{
			final String sig2 = ds.messages[0].children[rootIndex].composite.getName();
			reps = ds.messages[0].children[rootIndex].repeat;
			if (descriptor.getName().equals(sig2))
				break;
		}
		if (ctx.currentRoot != null)
			ctx.currentGroup = ctx.currentRoot;
		else if (segid != ctx.currentDepth || (rootIndex < ds.rootCount && reps == 1) || null == ctx.currentGroup)
		{
			if (rootIndex == ds.rootCount)
			{
				boolean hasScope = false;
				for (int depthIndex = 0; depthIndex != ctx.depthStack.size(); ++depthIndex)
					if (((Integer)ctx.depthStack.elementAt(depthIndex)).intValue() == segid)
					{
						hasScope = true;
						break;
					}
				if (hasScope)
				{
					int depthIndex = -1;
					while (depthIndex != segid && !ctx.depthStack.empty())
					{
						if (ctx.currentGroup != null)
							ctx.currentGroup.clearPending();
						ctx.currentGroup = (BitWriter)ctx.groupStack.peek();
						ctx.groupStack.pop();
						depthIndex = ((Integer)ctx.depthStack.peek());
						ctx.depthStack.pop();
					}
				}
				else
				{
					if (ctx.currentGroup != null)
					{
						ctx.groupStack.push(ctx.currentGroup);
						ctx.depthStack.push(new Integer(ctx.currentDepth));
					}
					ctx.currentGroup = new BitWriter(ds, ds.caseSensitive, ctx.currentGroup);
					ctx.currentGroup.resetState(true, true, true);
					matchInfo.newScope = true;
					matchInfo.pushed = true;
				}
			}
			else
			{
				if (segid == ctx.currentDepth && null != ctx.currentGroup)
				{
					if (rootIndex <= ctx.maxDepth)
					{
						if (ctx.groupStack.size() != 0)
							ctx.currentGroup = new BitWriter(ds, ds.caseSensitive, (BitWriter)ctx.groupStack.peek());
						else
							ctx.currentGroup = new BitWriter(ds, ds.caseSensitive, null);
						ctx.currentGroup.resetState(true, true, true);
						matchInfo.newScope = true;
						matchInfo.pushed = true;
					}
				}
				else
				{
					if (ctx.currentGroup != null)
					{
						ctx.groupStack.push(ctx.currentGroup);
						ctx.depthStack.push(new Integer(ctx.currentDepth));
					}
					ctx.currentGroup = new BitWriter(ds, ds.caseSensitive, ctx.currentGroup);
					ctx.currentGroup.resetState(true, true, true);
					matchInfo.newScope = true;
					matchInfo.pushed = true;
				}
				ctx.maxDepth = -1;
			}
			ctx.currentDepth = segid;
		}
		++ctx.maxDepth;
		while (ctx.maxDepth < rootIndex)
		{
			ctx.currentGroup.markPrefix(ds.messages[0].children[ctx.maxDepth].index);
			++ctx.maxDepth;
		}
		matchInfo.writer = ctx.currentGroup;
		return ctx.currentGroup;
	}

	final void setFrozen(final boolean value)
	{
		this.frozen = value;
	}

	final boolean isFrozen()
	{
		return this.frozen;
	}

	final SegmentHeader getEntry(final int index)
	{
		if (null == this.entries)
			return null;
		return (SegmentHeader)this.entries.get(new Integer(index));
	}

	final SegmentHeader getEntryByName(final String segName)
	{
		if (null == this.entries)
			return null;
		final Iterator iterator = this.entries.values().iterator();
		while (iterator.hasNext())
		{
			final SegmentHeader metaData = (SegmentHeader)iterator.next();
			if (metaData.getName().equals(segName))
				return metaData;
		}
		return null;
	}

	final FieldInfo getLink(final int index)
	{
		if (null == this.links)
			return null;
		return (FieldInfo)this.links.get(new Integer(index));
	}

	final FieldInfo getLinkByName(final String linkName)
	{
		if (null == this.links)
			return null;
		final Iterator iterator = this.links.values().iterator();
		while (iterator.hasNext())
		{
			final FieldInfo link = (FieldInfo)iterator.next();
			if (link.name.equals(linkName))
				return link;
		}
		return null;
	}

	final int indexOfName(final String value)
	{
		for (int i = 0; i < this.nameCount; ++i)
			if (value.equals(this.names[i]))
				return i;
		return -1;
	}

	final boolean appendNamedString(final String name, final StringBuffer buf)
	{
		final int handle = this.indexOfName(name);
		if (handle != -1 && null != this.stringTable && this.stringTable.containsKey(new Integer(handle)))
		{
			buf.append((String)this.stringTable.get(new Integer(handle)));
			return true;
		}
		return false;
	}

	final boolean hasSegments()
	{
		return this.segmentCount > 0;
	}

	final boolean isCollectMode()
	{
		return this.collectMode;
	}

	final int getFlags()
	{
		return this.flags;
	}

	final synchronized void setFlags(final int value)
	{
		this.flags = value;
	}

	final synchronized boolean isFlagSet(final int flag)
	{
		if (0 == flag)
			throw new BadParameterException("No flag was specified");
		int bitct = 0;
		for (int tf = 1; tf != 0; tf <<= 1)
			if ((tf & flag) != 0x0)
				++bitct;
		if (bitct != 1)
			throw new BadParameterException("Can only retrieve one flag at a time");
		return (this.flags & flag) != 0x0;
	}

	final synchronized void setFlag(final int flag, final boolean value)
	{
		if (0 == flag)
			throw new BadParameterException("No flag was specified");
		int bitct = 0;
		for (int tf = 1; tf != 0; tf <<= 1)
			if ((tf & flag) != 0x0)
				++bitct;
		if (bitct != 1)
			throw new BadParameterException("Can only set one flag at a time");
		if (value)
			this.flags |= flag;
		else
			this.flags &= ~flag;
	}

	final boolean isFlagOne()
	{
		return (this.flags & 0x1) != 0x0;
	}

	final boolean isFlagTwo()
	{
		return (this.flags & 0x2) != 0x0;
	}

	final boolean isFlagFour()
	{
		return (this.flags & 0x4) != 0x0;
	}

	final void setCollectMode(final boolean sense)
	{
		this.collectMode = sense;
	}

	private final int indexOfSegment(final MessageSetDef seg)
	{
		for (int i = 0; i < this.segmentCount; ++i)
			if (this.segments[i] == seg)
				return i;
		return -1;
	}

	final Object getOption(final String uri)
	{
		if (null == uri)
			throw new BadParameterException("The option name was null");
		if ("http://www.symphonia3.com/edi/cacheSegmentCount".equals(uri))
			return new Integer(this.cacheSegmentCount);
		throw new BadParameterException("The option '" + uri + "' is not a valid EDI option");
	}

	final void setOption(final String uri, final Object value)
	{
		if (null == uri)
			throw new BadParameterException("The option name was null");
		if ("http://www.symphonia3.com/edi/cacheSegmentCount".equals(uri))
		{
			if (null == value)
			{
				this.cacheSegmentCount = 100000;
			}
			else
			{
				if (!(value instanceof Integer))
					throw new BadParameterException("The value of the cache segment count option must be an Integer object or null");
				final int segmentCount = ((Integer)value).intValue();
				if (segmentCount <= 0)
					throw new BadParameterException("The cache segment count must be greater than zero - an attempt was made to set it to " + segmentCount);
				this.cacheSegmentCount = segmentCount;
			}
			return;
		}
		throw new BadParameterException("The option '" + uri + "' is not a valid EDI option");
	}

	boolean collectMode = false;
	private int cacheSegmentCount;
	int entryCount;
	HashMap entries;
	int linkCount;
	HashMap links;
	int nameCount;
	String[] names;
	HashMap stringTable;
	boolean extended;
	int segmentCount;
	MessageSetDef[] segments;
	private boolean frozen;
	private MessageSetViewer metaViewer;
	private int flags;

}
