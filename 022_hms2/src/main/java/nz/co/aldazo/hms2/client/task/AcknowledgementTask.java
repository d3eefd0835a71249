package nz.co.aldazo.hms2.client.task;

/**
 * Sends the acknowledgements that the deprocessing of a run put into the send
 * folders over the messaging connection, as the send task sends messages.
 */
public class AcknowledgementTask extends SendTask {

}
