/*
 * Contract for checking a request and reporting invalid input as BadRequestException.
 */
package net.zalnoren.smd.hlkapi.transformation.service;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;

public interface CommonService {

	public void validate(AbstractRequest request) throws BadRequestException;
	
}
