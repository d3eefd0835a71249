/*
 * Contract for turning a transformation request into a response.
 */
package net.zalnoren.smd.hlkapi.transformation;

public interface TransformationService {

	public TransformResponse transform(TransformRequest transformRequest);

}
