package nz.co.aldazo.hms2;

/**
 * The program that runs on the profiles; named by the system setting {@link SystemProfile#APPLICATION}.
 */
public interface Application {

	void start() throws Exception;
}
