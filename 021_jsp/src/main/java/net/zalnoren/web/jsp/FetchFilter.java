package net.zalnoren.web.jsp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class FetchFilter.
 */
public class FetchFilter implements Filter {


    /** The Constant PARAM_SOURCE_URL. */
    static final String PARAM_SOURCE_URL = "sourceUrl";

    /** The Constant PARAM_CHECK_TYPE_INTERVAL. */
    static final String PARAM_CHECK_TYPE_INTERVAL = "Interval";

    /** The Constant PARAM_CHECK_TYPE. */
    static final String PARAM_CHECK_TYPE = "checkType";

    /** The Constant log. */
    static final Logger log = LoggerFactory.getLogger(FetchFilter.class);

    /** The Constant OneDayInMilliseconds. */
    private static final long OneDayInMilliseconds = 1000L * 60 * 60 * 24;

    /** The check interval. */
    private long checkInterval = 0;
    
    /** The servlet context. */
    private ServletContext servletContext;
    
    /** The source location. */
    private URI sourceLocation;
    
    /** The base context file system path Uri. */
    private URI baseContextFileSystemPathUri;
    
    /** The check rule. */
    private CheckRule checkRule;


    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
        // Empty method body
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest sReq = (HttpServletRequest) request;
        HttpServletResponse sRes = (HttpServletResponse) response;

        String sourceFilename = servletContext.getRealPath(sReq.getRequestURI().substring(sReq.getContextPath().length()));
        File sourceFile = new File(sourceFilename);

        if (checkRule.check(sourceFile)) {
            fetchResource(sReq, sRes, sourceFile);
            if (sRes.isCommitted()) {
                return;
            }
        }

        try {
            if (sourceFilename.toLowerCase().endsWith("jsp")) {
                // read before the forward: Tomcat 5.5 copies the wrapper's null path info under it
                final String pathInfo = sReq.getPathInfo();
                HttpServletRequestWrapper srqw = new HttpServletRequestWrapper(sReq) {
                    @Override
                    public String getServletPath() {
                        String servletPath = pathInfo;
                        log.debug("request getServletPath string = " + servletPath);
                        return servletPath;
                    }
                    @Override
                    public String getPathInfo() {
                        return null;
                    }
                };
                RequestDispatcher namedDispatcher = servletContext.getNamedDispatcher("jsp");
                namedDispatcher.forward(srqw, response);
            } else {
                chain.doFilter(request, response);
            }
        } catch (IOException e) {
            throw e;
        } catch (ServletException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Fetch resource.
     *
     * @param request the request
     * @param response the response
     * @param sourceFile the source file
     * @throws ServletException the servlet exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void fetchResource(HttpServletRequest request, HttpServletResponse response, final File sourceFile) throws ServletException, IOException {
        File temp = File.createTempFile("fd-fetch", "tmp");
        final boolean sourceExists = sourceFile.exists();
        try {
            URI remoteSource = remoteUri(sourceFile);
            if (log.isDebugEnabled()) {
                log.debug(remoteSource + " -> " + sourceFile);
            }
            FileOutputStream fos = new FileOutputStream(temp);
            copyURLToFile(fos, remoteSource, request, response);
            FileUtils.forceMkdir(sourceFile.getParentFile());
            FileUtils.copyFile(temp, sourceFile);
        } catch (Exception e) {
            log.warn("Failed to retrieve remote source", e);
            if (!sourceExists) {
                sourceFile.delete();
                servletContext.getNamedDispatcher("formsDirectorDispatchServlet")
                        .forward(request, response);
            } else {
                FileUtils.touch(sourceFile);
            }
        }
        temp.delete();
    }

    /**
     * Includes the resource at <code>remoteSource</code> through the
     * "formsDirectorDispatchServlet" dispatcher as a GET request and writes
     * its body to <code>fos</code>, which is closed afterwards.
     *
     * @param fos the output stream
     * @param remoteSource the path of the resource to fetch
     * @param request the http servlet request
     * @param response the response
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws MalformedURLException the malformed URL exception
     * @throws ServletException if the fetched resource did not answer with status 200
     */
    private void copyURLToFile(OutputStream fos, URI remoteSource, HttpServletRequest request, HttpServletResponse response) throws IOException, MalformedURLException, ServletException {
        HttpServletRequestWrapper srqw = new HttpServletRequestWrapper(debugProxy(request)) {

            @Override
            public String getMethod() {
                return "GET";
            }
            @Override
            public String getPathInfo() {
                String pathInfo = remoteSource.getPath();
                log.debug("request pathInfo string = " + pathInfo);
                return pathInfo;
            }

            @Override
            public String getQueryString() {
                return "";
            }

            @Override
            public Enumeration getParameterNames() {
                return new Vector().elements();
            }

            @Override
            public String getHeader(String name) {
                String header = super.getHeader(name);
                log.debug("request getHeader " + name + " = " + header );
                return header;
            }
        };
        StatusTrackingResponse srsw = new StatusTrackingResponse(debugProxy(response));
        srsw.sos = new ServletOutputStream() {
            @Override
            public void write(int b) throws IOException {
                fos.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                fos.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                super.close();
                fos.close();
            }
        };

        servletContext.getNamedDispatcher("formsDirectorDispatchServlet")
                .include(srqw, srsw);
        srsw.sos.close();
        if (srsw.status != 200) {
            throw new ServletException("Fetched resource did not give OK status. status = " + srsw.status);
        }
    }

    /**
     * Debug proxy.
     *
     * @param request the request
     * @return the http servlet request
     */
    private HttpServletRequest debugProxy(HttpServletRequest request) {
        try {
            InvocationHandler ih = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    log.debug(method.getDeclaringClass().getName() + ":" + method.getName());
                    return method.invoke(request, args);
                }
            };
            return (HttpServletRequest) Proxy.newProxyInstance(this.getClass()
                            .getClassLoader(), new Class[]{HttpServletRequest.class}, ih);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Debug proxy.
     *
     * @param response the response
     * @return the http servlet response
     */
    private HttpServletResponse debugProxy(final HttpServletResponse response) {
        try {
            InvocationHandler ih = new InvocationHandler() {

                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    log.debug(method.getDeclaringClass().getName() + ":" + method.getName());
                    return method.invoke(response, args);
                }
            };
            return (HttpServletResponse) Proxy.newProxyInstance(this.getClass()
                            .getClassLoader(), new Class[]{HttpServletResponse.class}, ih);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Internal status response.
     */
    private static class StatusTrackingResponse extends HttpServletResponseWrapper {
        
        /** The status. */
        int status;
        
        /** The sos. */
        ServletOutputStream sos;

        /**
         * Instantiates a new status tracking response.
         *
         * @param response the response
         */
        StatusTrackingResponse(HttpServletResponse response) {
            super(response);
        }

        /* (non-Javadoc)
         * @see javax.servlet.http.HttpServletResponseWrapper#getOutputStream()
         */
        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            return sos;
        }

        /* (non-Javadoc)
         * @see javax.servlet.http.HttpServletResponseWrapper#setStatus(int)
         */
        @Override
        public void setStatus(int sc) {
            this.status = sc;
            super.setStatus(sc);
        }

        /* (non-Javadoc)
         * @see javax.servlet.http.HttpServletResponseWrapper#setStatus(int, java.lang.String)
         */
        @SuppressWarnings("deprecation")
        @Override
        public void setStatus(int sc, String sm) {
            this.status = sc;
            super.setStatus(sc, sm);
        }
    }

    /**
     * The Interface CheckRule.
     */
    interface CheckRule {
        
        /**
         * Check.
         *
         * @param obj the obj
         * @return true, if successful
         */
        boolean check(Object obj);
    }


    /**
     * Remote uri.
     *
     * @param sourceFile the source file
     * @return the uri
     * @throws MalformedURLException the malformed URL exception
     */
    private URI remoteUri(File sourceFile) throws MalformedURLException {
        URI rUri = baseContextFileSystemPathUri.relativize(sourceFile.toURI());
        return sourceLocation.resolve(rUri);
    }


    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        try {
            Class.forName("com.sun.tools.javac.Main");
        } catch (ClassNotFoundException e1) {
            throw new ServletException("JSP Compiler class javac.Main not located");
        }
        servletContext = fConfig.getServletContext();
        String checkType = fConfig.getInitParameter(PARAM_CHECK_TYPE);

        if (PARAM_CHECK_TYPE_INTERVAL.equalsIgnoreCase(checkType)) {
            checkRule = new CheckRule() {

                @Override
                public boolean check(Object obj) {
                    File sourceFile = (File) obj;
                    return !sourceFile.exists()
                            || new Date().getTime() - sourceFile.lastModified() > checkInterval;
                }
            };
        } else {
            checkRule = new CheckRule() {

                @Override
                public boolean check(Object obj) {
                    File sourceFile = (File) obj;
                    return !sourceFile.exists() || sourceFile.lastModified() < checkInterval;
                }
            };
        }
        try {
            checkInterval = Long.parseLong(fConfig.getInitParameter("checkInterval"));
        } catch (NumberFormatException e1) {
            checkInterval = OneDayInMilliseconds;
        }
        baseContextFileSystemPathUri = new File(servletContext.getRealPath("/")).toURI();
        try {
            sourceLocation = new URI(fConfig.getInitParameter(PARAM_SOURCE_URL));
        } catch (URISyntaxException e) {
            throw new ServletException(e);
        }
    }


    /**
     * Sneaky throw.
     *
     * @param <T> the generic type
     * @param t the t
     * @return the runtime exception
     * @throws T the t
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
