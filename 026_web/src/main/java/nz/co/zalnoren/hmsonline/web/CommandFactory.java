/*
 * Maps the command name in a request's ZalnorenCommand element to a shared Command handler. A
 * lazily created singleton holds a HashMap filled once in the constructor, so every caller of
 * newInstance gets the same handler objects, and each handler is reused across requests.
 * createCommand lowercases the requested name before lookup, so the registered keys match
 * regardless of case. Missing or unregistered names raise CommandException, which EndPointService
 * turns into a SOAP fault.
 */
package nz.co.zalnoren.hmsonline.web;

import java.util.HashMap;
import java.util.Map;

import nz.co.zalnoren.hmsonline.web.bean.ZalnorenCommand;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.exception.CommandException;

public final class CommandFactory {

    /**
     * The names are lowercase because createCommand lowercases the incoming name before lookup;
     * only some of them are registered in the constructor.
     */
    public static final String OPEN_CONNECTION_COMMAND = "openconnection";
    public static final String CLOSE_CONNECTION_COMMAND = "closeconnection";
    public static final String LOGON_COMMAND = "logon";
    public static final String LOGOFF_COMMAND = "logoff";
    public static final String RUN_COMMAND = "runhms";
    public static final String BATCH_SEND_COMMAND = "batchsend";
    public static final String REALTIME_SEND_COMMAND = "send";
    public static final String TRANSACT_COMMAND = "transact";
    public static final String PREPROCESS_COMMAND = "preprocess";
    public static final String BAD_REQUEST = "Bad_request";
    public static final String RECEIVE_COMMAND = "receive";
    public static final String GET_MESSAGE_COUNT_COMMAND = "getmessagecount";

    private static CommandFactory instance = null;

    /**
     * Raw map from lowercase command name to Command instance; it is written only in the
     * constructor and only read afterwards.
     */
    private Map commands;

    private CommandFactory() {
        this.commands = new HashMap();
        
        commands.put(RUN_COMMAND, new RunHMSCommand());
        commands.put(OPEN_CONNECTION_COMMAND, new OpenConnectionCommand());
        commands.put(CLOSE_CONNECTION_COMMAND, new CloseConnectionCommand());
        commands.put(REALTIME_SEND_COMMAND, new RealtimeSendCommand());
        commands.put(RECEIVE_COMMAND, new ReceiveCommand());
        // getmessagecount gets its own ReceiveCommand instance, so both names reach the same
        // handler type.
        commands.put(GET_MESSAGE_COUNT_COMMAND, new ReceiveCommand());
    }

    /**
     * Despite its name, this returns the one shared factory. It is built on the first call under a
     * class lock, with a second null check so that concurrent first callers don't each build one.
     */
    public static CommandFactory newInstance() {
        if (instance == null) {
            synchronized (CommandFactory.class) {
                if (instance == null) {
                    instance = new CommandFactory();
                }
            }
        }
        return instance;
    }

    public Command createCommand( ZalnorenOnlineMessage onlineMessage)
             throws CommandException {
        Parameters.checkNullPointer(onlineMessage, ZalnorenOnlineMessage.class, "onlineMessage");

        ZalnorenCommand commandElem = onlineMessage.getZalnorenCommand();
        if (commandElem == null) {
            throw new CommandException("No ZalnoRenCommand element found in the request.");
        }

        // Example: "RunHMS" is lowercased to "runhms" and returns the RunHMSCommand. A null or
        // empty name falls to the final else.
        String name = commandElem.getCommand();
        if ( name != null && name.length() != 0 ) {
            Command command = (Command) commands.get(name.toLowerCase());
            //if command is not found, trying again based on ZalnorenMessage.deliveryMode.
            if (command == null && name.equalsIgnoreCase("Send") && onlineMessage.getZalnorenMessage() != null) {
                String deliveryMode = onlineMessage.getZalnorenMessage().getDeliveryMode();
                if (deliveryMode != null && deliveryMode.equalsIgnoreCase("RealTime")) {
                    command = (Command) commands.get(REALTIME_SEND_COMMAND);
                }
            }
            if ( command == null ) {
                throw new CommandException("Requested Command " + name + " does not exist, or has not been activated.");
            }
            return command;
        } else {
            throw new CommandException("No command issued in the request.");
        }
    }
}
