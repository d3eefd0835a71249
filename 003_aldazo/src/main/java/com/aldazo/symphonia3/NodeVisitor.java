package com.aldazo.symphonia3;

/**
 * Callback interface which allows visitors to examine each part
 * of a composite.
 */
interface NodeVisitor {

	public void visit(AbstractSegment c, int i);

}
