package nz.co.zalnoren.hmsonline.web.jms;

import nz.co.aldazo.hms2.NetworkConnectionManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientBackgroundOperation {
    private static int networkConnectionOpenCount = 0;
    private static final Log LOG = LogFactory.getLog(ClientBackgroundOperation.class);
    private static ClientBackgroundOperation instance = null;

    /**
     * Gets an instance of this singleton object.
     * @return An instance of this singleton object.
     */
    public static ClientBackgroundOperation getInstance() {

        if( instance == null ) {
            synchronized (ClientBackgroundOperation.class) {
                if( instance == null ) {
                    instance = new ClientBackgroundOperation();
                }
            }
        }

        return instance;
    }

    /**
     * Opens a connection to the network.  If an error occurs while opening
     * the connection, this method will return 'false'.
     * @return 'true' if a connection was established; otherwise, 'false'.
     */
    public static boolean openNetworkConnection() {

        if( networkConnectionOpenCount == 0 ) {
            try {

                NetworkConnectionManager.openConnection();
                networkConnectionOpenCount++;

            } catch (Exception exception) {

                LOG.error("An error occurred while trying to open a connection to the network.", exception);

            }
        } else {
            networkConnectionOpenCount++;
        }

        return networkConnectionOpenCount > 0;

    }

    /**
     * Closes the connection to the network.  If there are no connectors that
     * are open then the connection is closed.
     */
    public static void closeNetworkConnection() {

        if(networkConnectionOpenCount > 0 ) {
            networkConnectionOpenCount--;
        }

        if( networkConnectionOpenCount <= 0 ) {
            try {

                NetworkConnectionManager.closeConnection();
                networkConnectionOpenCount=0;

            } catch (Exception exception) {

                LOG.error("An error occurred while trying to close a connection to the network.", exception);

            }
        }

    }
}
