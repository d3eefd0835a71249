/*
 * Extends GetCaInfoResponse with a keysize integer, which reads 0 until set.
 */
package net.zalnoren.gra.response;

public class GetCaInfoExtResponse extends GetCaInfoResponse {

	private static final long serialVersionUID = 5462532798645954311L;
	private int keysize;

	public void setKeysize(int keysize) {
		this.keysize = keysize;
	}

	public int getKeysize() {
		return keysize;
	}
}
