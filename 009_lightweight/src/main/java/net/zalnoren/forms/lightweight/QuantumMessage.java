/*
 * Holds a content object together with its context map and a date. The date defaults to the moment
 * of construction and can be replaced through its setter.
 */
package net.zalnoren.forms.lightweight;

import com.ixtero.forms.api.Content;

import java.util.Date;
import java.util.Map;

public class QuantumMessage {
	public static int flag;
	private Content content;

	private Map context;

	private Date date = new Date();

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}

	public Map getContext() {
		return context;
	}

	public void setContext(Map context) {
		this.context = context;
	}

}
