/*
 * Parses a format string into a positive NumberPattern and an optional negative one, split at
 * unescaped semicolons, and keeps one double that both patterns read and write. matchesString sets
 * that number from text, the setters set it directly, and getStringValue formats it with whichever
 * pattern suits its sign.
 */
package com.aldazo.symphonia3;

/**
 * Value which stores a positive or negative number differently
 * for output purposes, by using a <code>NumberPattern</code>.
 *
 * @see NumberPattern
 */
final class DualFormatValue implements ValueAccessor {

	DualFormatValue(String fmt) {

		source = fmt;
		positive = null;
		negative = null;

		String temp = source;

		if (!temp.equals("")) {

			int ret;
			int from = 0;

			/*
			* do not match escaped semicolons in the format string
			* pattern |(^|[^\])(\\)*;| is functionally identical to this
			*/
			do {
				ret = temp.indexOf(';', from);

				if (ret != -1) {
					/* handle escaping */
					int count = 0;
					for (int i = ret - 1; i >= 0 && temp.charAt(i) == '\\'; i--, count++) ;
					if (count % 2 == 0) break;
					from = ret + 1;
				}
			} while (ret != -1);

			String pattern;
			if (ret != -1) {
				pattern = temp.substring(0, ret);
				temp = temp.substring(ret + 1);
			} else {
				pattern = temp;
				temp = "";
			}

			positive = new NumberPattern(pattern);
		}

		// Only the text up to the next unescaped semicolon becomes the negative pattern; for
		// 0;(0);x it is (0) and x is dropped.
		if (!temp.equals("")) {

			int ret;
			int from = 0;

			do {
				ret = temp.indexOf(';', from);

				if (ret != -1) {
					/* handle escaping */
					int count = 0;
					for (int i = ret - 1; i >= 0 && temp.charAt(i) == '\\'; i--, count++) ;
					if (count % 2 == 0) break;
					from = ret + 1;
				}
			} while (ret != -1);

			if (ret != -1) {
				temp = temp.substring(0, ret);
			}
			negative = new NumberPattern(temp);
		}
	}

	public final boolean matchesString(String v) {

		if (positive.matchesString(v)) {
			this.number = positive.getDoubleValue();
			return true;
		} else {
			if (negative != null && negative.matchesString(v)) {
				this.number = -negative.getDoubleValue();
				return true;
			} else {
				return false;
			}
		}
	}

	public final void setIntValue(int v) {
		this.setDoubleValue((double) v);
	}

	public final void setDoubleValue(double v) {
		number = v;
	}

	public final String getStringValue() {

		// A negative number is formatted as its magnitude through the negative pattern, so -3 is
		// passed as 3; without a negative pattern, the positive one gets the signed value.
		if (negative != null && this.number < 0) {
			negative.setDoubleValue(-this.number);
			return negative.getStringValue();
		} else {
			positive.setDoubleValue(this.number);
			return positive.getStringValue();
		}
	}

	public final int getIntValue() {
		return (int) number;
	}

	public final double getDoubleValue() { return number; }

	public final boolean equalsString(String v) { return matchesString(v); }

	private String source;
	private NumberPattern negative;
	private NumberPattern positive;
	private double number;
}
