/*
 * Outcome levels a transport response can report: success, information, warning or error.
 */
package net.zalnoren.smd.hlkapi.messaging;

public enum StatusCode {
	SUCCESS,
	INFORMATION,
	WARNING,
	ERROR;
}
