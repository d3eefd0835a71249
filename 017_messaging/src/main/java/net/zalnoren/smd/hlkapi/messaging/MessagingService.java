/*
 * Messaging session operations: open, send, count, fetch or remove a message by index, and close.
 * Each takes its own request type and returns a ResponseServiceImpl or a subtype of it.
 */
package net.zalnoren.smd.hlkapi.messaging;

import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;

public interface MessagingService {

	ResponseServiceImpl open(OpenRequest request);

	ResponseServiceImpl sendMessage(SendMessageRequest request);

	GetMsgCountResponse getMessageCount(GetMsgCountRequest request);

	GetMessageResponse getMessage(GetMessageRequest request);

	ResponseServiceImpl removeMessage(RemoveMessageRequest request);

	ResponseServiceImpl close(CloseRequest request);

}
