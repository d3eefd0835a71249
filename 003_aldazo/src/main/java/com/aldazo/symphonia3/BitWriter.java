/*
 * Keeps the state of 22 separator slots while message text is written out or read in. Each slot
 * holds a label, an alternate label and enabled, hidden and visible state, all derived from its
 * DelimiterSpec owner. A stack of slot ids (stackIds and depth) tracks the nesting that enter
 * opens and popStack closes. It has a parallel flag stack and a string stack for level 17, and
 * every move is mirrored into the outBuffer trie. Writers queue separators in pending through
 * pushSeparatorWithMask, and the queue is flushed ahead of the next appended text. Readers call
 * matchOutput, which rebuilds the tries first when dirty is set. The constructors leave the stack
 * empty, so resetState must run before enter or popStack.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;

/**
 * Owns the slot array, the level stack, the pending separator queue, the output text and the match
 * tries. Slot numbers are separator codes from 0 to 21.
 */
final class BitWriter
{
    /**
     * Copied from the config's deprecated flag. It disables the slot 5 over slot 0 exception in
     * pushSeparatorWithMask, and isStrictLength and isFullOutput report it.
     */
    private boolean          strict;
    /**
     * Set to true by resetState and handleTag. setSuspended swaps it and returns the old value,
     * and ignoresTokenMode reports it.
     */
    private boolean          suspended;
    /**
     * The flag that resetState pushes three times onto flagStack, once for each seeded base level.
     */
    private boolean          defaultFlag;
    /**
     * Set by appendMatched once text tied to a path slot (or to no locator) is written.
     * pushSeparatorWithMask reads it to skip queueing a label the output already ends with, and
     * then clears it.
     */
    private boolean          appended;
    /**
     * May be null. resetState copies slot states from it for exclusive configs and error codes
     * from it for customErrors configs.
     */
    private final BitWriter  parent;
    /**
     * Snapshot filled by enter(MessageSetDef, SegmentDef, String). Its entries stay null until
     * that call, and restoreSlots puts them back into slots.
     */
    private NameEntry[]      savedSlots;
    /**
     * Indexed by separator code 0..21. Each entry is filled from the config's properties or copied
     * from a peer.
     */
    private NameEntry[]      slots;
    /**
     * Id of the innermost level. It is 17 when that level carries its own text on stringStack.
     */
    private int              current;
    /**
     * Level ids from the bottom (index 0) to the top (index depth - 1). The array has room for 22
     * levels.
     */
    private int[]            stackIds;
    private int              depth;
    private int[]            savedStackIds;
    private int              savedDepth;
    /**
     * One entry per open level with id 17, holding the text passed to enter for it.
     */
    private Stack            stringStack;
    /**
     * Separator labels waiting to be written, each with its slot id. flushPending or
     * flushPendingToOutput writes them ahead of the next text.
     */
    private IntStringStack   pending;
    /**
     * One Boolean per level. Each entry is the enter argument ORed with the entry below it, so
     * once a level sets the flag, every deeper level inherits it.
     */
    private Stack            flagStack;
    /**
     * Recomputed by refreshSlots. It is true while any slot is disabled and its owner lacks flag
     * bit 1.
     */
    private boolean          incomplete;
    /**
     * The flowthru value from the last resetState, cleared by clearPending. While it is set, a
     * disabled slot counts as closed even if it has a label.
     */
    private boolean          relaxed;
    private MessageSetDef    config;
    private ErrorCodeTable   errorTable;
    /**
     * Shared ordering for sortedEntries, used by resetState and refreshSlots.
     */
    private static
            SeparatorLengthComparator comparator = new SeparatorLengthComparator();
    /**
     * ValueRef entries built by resetState when processing is true. It stays null until then.
     */
    private Object[]         sortedEntries;
    private TrieNode         outBuffer;
    /**
     * Second trie used when matching with alternate field terminators. It is created only when
     * config.extended is set.
     */
    private TrieNode         altBuffer;
    /**
     * Set whenever slot labels or enabling change. matchOutput then calls flushSlotsToBuffers to
     * re-add slot entries to the tries, and that call clears it.
     */
    private boolean          dirty;
    private StringBuffer     output;
    /**
     * Index of the first slot 0..20 whose label equals slot 21's label while slot 21 is open, else
     * -1. matchesFrom uses it when the input is at "\r\n".
     */
    private int              conflictSlot;

    /**
     * Builds a writer from a config. src.properties must hold at least 22 entries. sortedEntries
     * stays null and incomplete stays false until resetState runs.
     */
    BitWriter(MessageSetDef src, boolean push_flowthru, BitWriter parent)
    {
        this.savedSlots = new NameEntry[22];
        this.slots      = new NameEntry[22];
        this.stackIds   = new int[22];
        this.depth      = 0;
        this.savedStackIds
                        = new int[22];
        this.savedDepth = 0;
        this.stringStack
                        = new Stack();
        this.pending    = new IntStringStack(null);
        this.flagStack  = new Stack();
        this.errorTable = new ErrorCodeTable(this);
        this.outBuffer  = new TrieNode('\0', 8, 0);
        this.output     = new StringBuffer();
        // The config's deprecated flag becomes the strict mode used when queueing separators.
        this.strict     = src.deprecated;
        this.incomplete = false;
        this.config     = src;
        // Only extended configs get altBuffer. Without one, matchOutput with alt_field_terminators
        // and matchWithSeparators with has_newline would hand a null trie to the match.
        if (this.config.extended) {
            this.altBuffer
                        = new TrieNode('\0', 8, 0);
        }
        for (int i = 0; i < 22; ++i) {
            this.slots[i]
                        = new NameEntry(src.properties[i]);
        }
        this.defaultFlag
                        = push_flowthru;
        this.parent     = parent;
    }

    /**
     * Builds a writer with the same slot states, modes, parent and config as peer, with each slot
     * and saved slot wrapped in a new NameEntry. The stack, pending queue, output and tries start
     * empty, and dirty is true so the tries get refilled on the first match. sortedEntries and
     * conflictSlot keep their Java defaults until resetState runs.
     */
    BitWriter(BitWriter peer)
    {
        this.savedSlots = new NameEntry[22];
        this.slots      = new NameEntry[22];
        this.stackIds   = new int[22];
        this.depth      = 0;
        this.savedStackIds
                        = new int[22];
        this.savedDepth = 0;
        this.stringStack
                        = new Stack();
        this.pending    = new IntStringStack(null);
        this.flagStack  = new Stack();
        this.errorTable = new ErrorCodeTable(this);
        this.outBuffer  = new TrieNode('\0', 8, 0);
        this.output     = new StringBuffer();
        this.dirty      = true;
        this.strict     = peer.strict;
        this.relaxed    = peer.relaxed;
        this.suspended  = peer.suspended;
        this.defaultFlag
                        = peer.defaultFlag;
        this.parent     = peer.parent;
        this.config     = peer.config;
        if (this.config.extended) {
            this.altBuffer
                        = new TrieNode('\0', 8, 0);
        }
        for (int i = 0; i < 22; ++i) {
            this.slots[i]
                        = new NameEntry(peer.slots[i]);
            // A peer's savedSlots entries exist only after enter(MessageSetDef, SegmentDef,
            // String) ran on it, so null entries are skipped.
            if (null != peer.savedSlots[i]) {
                this.savedSlots[i]
                        = new NameEntry(peer.savedSlots[i]);
            }
        }
        this.incomplete = peer.incomplete;
    }

    final boolean isIncomplete()
    {
        return this.incomplete;
    }

    /**
     * Recomputes each slot's hidden flag and the incomplete state. sortedEntries is re-sorted only
     * when every slot is complete.
     */
    private final void refreshSlots()
    {
        for (int i = 0; i < 22; ++i) {
            // A slot is hidden when its label is non-empty and it is enabled or relaxed is off.
            // For example, a disabled slot labelled "+" is hidden when relaxed is false but not
            // when relaxed is true. Other methods rely on hidden slots having non-empty labels.
            if (!this.slots[i].isEnabled() && this.relaxed
                    || 0 == this.slots[i].getLabel().length()) {
                this.slots[i].setHidden(false);
            } else {
                this.slots[i].setHidden(true);
            }
        }
        // The first disabled slot without owner flag bit 1 marks the writer incomplete and returns
        // before the re-sort.
        for (int i = 0; i < 22; ++i) {
            if (!this.slots[i].isEnabled()
                    && 0 == (this.slots[i].getOwner().getFlags()
                                & 1)) {
                this.incomplete = true;
                return;
            }
        }
        this.incomplete = false;
        // sortedEntries is null until resetState has run with processing true.
        if (null != this.sortedEntries) {
            Arrays.sort(this.sortedEntries, comparator);
        }
    } // end refreshSlots

    /**
     * Full reset that rebuilds slot states but leaves the error table as it is.
     */
    final void reset(boolean flowthru)
    {
        this.resetState(flowthru, true, false);
    }

    final MessageSetDef getConfig()
    {
        return this.config;
    }

    /**
     * Like reset, but lets the caller skip the slot rebuild by passing processing false.
     */
    final void resetAll(boolean flowthru, boolean processing)
    {
        this.resetState(flowthru, processing, false);
    }

    /**
     * Restores the writer to the start of a message. When processing is true it rebuilds slot
     * states and sortedEntries, and when reset_error_codes is true it reloads error levels. In
     * every case it reseeds the three base levels, clears the stacks, pending queue and output,
     * and ends by recomputing hidden and incomplete through refreshSlots.
     */
    final void resetState(
            final boolean flowthru
             , final boolean processing
             , boolean reset_error_codes)
    {
        if (processing) {
            // An exclusive config with a parent starts from the parent's slot states, and only
            // disabled slots are adjusted.
            if (this.config.exclusive && null != this.parent) {
                for (int i = 0; i < 22; ++i) {
                    this.slots[i].copyFrom(this.parent.slots[i]);
                    if (!this.slots[i].isEnabled()) {
                        // A disabled slot whose owner has flag 2 and is still visible is enabled
                        // with its initiator text. Otherwise, only an empty label is filled with
                        // the initiator.
                        if (0 != (this.slots[i].getOwner().getFlags()
                                        & 2)
                                && this.slots[i].isVisible()) {
                            this.slots[i].setEnabled(true);
                            this.slots[i].setLabel(this.slots[i].getOwner()
                                                            .getInitiator());
                        } else if (0 == this.slots[i].getLabel().length()) {
                            this.slots[i].setLabel(this.slots[i].getOwner()
                                                            .getInitiator());
                        }
                        // replaceEscapes reads the current state of every slot, including the
                        // slots this loop has already updated, so altLabel values depend on slot
                        // order.
                        this.slots[i].setAltLabel(this.replaceEscapes(
                                this.slots[i].getOwner().getTerminator()));
                        if (0 != (this.slots[i].getOwner().getFlags()
                                        & 0x80)) {
                            this.slots[i].setAltDescription(
                                this.replaceEscapes(
                                    this.slots[i].getOwner().getSeparator()));
                        }
                    }
                }
            } else {
                // Without a parent (or without exclusive), owner flag 2 alone decides whether a
                // slot starts enabled.
                for (int i = 0; i < 22; ++i) {
                    if (0 != (this.slots[i].getOwner().getFlags()
                                & 2)) {
                        this.slots[i].setEnabled(true);
                        // Only visible slots get their label reset. A label set through
                        // setSeparatorText, which clears visible, survives this reset.
                        if (this.slots[i].isVisible()) {
                            this.slots[i].setLabel(this.slots[i].getOwner()
                                                            .getInitiator());
                        }
                    } else {
                        this.slots[i].setEnabled(false);
                        if (0 == this.slots[i].getLabel().length()) {
                            this.slots[i].setLabel(this.slots[i].getOwner()
                                                            .getInitiator());
                        }
                    }
                    this.slots[i].setAltLabel(this.replaceEscapes(
                            this.slots[i].getOwner().getTerminator()));
                    if (0 != (this.slots[i].getOwner().getFlags()
                                & 0x80)) {
                        this.slots[i].setAltDescription(this.replaceEscapes(
                                this.slots[i].getOwner().getSeparator()));
                    }
                }
            }
            // Slot 21 gets no entry. Each slot whose owner has flag 0x80 gets a second ValueRef
            // marked true, so 21 slots with three such owners give 24 entries.
            ArrayList temp = new ArrayList(30);
            for (int i = 0; i < 21; ++i) {
                temp.add(new ValueRef(i, this.slots[i], false));
                if (0x80 == (this.slots[i].getOwner().getFlags() & 0x80)) {
                    temp.add(new ValueRef(i, this.slots[i], true));
                }
            }
            this.sortedEntries = temp.toArray();
            Arrays.sort(this.sortedEntries, comparator);
        } // end if
        this.conflictSlot = -1;
        // conflictSlot lets matchesFrom tell whether a "\r\n" in the input closes a level whose
        // label equals slot 21's label.
        if (this.isOpen(21)) {
            for (int i = 0; i < 21; ++i) {
                if (this.slots[i].getLabel()
                        .equals(this.slots[21].getLabel())) {
                    this.conflictSlot = i;
                    break;
                }
            }
        }
        if (reset_error_codes) {
            // Parent codes are copied only when both tables have the same size. Otherwise the
            // table keeps its values.
            if (this.config.customErrors && null != this.parent) {
                if (this.parent.getErrorCount()
                        == this.errorTable.getTableSize()) {
                    for (int i = ErrorCodes.MinErrorCode
                            ; i <= 1052
                            ; ++i) {
                        final int value = this.parent.getErrorCode(i);
                        this.errorTable.setValue(i, value);
                    }
                }
            } else {
                final int count = this.config.getValidationErrorCount();
                // Setting i maps to code MinErrorCode + i. For example, with 5 settings, codes
                // MinErrorCode through MinErrorCode + 4 are loaded, always capped at 1052.
                for (int i = 0
                        ; i <= 1052 - ErrorCodes.MinErrorCode
                                && i < count
                        ; ++i) {
                    final int value = this.config.getValidationErrorSetting(i)
                                                    .getErrorType();
                    this.errorTable.setValue(ErrorCodes.MinErrorCode + i,
                            value);
                }
            }
        }
        // Seeds the bottom levels 18, 19 and 0, with one trie depth step per level. After enter(x)
        // and a single popStack, depth returns to 3 and current to stackIds[2], which is 0.
        this.depth = 3;
        this.outBuffer.incrementDepth();
        this.stackIds[0] = 18;
        this.outBuffer.incrementDepth();
        this.stackIds[1] = 19;
        this.outBuffer.incrementDepth();
        this.stackIds[2] = 0;
        this.current = 0;
        this.stringStack.clear();
        this.flagStack.clear();
        // Three flags match the three seeded levels, so flagStack and stackIds stay the same
        // height.
        this.flagStack.push(new Boolean(this.defaultFlag));
        this.flagStack.push(new Boolean(this.defaultFlag));
        this.flagStack.push(new Boolean(this.defaultFlag));
        this.suspended = true;
        this.relaxed = flowthru;
        this.appended = false;
        // A new StringBuffer replaces the old one, so a buffer taken earlier from getOutputBuffer
        // no longer receives output.
        this.output = new StringBuffer();
        this.pending.clear();
        this.dirty = true;
        // refreshSlots overwrites this value. Setting it true first keeps the state pessimistic if
        // refreshSlots returns early.
        this.incomplete = true;
        if (this.config.extended) {
            this.altBuffer = new TrieNode('\0', 8, 0);
        }
        this.refreshSlots();
    }

    /**
     * Resets the writer as for a fresh message, then writes the current values of the path-driven
     * fields that belong before start, as judged by precedesElement. This lets output resume at
     * start with those values already present.
     */
    final void resetForElement(
            final boolean flowthru
            , final AbstractMessageElement start)
    {
        this.resetState(flowthru, true, false);
        try {
            MessageComposite container = null;
            AbstractMessageElement trav;
            // Climbs from start's parent to the nearest Marker ancestor. Only a Marker that is
            // also a MessageComposite is searched.
            for (trav = start.parent
                    ; !(trav instanceof Marker)
                    ; trav = trav.parent) {
                ;
            }
            if (trav instanceof MessageComposite) {
                container = (MessageComposite)trav;
                // Collect the source paths of path slots that do not
                // precede the start element
                final HashMap refSet = new HashMap();
                // Only slots whose owner has flag 4 take their text from a field path. A name is
                // kept when precedesElement reports false for it, meaning the target's branch
                // comes first under their common ancestor or that ancestor is not an ItemProvider.
                for (int i = 0; i < 22; ++i) {
                    if (0 != (this.slots[i].getOwner().getFlags()
                                & 4)
                            && !refSet.containsKey(
                                this.slots[i].getOwner().getSourcePath())
                            && !this.precedesElement(start, container,
                                this.slots[i].getOwner().getSourcePath()
                                    .getName())) {
                        refSet.put(this.slots[i].getOwner().getSourcePath()
                                .getName(), container);
                    }
                }
                // Write the values to the output buffer
                for (final String item : (Set<String>)refSet.keySet()) {
                    final MessageElement elem = container.getElementAt(item);
                    if (elem instanceof AbstractField) {
                        final String fieldValue = elem.getValue();
                        this.appendMatched(fieldValue
                                , (AbstractField)elem);
                    }
                }
            } // end if
        } catch (BadParameterException e) {
        } catch (IllegalOperationException e) {
        } // end try
    }

    /**
     * Returns true when the element named name under container is start itself, or when start's
     * branch comes first among the items of their nearest common ItemProvider ancestor. It returns
     * false when the target's branch comes first or the common ancestor is not an ItemProvider.
     */
    private final boolean precedesElement(AbstractMessageElement start
            , MessageComposite container
            , String name)
    {
        final AbstractMessageElement dest = (AbstractMessageElement)
                            container.getElementAt(name);
        if (dest == start) {
            return true;
        }
        // Maps each ancestor of start, up to container, to its child on the path down to start.
        final HashMap path = new HashMap();
        path.put(start.parent, start);
        for (AbstractMessageElement trav = start.parent
                ; trav != container
                ; trav = trav.parent) {
            path.put(trav.parent, trav);
        }
        AbstractMessageElement trav2 = dest;
        AbstractMessageElement trav3 = null;
        AbstractMessageElement trav3Prev = null;
        // Climbs from dest until it reaches an ancestor in the map. trav3 is then the child on
        // start's side and trav3Prev the child on dest's side. When dest is itself an ancestor of
        // start, both are the same node.
        while (null == trav3) {
            trav3Prev = trav2;
            trav2 = trav2.parent;
            trav3 = (AbstractMessageElement)path.get(trav2);
        }
        if (trav2 instanceof ItemProvider) {
            final AbstractMessageElement[] items
                    = ((ItemProvider)trav2).getItems();
            // Whichever of the two children appears first in the items decides: start's side gives
            // true and dest's side gives false.
            for (int idx = 0; idx < items.length; ++idx) {
                if (items[idx] == trav3) {
                    return true;
                } else if (items[idx] == trav3Prev) {
                    return false;
                }
            } // end for
        } else {
            return false;
        }
        return false;
    } // end precedesElement

    /**
     * Enables every disabled slot whose owner lacks flag bit 1, giving it its initiator label and
     * escaped terminator, and marks the tries dirty. It then clears incomplete and relaxed. Hidden
     * flags are not recomputed here.
     */
    final void clearPending()
    {
        for (int i = 0; i < 22; ++i) {
            if (!this.slots[i].isEnabled()
                    && 0 == (this.slots[i].getOwner().getFlags()
                                & 1)) {
                this.slots[i].setAltLabel(this.replaceEscapes(
                    this.slots[i].getOwner().getTerminator()));
                this.slots[i].setLabel(this.slots[i].getOwner()
                        .getInitiator());
                this.slots[i].setEnabled(true);
                this.dirty = true;
            }
        }
        this.incomplete = false;
        this.relaxed = false;
    } // end clearPending

    final boolean isRelaxed()
    {
        return this.relaxed;
    }

    /**
     * Checks slots 0..20 only. It returns true when target contains the label of a hidden slot
     * that has an alternate label.
     */
    final boolean containsSeparator(String target)
    {
        for (int i = 0; i < 21; ++i) {
            if (this.slots[i].isHidden()
                    && 0 != this.slots[i].getAltLabel().length()
                    && -1 != target.indexOf(this.slots[i].getLabel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites input left to right. At each position the lowest-numbered hidden slot with an
     * alternate label whose label starts there wins, and its label is replaced by the alternate.
     * For example, with label "+" and alternate "?+", "a+b" becomes "a?+b". Unmatched characters
     * are copied one at a time.
     */
    final String expandSeparators(String input)
    {
        StringBuffer output_buffer = new StringBuffer();
        final int len = input.length();
        int i = 0;
        while (i < len) {
            boolean matched = false;
            for (int idx = 0; idx < 21; ++idx) {
                // Hidden slots have non-empty labels (see refreshSlots), so each match advances i
                // by at least one.
                if (this.slots[idx].isHidden()
                        && 0 != this.slots[idx].getAltLabel().length()
                        && input.startsWith(this.slots[idx].getLabel(), i)) {
                    output_buffer.append(this.slots[idx].getAltLabel());
                    i += this.slots[idx].getLabel().length();
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                output_buffer.append(input.charAt(i++));
            }
        } // end while
        return new String(output_buffer);
    } // end expandSeparators

    /**
     * Inverse of expandSeparators: each alternate label is turned back into its slot's label.
     * Requiring both strings to be non-empty ensures every match advances i and writes something.
     */
    final String compressSeparators(String input)
    {
        StringBuffer output_buffer = new StringBuffer();
        final int len = input.length();
        int i = 0;
        while (i < len) {
            boolean matched = false;
            for (int idx = 0; idx < 21; ++idx) {
                if (this.slots[idx].isHidden()
                        && 0 != this.slots[idx].getAltLabel().length()
                        && 0 != this.slots[idx].getLabel().length()
                        && input.startsWith(this.slots[idx].getAltLabel(), i)) {
                    output_buffer.append(this.slots[idx].getLabel());
                    i += this.slots[idx].getAltLabel().length();
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                output_buffer.append(input.charAt(i++));
            }
        } // end while
        return new String(output_buffer);
    } // end compressSeparators

    /**
     * For each slot whose source path matches test, it reads the slot's label out of input and
     * enables the slot. The offset is the owner's separator code and the length is the initiator's
     * length. When any slot matched, it marks the tries dirty, refreshes alternate labels, and
     * writes the initiator into the returned copy of input for matched slots whose offset lies
     * past the end or whose initiator is empty. It then recomputes hidden flags. Without a match,
     * input is returned unchanged.
     */
    final String applyToPath(PathLocator test, String input)
    {
        int count = 0;
        for (int i = 0; i < 22; ++i) {
            if (this.slots[i].getOwner().getSourcePath().matches(test)) {
                final int idx
                        = this.slots[i].getOwner().getSeparatorCode();
                final int size = this.slots[i].getOwner().getInitiator()
                                    .length();
                // For example, with offset 3, initiator length 1 and input "ISA*", the label
                // becomes "*". An offset past the end leaves the old label in place.
                if (idx < input.length()) {
                    this.slots[i].setLabel(input.substring(idx,
                            Math.min(idx + size, input.length())));
                }
                if (0 == this.slots[i].getLabel().length()) {
                    this.slots[i]
                        .setLabel(this.slots[i].getOwner().getInitiator());
                }
                this.slots[i].setEnabled(true);
                ++count;
            } // end if
        } // end for
        if (0 < count) {
            this.dirty = true;
            StringBuffer buffer = new StringBuffer(input);
            for (int i = 0; i < 22; ++i) {
                if (0 != this.slots[i].getOwner().getTerminator()
                        .length()) {
                    this.slots[i]
                        .setAltLabel(this.replaceEscapes(
                            this.slots[i].getOwner().getTerminator()));
                }
                if (this.slots[i].getOwner()
                        .getSourcePath().matches(test)) {
                    final int idx
                            = this.slots[i].getOwner().getSeparatorCode();
                    final int size = this.slots[i].getOwner().getInitiator()
                                        .length();
                    // Example with input "AB", offset 4 and initiator "XY": the buffer is padded
                    // to "ABcccc" with the first character of slot 4's label (c here). The tail
                    // past offset 6 is empty, inserting "XY" at 4 and cutting at 6 gives "ABccXY",
                    // and the empty tail is appended. Padding requires slot 4 to have a non-empty
                    // label.
                    if (idx >= input.length() || 0 == size) {
                        if (buffer.length() < idx + size) {
                            buffer.append(StringUtils.makeString(
                                this.getSlotText(4).charAt(0)
                                , idx + size - buffer.length()));
                        }
                        final String temp = new String(buffer)
                                .substring(idx + size);
                        buffer.insert(idx, this.slots[i].getOwner()
                                .getInitiator());
                        buffer.setLength(idx + this.slots[i].getOwner()
                                .getInitiator().length());
                        buffer.append(temp);
                        this.slots[i].setLabel(this.slots[i].getOwner()
                                .getInitiator());
                    } // end if
                } // end ifmatches
            } // end for
            this.refreshSlots();
            return buffer.toString();
        } // end if
        return input;
    } // end applyToPath

    /**
     * For sec_type 16, code 0 maps to 5, code 1 maps to 6 and any other code maps to code + 1, so
     * 3 gives 4. Any other sec_type is returned unchanged, whatever the code.
     */
    final int mapCode(int code, int sec_type)
    {
        switch (sec_type) {
        case 16:
            switch (code) {
            case 0:
                return 5;
            case 1:
                return 6;
            default:
                return code + 1;
            } // end switch
        default:
            return sec_type;
        } // end switch
    } // end mapCode

    /**
     * Pushes a new level with id sec_type and makes it current. It pushes the inherited flag and
     * steps the trie depth, and registers the level's label in outBuffer when the level is open.
     * popStack undoes each of these steps.
     */
    final int enter(int sec_type, String fmt_code, boolean flowthru)
    {
        this.current = sec_type;
        this.stackIds[this.depth++] = sec_type;
        String current_label;
        // Level 17 carries fmt_code as its own text, and isOpen(17) then reads that text from the
        // top of stringStack.
        if (sec_type == 17) {
            current_label = fmt_code;
            this.stringStack.push(current_label);
        } else {
            current_label = this.slots[this.current].getLabel();
        }
        // For example, if the level below pushed true, this level's flag is true even when
        // flowthru is false.
        this.flagStack.push(new Boolean(
                flowthru || ((Boolean)this.flagStack.peek()).booleanValue()));
        this.outBuffer.incrementDepth();
        if (this.isOpen(this.current)) {
            this.outBuffer.add(this.current, current_label, 1, null);
            // A slot whose owner has flag 0x80 also registers its long name, so the trie can match
            // either text.
            if (0 != (this.slots[this.current].getOwner().getFlags()
                        & 0x80)) {
                this.outBuffer.add(this.current
                        , this.slots[this.current].getLongName(), 1, null);
            }
        }
        return this.current;

    } // end enter

    /**
     * Closes the current level. It re-adds the level's label to outBuffer through the variant with
     * 999 when the level was open, drops its flag and makes the level below current. Enough levels
     * must remain for stackIds[depth - 1] to be valid, which the three levels seeded by resetState
     * provide.
     */
    final int popStack()
    {
        this.outBuffer.decrementDepth();
        // The open test runs before stringStack is popped, so a level 17 is judged by its own
        // text.
        final boolean was_open = this.isOpen(this.current);
        String current_label = this.slots[this.current].getLabel();
        if (this.current == 17) {
            current_label = (String)this.stringStack.pop();
        }
        if (was_open) {
            this.outBuffer.add(this.current, current_label
                    , 999, 1, null);
            if (0 != (this.slots[this.current].getOwner().getFlags()
                        & 0x80)) {
                this.outBuffer.add(this.current, this.slots[this.current]
                            .getLongName(), 999, 1, null);
            }
        }
        this.flagStack.pop();
        --this.depth;
        this.current = this.stackIds[this.depth - 1];
        return this.current;
    }

    /**
     * True when any path-driven slot (owner flag 4) takes its text from field.
     */
    final boolean referencesField(BaseField field)
    {
        for (int i = 0; i < 22; ++i) {
            DelimiterSpec spec = this.slots[i].getOwner();
            if (0 !=  (spec.getFlags() & 4)
                    && spec.getSourcePath().matches(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isOpen(current). Level 15 never counts, and level 17 counts while its text is
     * non-empty.
     */
    final boolean canEndTag()
    {
        if (15 == this.current) {
            return false;
        } else if (this.current == 17) {
            return 0 != ((String)this.stringStack.peek()).length();
        }
        return this.slots[this.current].isEnabled()
                || !this.relaxed && 0 != this.slots[this.current]
                                            .getLabel().length();
    }

    /**
     * -1 means the current level. For example, a disabled slot labelled "~" is open while relaxed
     * is false and closed while relaxed is true, and an enabled slot is always open.
     */
    final boolean isOpen(int sec_type)
    {
        if (-1 == sec_type) {
            sec_type = this.current;
        }
        if (15 == sec_type) {
            return false;
        } else if (sec_type == 17) {
            return 0 != ((String)this.stringStack.peek()).length();
        }
        return this.slots[sec_type].isEnabled()
                || !this.relaxed && 0 != this.slots[sec_type]
                                            .getLabel().length();
    }

    /**
     * An open level whose owner flags share a bit with flag. For level 17, only a non-empty text
     * is required and flag is not checked.
     */
    final boolean hasFlagSet(int sec, int flag)
    {
        if (sec == -1) {
            sec = this.current;
        }
        if (15 == sec) {
            return false;
        } else if (sec == 17) {
            return 0 != ((String)this.stringStack.peek()).length();
        }
        return (this.slots[sec].isEnabled()
                    || !this.relaxed && 0 != this.slots[sec]
                                                .getLabel().length())
                && 0 != (this.slots[sec].getOwner().getFlags() & flag);
    }

    /**
     * Top of flagStack, which is the ORed flowthru state of the current level and all levels below
     * it.
     */
    final boolean currentFlag()
    {
        return ((Boolean)this.flagStack.peek()).booleanValue();
    }

    /**
     * Level 15 has no text, level 17 uses its stacked text, and other levels use the slot's label.
     */
    final String currentText()
    {
        final int current_type = this.current;
        if (current_type == 15) {
            return "";
        } else if (current_type == 17) {
            return (String)this.stringStack.peek();
        } else {
            return this.slots[current_type].getLabel();
        }
    }

    /**
     * -1 means the current slot. Unlike currentText, ids 15 and 17 read the slot's label directly.
     */
    final String getSlotText(int sec_type)
    {
        if (-1 == sec_type) {
            sec_type = this.current;
        }
        return this.slots[sec_type].getLabel();
    }

    final String currentOpenText()
    {
        return this.getSlotOpenText(this.current);
    }

    /**
     * The short name of the slot; pushSeparatorWithMask writes it for mask 16.
     */
    final String getSlotOpenText(int sec_type)
    {
        return this.slots[sec_type].getShortName();
    }

    final String currentCloseText()
    {
        return this.getSlotCloseText(this.current);
    }

    /**
     * The long name of the slot, written for mask 64 and registered in the tries for owners with
     * flag 0x80.
     */
    final String getSlotCloseText(int sec_type)
    {
        return this.slots[sec_type].getLongName();
    }

    /**
     * The alternate description that resetState and resolveForward derive from the owner's
     * separator text for owners with flag 0x80.
     */
    final String getSlotValue(int sec_type)
    {
        return this.slots[sec_type].getAltDescription();
    }

    final DelimiterSpec getSlotDef(int slot)
    {
        return this.slots[slot].getOwner();
    }

    /**
     * Owner flag 0x80 marks a slot that also has a long-name form.
     */
    final boolean hasEndFlag(int slot)
    {
        return 0 != (this.slots[slot].getOwner().getFlags()
                    & 0x80);
    }

    final String getSeparatorText(int index)
    {
        return this.slots[index].getLabel();
    }

    final String getSeparatorValue(int index)
    {
        return this.slots[index].getAltLabel();
    }

    /**
     * Adds a validation error when value contains a separator that has no alternate (escape)
     * label. Error level 0 always runs the check, level 2 runs it only in strict mode, and any
     * other level skips it. Slots whose source path is the field's own path are not reported.
     */
    final void checkInvalidChars(AbstractField field, String value
            , ValidationErrorCollection errors, boolean strict
            , SegmentHeader trans_header)
    {
        final int err_code = field.getSeparators().getErrorCode(
                ErrorCodes.InvalidCharInFieldError);
        if (err_code >= 0
                && err_code <= 2
                && (0 == err_code
                        || (2 == err_code && strict))) {
            // An extended header declares an opening slot (getCharA) and a closing slot
            // (getCharB). Separators between them are not checked, and separators the header marks
            // present are allowed.
            if (null != trans_header && trans_header.isExtended()) {
                boolean partial_field = false;
                final int len = value.length();
                for (int idx = 0; idx < len; ++idx) {
                    for (int j = 0; j < 22; ++j) {
                        // Slots 2, 3 and 4 are skipped in this scan.
                        if (4 == j || 3 == j
                                || 2 == j) {
                            continue;
                        }
                        final String marker = this.getSeparatorText(j);
                        // The opening slot's label starts a span that lasts until the closing
                        // slot's label, and any other separator inside the span is not checked.
                        if (0 != marker.length()
                                && !partial_field
                                && trans_header.getCharA() == j
                                && value.startsWith(marker, idx)) {
                            partial_field = true;
                        } else if (0 != marker.length()
                                && partial_field
                                && trans_header.getCharB() == j
                                && value.startsWith(marker, idx)) {
                            partial_field = false;
                        } else if (!partial_field) {
                            if (0 != marker.length()
                                    && !trans_header.isPresent(j)
                                    && value.startsWith(marker, idx)) {
                                // A separator without an alternate label is an error. Setting idx
                                // to len and breaking ends both loops, because the outer increment
                                // then passes len.
                                if (0 == this.getSeparatorValue(j).length()) {
                                    final String field_path = field.getPath();
                                    if (!field_path.equals(
                                            this.slots[j].getOwner()
                                                .getSourcePath())) {
                                        errors.add(new ValidationError(
                                                field_path
                                             , "Invalid characters in field"
                                             , ErrorCodes.InvalidCharInFieldError
                                             , field.getContainer()
                                                    .getSegmentNumber()
                                             , field.getNumericalPath()
                                             , err_code));
                                    }
                                    idx = len;
                                    break;
                                }
                            } else if (0x80 == (this.slots[j].getOwner()
                                            .getFlags() & 0x80)) {
                                final String marker2 = this.slots[j]
                                            .getLongName();
                                if (0 != marker2.length()
                                        && value.startsWith(marker2, idx)
                                        && 0 == this.getSeparatorValue(j)
                                                    .length()) {
                                    final String field_path
                                            = field.getPath();
                                    if (!field_path.equals(
                                            this.slots[j].getOwner()
                                                    .getSourcePath())) {
                                        errors.add(
                                                new ValidationError(field_path
                                                     , "Invalid characters in field"
                                                     , ErrorCodes.InvalidCharInFieldError
                                                     , field.getContainer()
                                                            .getSegmentNumber()
                                                     , field.getNumericalPath()
                                                     , err_code));
                                        idx = len;
                                        break;
                                    }
                                }
                            } // end if marker
                        } // end if partial_field
                    } // end for j
                } // end for i
                // A span still open at the end is reported unless the opening slot has an
                // alternate label.
                if (partial_field) {
                    final char idx = trans_header.getCharA();
                    if (0 == this.getSeparatorValue(idx).length()) {
                        final String field_path = field.getPath();
                        if (!field_path.equals(
                                this.slots[idx].getOwner().getSourcePath())) {
                            errors.add(new ValidationError(field_path
                                 , "Invalid characters in field"
                                 , ErrorCodes.InvalidCharInFieldError
                                 , field.getContainer().getSegmentNumber()
                                 , field.getNumericalPath(), err_code));
                        }
                    }
                }
            } else {
                // Without an extended header, it checks every hidden slot except 3 and 4 for its
                // label, and owners with flag 0x80 for their long name, anywhere in value. The
                // first reported hit returns.
                for (int i = 0; i < 22; ++i) {
                    if (4 != i && 3 != i
                            && this.slots[i].isHidden()
                            && -1 != value.indexOf(this.slots[i].getLabel())
                            && 0 == this.slots[i].getAltLabel().length()) {
                        final String field_path = field.getPath();
                        if (!field_path.equals(this.slots[i].getOwner()
                                .getSourcePath())) {
                            errors.add(new ValidationError(field_path
                                 , "Invalid characters in field"
                                 , ErrorCodes.InvalidCharInFieldError
                                 , field.getContainer().getSegmentNumber()
                                 , field.getNumericalPath(), err_code));
                            return;
                        }
                    }
                    if (0x80 == (0x80
                                & this.slots[i].getOwner().getFlags())
                            && -1 != value.indexOf(this.slots[i].getLongName())
                            && 0 == this.slots[i].getAltLabel().length()) {
                        final String field_path = field.getPath();
                        if (!field_path.equals(this.slots[i].getOwner()
                                .getSourcePath())) {
                            errors.add(new ValidationError(field_path
                                 , "Invalid characters in field"
                                 , ErrorCodes.InvalidCharInFieldError
                                 , field.getContainer().getSegmentNumber()
                                 , field.getNumericalPath(), err_code));
                            return;
                        }
                    }
                }
            }
        } // end if
    }

    /**
     * Rewrites each occurrence of a slot's initiator in src as that slot's current label. For
     * example, initiator "+" with label "*" turns "a+b" into "a*b". Slots count when enabled or
     * when relaxed is off, and at each position the lowest-numbered match wins. resetState and
     * others use it to derive alternate labels from owner texts.
     */
    final String replaceEscapes(String src)
    {
        if (0 == src.length()) {
            return src;
        }
        boolean found = false;
        for (int i = 0; i < 22; ++i) {
            // Quick pre-check: src is returned as is unless some slot with an alternate label has
            // its initiator in src.
            if ((this.slots[i].isEnabled() || !this.relaxed)
                    && 0 != this.slots[i].getOwner().getInitiator().length()
                    && 0 != this.slots[i].getAltLabel().length()
                    && -1 != src.indexOf(this.slots[i].getOwner()
                                 .getInitiator())) {
                found = true;
                break;
            }
        }
        if (!found) {
            return src;
        }
        StringBuffer buffer = new StringBuffer();
        int slot;
        for (int idx = 0; idx < src.length(); idx += slot) {
            slot = 1;
            String part = src.substring(idx, idx + 1);
            for (int i = 0; i < 22; ++i) {
                if ((this.slots[i].isEnabled() || !this.relaxed)
                        && this.slots[i].getLabel().length() > 0
                        && src.length()
                                >= idx + this.slots[i].getOwner()
                                                .getInitiator().length()
                        && src.startsWith(this.slots[i].getOwner()
                                    .getInitiator(), idx)) {
                    part = this.slots[i].getLabel();
                    slot = this.slots[i].getOwner()
                                    .getInitiator().length();
                    break;
                }
            } // end for i
            buffer.append(part);
        } // end for idx
        return new String(buffer);
    }

    /**
     * Turns each hidden slot's current label in src back into its owner's initiator, advancing by
     * the label length. Like replaceEscapes, it returns src untouched when the quick pre-check
     * finds nothing.
     */
    final String restoreEscapes(String src)
    {
        if (0 == src.length()) {
            return src;
        }
        boolean found = false;
        for (int i = 0; i < 22; ++i) {
            if (this.slots[i].isHidden()
                    && 0 != this.slots[i].getAltLabel().length()
                    && -1 != src.indexOf(this.slots[i].getLabel())) {
                found = true;
                break;
            }
        }
        if (!found) {
            return src;
        }
        StringBuffer buffer = new StringBuffer();
        int slot;
        for (int idx = 0; idx < src.length(); idx += slot) {
            slot = 1;
            String part = src.substring(idx, idx + 1);
            for (int i = 0; i < 22; ++i) {
                if (this.slots[i].isHidden()
                        && src.length()
                                >= idx + this.slots[i].getLabel().length()
                        && src.startsWith(this.slots[i].getLabel(), idx)) {
                    part = this.slots[i].getOwner()
                                    .getInitiator();
                    slot = this.slots[i].getLabel().length();
                    break;
                }
            } // end for i
            buffer.append(part);
        } // end for idx
        return new String(buffer);
    } // end restoreEscapes

    /**
     * Returns the labels of all unindexed slots bound to field name src, in ascending separator
     * code order. Each outer match takes the smallest code above the last one used. For example,
     * codes 2 and 5 with labels "*" and ":" give "*:". Two slots with the same code give only one
     * label. Disabled picks are enabled with their initiator text, and hidden flags are then
     * recomputed.
     */
    final String resolveForward(String src)
    {
        StringBuffer output = new StringBuffer();
        int limit = 0;
        boolean refresh = false;
        for (int idx = 0; idx < 22; ++idx) {
            DelimiterSpec spec = this.slots[idx].getOwner();
            if (!spec.getSourcePath().hasIndices()
                    && spec.getSourcePath().getName().equals(src)) {
                // 999 means nothing found, so codes of 999 or higher are never picked.
                int seq = 999;
                int which = 0;
                for (int j = 0; j < 22; ++j) {
                    DelimiterSpec spec2 = this.slots[j].getOwner();
                    final int ord = spec2.getSeparatorCode();
                    if (ord > limit && ord < seq
                            && !spec2.getSourcePath().hasIndices()
                            && spec2.getSourcePath().getName().equals(src)) {
                        seq = ord;
                        which = j;
                    }
                }
                if (seq != 999) {
                    // Alternate labels and descriptions for all slots are re-derived before the
                    // slot is enabled, so replaceEscapes still sees its old state.
                    if (!this.slots[which].isEnabled()) {
                        for (int j = 0; j < 22; ++j) {
                            if (0 != this.slots[j].getOwner().getTerminator()
                                        .length()) {
                                this.slots[j].setAltLabel(this.replaceEscapes(
                                    this.slots[j].getOwner().getTerminator()));
                            }
                            if (0 != (0x80
                                        & this.slots[j].getOwner()
                                            .getFlags())
                                    && 0 != this.slots[j].getOwner()
                                                .getSeparator().length()) {
                                this.slots[j].setAltDescription(
                                    this.replaceEscapes(
                                        this.slots[j].getOwner()
                                            .getSeparator()));
                            }
                        } // end for j
                        this.slots[which].setEnabled(true);
                        if (0 == this.slots[which].getLabel().length()) {
                            this.slots[which].setLabel(this.slots[which]
                                    .getOwner().getInitiator());
                        }
                        this.dirty = true;
                        refresh = true;
                    } // end if !slot isEnabled
                    output.append(this.slots[which].getLabel());
                    limit = seq;
                } // end if seq match
            } // end if name match
        } // end for each slot
        if (refresh) {
            this.refreshSlots();
        }
        return new String(output);
    } // end resolveForward

    /**
     * Like resolveForward, but only slots with negative separator codes are picked, in order of
     * increasing distance from zero: codes -2 and -5 give the label for -2 first. Only alternate
     * labels are refreshed here, not alternate descriptions. It returns the buffer itself.
     */
    final StringBuffer resolveBackward(String src)
    {
        StringBuffer output = new StringBuffer();
        int limit = 0;
        boolean refresh = false;
        for (int idx = 0; idx < 22; ++idx) {
            DelimiterSpec spec = this.slots[idx].getOwner();
            if (!spec.getSourcePath().hasIndices()
                    && spec.getSourcePath().getName().equals(src)) {
                int seq = 999;
                int which = 0;
                for (int j = 0; j < 22; ++j) {
                    DelimiterSpec spec2 = this.slots[j].getOwner();
                    final int ord = -spec2.getSeparatorCode();
                    if (ord > limit && ord < seq
                            && !spec2.getSourcePath().hasIndices()
                            && spec2.getSourcePath().getName().equals(src)) {
                        seq = ord;
                        which = j;
                    }
                }
                if (seq != 999) {
                    if (!this.slots[which].isEnabled()) {
                        for (int j = 0; j < 22; ++j) {
                            if (0
                                    != this.slots[j].getOwner().getTerminator()
                                                            .length()) {
                                this.slots[j].setAltLabel(this.replaceEscapes(
                                    this.slots[j].getOwner().getTerminator()));
                            }
                        }
                        this.slots[which].setEnabled(true);
                        if (0 == this.slots[which].getLabel().length()) {
                            this.slots[which].setLabel(this.slots[which]
                                    .getOwner().getInitiator());
                        }
                        this.dirty = true;
                        refresh = true;
                    } // end if !slot isEnabled
                    output.append(this.slots[which].getLabel());
                    limit = seq;
                } // end if seq match
            } // end if name match
        } // end for each slot
        if (refresh) {
            this.refreshSlots();
        }
        return output;
    } // end resolveBackward

    /**
     * Enables every disabled slot whose source path name starts with src. Each gets its initiator
     * label and escaped terminator, the tries are marked dirty, and hidden flags are recomputed
     * when anything changed.
     */
    final void applyPrefix(String src)
    {
        boolean refresh = false;
        final int len = src.length();
        for (int idx = 0; idx < 22; ++idx) {
            DelimiterSpec spec = this.slots[idx].getOwner();
            if (!this.slots[idx].isEnabled()
                    && spec.getSourcePath().getName().length() >= len
                    && spec.getSourcePath().getName().startsWith(src)) {
                this.slots[idx].setAltLabel(this.replaceEscapes(
                    spec.getTerminator()));
                this.slots[idx].setLabel(spec.getInitiator());
                this.slots[idx].setEnabled(true);
                this.dirty = true;
                refresh = true;
            }
        } // end for
        if (refresh) {
            this.refreshSlots();
        }
    } // end applyPrefix

    /**
     * Sets the suspended mode and returns the previous value, so a caller can restore it
     * afterwards.
     */
    final boolean setSuspended(boolean suspend)
    {
        final boolean temp = this.suspended;
        this.suspended = suspend;
        return temp;
    }

    final boolean isSuspended()
    {
        return this.suspended;
    }

    /**
     * Prepares slots for group group_name of segment. It snapshots every slot into savedSlots and
     * disables the path-driven ones (owner flag 4). Slots belonging to the root groups listed
     * before group_name are then restored and enabled. The loop runs through all rootCount
     * children when no child has that name.
     */
    final void enter(MessageSetDef config, SegmentDef segment
            , String group_name)
    {
        for (int i = 0; i < 22; ++i) {
            // The snapshot is what restoreSlots and handleTag later put back.
            this.savedSlots[i] = new NameEntry(this.slots[i]);
            if (0 != (this.slots[i].getOwner().getFlags()
                        & 4)) {
                this.slots[i].setEnabled(false);
            }
        } // end for
        for (int i = 0; i < config.rootCount
                && !segment.children[i].groupInfo.getName().equals(group_name)
                ; ++i) {
            final String group_id = segment.children[i].groupInfo.getName();
            for (int idx2 = 0; idx2 < 22; ++idx2) {
                if (this.slots[idx2].getOwner().getSourcePath().getName()
                        .startsWith(group_id)) {
                    // Slot and snapshot now share one entry, so the changes below are also made to
                    // the saved entry.
                    this.slots[idx2] = this.savedSlots[idx2];
                    if (!this.slots[idx2].isEnabled()) {
                        this.slots[idx2].setAltLabel(this.replaceEscapes(
                            this.slots[idx2].getOwner().getTerminator()));
                        this.slots[idx2].setLabel(this.slots[idx2]
                                .getOwner().getInitiator());
                        this.slots[idx2].setEnabled(true);
                    } // end if
                } // end if
            } // end foridx2
            this.dirty = true;
        } // end for
        this.refreshSlots();
    } // end captureFor

    /**
     * Puts the saved entries themselves back, so enter(MessageSetDef, SegmentDef, String) must
     * have filled savedSlots. Hidden flags are not recomputed here.
     */
    final void restoreSlots()
    {
        for (int i = 0; i < 22; ++i) {
            this.slots[i] = this.savedSlots[i];
        }
        this.dirty = true;
    }

    /**
     * Sets the text of separator index and returns the slot that carries it. Indexes outside 0..21
     * throw BadParameterException. Neither dirty nor the hidden flags change here.
     */
    final int setSeparatorText(int index, String text)
    {
        if (index < 0) {
            throw new BadParameterException("Separator " + index
                            + " is too low");
        } else if (index >= 22) {
            throw new BadParameterException("Separator " + index
                            + " is too high");
        }
        if (null == text) {
            // no own separator: the level keeps the separator slot of its kind
            return this.mapCode(index, 16);
        }
        this.slots[index].setLabel(text);
        // Clearing visible stops resetState from resetting this label to the initiator.
        this.slots[index].setVisible(false);
        return index;
    } // end setSeparatorText

    /**
     * Source path of the separator's owner, with the same 0..21 range check.
     */
    final FieldPath getSeparatorDef(int index)
    {
        if (index < 0) {
            throw new BadParameterException("Separator " + index
                            + " is too low");
        } else if (index >= 22) {
            throw new BadParameterException("Separator " + index
                            + " is too high");
        }
        return this.slots[index].getOwner().getSourcePath();
    } // end getSeparatorDef

    /**
     * The owner's separator code, which other methods use both as an offset into text and as an
     * ordering key.
     */
    final int getSeparatorIndex(int index)
    {
        if (index < 0) {
            throw new BadParameterException("Separator " + index
                            + " is too low");
        } else if (index >= 22) {
            throw new BadParameterException("Separator " + index
                            + " is too high");
        }
        return this.slots[index].getOwner().getSeparatorCode();
    } // end getSeparatorIndex

    /**
     * No range check and no dirty mark; only the hidden and incomplete state is recomputed.
     */
    final void setSlotEnabled(int index, boolean enable)
    {
        this.slots[index].setEnabled(enable);
        this.refreshSlots();
    }

    /**
     * Queues the current level's separator for mask.
     */
    final void pushSeparator(int mask)
    {
        this.pushSeparatorWithMask(mask, -1);
    }

    /**
     * Queues the separator of level seg (or the current level, for -1) for writing before the next
     * text, when that level is open and its owner flags share a bit with mask. Queued separators
     * of higher rank are dropped first, and an exact repeat of the output's ending is not queued.
     * A closed level returns without clearing appended, and a flag mismatch clears it.
     */
    final void pushSeparatorWithMask(int mask, int seg)
    {
        if (-1 == seg) {
            seg = this.current;
        }
        if (!this.isOpen(seg)) {
            return;
        } else if (0 == (mask & this.slots[seg].getOwner().getFlags())) {
            this.appended = false;
            return;
        }
        String label;
        // Mask 16 writes the short name and mask 64 writes the long name. Any other mask,
        // including 96, writes the label.
        if (16 == mask) {
            label = this.slots[seg].getShortName();
        } else if (64 == mask) {
            label = this.slots[seg].getLongName();
        } else {
            label = this.slots[seg].getLabel();
        }
        if (0 != label.length()) {
            // Pops pending entries ranked above seg in DelimiterSpec.ORDER_TABLE. For example,
            // with seg ranked 1 and the top entry ranked 3, 1 >= 3 fails and that entry is
            // dropped. With the ranks reversed, the loop stops. Entries whose owner has flag 0x40
            // are never dropped, nor is slot 5 when seg is 0 outside strict mode.
            while (0 != this.pending.getSize()) {
                final int top = this.pending.peekValue();
                if (5 == top && seg == 0 && !this.strict
                        || 0 != (this.slots[top].getOwner().getFlags()
                                     & 0x40)
                        || DelimiterSpec.ORDER_TABLE[seg]
                                                >= DelimiterSpec.ORDER_TABLE[
                                                                    top]) {
                    break;
                }
                this.pending.pop();
            }
            if (0 == this.pending.getSize()) {
                // When appended is set and the output already ends with this label, it is not
                // queued again.
                if (!this.appended
                        || !StringUtils.sbEndsWith(this.output, label)) {
                    this.pending.push(seg, label);
                }
            } else {
                final int top = this.pending.peekValue();
                // Two entries of equal rank are stacked only when that rank is above slot 0's
                // rank.
                if ((DelimiterSpec.ORDER_TABLE[top]
                        != DelimiterSpec.ORDER_TABLE[seg]
                    || (DelimiterSpec.ORDER_TABLE[seg]
                          > DelimiterSpec.ORDER_TABLE[0]))
                        && (!this.appended
                            || !StringUtils.sbEndsWith(this.output, label))) {
                    this.pending.push(seg, label);
                }
            } // end if 0 == this.pending.getSize()
        } // end if 0 != label.length()
        // When the mask and the owner both have bit 0x40, the queue is written out at once instead
        // of waiting for text.
        if (0x40 == (0x40 & mask)
                && 0x40 == (0x40
                        & this.slots[seg].getOwner().getFlags())) {
            this.flushPendingToOutput();
        }
        this.appended = false;
    } // end pushSeparatorWithMask

    /**
     * Writes the queued separators and then filler count times. A count of zero writes nothing and
     * leaves the queue in place.
     */
    final void appendRepeat(char filler, int count)
    {
        if (0 == count) {
            return;
        }
        this.flushPendingToOutput();
        while (count-- != 0) {
            this.output.append(filler);
        }
    }

    /**
     * Empty text leaves the queue untouched. Otherwise the queued separators go out first, and
     * capacity doubles once when less than twice the new text's length is free.
     */
    final void appendText(String source)
    {
        final int size = source.length();
        if (0 == size) {
            return;
        } else if (this.output.capacity() < this.output.length() + size * 2) {
            this.output.ensureCapacity(this.output.capacity() * 2);
        }
        this.flushPending();
        this.output.append(source);
    }

    /**
     * Works like appendText and also records in appended whether the text belongs to a path-driven
     * slot among slots 0..19. A null locator always counts, and no match leaves appended as it
     * was.
     */
    final void appendMatched(String source, PathLocator src)
    {
        final int size = source.length();
        if (0 == size) {
            return;
        } else if (this.output.capacity() < this.output.length() + size * 2) {
            this.output.ensureCapacity(this.output.capacity() * 2);
        }
        this.flushPending();
        this.output.append(source);
        if (null != src) {
            for (int i = 0; i < 20; ++i) {
                if (0 != (this.slots[i].getOwner().getFlags()
                            & 4)
                        && this.slots[i].getOwner().getSourcePath()
                                .matches(src)) {
                    this.appended = true;
                    break;
                }
            }
        } else {
            this.appended = true;
        }
    }

    /**
     * Same as appendText, for text held in a StringBuffer.
     */
    private final void appendBuffer(StringBuffer source)
    {
        final int size = source.length();
        if (0 == size) {
            return;
        } else if (this.output.capacity() < this.output.length() + size * 2) {
            this.output.ensureCapacity(this.output.capacity() * 2);
        }
        this.flushPending();
        this.output.append(source.toString());
    }

    /**
     * Writes every queued label in queue order, then empties the queue.
     */
    private final void flushPending()
    {
        for (int i = 0; i != this.pending.getSize(); ++i) {
            this.output.append(this.pending.getLabel(i));
        }
        this.pending.clear();
    }

    /**
     * Same as flushPending, with the early return on an empty queue and the capacity growth of the
     * append methods.
     */
    private final void flushPendingToOutput()
    {
        if (0 == this.pending.getSize()) {
            return;
        } else if (this.output.capacity()
                < this.output.length() + this.pending.getSize() * 2) {
            this.output.ensureCapacity(this.output.capacity() * 2);
        }
        for (int i = 0; i != this.pending.getSize(); ++i) {
            this.output.append(this.pending.getLabel(i));
        }
        this.pending.clear();
    }

    final String getOutput()
    {
        return new String(this.output);
    }

    /**
     * The live buffer; resetState replaces it, so a reference taken before a reset stops receiving
     * output.
     */
    final StringBuffer getOutputBuffer()
    {
        return this.output;
    }

    /**
     * Empties the output and drops queued separators. The slot and stack state is kept.
     */
    final void resetOutput()
    {
        this.output.setLength(0);
        this.pending.clear();
    }

    /**
     * Matches search against the slot tries. Dirty slot entries are re-added to the tries first,
     * so changes made since the last match take part. When trans_header is present the match goes
     * through matchWithSeparators. Otherwise it uses altBuffer or outBuffer according to
     * alt_field_terminators.
     */
    final String matchOutput(ParseInput search, int pkg_id
            , boolean case_insensitive, boolean alt_field_terminators
            , int[] backoff_points, SegmentHeader trans_header)
    {
        if (this.dirty) {
            this.flushSlotsToBuffers();
        }
        if (null != trans_header) {
            return this.matchWithSeparators(search, pkg_id
                                                , case_insensitive
                                                , alt_field_terminators
                                                , backoff_points
                                                , trans_header);
        } else {
            return search.match((alt_field_terminators ? this.altBuffer
                    : this.outBuffer), pkg_id, case_insensitive
                                    , backoff_points);
        }
    }

    /**
     * Skips the top level, so only separators of enclosing levels are tried.
     */
    final boolean matchesNext(ParseInput search)
    {
        return this.matchesFrom(search, 1);
    }

    /**
     * Reports whether the input starts with the label of an open level on the stack, skipping the
     * top drop_count levels. For example, with depth 5 and drop_count 1, levels 3 down to 0 are
     * tried.
     */
    final boolean matchesFrom(ParseInput search, int drop_count)
    {
        final int cap = this.depth - 1;
        // At "\r\n" with a conflicting slot set, only that slot's presence decides. With depth 5
        // and drop_count 1, it is looked for at levels 3 and 2.
        if (-1 != this.conflictSlot && search.matches("\r\n")) {
            for (int i = cap - 1; i > drop_count; --i) {
                if (this.conflictSlot == this.stackIds[i]) {
                    return true;
                }
            }
            return false;
        } // end if
        for (int i = cap - drop_count; i >= 0; --i) {
            final int idx = this.stackIds[i];
            if (this.isOpen(idx) && 0 != this.slots[idx].getLabel().length()
                    && search.matches(this.slots[idx].getLabel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Level 0 (the seeded 18) is not searched. The first hit returns whether that level is open.
     */
    final boolean isOnStack(int check)
    {
        for (int i = this.depth - 1; i > 0; --i) {
            if (check == this.stackIds[i]) {
                return this.isOpen(check);
            }
        }
        return false;
    }

    /**
     * For each unindexed slot bound to field fld_path, it takes them in ascending separator code
     * order as resolveForward does. It reads text of the initiator's length from src, and a
     * disabled slot is enabled with that text as its label. Nothing is written to output, and it
     * returns at once when src is done.
     */
    final void apply(String fld_path, ParseInput src)
    {
        if (src.isDone()) {
            return;
        }
        int limit = 0;
        boolean refresh = false;
        for (int idx = 0; idx < 22; ++idx) {
            DelimiterSpec spec = this.slots[idx].getOwner();
            if (!spec.getSourcePath().hasIndices()
                    && spec.getSourcePath().getName().equals(fld_path)) {
                int seq = 999;
                int which = 0;
                for (int j = 0; j < 22; ++j) {
                    DelimiterSpec spec2 = this.slots[j].getOwner();
                    final int ord = spec2.getSeparatorCode();
                    if (ord > limit && ord < seq
                            && !spec2.getSourcePath().hasIndices()
                            && spec2.getSourcePath().getName().equals(fld_path)) {
                        seq = ord;
                        which = j;
                    }
                }
                if (seq != 999) {
                    // The text is read for every picked slot, even one that is already enabled.
                    final String text = src.getTextFor(this.slots[which]
                                .getOwner().getInitiator().length());
                    if (!this.slots[which].isEnabled()) {
                        for (int j = 0; j < 22; ++j) {
                            if (0 != this.slots[j].getOwner().getTerminator()
                                        .length()) {
                                this.slots[j].setAltLabel(this.replaceEscapes(
                                    this.slots[j].getOwner().getTerminator()));
                            }
                        }
                        this.slots[which].setEnabled(true);
                        this.slots[which].setLabel(text);
                        this.dirty = true;
                        refresh = true;
                    } // end if !slot isEnabled
                    limit = seq;
                } // end if seq match
            } // end if name match
        } // end for each slot
        if (refresh) {
            this.refreshSlots();
        }
    } // end assignFrom

    /**
     * Reverse of apply: only slots with negative separator codes are picked, nearest to zero
     * first, and each disabled pick takes its label from src.
     */
    final void endSegment(String fld_path, ParseInput src)
    {
        if (src.isDone()) {
            return;
        }
        int limit = 0;
        boolean refresh = false;
        for (int idx = 0; idx < 22; ++idx) {
            DelimiterSpec spec = this.slots[idx].getOwner();
            if (!spec.getSourcePath().hasIndices()
                    && spec.getSourcePath().getName().equals(fld_path)) {
                int seq = 999;
                int which = 0;
                for (int j = 0; j < 22; ++j) {
                    DelimiterSpec spec2 = this.slots[j].getOwner();
                    final int ord = -spec2.getSeparatorCode();
                    if (ord > limit && ord < seq
                            && !spec2.getSourcePath().hasIndices()
                            && spec2.getSourcePath().getName().equals(fld_path)) {
                        seq = ord;
                        which = j;
                    }
                }
                if (seq != 999) {
                    final String text = src.getTextFor(this.slots[which]
                                .getOwner().getInitiator().length());
                    if (!this.slots[which].isEnabled()) {
                        for (int j = 0; j < 22; ++j) {
                            if (0 != this.slots[j].getOwner().getTerminator()
                                        .length()) {
                                this.slots[j].setAltLabel(this.replaceEscapes(
                                    this.slots[j].getOwner().getTerminator()));
                            }
                        }
                        this.slots[which].setEnabled(true);
                        this.slots[which].setLabel(text);
                        this.dirty = true;
                        refresh = true;
                    } // end if !slot isEnabled
                    limit = seq;
                } // end if seq match
            } // end if name match
        } // end for each slot
        if (refresh) {
            this.refreshSlots();
        }
    } // end assignFromReverse

    /**
     * Adds the current slot state to the tries. Each open stack level except 17 is added with its
     * level number (index + 1). Every enabled slot with an alternate label is added with its label
     * as the value. Slot 21 is also followed by a "\r\n" entry. Clears dirty.
     */
    private final void flushSlotsToBuffers()
    {
        int i;
        for (i = 0; i != this.depth; ++i) {
            final int idx = this.stackIds[i];
            if (this.isOpen(idx) && idx != 17) {
                this.outBuffer.add(idx, this.slots[idx].getLabel(), i + 1
                        , 1, null);
            }
        } // end for i
        // Extended configs also fill altBuffer: first with the labels of enabled slots 0, 1, 5, 6,
        // 7, 8, 9, 18 and 19, then with alternate labels as in outBuffer, and finally a limit of
        // 200.
        if (this.config.extended) {
            if (this.slots[0].isEnabled()
                    && 0 != this.slots[0].getLabel().length()) {
                this.altBuffer.add(0
                        , this.slots[0].getLabel(), 0, 1, null);
            }
            if (this.slots[1].isEnabled()
                    && 0 != this.slots[1].getLabel().length()) {
                this.altBuffer.add(1
                        , this.slots[1].getLabel(), 0, 1, null);
            }
            if (this.slots[5].isEnabled()
                    && 0 != this.slots[5].getLabel().length()) {
                this.altBuffer.add(5
                        , this.slots[5].getLabel(), 0, 1, null);
            }
            if (this.slots[6].isEnabled()
                    && 0 != this.slots[6].getLabel()
                                                    .length()) {
                this.altBuffer.add(6
                        , this.slots[6].getLabel()
                        , 0, 1, null);
            }
            if (this.slots[7].isEnabled()
                    && 0 != this.slots[7].getLabel()
                                                    .length()) {
                this.altBuffer.add(7
                        , this.slots[7].getLabel(), 0, 1, null);
            }
            if (this.slots[8].isEnabled()
                    && 0 != this.slots[8].getLabel()
                                                    .length()) {
                this.altBuffer.add(8
                        , this.slots[8].getLabel(), 0, 1, null);
            }
            if (this.slots[9].isEnabled()
                    && 0 != this.slots[9].getLabel()
                                                    .length()) {
                this.altBuffer.add(9
                        , this.slots[9].getLabel(), 0, 1, null);
            }
            if (this.slots[18].isEnabled()
                    && 0 != this.slots[18].getLabel()
                                                    .length()) {
                this.altBuffer.add(18
                        , this.slots[18].getLabel()
                        , 0, 1, null);
            }
            if (this.slots[19].isEnabled()
                    && 0 != this.slots[19].getLabel()
                                                    .length()) {
                this.altBuffer.add(19
                        , this.slots[19].getLabel()
                        , 0, 1, null);
            }
            for (i = 0; i < 22; ++i) {
                if (this.slots[i].isEnabled()
                        && 0 != this.slots[i].getAltLabel().length()) {
                    this.altBuffer.add(i, this.slots[i].getAltLabel(), 0, 2
                            , this.slots[i].getLabel());
                    if (i == 21) {
                        this.altBuffer.putChar('\r').putChar('\n').putFlag(true);
                    }
                }
            } // end for i
            this.altBuffer.putLimit(200);
        } // end if extended
        for (i = 0; i < 22; ++i) {
            if (this.slots[i].isEnabled()
                    && 0 != this.slots[i].getAltLabel().length()) {
                this.outBuffer.add(i, this.slots[i].getAltLabel()
                        , 2, this.slots[i].getLabel());
                if (i == 21) {
                    this.outBuffer.putChar('\r').putChar('\n').putFlag(true);
                }
            }
        } // end for idx
        this.dirty = false;
    } // end flushSlotsToBuffers

    /**
     * Enables disabled slots under group once reps repetitions exist. An unindexed slot is enabled
     * when its name continues, one character past the group name, with the name of one of the
     * first reps members. An indexed slot is enabled when its first index is below reps, so with
     * reps 3, index 2 is enabled and index 3 is not.
     */
    final void setRepeatIndex(Descriptor group, int reps)
    {
        for (int slot = 0; slot < 22; ++slot) {
            DelimiterSpec spec = this.slots[slot].getOwner();
            if (!this.slots[slot].isEnabled()
                    && spec.getSourcePath().getName()
                            .startsWith(group.getName())) {
                if (!spec.getSourcePath().hasIndices()) {
                    for (int cycle = 0; cycle < reps; ++cycle) {
                        if (this.slots[slot]
                                    .getOwner()
                                    .getSourcePath()
                                    .getName()
                                    .startsWith(
                                        group.get(cycle).name
                                      , group.getName().length() + 1)) {
                            this.slots[slot].setEnabled(true);
                        }
                    }
                } else {
                    final int item
                            = spec.getSourcePath().getIndices().item(0);
                    if (item < reps) {
                        this.slots[slot].setEnabled(true);
                    }
                }
            } // end if not enabled
        } // end for
        this.refreshSlots();
    }

    /**
     * Enables disabled slots whose source name starts with prefix. Unlike applyPrefix, it changes
     * neither labels nor dirty.
     */
    final void markPrefix(String prefix)
    {
        for (int slot = 0; slot < 22; ++slot) {
            if (!this.slots[slot].isEnabled()
                    && this.slots[slot]
                        .getOwner()
                        .getSourcePath()
                        .getName()
                        .startsWith(prefix)) {
                this.slots[slot].setEnabled(true);
            }
        } // end for
        this.refreshSlots();
    }

    /**
     * Closes the current level for format_name. It writes queued separators and queues the level's
     * long name. When slots are incomplete, it writes the labels resolved backward from
     * format_name. It then pops the level, queues the new level's separator for mask 96, and
     * either enables slots under format_name (relaxed mode) or puts the saved slots back.
     */
    final void handleTag(String format_name)
    {
        this.flushPendingToOutput();
        this.pushSeparator(64);
        if (this.isIncomplete()) {
            this.appendMatched(this.resolveBackward(format_name)
                    .toString(), null);
        }
        this.popStack();
        this.setSuspended(true);
        this.pushSeparator(96);
        if (this.isRelaxed()) {
            this.applyPrefix(format_name);
        } else {
            this.restoreSlots();
        }
    } // end handleTag

    final int getConflictSlot()
    {
        return this.conflictSlot;
    }

    final int getCurrent()
    {
        return this.current;
    }

    /**
     * Records the stack ids and depth only. Flags, texts and trie depth are not saved.
     */
    final void saveStack()
    {
        this.savedDepth = this.depth;
        System.arraycopy(this.stackIds, 0, this.savedStackIds
                , 0, this.depth);
    }

    /**
     * Returns to the stack recorded by saveStack without touching current, the flags or the tries.
     */
    final void restoreStack()
    {
        this.depth = this.savedDepth;
        System.arraycopy(this.savedStackIds, 0, this.stackIds
                , 0, this.savedDepth);
    }

    /**
     * Rebuilds the stack from the saved one, leaving out every id marked true in targets. For
     * example, saved ids 18, 19, 0, 5 with targets[5] true give 18, 19, 0 and depth 3. targets
     * must cover every saved id.
     */
    final void markPresent(boolean[] targets)
    {
        this.depth = 0;
        for (int i = 0; i < this.savedDepth; ++i) {
            final int item = this.savedStackIds[i];
            if (!targets[item]) {
                this.stackIds[this.depth++] = item;
            }
        }
    }

    /**
     * Codes outside MinErrorCode..1052 read as level 0.
     */
    final int getErrorCode(int code)
    {
        if (code < ErrorCodes.MinErrorCode
                || code > 1052) {
            return 0;
        }
        return this.errorTable.getValue(code);
    }

    /**
     * Codes outside MinErrorCode..1052 and levels outside 0..2 are ignored without notice.
     */
    final void setErrorCode(int code, int error_level)
    {
        if (code < ErrorCodes.MinErrorCode
                || code > 1052) {
            ;
        } else if (error_level < 0
                || error_level > 2) {
            ;
        } else {
            this.errorTable.setValue(code, error_level);
        }
    }

    /**
     * True only when the code is in range and its level is exactly 1.
     */
    final boolean isErrorSet(int err_code)
    {
        if (err_code < ErrorCodes.MinErrorCode
                || err_code > 1052) {
            ;
        } else {
            if (1 == this.errorTable.getValue(err_code)) {
                return true;
            }
        }
        return false;
    }

    final int getErrorCount()
    {
        return this.errorTable.getTableSize();
    }

    /**
     * The internal array, sorted by comparator, or null before resetState has run with processing
     * true.
     */
    final Object[] getSortedEntries()
    {
        return this.sortedEntries;
    }

    /**
     * Matches test against altBuffer when has_newline is set, and against outBuffer otherwise. For
     * an extended header, the labels of the opening and closing slots are added under id 10 just
     * for this match, with the values 65536 and 131072. They are added again with 999 afterwards,
     * following the enter and popStack pairing.
     */
    private final String matchWithSeparators(ParseInput test
            , int sec_type, boolean flowthru, boolean has_newline
            , int[] backoff, SegmentHeader trans_header)
    {
        TrieNode buffer = (has_newline ? this.altBuffer
                        : this.outBuffer);
        if (trans_header.isExtended()) {
            buffer.add(10,
                    this.slots[trans_header.getCharA()].getLabel(), 0
                    , 65536, null);
            buffer.add(10
                    , this.slots[trans_header.getCharB()].getLabel(), 0
                    , 131072, null);
            final String output = test.match(buffer, sec_type, flowthru, backoff);
            buffer.add(10,
                this.slots[trans_header.getCharA()].getLabel()
                , 999, 65536, null);
            buffer.add(10,
                this.slots[trans_header.getCharB()].getLabel()
                , 999, 131072, null);
            return output;
        }
        return test.match(buffer, sec_type, flowthru, backoff);
    }

    /*
     * The separator state under the names the segment, field and group handlers use.
     * Slot numbers are the separator codes (17 = own text of the current level).
     */
    private boolean counting;
    /**
     * Total length of values reported through countData.
     */
    private int countedLength;

    /**
     * Enters a level, where any non-zero mode counts as flowthru.
     */
    final void push(int sec_type, String fmt_code, int mode)
    {
        this.enter(sec_type, fmt_code, 0 != mode);
    }

    /**
     * Records the stack so that restoreStack or markPresent can later return to it.
     */
    final void beginEncoding(boolean save, boolean flowthru)
    {
        this.saveStack();
    }

    /**
     * For 17 this returns currentText(), which is the stacked text when the current level is 17
     * and the current slot's label otherwise.
     */
    final String textFor(int sec_type)
    {
        return sec_type == 17 ? this.currentText() : this.getSlotText(sec_type);
    }

    final MessageSetDef getCurrentSpec()
    {
        return this.config;
    }

    /**
     * Ids outside 0..21 give false instead of failing on the slot array.
     */
    final boolean hasEncodingFlag(int sec_type)
    {
        return sec_type >= 0 && sec_type < 22 && this.isOpen(sec_type);
    }

    final boolean isSuppressed(int sec_type)
    {
        // Reflects the hidden flag from the last refreshSlots.
        return this.slots[sec_type].isHidden();
    }

    // leaves the field level of a segment and writes the segment's end separator
    final void endSegment(int seg)
    {
        // popStack makes the enclosing level current before seg's separator is queued for mask 96,
        // and queued labels are flushed when seg's owner has flag 0x40.
        this.popStack();
        this.pushSeparatorWithMask(96, seg);
    }

    final String checkValue(AbstractMessageElement element, String value)
    {
        return value;
    }

    final void writeChecked(String value, AbstractMessageElement element)
    {
        // Elements that are not path locators are written as if no locator were given, which sets
        // appended.
        this.appendMatched(value, element instanceof PathLocator ? (PathLocator) element : null);
    }

    final boolean hasPending()
    {
        return 0 != this.pending.getSize();
    }

    // enters the separator level of a segment's fields
    final void setSegmentRange(int start, int count, boolean flagged)
    {
        // The level id is start, with empty own text. count is not used for the level.
        this.enter(start, "", flagged);
    }

    final boolean isCounting()
    {
        return this.counting;
    }

    final void countData(AbstractField field, String value)
    {
        // Adds the value's length to countedLength.
        this.countedLength += value.length();
    }

    final boolean isStrictLength()
    {
        return this.strict;
    }

    final boolean isTruncating()
    {
        return this.relaxed;
    }

    final boolean isFullOutput()
    {
        return this.strict;
    }

    final boolean isLookForTrailing()
    {
        return this.relaxed;
    }

    final boolean isNewFormat()
    {
        return this.config.extended;
    }

    /**
     * Reports the suspended mode for any level id.
     */
    final boolean ignoresTokenMode(int sec_type)
    {
        return this.isSuspended();
    }

    /**
     * True when the current level has non-empty text, as currentText defines it.
     */
    final boolean hasDelimiters()
    {
        return 0 != this.currentText().length();
    }

    /**
     * 1 when the current level's inherited flag is set, else 0.
     */
    final int getSeparatorMode()
    {
        return this.currentFlag() ? 1 : 0;
    }
}
