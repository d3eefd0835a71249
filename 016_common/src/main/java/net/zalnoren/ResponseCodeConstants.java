package net.zalnoren;

/**
 * Response codes shared by all services; the services add their own.
 */
public class ResponseCodeConstants {

	public static final int SUCCESS = 0;
	public static final int BAD_REQUEST = 1;
}
