package nz.co.aldazo.hms2.client.update.command;

import java.io.Serializable;

/**
 * The <code>CommandParameter</code>class is used to declare the parameter for
 * the <code>Command</code>. It has name and a set of predefined values. and
 * user input value. If whole update process is only running in automatic mode,
 * user does not need input any value for parameter.
 * 
 * 
 */
public class CommandParameter implements Serializable {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID =
        5198932604894873456L;

    private String name;

    private String[] predefineValues;
    
    private String value;
    
    /**
     * Flag read by {@link CommandRunner}; zero by default.
     */
    public static int executionFlag;

    /**
     * Construct a CommandParameter object with the parameter name and a set of
     * predefined values.
     * 
     * @param name
     *            the paramater name
     * @param predefineValues
     *            a set of predefined values for the parameter
     */
    public CommandParameter(final String name, 
    		final String[] predefineValues) {

        this.name = name;
        this.predefineValues = predefineValues;

    }

    /**
     * Return the name of the paramter.
     * 
     * @return the name of the paramter
     */
    public String getName() {

        return this.name;

    }

    /**
     * Return a set of predefined values for the parameter.
     * 
     * @return a set of predefined values for the parameter.
     */
    public String[] getPredefineValues() {

        return this.predefineValues;

    }

    /**
     * Set the user inputted value of the parameter.
     * 
     * @param value
     *            the value of the parameter
     */
    public void setValue(final String value) {

        this.value = value;

    }

    /**
     * Return the user inputted value of the parameter.
     * 
     * @return the user inputted value of the parameter
     */
    public String getValue() {

        return this.value;

    }

}
