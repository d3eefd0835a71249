package net.zalnoren.common.queue;

import java.io.Serializable;

/**
 * A record that is put on a {@link FileQueue} and handed to a {@link LogDataHandler}.
 */
public interface LogData extends Serializable {
}
