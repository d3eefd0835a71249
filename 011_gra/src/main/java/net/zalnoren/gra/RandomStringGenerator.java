/*
 * Contract for a source of generated strings, one per generate() call.
 */
package net.zalnoren.gra;

public interface RandomStringGenerator {

	String generate();

}
