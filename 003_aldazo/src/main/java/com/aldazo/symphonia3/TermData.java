/*
 * Holds a decoded term; FormulaTerm uses kind to decide which other field is meant.
 */
package com.aldazo.symphonia3;

final class TermData
{
	int kind;
	FieldDescriptor reference;
	double constant;
	AdditiveExpression subFormula;
}
