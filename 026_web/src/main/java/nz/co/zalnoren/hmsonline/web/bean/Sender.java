package nz.co.zalnoren.hmsonline.web.bean;

/** Representation of sender data.
 */
public class Sender {
	
	private String ediAccount;
	private String replyTo;

    public String getEDIAccount() {
        return ediAccount;
    }

    public void setEDIAccount(String ediAccount) {
        this.ediAccount = ediAccount;
    }

	/*
		Returns the replyTo address, or the ediAccount when no non-empty
		replyTo address has been set.
	*/
    public String getReplyTo() {
		if (replyTo == null || replyTo.length() == 0) {
			return ediAccount; // the ediAccount is used for sender and replyto when the replyto doesn't exist.
		}
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

}
