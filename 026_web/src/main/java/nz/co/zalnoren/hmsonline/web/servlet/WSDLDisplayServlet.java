package nz.co.zalnoren.hmsonline.web.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.XMLProfile;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Support for the root web services page.
 * This class provides info on using the services advertised and gives links for the wsdl directly.
 */
public class WSDLDisplayServlet extends HttpServlet {
    private static final long serialVersionUID = 5852569549168340036L;

    private static final String SEPARATOR = ";";

    private ArrayList wsdlPaths = new ArrayList();

    /**
     * @param config the configuration of the servlet.
     * @throws javax.servlet.ServletException if the init fails.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        OnlineProfile profile = OnlineProfile.getInstance();
        String wsdlDirName = profile.getProfileSetting("wsdl.dirname");
        if (wsdlDirName != null && wsdlDirName.length() > 0) {
            StringTokenizer st = new StringTokenizer(wsdlDirName, SEPARATOR);
            while (st.hasMoreTokens()) {
                String wsdlDir = Environment.getHmsonlineBase() + File.separator + st.nextToken();
                wsdlPaths.add(wsdlDir);
            }

        } else {
            String wsdlDir = Environment.getHmsonlineBase() + File.separator + "wsdl";
            wsdlPaths.add(wsdlDir);
        }

    }

    /**
     * Print out a WSDL, a schema file or the service list page.
     *
     * @param request  the http servlet request.
     * @param response the http servlet response
     * @throws ServletException is there is an error during the servlet execution.
     * @throws IOException      is there is an I/O error.
     */
    public void service(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException {
        String requestURI = request.getRequestURI();
        String queryString = request.getQueryString();
        response.setContentType("text/html;charset=UTF-8");
        StringBuffer pathInfo = new StringBuffer();
        pathInfo.append(requestURI);

        //wsdl
        if (queryString != null && queryString.equalsIgnoreCase("wsdl")) {
            //extrapath
            int start = requestURI.lastIndexOf('/');
            if (start >= 0) {
                for (int no = 0; no < wsdlPaths.size(); no++) {
                    String fileName = (String) wsdlPaths.get(no) + requestURI.substring(start);
                    fileName += ".wsdl";
                    File temp = FileUtils.getFixedPath(fileName);
                    if (temp.exists() && temp.canRead()) {
                        displayWSDL(fileName, response);
                        return;
                    }
                }
            }
        } else {
            if (requestURI.endsWith("/xml/hms_config.xml")) {
                displayXMLProfile(response);
                return;
            } else if (requestURI.endsWith("/xml/hms-1.4.xsd")) {
                displayXMLProfileSchema(response);
                return;
            } else if (requestURI.endsWith(".xsd")) {
                String absPath = "";
                File xsdFile = null;
                for (int no = 0; no < wsdlPaths.size(); no++) {
                    absPath = (String) wsdlPaths.get(no);
                    String resourceName = requestURI;
                    int start = requestURI.lastIndexOf('/');
                    if (start >= 0) {
                        absPath += requestURI.substring(start);
                    } else {
                        if (resourceName.startsWith("\\")) {
                            absPath += resourceName;
                        } else {
                            absPath += File.separator + resourceName;
                        }
                    }
                    File tempFile = FileUtils.getFixedPath(absPath);
                    if (tempFile.exists() && tempFile.isFile() && tempFile.canRead()) {
                        xsdFile = tempFile;
                        break;
                    }
                }
                if (xsdFile != null && xsdFile.exists()) {
                    FileInputStream fis = new FileInputStream(xsdFile);
                    FileUtils.transfer(fis, response.getOutputStream());
                } else {
                    String errorMessage = "<html><body>"
                            + "Unable to find page " + StringEscapeUtils.escapeHtml(requestURI) + "."
                            + "</body></html>";
                    response.getOutputStream().write(errorMessage.getBytes());
                    response.setStatus(404);
                }
                return;
            }
        }
        //otherwise, print service list page.
        response.getOutputStream().print(getServiceListPage());
    }

    /**
     * @param response shows the <code>HTMLFormDirector</code> configuration XML page.
     * @throws java.io.IOException if there is an I/O error.
     */
    private void displayXMLProfile(HttpServletResponse response)
            throws IOException {
        File file = XMLProfile.getFile();
        if (file.exists() && !file.isDirectory()) {
            FileInputStream fis = new FileInputStream(file);
            FileUtils.transfer(fis, response.getOutputStream());
            return;
        }
        String errorMessage = "<html><body>"
                + "Unable to find page hms_config.xml."
                + "</body></html>";
        response.getOutputStream().write(errorMessage.getBytes());
        response.setStatus(404);

    }

    /**
     * @param response shows the <code>HTMLFormDirector</code> configuration XML schema page.
     * @throws java.io.IOException if there is an I/O error.
     */
    private void displayXMLProfileSchema(HttpServletResponse response)
            throws IOException {
        File file = XMLProfile.getFile();
        file = FileUtils.getFixedPath(file.getParent(), "hms-1.4.xsd");
        if (file.exists() && !file.isDirectory()) {
            FileInputStream fis = new FileInputStream(file);
            FileUtils.transfer(fis, response.getOutputStream());
            return;
        }
        String errorMessage = "<html><body>"
                + "Unable to find page hms-1.4.xsd."
                + "</body></html>";
        response.getOutputStream().write(errorMessage.getBytes());
        response.setStatus(404);
    }


    /**
     * This method prints out the requested WSDL file.
     *
     * @param fileName the WSDL file name to retrieve.
     * @param response the http servlet response.
     * @throws IOException if there is an I/O error.
     */
    private void displayWSDL(String fileName, HttpServletResponse response)
            throws IOException {
        String hostname;
        try {
            InetAddress inet = InetAddress.getLocalHost();
            hostname = inet.getHostName();
        } catch (UnknownHostException ex) {
            hostname = "localhost";
        }
        int port = getPort(fileName);

        String fileData = FileUtils.readString(FileUtils.getFixedPath(fileName));
        if (fileData.length() != 0) {
            MessageFormat form = new MessageFormat(fileData);
            String wsdl = form.format(new Object[]{hostname, port + ""});
            response.getWriter().print(wsdl);
        } else {
            response.getOutputStream().print(getServiceListPage());
        }
    }

    /**
     * This method returns the port to be used in the WSDL file from
     * the server profile.
     *
     * @param fileName the WSDL file name to open.
     * @return the port to be used.
     */
    private int getPort(String fileName) {
        int port;
        if (fileName.toLowerCase().endsWith("formsession.wsdl")) {
            //5088
            try {
                port = Integer.parseInt(OnlineProfile.getInstance()
                        .getProfileSetting("formsdirector.port"));
                if (port <= 0) {
                    port = 5088;
                }
            } catch (NumberFormatException ex) {
                port = 5088;
            }
        } else {
            //8080
            try {
                port = Integer.parseInt(OnlineProfile.getInstance()
                        .getProfileSetting("server.port"));
                if (port <= 0) {
                    port = 8080;
                }
            } catch (NumberFormatException ex) {
                port = 8080;
            }
        }
        return port;
    }


    /**
     * @return a page with available services and links to their WSDLs.
     * @throws IOException if there is an I/O error.
     */
    private String getServiceListPage() throws IOException {
        URL[] wsdlURLs = findWsdls();
        StringBuffer sb = new StringBuffer();
        if (wsdlURLs.length == 0) {
            sb.append("<html><body>No web services were found.</body></html>");
            return sb.toString();
        }

        sb.append("<html><body>\n");
        sb.append("<h2>Here are the Web Services we provide:</h2>\n");
        sb.append("<ul>\n");

        for (int i = 0; i < wsdlURLs.length; i++) {
            String serviceFilename = wsdlURLs[i].getFile();
            int index = serviceFilename.lastIndexOf(File.separatorChar);
            if (index != -1) {
                serviceFilename = serviceFilename.substring(index + 1);
            }
            int nameIndex = serviceFilename.indexOf('.');
            String servicename;
            if (nameIndex != -1) {
                servicename = serviceFilename.substring(0, nameIndex);
            } else {
                servicename = serviceFilename;
            }
            sb.append("<li>");
            sb.append(servicename);
            sb.append(" <a href=\"/wsdl/");
            sb.append(servicename);
            sb.append("?wsdl\"><i>(wsdl)</i></a></li>\n");
        }
        sb.append("</ul>\n<p>");
        sb.append("<h2>Other HMS Interface Files we provide:</h2>\n");
        sb.append("<ul>\n");
        sb.append("<li>");
        sb.append("hms_config.xml");
        sb.append(" <a href=\"/xml/hms_config.xml\"><i>(xml)</i></a></li>\n");
        sb.append("</ul>\n");

        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * This method locates all the WSDLs available from this server.
     *
     * @return an array of URLs for each WSDL found.
     */
    private URL[] findWsdls() {
        ArrayList sortWSDL = new ArrayList();
        Map filesTable = new Hashtable();

        for (int no = 0; no < wsdlPaths.size(); no++) {
            File directory = FileUtils.getFixedPath((String) wsdlPaths.get(no));
            if (directory.isDirectory() && directory.exists() && directory.canRead()) {
                File[] files = directory.listFiles();
                for (int x = 0; x < files.length; x++) {
                    if (files[x].getAbsolutePath().endsWith(".wsdl")) {
                        sortWSDL.add(files[x].getName());
                        filesTable.put(files[x].getName(), files[x]);
                    }
                }
            }
        }

        Collections.sort(sortWSDL, new WsdlNameComparator());
        ArrayList list = new ArrayList();
        for (int no = 0; no < sortWSDL.size(); no++) {
            File filenames = (File) filesTable.get((String) sortWSDL.get(no));

            File file = FileUtils.getFixedPath(filenames.getAbsolutePath());
            try {
                URL url = new URL("file", null, file.getCanonicalPath());
                list.add(url);
            } catch (IOException ex) {
            }
        }
        return (URL[]) (URL[]) list.toArray(new URL[list.size()]);
    }

    class WsdlNameComparator implements Comparator {
        /**
         * @param obj1 the first object to compare with.
         * @param obj2 the second object to compare.
         * @return the case-insensitive comparison of the two names.
         */
        public int compare(Object obj1, Object obj2) {
            String str1 = (String) obj1;
            String str2 = (String) obj2;
            return str1.compareToIgnoreCase(str2);
        }
    }
}
