/*
 * Holds a payload both as Base64 text and as the decoded string. Only the one-argument constructor
 * derives the decoded form; each setter changes its own field and leaves the other as it was.
 */
package nz.co.zalnoren.hmsonline.web.hpac;

import org.apache.commons.codec.binary.Base64;

/**
 * 
 * This class holds the HPACPayload
 * 
 */

public class HPACPayload {
    /**
     * encoded content
     */
    private String encodedContent;

    private String decodedContent;

    public HPACPayload() {
    }

    public HPACPayload(String encodedContent) {
        this.encodedContent = encodedContent;
        // The decoded bytes become a String in the platform default charset; a null input leaves
        // both fields null.
        this.decodedContent = encodedContent == null ? null : new String(Base64.decodeBase64(encodedContent));
    }

    public String getEncodedContent() {
        return encodedContent;
    }

    public void setEncodedContent(String encodedContent) {
        this.encodedContent = encodedContent;
    }

    public String getDecodedContent() {
        return decodedContent;
    }

    public void setDecodedContent(String decodedContent) {
        this.decodedContent = decodedContent;
    }

}
