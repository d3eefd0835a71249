/*
 * A JAXB root response type that formats its inherited code and message as code[...]message[...],
 * with no separator between the two parts.
 */
package net.zalnoren.smd.hlkapi.common;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.ResponseImpl;

@XmlRootElement
public class ResponseServiceImpl extends ResponseImpl {

	private static final long serialVersionUID = 5428691990081586463L;
	public ResponseServiceImpl(){
				
	}
	
	public String getResponseAsString(){
		StringBuffer sb = new StringBuffer();
		sb.append("code[" + this.getCode() + "]");
		sb.append("message[" + this.getMessage() + "]");
		
		return sb.toString();
	}
}
