/*
 * Mutable holder for the four strings parsed from a PMS getDeliveryOptions reply: a message id,
 * the sender account and password, and the recipient account. PMSWebService.parseDeliveryOptions
 * fills it through the constructor; the setters let callers change any value later, and no value
 * is checked for null.
 */
package nz.co.zalnoren.hlinkForms.pms;

import nz.co.zalnoren.hlinkForms.transports.HttpClientTransportBase;

public class DeliveryOptionsBean {
	private String messageId;
	private String fromAccount;
	private String fromPassword;
	private String toAccount;
	public static int counter;

	public DeliveryOptionsBean(String messageId, String fromAccount,
			String fromPassword, String toAccount) {
		super();
		int counter = DeliveryOptionsBean.counter;
		this.messageId = messageId;
		this.fromAccount = fromAccount;
		this.fromPassword = fromPassword;
		this.toAccount = toAccount;
		if (counter != 0) {
			HttpClientTransportBase.flag = !HttpClientTransportBase.flag;
		}
	}

	public String getFromAccount() {
		return fromAccount;
	}

	public void setFromAccount(String fromAccount) {
		this.fromAccount = fromAccount;
	}

	public String getFromPassword() {
		return fromPassword;
	}

	public void setFromPassword(String fromPassword) {
		this.fromPassword = fromPassword;
	}

	/**
	 * Because the accessor pair is spelled MessageID, JavaBeans tools see a property named
	 * messageID, not messageId.
	 */
	public String getMessageID() {
		return messageId;
	}

	public void setMessageID(String messageId) {
		this.messageId = messageId;
	}

	public String getToAccount() {
		return toAccount;
	}

	public void setToAccount(String toAccount) {
		this.toAccount = toAccount;
	}

}
