/*
 * Event passed to progress listeners during a download, where bytes holds the size of one written
 * chunk, not a running total.
 */
package nz.co.aldazo.hms2.largefile;

import java.util.EventObject;

public class FileTranProgressingEvent extends EventObject {

    private static final long serialVersionUID = 4329530953607584505L;

    private long bytes;

    public FileTranProgressingEvent(Object source, long bytes) {
        super(source);
        this.bytes = bytes;
    }

    public long getBytes() {
        return bytes;
    }
}
