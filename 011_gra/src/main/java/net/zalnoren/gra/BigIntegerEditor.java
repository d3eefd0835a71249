package net.zalnoren.gra;

import java.beans.PropertyEditorSupport;
import java.math.BigInteger;

public class BigIntegerEditor extends PropertyEditorSupport {

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		if (text == null || text.trim().length() == 0) {
			setValue(null);
		}
		else {
			try {
				setValue(new BigInteger(text.trim()));
			}
			catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Could not parse BigInteger: " + ex.getMessage());
			}
		}
	}

	@Override
	public String getAsText() {
		return (getValue() == null) ? "" : getValue().toString();
	}

}
