package net.zalnoren;

/**
 * Base class of the service requests.
 */
public abstract class AbstractRequest implements IRequest {

	private static final long serialVersionUID = 1L;

	public abstract void validate() throws BadRequestException;
}
