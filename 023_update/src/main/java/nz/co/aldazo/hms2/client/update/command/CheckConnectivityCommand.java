package nz.co.aldazo.hms2.client.update.command;

import java.io.IOException;
import java.security.GeneralSecurityException;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.NetworkConnectionManager;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.connection.ConnectivityChecker;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.exception.ConnectivityException;
import nz.co.aldazo.hms2.exception.GlobalConnectivityProfileException;
import nz.co.aldazo.hms2.exception.GlobalProfileException;
import nz.co.aldazo.hms2.exception.GlobalServerResponseErrorException;
import nz.co.aldazo.hms2.exception.NestedProfileException;
import nz.co.aldazo.hms2.exception.UserNotFoundException;

import org.apache.commons.lang.StringUtils;

/**
 * Command implementation to check the connection to a GPS.
 * <p>
 * The network connection is opened through
 * {@link NetworkConnectionManager#openConnection()} before
 * {@link ConnectivityChecker#checkConnectivity()} is called and closed through
 * {@link NetworkConnectionManager#closeConnection()} afterwards.
 */
public class CheckConnectivityCommand extends AbstractCommand {

    /**
     * Identifier for serialization.
     */
    private static final long serialVersionUID = -1879909901739534052L;

    /**
     * Instance to utilise when carrying out the connectivity check.
     */
    private transient ConnectivityChecker connectivityChecker;

    /**
     * Empty constructor; creates the default command parameters.
     */
    public CheckConnectivityCommand() {
        super();

        commandParameters = createNewCommandParameters();
    }

    /**
     * Construct a new instance with specified parameters.
     * <p>
     * The first parameter is the GPS URL to use, the second the flag passed to
     * {@link ConnectivityChecker#setOverrideGpsUrl(boolean)} and the third the
     * list of default GPS URLs.
     *
     * @param parameters the parameter values.
     * @param newLabel passed on when populating the parameters.
     * @throws CommandException if there is a problem with the parameters.
     */
    public CheckConnectivityCommand(String[] parameters, String newLabel) throws CommandException {
        this();

        populateCommandParameters(parameters, newLabel);
    }

    /**
     * Accessor to retrieve the connectivity checker used by this command.
     *
     * @return the current connectivity checker.
     */
    public ConnectivityChecker getConnectivityChecker() {
        return connectivityChecker;
    }

    /**
     * Mutator to set the connectivity checker for this command.
     *
     * @param newChecker the checker to use.
     */
    public void setConnectivityChecker(ConnectivityChecker newChecker) {
        connectivityChecker = newChecker;
    }

    /**
     * Method to execute the connectivity check.
     *
     * @throws CommandException if there is a problem.
     */
    @Override
    public void execute() throws CommandException {

        validateParameters();

        String gpsUrl = commandParameters[0].getValue();
        boolean overrideDefaultUrls = new Boolean(commandParameters[1].getValue()).booleanValue();
        String[] defaultUrlList = StringUtils.split(commandParameters[2].getValue(), UpdateUtils.PROPERTY_VALUE_SEPARATOR);

        try {

            NetworkConnectionManager.openConnection();

        } catch (Exception e) {

            throw new CommandException(strings[4] +
                                       e.getLocalizedMessage(),
                                       e);
        }

        try {

            // instantiate a new connectivity checker
            connectivityChecker = new ConnectivityChecker(gpsUrl);
            connectivityChecker.setOverrideGpsUrl(overrideDefaultUrls);
            connectivityChecker.setDefaultGpsUrls(defaultUrlList);

            // attempt a connection to the server
            connectivityChecker.checkConnectivity();

            if (connectivityChecker.getLastReachableGpsUrl() != null) {

                // store the last reachable GPS URL in the system profile
                SystemProfile.setProfileSetting(strings[3],
                                              connectivityChecker.getLastReachableGpsUrl().toString());
            }

        } catch (IOException e) {

            throw new CommandException(strings[4] +
                                       e.getLocalizedMessage(),
                                       e);

        } catch (GeneralSecurityException e) {

            throw new CommandException(strings[4] +
                                   e.getLocalizedMessage(),
                                   e);

        } catch (nz.co.aldazo.hms2.exception.SecurityException e) {

            throw new CommandException(strings[4] +
                                   e.getLocalizedMessage(),
                                   e);

        } catch (GlobalConnectivityProfileException e) {

            throw new CommandException(strings[4] +
                                   e.getLocalizedMessage(),
                                   e);

        } catch (GlobalServerResponseErrorException e) {

            throw new CommandException(strings[4] +
                                  e.getLocalizedMessage(),
                                  e);

        } catch (UserNotFoundException e) {

            throw new CommandException(strings[4] +
                                    e.getLocalizedMessage(),
                                    e);

        } catch (ConnectivityException e) {

            StringBuffer sBuffer = new StringBuffer(strings[5]);
            sBuffer.append(e.getServerUri());
            sBuffer.append(strings[1]);
            sBuffer.append(e.getConnectionType());
            sBuffer.append(")");

            throw new CommandException(sBuffer.toString(), e);

        } catch (GlobalProfileException e) {

            StringBuffer sBuffer = new StringBuffer(strings[0]);
            if (e instanceof NestedProfileException) {

                sBuffer.append(((NestedProfileException)e).getAllMessages()).append("\n");

                if (CommandParameter.executionFlag != 0) {

                   sBuffer.append(e.getLocalizedMessage()).append("\n");
                }

            } else {

                sBuffer.append(e.getLocalizedMessage()).append("\n");
            }

            throw new CommandException(sBuffer.toString(), e);

        } finally {

            try {

                NetworkConnectionManager.closeConnection();

            } catch (Exception e) {

                if (Debug.isDebugMode(this)) {

                    Debug.debug(strings[2], e);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return strings[9];
    }

    /**
     * Nothing to undo for this command.
     */
    @Override
    public void undo() throws CommandException {
        // NOOP
    }

    /**
     * Sanity check the command parameters from the constructor.
     *
     * @throws CommandException if there is a problem with the parameters.
     */
    @Override
    public void validateParameters() throws CommandException {

        if (StringUtils.isBlank(commandParameters[0].getValue())) {

            throw new CommandException(strings[8]);
        }

        if (StringUtils.equalsIgnoreCase(strings[7], commandParameters[1].getValue())
                && StringUtils.isBlank(commandParameters[2].getValue())) {

            throw new CommandException(strings[6]);
        }
    }

    @Override
    public int getNumberOfParametersExpected() {
        return 3;
    }

    @Override
    protected CommandParameter[] createNewCommandParameters() {
        CommandParameter[] newCommandParameters = new CommandParameter[getNumberOfParametersExpected()];
        newCommandParameters[0] = new CommandParameter(strings[13], null);
        newCommandParameters[1] = new CommandParameter(strings[10],
                                                        new String[] {strings[11],
                                                                                strings[7]});
        newCommandParameters[2] = new CommandParameter(strings[12], null);

        return newCommandParameters;
    }

    /**
     * Message table.
     */
    private static final String[] strings;
    static {
        strings = new String[] {
            "Could not read the connectivity profile: ",
            " (",
            "Could not close the network connection",
            "gps.url",
            "Connectivity check failed: ",
            "Could not reach ",
            "CheckConnectivity: default GPS URLs are needed when they override",
            "true",
            "CheckConnectivity: the GPS URL is empty",
            "CheckConnectivity",
            "OverrideDefaultUrls",
            "false",
            "DefaultGpsUrls",
            "GpsUrl" };
    }
}
