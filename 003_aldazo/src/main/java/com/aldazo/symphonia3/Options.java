package com.aldazo.symphonia3;

/**
 * Groups options together.
 */
final class Options {

	boolean option1; boolean option2; boolean option3;
	boolean option4; boolean option5;

	Options() {
		option1 = option2 = option3 = option4 = option5 = false;
	}
}
