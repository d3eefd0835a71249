/*
 * Builds a prefix tree of strings, one node per character, in which each inserted string ends on a
 * node that receives a payload, a match mode in its kind and, for full matches, the matched text.
 * Insertion enters through add, which recurses via insert down the children, creating nodes as
 * needed and tracking the smallest depth that reached each one. Lookups walk children with
 * findChild. getMatchCount lists the symbols of children reachable at this node's depth and keeps
 * that list cached until an insert or putChar marks the node dirty. putChar, putFlag and putLimit
 * build and tag fixed paths outside the insert logic.
 */
package com.aldazo.symphonia3;

/**
 * Single node in a trie. Stores strings in a prefix tree representation
 * in memory and supports pattern matching.
 */
final class TrieNode {

	public static final int NO_MATCH = -1;
	public static final int TYPE_LEAF = 3;
	public static final int MODE_EXACT = 0;
	public static final int MODE_PREFIX = 1;
	public static final int MODE_FULL = 2;
	public static final int FLAG_CASE_FOLD = 65536;
	public static final int FLAG_STRICT = 131072;

	/**
	 * ks is the starting capacity of the child array; every node created by insert or putChar
	 * starts with 4 slots.
	 */
	TrieNode(char c, int ks, int d) {
		symbol = c;
		kind = MODE_EXACT;
		depth = d;
		minDepth = d;
		childCount = 0;
		leaf = false;
		children = new TrieNode[ks];
		visited = false;
	}

	final String getText() {
		return text;
	}

	final int getKind() {
		return kind;
	}

	final int getDepth() {
		return depth;
	}

	final boolean isLeaf() {
		return leaf;
	}

	final void incrementDepth() {
		depth++;
	}

	final void decrementDepth() {
		depth--;
	}

	final int getPayload() {
		return payload;
	}

	final void setDepth(int v) {
		depth = v;
	}

	final void add(int payload, String text, int depth, int kind, String matchedText) {
		dirty = true;
		this.insert(payload, text, 0, kind, depth, matchedText);
	}

	/**
	 * Uses this node's own depth as the depth recorded for the entry.
	 */
	final void add(int payload, String text, int kind, String matchedText) {
		dirty = true;
		this.insert(payload, text, 0, kind, depth, matchedText);
	}

	private final void grow() {
		TrieNode tmp[] = new TrieNode[children.length * 2];
		System.arraycopy(children, 0, tmp, 0, children.length);
		children = tmp;
	}

	/**
	 * The parameter named length carries the match mode that is merged into the end node's kind.
	 * leaf is set on every node the text passes through, including this one.
	 */
	private final void insert(int payload, String text, int index, int length, int depth, String matchedText) {
		leaf = true;
		dirty = true;
		char nc = text.charAt(index);
		TrieNode nn = findChild(nc);

		if (null == nn) {
			if (childCount >= children.length)
				grow();
			nn = children[childCount++] = new TrieNode(nc, 4, depth);
		} else {
			// minDepth keeps the lowest depth of any insert through this child, and getMatchCount
			// compares it with the parent's depth.
			if (depth < nn.minDepth)
				nn.minDepth = depth;
		}

		if (index + 1 < text.length()) {
			nn.insert(payload, text, index + 1, length, depth, matchedText);
		} else {
			nn.depth = depth;
			if (0 == nn.kind) {
				nn.kind = length;
			} else {
				// Mode bits are merged rather than replaced only when a flag bit is already set.
				// Kind CASE_FOLD|1 plus mode 2 gives CASE_FOLD|3, while a plain kind 1 plus mode 2
				// gives 2, because the mask leaves no flag bits.
				if ((nn.kind & (TrieNode.FLAG_CASE_FOLD | TrieNode.FLAG_STRICT)) != 0) {
					nn.kind |= length;
				} else {
					nn.kind = nn.kind & (TrieNode.FLAG_CASE_FOLD | TrieNode.FLAG_STRICT);
					nn.kind |= length;
				}
			}
			nn.payload = payload;

			/* do not bother to add text if not used */
			if ((TrieNode.MODE_FULL & length) == TrieNode.MODE_FULL && matchedText != null) {
				// Text is kept only for modes that include the full bit; an equal string already
				// stored is left in place.
				if (nn.text != null && nn.text.equals(matchedText))
					return;
				nn.text = new String(matchedText);
			}
		}
	}

	final TrieNode findChild(char c) {
		for (int i = 0; i < children.length; i++) {
			if (children[i] != null && children[i].symbol == c)
				return children[i];
		}
		return null;
	}

	/**
	 * Accepts a child only if its depth is within the given depth or it is marked leaf. Unlike the
	 * one-argument form, it scans only the first childCount slots.
	 */
	final TrieNode findChild(char c, int depth) {
		for (int i = 0; i < childCount; i++) {
			if (children[i].symbol == c && (children[i].depth <= depth || children[i].leaf)) {
				return children[i];
			}
		}
		return null;
	}

	final boolean isNotLeaf() {
		return leaf;
	}

	final boolean isFullKind() {
		return kind == TrieNode.MODE_FULL;
	}

	final boolean isPrefixReachable(int l) {
		return kind == TrieNode.MODE_PREFIX && depth <= l;
	}

	final int getMatchCount() {

		/*
		* the number of matches stored in |matchBuffer| is equal to the number of
		* child nodes minus the non-accessible ones
		*/
		if (!dirty)
			return matchCount;

		matchCount = 0;
		// Growing the buffer to childCount also re-points delimiters, which would otherwise still
		// refer to the old array.
		if (matchBuffer.length < childCount) {
			matchBuffer = new char[childCount];
			delimiters = matchBuffer;
		}
		// Example: a node at depth 2 whose children have minDepth 1, 2 and 3 yields two symbols.
		for (int i = 0; i < childCount; i++)
			if (children[i].minDepth <= depth)
				matchBuffer[matchCount++] = children[i].symbol;
		dirty = false;
		return matchCount;
	}

	final boolean isVisited() { 
		return visited; 
	}

	final void setVisited(boolean v) { 
		visited = v; 
		return; 
	}

	private boolean leaf;
	private boolean dirty = false;
	private String text;
	private char symbol;
	char matchBuffer[] = new char[20];
	private int kind;
	private int depth;
	private int minDepth;
	private int childCount;
	private int matchCount = 0;
	private int payload;
	private TrieNode children[];
	private boolean visited;

	// the same match buffer under the name the token reader uses
	char delimiters[] = matchBuffer;
	private boolean negated = false;
	private int limit;

	/*
	 * Builds a fixed path below this node one character at a time (the line end
	 * "\r\n" after the last separator); a flagged node rescans its replacement
	 * text instead of taking it.
	 */
	final TrieNode putChar(char c) {
		// A new child inherits this node's depth and marks this node dirty, but unlike insert it
		// sets no kind, payload or leaf flag.
		TrieNode nn = findChild(c);
		if (null == nn) {
			if (childCount >= children.length)
				grow();
			nn = children[childCount++] = new TrieNode(c, 4, depth);
			dirty = true;
		}
		return nn;
	}

	/**
	 * Returns this node so the flag can be set in a chain with putChar calls.
	 */
	final TrieNode putFlag(boolean flag) {
		negated = flag;
		return this;
	}

	final void putLimit(int l) {
		limit = l;
	}

	final boolean isNegated() {
		return negated;
	}

	final boolean rescansReplacement() {
		return negated;
	}
}
