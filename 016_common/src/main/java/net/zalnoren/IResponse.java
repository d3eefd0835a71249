package net.zalnoren;

import java.io.Serializable;

/**
 * A response of a Zalnoren service: a response code and a message.
 */
public interface IResponse extends Serializable {

	int getCode();

	String getMessage();
}
