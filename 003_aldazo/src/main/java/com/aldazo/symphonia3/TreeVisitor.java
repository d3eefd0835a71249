/*
 * Callback applied to a FieldDef, which may fail with InvalidFileException.
 */
package com.aldazo.symphonia3;

interface TreeVisitor
{
	public void visit(FieldDef f) throws InvalidFileException;
}
