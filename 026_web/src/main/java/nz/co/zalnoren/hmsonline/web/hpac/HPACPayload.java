package nz.co.zalnoren.hmsonline.web.hpac;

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
