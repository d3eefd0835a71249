package net.zalnoren.gra;

import java.beans.PropertyEditorSupport;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates in the GRA format yyyyMMddHHmmss.
 */
public class DateEditor extends PropertyEditorSupport {

	private static final String FORMAT = "yyyyMMddHHmmss";

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		if (text == null || text.trim().length() == 0) {
			setValue(null);
		}
		else {
			try {
				setValue(new SimpleDateFormat(FORMAT).parse(text.trim()));
			}
			catch (ParseException ex) {
				throw new IllegalArgumentException("Could not parse Date: " + ex.getMessage());
			}
		}
	}

	@Override
	public String getAsText() {
		return (getValue() == null) ? "" : new SimpleDateFormat(FORMAT).format((Date) getValue());
	}

}
