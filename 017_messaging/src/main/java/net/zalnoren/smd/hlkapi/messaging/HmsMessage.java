package net.zalnoren.smd.hlkapi.messaging;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A message of the HMS messaging service: its content and its properties (see {@link Message}).
 */
@XmlRootElement
public class HmsMessage implements Message {

	private byte[] content;
	private HashMap<String, String> properties = new HashMap<String, String>();

	public HmsMessage() {
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}

	public Object getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public void setProperty(String propertyName, Object propertyValue) {
		if (propertyValue == null)
			properties.remove(propertyName);
		else
			properties.put(propertyName, propertyValue.toString());
	}

	public Map<String, String> getAllProperties() {
		return properties;
	}

	public HashMap<String, String> getProperties() {
		return properties;
	}

	public void setProperties(HashMap<String, String> properties) {
		this.properties = properties;
	}

	public String toString() {
		return "HmsMessage" + properties;
	}
}
