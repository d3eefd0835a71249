/*
 * Each lookup or call failure becomes a RimuError: code 2005 for a missing class, 2006 for a
 * missing method, and 2007 or the callee's own error for a failing call. Both entry points are
 * static synchronized, so at most one external call runs at a time.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Referent;

import java.lang.reflect.InvocationTargetException;

/*
Calls static methods of external modules by reflection.
*/

final class ExternalInvoker {

	final void doNothing () {
	}

	static synchronized boolean invokeBooleanProcedure (final String handle, final String ident, final Referent [] bindings, final boolean invert) {

		java.lang.reflect.Method m = null;
		String name = null;
		Class cls = null;
		try {
			// The handle must contain a dot, and only the part before the first dot names the
			// class, so "Dates.fmt" resolves to com.aldazo.mapper.external.Dates.
			name = "com.aldazo.mapper.external."
				+ handle.substring (0, handle.indexOf ('.'));

			cls = Class.forName (name);

		} catch (java.lang.ClassNotFoundException ce) {
			throw new com.aldazo.mapper.rimu.RimuError (2005, 1,
			"Could not find external module \"" + handle + "\" - class " + name);
		}

		try {
			// The target class must declare a method named ident with exactly one parameter of
			// type Referent[].
			m = cls.getDeclaredMethod (ident, bindings.getClass ());
		} catch (java.lang.NoSuchMethodException me) {
			throw new com.aldazo.mapper.rimu.RimuError (2006, 1,
			"Could not find procedure \"" + ident + "\" in external module \"" + handle + "\"");
		}

		Boolean bb = null;
		try {
			// A null receiver means the method is called statically, and the bindings array is
			// wrapped so it arrives as the single argument rather than being spread.
			bb = (Boolean) m.invoke (null, new Object [] { bindings });

		} catch (Throwable t) {
			// Any Throwable, including one raised by the procedure itself, is reported as code
			// 2007 with severity 1.
			throw new com.aldazo.mapper.rimu.RimuError (2007, 1,
			"RimuError occured when calling external procedure \"" + ident + "\"");
		}

		return bb.booleanValue ();
	}

	static synchronized Referent invokeProcedure (final String handle, final String ident, final Referent [] bindings) {

		java.lang.reflect.Method m = null;
		String name = null;
		Class cls = null;
		try {
			name = "com.aldazo.mapper.external."
				+ handle.substring (0, handle.indexOf ('.'));

			cls = Class.forName (name);

		} catch (java.lang.ClassNotFoundException ce) {
			throw new com.aldazo.mapper.rimu.RimuError (2005, 1,
			"Could not find external module \"" + handle + "\" - class " + name);
		}

		try {
			m = cls.getDeclaredMethod (ident, bindings.getClass ());
		} catch (java.lang.NoSuchMethodException me) {
			throw new com.aldazo.mapper.rimu.RimuError (2006, 1,
			"Could not find function \"" + ident + "\" in external module \"" + handle + "\"");
		}

		int code = 2007;
		String errorText = "RimuError occured when calling external function \""
			+ ident + "\"";
		int severity = 1;

		Referent result = null;
		try {
			result = (Referent) m.invoke (null, new Object [] { bindings });

		} catch (com.aldazo.mapper.rimu.RimuError re) {
			throw re;
		} catch (Throwable t) {
			// An InvocationTargetException whose cause is a RimuError keeps that error's code,
			// message and severity; any other failure uses the 2007 defaults set above.
			if (t instanceof InvocationTargetException) {
				InvocationTargetException it = (InvocationTargetException) t;
				if (it.getTargetException () instanceof com.aldazo.mapper.rimu.RimuError) {

					com.aldazo.mapper.rimu.RimuError err = (com.aldazo.mapper.rimu.RimuError) it.getTargetException ();

					code = err.getErrorNum ();
					errorText = err.getMessage ();
					severity = err.getSeverity ();
				}
			}
			throw new com.aldazo.mapper.rimu.RimuError (code, severity, errorText);
		}

		return result;
	}
}
