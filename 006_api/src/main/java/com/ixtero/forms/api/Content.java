package com.ixtero.forms.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Content handled by the forms engine: a form, a submission, a reply. */
public interface Content {

	public InputStream getStream() throws IOException;

	public void writeToStream(OutputStream ostream) throws IOException;
}
