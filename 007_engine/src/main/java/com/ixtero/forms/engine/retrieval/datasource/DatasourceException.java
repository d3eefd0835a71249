package com.ixtero.forms.engine.retrieval.datasource;

import com.ixtero.forms.api.CombinedMessageException;

/**
 * Exception to be thrown at runtime when loading or executing a datasource.
 */
public class DatasourceException extends CombinedMessageException {

    /**
     * Creates new instance of the datasource exception.
     */
    public DatasourceException(final String message) {
        super(message);
    }

    /**
     * Creates new instance of the datasource exception.
     */
    public DatasourceException(final String message, final Throwable rootException) {
        super(message, rootException);
    }

}
