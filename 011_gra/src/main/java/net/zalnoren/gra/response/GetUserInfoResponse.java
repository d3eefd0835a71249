/*
 * Response bean for a subject DN and two issuer DNs, one named cipher and one named signature.
 * Each is a string that stays null until its setter runs.
 */
package net.zalnoren.gra.response;

import net.zalnoren.ResponseImpl;

public class GetUserInfoResponse extends ResponseImpl {
	private String cipherIssuerDN;
	private String signatureIssuerDN;
	private String subjectDN;

	public String getSubjectDN() {
		return subjectDN;
	}
	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}
	public String getCipherIssuerDN() {
		return cipherIssuerDN;
	}
	public void setCipherIssuerDN(String cipherIssuerDN) {
		this.cipherIssuerDN = cipherIssuerDN;
	}
	public String getSignatureIssuerDN() {
		return signatureIssuerDN;
	}
	public void setSignatureIssuerDN(String signatureIssuerDN) {
		this.signatureIssuerDN = signatureIssuerDN;
	}
}
