/*
 * Pipe step that always fails: doExecute ignores the incoming message and throws a
 * PipeExecutionException with a message built once at class load.
 */
package net.zalnoren.forms.lightweight.pipeline.pms.medtech;

import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.pipeline.ConditionalPipe;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;

public class SaveDataPipe extends ConditionalPipe {
    private static final long serialVersionUID = 8010296138493572306L;
    private static final String errorMessage;

    @Override
    public QuantumMessage doExecute(QuantumMessage message) throws PipeExecutionException {
        throw new PipeExecutionException(errorMessage);
    }

    static {
        // each char is XORed with a key cycling by position
        int[] key = { 49, 28, 32, 16, 30, 60, 9 };
        char[] source = "".toCharArray();
        for (int i = 0; i < source.length; i++) {
            source[i] = (char) (source[i] ^ key[i % key.length]);
        }
        // The result is interned so every failure shares one pooled string.
        errorMessage = new String(source).intern();
    }
}
