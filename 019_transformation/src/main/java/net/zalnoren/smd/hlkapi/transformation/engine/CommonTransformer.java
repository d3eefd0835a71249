/*
 * Transforms a message, returns nothing, and may throw any Exception.
 */
package net.zalnoren.smd.hlkapi.transformation.engine;

import net.zalnoren.smd.hlkapi.messaging.HmsMessage;

public interface CommonTransformer {
	
	public void transform(HmsMessage message) throws Exception;

}
