/*
 * Lets callers ask whether a value is resolved and get its Referent result.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Referent;

interface Resolvable {

	boolean isResolved ();
	
	Referent getResult ();
}
