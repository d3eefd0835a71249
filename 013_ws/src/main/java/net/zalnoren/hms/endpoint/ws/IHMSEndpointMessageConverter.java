package net.zalnoren.hms.endpoint.ws;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * Endpoint Message Converter Interface. This interface defines methods for
 * converting the MessageProxy object to EndpointRequestMessage and vice versa.
 */
public interface IHMSEndpointMessageConverter {

        /**
         * Convert to end point request message.
         * 
         * @param profile user profile.
         * @param proxy message proxy
         * @return endpoint request message
         * @throws ConversionToEndpointError
         */
        public IHMSEndpointRequestMessage convertToHMSEndPointRequestMessage(UserProfile profile,
                        MessageProxy proxy) throws ConversionToEndpointError;

        /**
         * Convert to end point response message.
         * 
         * @param profile user profile.
         * @param proxy message proxy
         * @return endpoint response message
         * @throws ConversionToEndpointError
         */
        public IHMSEndpointResponseMessage convertToHMSEndPointResponseMessage(UserProfile profile,
                        MessageProxy proxy) throws ConversionToEndpointError;

        /**
         * Convert to message proxy.
         * 
         * @param profile user profile.
         * @param request request message
         * @return message proxy
         * @throws InvalidMessageError
         * @throws ConversionToProxyError
         */
        public MessageProxy convertToHMSMessageProxy(UserProfile profile,
                        IHMSEndpointRequestMessage request) throws InvalidMessageError,
                        ConversionToProxyError;

        /**
         * Convert to message proxy.
         * 
         * @param profile user profile.
         * @param response response message
         * @return message proxy
         * @throws ConversionToProxyError
         */
        public MessageProxy convertToHMSMessageProxy(UserProfile profile,
                        IHMSEndpointResponseMessage response) throws ConversionToProxyError;

        /**
         * Compare header.
         * 
         * @param profile user profile.
         * @param request request message
         * @param proxy message proxy
         * @param connectionClient connection client
         * @throws InvalidMessageError
         * @throws CommunicationException
         * @throws ConnectionException
         */
        public void compareHeader(UserProfile profile, IHMSEndpointRequestMessage request,
                        MessageProxy proxy, ConnectionClient connectionClient)
                        throws InvalidMessageError, CommunicationException, ConnectionException;

}
