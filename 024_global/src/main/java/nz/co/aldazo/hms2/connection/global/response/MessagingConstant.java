/*
 * Groups enums naming messaging transport, address role, mode and encryption scheme.
 */
package nz.co.aldazo.hms2.connection.global.response;

public class MessagingConstant {
	public enum MessagingType {JMS, HTTP}; 
	public enum AddressType {SENDER, RECIPIENT};
	public enum Mode {CLIENT, SERVER};
	public enum EncryptionType {HMS, XSP};
}
