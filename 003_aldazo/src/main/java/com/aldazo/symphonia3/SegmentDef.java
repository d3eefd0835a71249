/*
 * Defines one kind of segment. read loads its name, lookup names, child item definitions,
 * patterns, optional group data, two state lists and labels from a stream, with later blocks gated
 * by the format version. bind links child definitions to the items of a message. buildFsms
 * rebuilds both state lists from the children: fsm with buildChoiceFsm, where a non-required child
 * can be bypassed, and recoveryFsm with buildSequenceFsm, which chains children in order. It then
 * weights each recovery transition by counting steps through fsm. Transitions are NamedCursorEntry
 * records that addTransition places in a StateFrame's context, named after a rule and pointing at
 * a target frame.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.StringUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

final class SegmentDef {

    /**
     * Fields are read in a fixed order, so the stream layout must match exactly. list receives
     * this definition whenever no stored state lists are read, that is, for versions below 851 or
     * when the flag is false; fsm and recoveryFsm are then left empty.
     */
    final void read(MessageSetDef messageSet, Stream stream, int version, ArrayList list) throws IOException {
        this.owner = messageSet;
        this.name = stream.readString();
        // Streams older than 513 carry no lookup name, so the segment name is the only name.
        if (version >= 513) {
            String lookupName = stream.readString();
            // An empty lookup name maps to the segment name up to version 816 and to an empty
            // string after that. With a single import, a matching pattern may later replace the
            // empty entry.
            if (lookupName.length() == 0) {
                if (version <= 816)
                    this.names.add(this.name);
                else
                    this.names.add("");
            } else if (1 != messageSet.importCount) {
                // Single-character properties serve as delimiters for splitting the lookup name
                StringBuffer buffer = new StringBuffer();
                buffer.ensureCapacity(20);
                // The delimiter set starts with a space, followed by each of the first 22
                // properties whose text is exactly one character. splitString divides lookupName
                // on these into names, given the import count.
                buffer.append(' ');
                for (int j = 0; j < 22; j++)
                    if (messageSet.properties[j].getText().length() == 1)
                        buffer.append(messageSet.properties[j].getText());

                StringUtils.splitString(lookupName, buffer.toString(), this.names, messageSet.importCount);
            } else {
                this.names.add(lookupName);
            }
        } else {
            this.names.add(this.name);
        }
        // Passed to every child's read and used afterwards to resolve the rule key stored with
        // each frame; a key of 0 means the frame has no rule.
        Hashtable rulesByKey = new Hashtable();
        this.count = stream.readInt();
        // With a count of 0, children stays null and no child definitions are read.
        if (this.count != 0) {
            this.children = new MessageItemDef[this.count];
            for (int i = 0; i < this.count; i++) {
                this.children[i] = new MessageItemDef();
                this.children[i].read(messageSet, null, stream, version, rulesByKey);
            }

        }
        this.patternCount = stream.readInt();
        if (this.patternCount != 0) {
            this.patterns = new PatternSegment[this.patternCount];
            for (int i = 0; i < this.patternCount; i++) {
                this.patterns[i] = new PatternSegment();
                this.patterns[i].read(stream, version);
            }

            // With a single import and an empty lookup name, take the pattern whose class matches that import
            if (messageSet.importCount == 1 && this.names.size() == 1 && ((String) this.names.get(0)).length() == 0) {
                // Only the first pattern whose class name matches the import name, ignoring case,
                // replaces the empty name. If none matches, the empty name stays.
                for (int j = 0; j < this.patterns.length; j++) {
                    if (this.patterns[j].getClassName().equalsIgnoreCase(messageSet.imports[0].getName())) {
                        this.names.clear();
                        this.names.add(this.patterns[j].getPattern());
                        break;
                    }
                }

            }
            // Mark the segment when every pattern's class starts with "(parent)"
            int idx = 0;
            for (idx = 0; idx < this.patternCount && this.patterns[idx].getClassName().startsWith("(parent)"); idx++)
                ;
            // idx reaches patternCount only if every pattern passes the prefix test. parentOnly
            // stays false when there are no patterns, because this whole block is skipped.
            if (idx == this.patternCount)
                this.parentOnly = true;
        }
        if (this.children != null)
            allowsEmptyPath(this.children);
        if (version >= 850) {
            boolean hasGroupInfo = stream.readBoolean();
            if (hasGroupInfo) {
                // GroupInfo is sized by child count. The stream then gives position as a count of
                // slot/value pairs, each slot indexing states, followed by one int stored in both
                // total and logicalCount.
                this.groupInfo = new GroupInfo(this.count);
                this.groupInfo.position = stream.readInt();
                for (int i = 0; i < this.groupInfo.position; i++) {
                    int slot = stream.readInt();
                    this.groupInfo.states[slot] = stream.readInt();
                }

                this.groupInfo.total = this.groupInfo.logicalCount = stream.readInt();
            }
        }
        // Both lists start empty, so they are non-null after read even when nothing is stored for
        // them.
        this.fsm = new StateStack();
        this.recoveryFsm = new StateStack();
        if (version >= 851)
            if (stream.readBoolean()) {
                // k = 0 fills fsm and k = 1 fills recoveryFsm, both from the same record layout.
                for (int k = 0; k < 2; k++) {
                    StateStack stack = k != 0 ? this.recoveryFsm : this.fsm;
                    int frameCount = stream.readInt();
                    // All frames are created before any are read, so an entry can point to any
                    // frame index, including one not read yet.
                    for (int i = 0; i < frameCount; i++) {
                        StateFrame frame = new StateFrame();
                        stack.add(frame);
                    }

                    for (int i = 0; i < frameCount; i++) {
                        StateFrame frame = stack.get(i);
                        frame.position = i;
                        // The rule positions of each frame are a count followed by that many
                        // compact ints.
                        int positionCount = stream.readCompactInt();
                        for (int j = 0; j < positionCount; j++) {
                            int position = stream.readCompactInt();
                            frame.positions.add_back(position);
                        }

                        int ruleKey = stream.readInt();
                        if (ruleKey != 0) {
                            frame.rule = (MessageItemDef)rulesByKey.get(new Integer(ruleKey));
                        } else {
                            frame.rule = null;
                        }
                        int entryCount = stream.readCompactInt();
                        for (int j = 0; j < entryCount; j++) {
                            NamedCursorEntry entry = new NamedCursorEntry("", null);
                            // Entry weights use a variable-length encoding. A byte of 127 means
                            // Integer.MAX_VALUE; a byte of 0xFF means a short follows; a short of
                            // 0xFFFF means a full int follows. Any other byte is the value itself.
                            // Because byte is signed, 0xFF arrives as -1, hence the mask. Example:
                            // byte 5 gives 5, while byte 0xFF followed by short 300 gives 300.
                            byte code = stream.readByte();
                            if (127 == code) {
                                entry.position = 0x7fffffff;
                            } else if (255 == (code & 0xff)) {
                                short shortValue = stream.readShort();
                                if (65535 == (shortValue & 0xffff))
                                    entry.position = stream.readInt();
                                else
                                    entry.position = shortValue;
                            } else {
                                entry.position = code;
                            }
                            // The target is an index into the same stack, so it must be below
                            // frameCount.
                            entry.state = stack.get(stream.readCompactInt());
                            frame.context.add(entry);
                        }

                    }

                    // The int after the frame records is read only to move the stream past it
                    // before the name pass.
                    stream.readInt();
                    // Names are filled in a second pass, once every frame and its rule exist,
                    // based on the target frame's rule kind. Kind 0 takes the composite name, kind
                    // 1 the rule name, and kind 2 reads a string from the stream, so kind 2
                    // targets consume data here. A target without a rule gets "$", the same name
                    // buildFsms gives to end transitions.
                    for (int i = 0; i < frameCount; i++) {
                        StateFrame frame = stack.get(i);
                        for (int j = 0; j < frame.context.size(); j++) {
                            NamedCursorEntry entry = frame.context.get(j);
                            if (entry.state.rule != null) {
                                switch (entry.state.rule.kind) {
                                    case 0: // '\0'
                                        entry.name = entry.state.rule.composite.getName();
                                        break;

                                    case 1: // '\001'
                                        entry.name = entry.state.rule.name;
                                        break;

                                    case 2: // '\002'
                                        entry.name = stream.readString();
                                        break;
                                }
                            } else {
                                entry.name = "$";
                            }
                        }

                    }

                }

            } else {
                list.add(this);
            }
        else
            list.add(this);
        if (version >= 855) {
            int labelCount = stream.readCompactInt();
            if (labelCount > 0) {
                // labels and metadata refer to the same table; both stay null when the stream
                // lists no labels.
                this.labels = this.metadata = new Hashtable(labelCount);
                for (int i = 0; i < labelCount; i++) {
                    int key = stream.readCompactInt();
                    String label = stream.readWideString();
                    this.labels.put(new Integer(key), label);
                }

            }
        }
    }

    /**
     * Children are matched to message items by position. Child k binds to item k only when their
     * names are equal, and mismatched children are left unbound.
     */
    final void bind(MVMessage message) {
        if (message == null) {
            throw new IllegalArgumentException();
        }
        this.message = message;
        for(int k = 0; k < this.count; k++) {
            if(this.children[k].name.equals(this.message.getMessageItem(k).getName())) {
                this.children[k].bindItem(this.message.getMessageItem(k));
            }
        }
    }

    final void buildFsms() {
        // Frame 0 is the shared start frame with no rule. max carries the next free position
        // through the builders. The weighting loop below looks frames up with fsm.get(position),
        // so it relies on each frame's position matching its index in fsm.
        this.fsm = new StateStack();
        StateStack startStates = new StateStack();
        StateFrame current = new StateFrame();
        current.position = 0;
        current.rule = null;
        this.fsm.add(current);
        startStates.add(current);
        int[] max = { 1 };
        StateStack resultStates = buildChoiceFsm(this.fsm, new StateStack(), startStates, max);
        StateFrame endMarker = new StateFrame();
        endMarker.position = max[0];
        max[0]++;
        this.fsm.add(endMarker);
        // The end marker takes the next free position. Each frame the choice builder returns as a
        // possible last state gets a "$" transition to it.
        for (ElementCursor ec = new ElementCursor(resultStates); !ec.isOutOfBounds(); ec.advance()) {
            NamedCursorEntry endEntry = new NamedCursorEntry("$", endMarker);
            ec.current.context.add(endEntry);
        }
        // The recovery list is built the same way, but with the sequence builder and its own
        // position counter.
        this.recoveryFsm = new StateStack();
        StateStack newResultStates = new StateStack();
        current = new StateFrame();
        current.position = 0;
        current.rule = null;
        this.recoveryFsm.add(current);
        newResultStates.add(current);
        int[] maxinit = { 1 };
        resultStates = buildSequenceFsm(this.recoveryFsm, newResultStates, maxinit);
        endMarker = new StateFrame();
        endMarker.position = maxinit[0];
        maxinit[0]++;
        this.recoveryFsm.add(endMarker);
        for (ElementCursor ec = new ElementCursor(resultStates); !ec.isOutOfBounds(); ec.advance()) {
            NamedCursorEntry endEntry = new NamedCursorEntry("$", endMarker);
            ec.current.context.add(endEntry);
        }
        // Weight each recovery transition by the number of main-FSM steps it spans
        ElementCursor ec = new ElementCursor(this.recoveryFsm);
        // For a forward transition (from < to), the walk keeps taking the fsm transition that goes
        // furthest without passing to, counting one step per move. It stops on reaching to or when
        // no move advances. Example: from 1 to 4 with fsm edges 1→2, 1→3 and 3→4, it goes 1→3→4
        // and stores a weight of 2.
        while (!ec.isOutOfBounds()) {
            for (int i = 0; i < ec.current.context.size(); i++) {
                int fromState = ec.current.position;
                int toState = ec.current.context.get(i).state.position;
                // Replaces the Integer.MAX_VALUE that addTransition set, so a walk that stops at
                // once still leaves a defined weight.
                ec.current.context.get(i).position = 0;
                int steps = 0;
                if (fromState < toState) {
                    int nextState;
                    do {
                        nextState = fromState;
                        for (int j = 0; j < this.fsm.get(fromState).context.size(); j++) {
                            if (this.fsm.get(fromState).context.get(j).state.position <= toState &&
                                this.fsm.get(fromState).context.get(j).state.position > nextState) {
                                nextState = this.fsm.get(fromState).context.get(j).state.position;
                            }
                        }
                        steps++;
                        if (nextState == fromState) break;
                        fromState = nextState;
                    } while (fromState != toState);
                    ec.current.context.get(i).position = steps;
                } else if (fromState >= toState) {
                    do {
                        int nextState = -1;
                        for (int j = 0; j < this.fsm.get(fromState).context.size(); j++) {
                            if (this.fsm.get(fromState).context.get(j).state.position <= toState &&
                                this.fsm.get(fromState).context.get(j).state.position > nextState) {
                                nextState = this.fsm.get(fromState).context.get(j).state.position;
                            }
                        }
                        if (nextState == -1) {
                            nextState = fromState;
                            for (int j = 0; j < this.fsm.get(fromState).context.size(); j++) {
                                if (this.fsm.get(fromState).context.get(j).state.position > nextState) {
                                    nextState = this.fsm.get(fromState).context.get(j).state.position;
                                }
                            }
                        }
                        steps++;
                        if (nextState == fromState) break;
                        fromState = nextState;
                    } while (fromState != toState);
                    ec.current.context.get(i).position = steps;
                }
            }
            ec.advance();
        }
    }

    /**
     * state holds the frames from which the next child can be entered. It is changed in place and
     * returned as the set of possible last frames. entryStates collects frames reachable before
     * the first required child. Kind 0 and kind 2 children each get a new frame at position
     * max[0], entered from every frame in state, with a self-transition when maxRepeat is not 1.
     */
    private final StateStack buildChoiceFsm(StateStack existingStates, StateStack entryStates, StateStack state, int[] max) {
        boolean afterRequired = false;
        for (int i = 0; i < this.count; i++) {
            switch (this.children[i].kind) {
                case 0: // '\0'
                {
                    StateFrame fsaState = new StateFrame();
                    fsaState.position = max[0];
                    fsaState.positions.add_back(i);
                    fsaState.rule = this.children[i];
                    max[0]++;
                    existingStates.add(fsaState);
                    for (ElementCursor scan = new ElementCursor(state); !scan.isOutOfBounds(); scan.advance()) {
                        addTransition(scan.current, this.children[i].composite.getName(), fsaState);
                    }
                    if (this.children[i].maxRepeat != 1) {
                        addTransition(fsaState, this.children[i].composite.getName(), fsaState);
                    }

                    if (!afterRequired) {
                        entryStates.add(fsaState);
                    }
                    // A required child clears state, so later children can only be reached through
                    // it; an optional child leaves earlier frames in place, so the next child can
                    // bypass it. Example: optional A, required B, then C gives S→A, S→B, A→B and
                    // only B→C.
                    if (this.children[i].required) {
                        state.clear();
                        afterRequired = true;
                    }
                    state.add(fsaState);
                    break;
                }
                case 1: // '\001'
                {
                    IntList inner = new IntList();
                    inner.add_back(i);
                    StateStack resultChoiceFsm = new StateStack();
                    // The group works on a new list holding the same frames, so its builder cannot
                    // change the outer list. Its entry frames come back in resultChoiceFsm and its
                    // last frames in result.
                    StateStack copy = new StateStack();
                    for (int j = 0; j < state.size(); j++) {
                        copy.add(state.get(j));
                    }

                    StateStack result = this.children[i].group.buildChoice(existingStates, resultChoiceFsm, copy, max, inner);
                    // A repeating, non-optional group gets transitions from each of its last
                    // frames back to each entry frame, skipping entry frames whose rule is kind 2.
                    if (this.children[i].maxRepeat != 1 && !this.children[i].group.isOptional) {
                        for (ElementCursor scan = new ElementCursor(result);
                             !scan.isOutOfBounds(); scan.advance()) {
                            for (ElementCursor openRule = new ElementCursor(resultChoiceFsm);
                                 !openRule.isOutOfBounds(); openRule.advance()) {
                                if (openRule.current.rule.kind != 2) {
                                    StateFrame fsaState = openRule.current;
                                    addTransition(scan.current, fsaState.rule.name, fsaState);
                                }
                            }
                        }
                    }
                    if (!afterRequired) {
                        for (int j = 0; j < resultChoiceFsm.size(); j++) {
                            entryStates.add(resultChoiceFsm.get(j));
                        }

                    }
                    if (this.children[i].required) {
                        state.clear();
                        afterRequired = true;
                    }
                    for (int j = 0; j < result.size(); j++) {
                        state.add(result.get(j));
                    }
                    break;
                }
                case 2: // '\002'
                {
                    StateFrame refState = new StateFrame();
                    refState.position = max[0];
                    refState.positions.add_back(i);
                    refState.rule = this.children[i];
                    max[0]++;
                    existingStates.add(refState);
                    for (ElementCursor scan = new ElementCursor(state);
                         !scan.isOutOfBounds(); scan.advance()) {
                        // A reference is entered by the name of the first child of the first
                        // message of the referenced set.
                        addTransition(scan.current, this.children[i].referencedSet.messages[0].children[0].name, refState);
                    }
                    if (this.children[i].maxRepeat != 1) {
                        addTransition(refState, this.children[i].referencedSet.messages[0].children[0].name, refState);
                    }
                    if (!afterRequired) {
                        entryStates.add(refState);
                    }
                    if (this.children[i].required) {
                        state.clear();
                        afterRequired = true;
                    }
                    state.add(refState);
                    break;
                }
            }
        }
        return state;
    }

    /**
     * Unlike the choice builder, state is never cleared, so each new child is entered from every
     * frame added so far, the start frame included.
     */
    private final StateStack buildSequenceFsm(StateStack existingStates, StateStack state, int[] max) {
        for (int i = 0; i < this.count; i++) {
            switch (this.children[i].kind) {
                case 0: // '\0'
                    StateFrame fieldState = new StateFrame();
                    fieldState.position = max[0];
                    fieldState.positions.add_back(i);
                    fieldState.rule = this.children[i];
                    max[0]++;
                    existingStates.add(fieldState);
                    for (ElementCursor scan = new ElementCursor(state); !scan.isOutOfBounds(); scan.advance()) {
                        addTransition(scan.current, this.children[i].composite.getName(), fieldState);
                    }
                    state.add(fieldState);
                    break;
                case 1: // '\001'
                    IntList positions = new IntList();
                    positions.add_back(i);
                    StateStack innerState = new StateStack();
                    StateStack groupResult =
                        this.children[i].group.buildSequence(existingStates, innerState, max, positions);
                    // Wire up transitions from all outer states into group entry points
                    for (ElementCursor scan = new ElementCursor(state); !scan.isOutOfBounds(); scan.advance()) {
                        // For each entry point of the group
                        for (ElementCursor entry = new ElementCursor(groupResult); !entry.isOutOfBounds(); entry.advance()) {
                            // Outer frames are wired into each group frame except those whose rule
                            // is kind 2. The same groupResult then serves as both loop source and
                            // loop target.
                            if (!(entry.current.rule.kind == 2)) {
                                addTransition(scan.current, entry.current.rule.name, entry.current);
                            }
                        }
                    }
                    // For repeating groups, wire loop-back transitions to enable repetition
                    if (this.children[i].maxRepeat != 1 && !this.children[i].group.isOptional) {
                        for (ElementCursor loopSource = new ElementCursor(groupResult);
                             !loopSource.isOutOfBounds(); loopSource.advance()) {
                            for (ElementCursor entry = new ElementCursor(groupResult);
                                 !entry.isOutOfBounds(); entry.advance()) {
                                if (!(entry.current.rule.kind == 2)) {
                                    addTransition(loopSource.current, entry.current.rule.name, entry.current);
                                }
                            }
                        }
                    }
                    state.addAll(groupResult);
                    break;
                case 2: // '\002'
                    StateFrame refState = new StateFrame();
                    refState.position = max[0];
                    refState.positions.add_back(i);
                    refState.rule = this.children[i];
                    max[0]++;
                    existingStates.add(refState);
                    for (ElementCursor scan = new ElementCursor(state); !scan.isOutOfBounds(); scan.advance()) {
                        addTransition(scan.current, this.children[i].referencedSet.messages[0].children[0].name, refState);
                    }
                    state.add(refState);
                    break;
            }
        }
        return state;
    }

    /**
     * New transitions carry Integer.MAX_VALUE as weight. buildFsms replaces it with a step count
     * only for recoveryFsm entries. Example: a rule of "ABC:1" is stored as "ABC".
     */
    private final void addTransition(StateFrame from, String rule, StateFrame target) {
        String checkRule = rule;
        // Keep only the part before the first ':'
        if (rule.indexOf(58) != -1) {
            checkRule = checkRule.substring(0, rule.indexOf(58));
        }
        NamedCursorEntry entry = new NamedCursorEntry(checkRule, target);
        entry.position = Integer.MAX_VALUE;
        from.context.add(entry);
    }

    private final void dumpFsms() {
        try {
            FileWriter out = new FileWriter("W:/out1.txt", true);
            out.write(this.name);
            out.write("\r\n");
            ElementCursor ec = new ElementCursor(this.fsm);
            while (!ec.isOutOfBounds()) {
                out.write(ec.current.position + ":");
                for (int i = 0; i < ec.current.positions.size(); i++) {
                    out.write(ec.current.positions.item(i) + ".");
                }
                out.write("\t");
                for (int i = 0; i < ec.current.context.size(); i++) {
                    out.write(ec.current.context.get(i).name);
                    out.write(" ");
                    out.write(String.valueOf(ec.current.context.get(i).state.position));
                    out.write("\t");
                }

                out.write("\r\n");
                out.flush();
                ec.advance();
            }
            out.write("Recovery FSM\r\n");
            ec = new ElementCursor(this.recoveryFsm);
            while (!ec.isOutOfBounds()) {
                out.write(ec.current.position + ":");
                for (int i = 0; i < ec.current.positions.size(); i++) {
                    out.write(ec.current.positions.item(i) + ".");
                }
                out.write("\t");
                for (int i = 0; i < ec.current.context.size(); i++) {
                    out.write(ec.current.context.get(i).name);
                    out.write(" ");
                    out.write(String.valueOf(ec.current.context.get(i).state.position));
                    out.write("(" + ec.current.context.get(i).position + ")" + "\t");
                }

                out.write("\r\n");
                out.flush();
                ec.advance();
            }
        } catch (Exception e) {
            System.out.println("damn");
        }
    }

    /**
     * Searches depth-first through children and the children of nested groups, stopping at the
     * first kind 0 child with an empty composite name. allowsEmpty is set in the call that finds
     * it, and outer calls just pass true upward.
     */
    private boolean allowsEmptyPath(MessageItemDef[] children) {
        for (int i = 0; i < children.length; i++) {
            if (0 == children[i].kind) {
                if (children[i].composite.getName().length() == 0) {
                    this.allowsEmpty = true;
                    return true;
                }
            }
            if (1 == children[i].kind && children[i].group.children != null &&
                allowsEmptyPath(children[i].group.children)) {
                return true;
            }
        }
        return false;
    }

    public String name;
    /**
     * Lookup names filled by read; templates refers to this same list.
     */
    public ArrayList names = new ArrayList();
    public int count;
    public MessageItemDef[] children;
    public int patternCount;
    public PatternSegment[] patterns;
    public MessageSetDef owner;
    public StateStack fsm;
    public StateStack recoveryFsm;
    public MVMessage message;
    public GroupInfo groupInfo;
    public int counter;
    public Hashtable labels;
    /**
     * Set by read only when the segment has patterns and every one of their class names starts
     * with "(parent)".
     */
    public boolean parentOnly;
    public boolean allowsEmpty;

    SegmentDef() {
        this.children = null;
        this.patterns = null;
        this.counter = 0;
        this.labels = null;
        this.parentOnly = false;
    }

    // the same data and plain settings under the names the message and field code use
    public Hashtable metadata;
    /**
     * Field initialisers run in textual order, so templates refers to the list created for names.
     * Assigning a new list to names later would not change templates.
     */
    public ArrayList templates = names;
    public boolean orderedLookup = false;
    public boolean deferPatternChecks = false;
    public boolean separated = true;
    public boolean skipEmpty = false;

    /**
     * Returns the message set passed to read; it is null until read has run.
     */
    final MessageSetDef getLayout() {
        return owner;
    }
}
