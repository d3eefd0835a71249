/*
 * Records the progress of one connection conversation as pairs of a done count and a planned total
 * for each stage, plus one flag for each kind of failure. The stages are outgoing messages
 * processed, messages sent over JMS and HTTP, messages received over JMS and HTTP, incoming
 * messages deprocessed, and acknowledgements sent over JMS and HTTP. Every field is a primitive
 * with plain accessors, so a fresh instance reports 0 for all counts and totals and false for all
 * flags. DisconnectedNotificationDetailRequest carries an instance of this class.
 */
package nz.co.aldazo.hms2.connection.global.request;

/**
* Message counts and error flags collected during a connection conversation.
**/
public class ConnectionResultDetailData {
    /**
     * Each count is paired with the total declared after it. The setters store values as given, so
     * nothing here keeps a count between 0 and its total. A reader who wants a figure such as 7 of
     * 10 outgoing messages processed must read both fields.
     */
    private int outgoingMsgProcessedCount;
    private int totalOutgoingMsgsToProcess;
    private int jmsSentCount;
    private int totalJmsMsgsToSend;
    private int httpSentCount;
    private int totalHttpMsgsToSend;
    /**
     * Receive counts and totals are kept per transport with no combined field. A conversation that
     * received 3 messages over JMS and 2 over HTTP is stored as jmsReceivedCount 3 and
     * httpReceivedCount 2.
     */
    private int jmsReceivedCount;
    private int totalJmsMsgsToReceive;
    private int httpReceivedCount;
    private int totalHttpMsgsToReceive;
    /**
     * This pair is set apart from the per-transport receive counts above and is not derived from
     * them.
     */
    private int incomingMsgDeprocessedCount;
    private int totalIncomingMsgsToDeprocess;
    /**
     * Acknowledgement counts are separate from the message send counts, because no setter here
     * changes another field, so acknowledgements never add to jmsSentCount or httpSentCount.
     */
    private int jmsAckSentCount;
    private int totalJmsAcksToSend;
    private int httpAckSentCount;
    private int totalHttpAcksToSend;

    /**
     * The flags are independent of each other and of the counts. Setting one changes no count, and
     * a flag stays true until it is set false again.
     */
    private boolean jmsSendErrorOccurred;
    private boolean jmsReceiveErrorOccurred;
    private boolean httpSendErrorOccurred;
    private boolean httpReceiveErrorOccurred;
    /**
     * Connection errors are flagged per endpoint (GCS, JMS and HTTP), apart from the send and
     * receive errors above. A failed connect and a failed send are therefore recorded in different
     * fields.
     */
    private boolean gcsConnectionErrorOccurred;
    private boolean jmsConnectionErrorOccurred;
    private boolean httpConnectionErrorOccurred;

    public boolean isJmsSendErrorOccurred() {
        return jmsSendErrorOccurred;
    }

    public void setJmsSendErrorOccurred(boolean jmsSendErrorOccurred) {
        this.jmsSendErrorOccurred = jmsSendErrorOccurred;
    }

    public boolean isJmsReceiveErrorOccurred() {
        return jmsReceiveErrorOccurred;
    }

    public void setJmsReceiveErrorOccurred(boolean jmsReceiveErrorOccurred) {
        this.jmsReceiveErrorOccurred = jmsReceiveErrorOccurred;
    }

    public boolean isHttpSendErrorOccurred() {
        return httpSendErrorOccurred;
    }

    public void setHttpSendErrorOccurred(boolean httpSendErrorOccurred) {
        this.httpSendErrorOccurred = httpSendErrorOccurred;
    }

    public boolean isHttpReceiveErrorOccurred() {
        return httpReceiveErrorOccurred;
    }

    public void setHttpReceiveErrorOccurred(boolean httpReceiveErrorOccurred) {
        this.httpReceiveErrorOccurred = httpReceiveErrorOccurred;
    }

    public boolean isGcsConnectionErrorOccurred() {
        return gcsConnectionErrorOccurred;
    }

    public void setGcsConnectionErrorOccurred(boolean gcsConnectionErrorOccurred) {
        this.gcsConnectionErrorOccurred = gcsConnectionErrorOccurred;
    }

    public boolean isJmsConnectionErrorOccurred() {
        return jmsConnectionErrorOccurred;
    }

    public void setJmsConnectionErrorOccurred(boolean jmsConnectionErrorOccurred) {
        this.jmsConnectionErrorOccurred = jmsConnectionErrorOccurred;
    }

    public boolean isHttpConnectionErrorOccurred() {
        return httpConnectionErrorOccurred;
    }

    public void setHttpConnectionErrorOccurred(boolean httpConnectionErrorOccurred) {
        this.httpConnectionErrorOccurred = httpConnectionErrorOccurred;
    }

    public int getOutgoingMsgProcessedCount() {
        return outgoingMsgProcessedCount;
    }

    public void setOutgoingMsgProcessedCount(int outgoingMsgProcessedCount) {
        this.outgoingMsgProcessedCount = outgoingMsgProcessedCount;
    }

    public int getTotalOutgoingMsgsToProcess() {
        return totalOutgoingMsgsToProcess;
    }

    public void setTotalOutgoingMsgsToProcess(int totalOutgoingMsgsToProcess) {
        this.totalOutgoingMsgsToProcess = totalOutgoingMsgsToProcess;
    }

    public int getJmsSentCount() {
        return jmsSentCount;
    }

    public void setJmsSentCount(int jmsSentCount) {
        this.jmsSentCount = jmsSentCount;
    }

    public int getTotalJmsMsgsToSend() {
        return totalJmsMsgsToSend;
    }

    public void setTotalJmsMsgsToSend(int totalJmsMsgsToSend) {
        this.totalJmsMsgsToSend = totalJmsMsgsToSend;
    }

    public int getHttpSentCount() {
        return httpSentCount;
    }

    public void setHttpSentCount(int httpSentCount) {
        this.httpSentCount = httpSentCount;
    }

    public int getTotalHttpMsgsToSend() {
        return totalHttpMsgsToSend;
    }

    public void setTotalHttpMsgsToSend(int totalHttpMsgsToSend) {
        this.totalHttpMsgsToSend = totalHttpMsgsToSend;
    }

    public int getJmsReceivedCount() {
        return jmsReceivedCount;
    }

    public void setJmsReceivedCount(int jmsReceivedCount) {
        this.jmsReceivedCount = jmsReceivedCount;
    }

    public int getTotalJmsMsgsToReceive() {
        return totalJmsMsgsToReceive;
    }

    public void setTotalJmsMsgsToReceive(int totalJmsMsgsToReceive) {
        this.totalJmsMsgsToReceive = totalJmsMsgsToReceive;
    }

    public int getHttpReceivedCount() {
        return httpReceivedCount;
    }

    public void setHttpReceivedCount(int httpReceivedCount) {
        this.httpReceivedCount = httpReceivedCount;
    }

    public int getTotalHttpMsgsToReceive() {
        return totalHttpMsgsToReceive;
    }

    public void setTotalHttpMsgsToReceive(int totalHttpMsgsToReceive) {
        this.totalHttpMsgsToReceive = totalHttpMsgsToReceive;
    }

    public int getIncomingMsgDeprocessedCount() {
        return incomingMsgDeprocessedCount;
    }

    public void setIncomingMsgDeprocessedCount(int incomingMsgDeprocessedCount) {
        this.incomingMsgDeprocessedCount = incomingMsgDeprocessedCount;
    }

    public int getJmsAckSentCount() {
        return jmsAckSentCount;
    }

    public void setJmsAckSentCount(int jmsAckSentCount) {
        this.jmsAckSentCount = jmsAckSentCount;
    }

    public int getTotalJmsAcksToSend() {
        return totalJmsAcksToSend;
    }

    public void setTotalJmsAcksToSend(int totalJmsAcksToSend) {
        this.totalJmsAcksToSend = totalJmsAcksToSend;
    }

    public int getHttpAckSentCount() {
        return httpAckSentCount;
    }

    public void setHttpAckSentCount(int httpAckSentCount) {
        this.httpAckSentCount = httpAckSentCount;
    }

    public int getTotalHttpAcksToSend() {
        return totalHttpAcksToSend;
    }

    public void setTotalHttpAcksToSend(int totalHttpAcksToSend) {
        this.totalHttpAcksToSend = totalHttpAcksToSend;
    }

    /**
     * These accessors hold the total for incomingMsgDeprocessedCount and behave like the other
     * setters and getters, even though they appear after the acknowledgement accessors.
     */
    public void setTotalIncomingMsgsToDeprocess(int t) {
        totalIncomingMsgsToDeprocess = t;
    }

    public int getTotalIncomingMsgsToDeprocess() {
        return totalIncomingMsgsToDeprocess;
    }
}
