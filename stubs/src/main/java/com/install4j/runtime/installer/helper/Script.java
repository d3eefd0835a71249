// Stand-in of the install4j runtime (not on Maven Central): only what the 001 scripts call.
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

/**
 * Base class of the generated installer scripts; the host calls evaluate with
 * the context and the screen, action or form component the script belongs to.
 */
public abstract class Script implements Serializable {

	protected abstract Object evaluate(Object[] parameters) throws Exception;
}
