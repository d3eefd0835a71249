package nz.co.zalnoren.hmsonline.web.sg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import nz.co.aldazo.hms2.FileUtils;

/** Example servlet to receive a soap message from an external client and
 * return the soap message without its attachments as the response. Any
 * attachments are stored in a folder.
 */
public class ReceiveSoapAttachmentServlet extends HttpServlet {

    private static final long serialVersionUID = 5948083286057650138L;
    private static MessageFactory msgFactory = null;
    private File archiveFolder;

    /** Init method to do one off initialisation.
     * @param config servlet config.
     * @throws ServletException if a servlet error than prevents the
     *  servlet from running occurs.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            // Create the message factory object.
            msgFactory = MessageFactory.newInstance();
            archiveFolder = FileUtils.getFixedPath("./receivedSOAP");
            if (!archiveFolder.exists()) archiveFolder.mkdir();
        } catch (SOAPException ex) {
            throw new ServletException("Unable to create message factory" + ex.getMessage());
        }
    }

    /**
     * Method invoked after servlet is unloaded.
     * */
    public void destroy() {

    }

    /**
     * Process the soap mesage.
     * @param request the servlet request
     * @param response the servlet response
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {

        try {
            // create a MimeHeaders and add the headers to the mime header
            // object.
            MimeHeaders headers = new MimeHeaders();

            // Add the appropriate headers here.
            Enumeration en = request.getHeaderNames();
            while (en.hasMoreElements()) {
                String headerName = (String) en.nextElement();
                String headerValue = request.getHeader(headerName);

                StringTokenizer tk = new StringTokenizer(headerValue,",");
                while (tk.hasMoreTokens()) {
                    headers.addHeader(headerName, tk.nextToken().trim());
                    System.out.println("Header " + headerName + ": " + headerValue);
                }
            }

            InputStream is = request.getInputStream();

            // create a message with the headers and the input stream.
            SOAPMessage msg = msgFactory.createMessage(headers, is);

            // get attachments

            Iterator iterator = msg.getAttachments();
            while (iterator.hasNext()) {
                AttachmentPart attachment = (AttachmentPart) iterator.next();

                String id = attachment.getContentId();
                String type = attachment.getContentType();
                System.out.print("Attachment " + id + " has content type " + type);

                // create a file name
                String parts[] = type.split("/");
                String fileExt = "";
                if (parts.length > 1 && !parts[1].equalsIgnoreCase("unknown")) {
                    fileExt = parts[1];
                }

                String name = id;
                if (fileExt.length() > 0) name = id+"."+fileExt;
                // keep the file inside the archive folder
                if (name != null) name = new File(name).getName();

                InputStream ais = attachment.getDataHandler().getInputStream();
                File attachmentFile = FileUtils.getFixedPath(archiveFolder, name);
	            FileOutputStream aos = new FileOutputStream(attachmentFile);
                // Dump the content of the attachment to disk
                byte[] buff = new byte[1024];
                int read = 0;
                while ((read = ais.read(buff,0,buff.length)) != -1) {
                    aos.write(buff, 0, read);
                }
                aos.flush();
                aos.close();

                if ("text/plain".equals(type)) {
                    Object content = attachment.getContent();
                    System.out.println("Attachment contains:\n" + content);
                }
            }

            // remove all the attachments and write out the soap message as the signature to a file.
            msg.removeAllAttachments();
            File signatureFile = FileUtils.getFixedPath(archiveFolder, "receivedSignedSoap.xml");
            FileOutputStream f = new FileOutputStream(signatureFile);
            msg.writeTo(f);
            f.close();
            System.out.println("Wrote signature to " + signatureFile.getCanonicalPath());


            // Write out the soap message as the http response.

            response.setContentType("text/xml");
            OutputStream out = response.getOutputStream();
            msg.writeTo(out);
            out.close();
        } catch (SOAPException ex) {
            System.out.println("POST failed " + ex.getMessage());
            ex.printStackTrace();
        } catch (IOException ex) {
            System.out.println("IOException occurred.");
            ex.printStackTrace();
        }
    }


    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String queryString = request.getQueryString();
        if (queryString == null || queryString.indexOf("browserTest") == -1) {
            processRequest(request, response);
        } else {
            PrintWriter out = response.getWriter();
            out.print("The server is running.");
            out.flush();
        }
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    public String getServletInfo() {
        return "Receive Soap Attachments Servlet";
    }

}
