package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.StringUtils;

/**
 * Value object representing a path to a field. A path is either a string
 * in which all tokens are delimited by "/", or a field name followed by
 * "/"-delimited numeric indices, for example:
 *
 * NAME/0/2
 *
 */
final class FieldPath {


	FieldPath(String f) {
		parse(f);
	}

	FieldPath() {
		name = "";
	}

	void parse(String path) {

		int sx;
		if ((sx = path.indexOf('/')) == -1 ||
			sx >= path.length() - 1 ||
			-1 != StringUtils.findFirstNotOf(path, "0123456789/", sx)) {
			name = path;
			return;
		}

		indices = new IntList();
		name = path.substring(0,sx);
		do {
			int nx = path.indexOf('/', sx + 1);
			String index = null;
			if (nx != -1)
				index = path.substring(sx + 1, nx);
			else
				index = path.substring(sx + 1);
			indices.add_back(Integer.parseInt(index));
			sx = nx;
		} while (sx != -1 && sx < path.length() - 1);
	}

	final boolean hasIndices() {
		return indices != null;
	}

	final String getName() {
		return name;
	}

	final IntList getIndices() {
		return indices;
	}

	final boolean matches(PathLocator p) {

		if (name.length() == 0)
			return false;

		/*
		* an indexed path matches when the target's name and all indices are equal
		*/
		if (indices != null) {
			AbstractMessageElement target = p.getTarget();
			if(!name.equals( target.getName() ))
				return false;
			return indices.equals(p.getIndexes());
		}

		/*
		* otherwise the path must equal the target path or be a "/"-delimited
		* suffix of it
		*/
		String ps = p.getPath();
		if (name.length() > ps.length())
			return false;

		if (name.length() < ps.length()) {
			return ps.charAt(ps.length() - name.length() - 1) == '/' && ps.endsWith(name);
		} else {
			return name.equals(ps);
		}
	}

	private String name;
	private IntList indices;

	// whether the path names the given field, under the names the field checks use
	final boolean evaluate(PathLocator p) {
		return matches(p);
	}
}
