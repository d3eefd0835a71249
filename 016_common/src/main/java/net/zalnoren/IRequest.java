package net.zalnoren;

import java.io.Serializable;

/**
 * A request sent to a Zalnoren service.
 */
public interface IRequest extends Serializable {

	/**
	 * Checks the request before it is sent.
	 */
	void validate() throws BadRequestException;
}
