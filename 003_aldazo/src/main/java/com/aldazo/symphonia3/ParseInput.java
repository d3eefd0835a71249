package com.aldazo.symphonia3;

import java.util.ArrayList;

/**
 * Interface for a data stream which can perform
 * several useful parsing functions.
 */
interface ParseInput {
	public String match(TrieNode p, int o, boolean b, int c[]);
	public void setState(ValueHolder s);
	public ValueHolder getState();
	public boolean matchAny(ArrayList w);
	public boolean matchPair(String s, String e);
	public boolean matches(String s);
	public String getCurrent();
	public String getTextFor(int l);
	public String getTextAt(int p);
	public boolean startsWith(String n);
	public boolean isDone();
}
