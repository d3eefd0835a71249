package nz.co.zalnoren.hmsonline.web.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPException;

import nz.co.zalnoren.hmsonline.web.WebServicesHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This servlet interacts with a soap client and invokes a http service.
 *
 */
public class WebServicesServlet extends HttpServlet {

    private static final long serialVersionUID = 387268048955552297L;

    private static final Log LOGGER = LogFactory.getLog(WebServicesServlet.class);

    /**
     *
     * Process the "invoke" service from the soap message received and
     * forward it to the web services handler.
     *
     * @param request   the http servlet request.
     * @param response  the http servlet response.
     * @throws ServletException if problems were encountered in the execution of the servlet.
     * @throws IOException if I/O errors encountered while processing the servlet.
     */
    public void service(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException {
        try {
            long startTime = System.currentTimeMillis();
            LOGGER.debug("WebServicesServlet.invoke entering:" + startTime);

            //delegate all the processing to WebServicesHandler.
            new WebServicesHandler(request, response).handle();

            long end = System.currentTimeMillis();
            LOGGER.debug("WebServicesServlet.invoke leaving:" + end);
            LOGGER.debug("WebServicesServlet.invoke duration:" + (end - startTime));
        } catch (SOAPException ex) {
            throw new ServletException("An SOAP Exception occurred. "
                    + "Make sure you access this URL with a SOAP Client.", ex);
        }
    }



}
