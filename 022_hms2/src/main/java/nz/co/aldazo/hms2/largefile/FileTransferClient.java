/*
 * Talks to a large file server over HTTP or HTTPS: it logs on with a form post, uploads files,
 * resumes downloads into a local file and commits a download with another form post. Every network
 * call goes through one HttpSender held in a field. Form posts create that sender on first use and
 * keep it, each download builds a fresh one, and uploads need one to exist already. A logon
 * response can replace the upload path that later uploads post to. Proxy, timeout and key store
 * settings are read when a sender is built, so they must be set before then.
 */
package nz.co.aldazo.hms2.largefile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.EventListenerList;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.task.AbstractTask;
import nz.co.aldazo.hms2.httpclient.HttpException;
import nz.co.aldazo.hms2.httpclient.HttpResponse;
import nz.co.aldazo.hms2.httpclient.HttpSender;
import nz.co.aldazo.hms2.security.SSLKeyStoreManager;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

public class FileTransferClient {
    /**
     * Upload path used until a logon page announces another one.
     */
    private static final String defaultRequestPath;

    /**
     * Both timeouts are handed to each new HttpSender, so changing them has no effect on a sender
     * already built.
     */
    private int connectionTimeout = 60000;
    private int soTimeout = 60000;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;
    /**
     * Used only for HTTPS, to open the client key store through SSLKeyStoreManager, so it must be
     * set along with passphrase before the first HTTPS call.
     */
    private String ediAccount;
    private char[] passphrase;
    /**
     * Checked once per chunk, and once true, downloads stop early and leave a partial file that
     * the next download resumes from. It is never reset here.
     */
    private boolean cancelDownloading;
    private HttpSender httpSender;
    private EventListenerList listeners = new EventListenerList();
    private String requestPath;

    // When set, the form and download loops stop after their first pass.
    public static boolean stateFlag;

    /**
     * Messages and form field names, looked up by index throughout, so reordering the array
     * changes which text every call uses.
     */
    private static final String[] strings;

    static {
        defaultRequestPath = "/upload";

        strings = new String[] {
                "Not logged on to the large file server",
                " failed with status ",
                ": ",
                "bytes=",
                "The download of ",
                ", content type ",
                "Could not reach the large file server",
                ": ",
                "The large file server sent no content, status ",
                "https",
                "proxy.host",
                "proxy.enabled",
                "proxy.user",
                "proxy.port",
                "No proxy user",
                "proxy.password",
                "No proxy password",
                "http://localhost/download",
                "The download failed",
                "The download finished",
                "passphrase",
                "mailbox",
                "download.dat",
                "Invalid large file server address",
                "The large file server address is missing",
                "Could not log on to the large file server ",
                "",
                "password",
                "The HMS name is missing",
                "mailbox",
                "The password is missing",
                "hms",
                "commit",
                "The product is missing",
                "product",
                "action",
                "The mailbox is missing",
                "The password is missing",
                "product",
                "password",
                "action=\"" };
    }

    public FileTransferClient() {
        requestPath = defaultRequestPath;
        // Proxy settings come from the system profile only when proxy.enabled reads as true.
        // Boolean.valueOf treats null or any other text as false, which leaves the proxy host null
        // and the port zero.
        String useProxy = SystemProfile.getProfileSetting(strings[11]);

        if (Boolean.valueOf(useProxy).booleanValue()) {
            proxyHost = SystemProfile.getProfileSetting(strings[10]);
            // proxy.port must be present and numeric, otherwise parseInt throws and construction
            // fails.
            proxyPort = Integer.parseInt(SystemProfile.getProfileSetting(strings[13]));
            proxyUser = SystemProfile.getProfileSetting(strings[12]);

            // A missing proxy user or password becomes an empty string, so a sender built later
            // never gets null for them.
            if (proxyUser == null) {
                Debug.debug(strings[14]);
                proxyUser = "";
            }

            proxyPassword = SystemProfile.getProfileSetting(strings[15]);

            if (proxyPassword == null) {
                Debug.debug(strings[16]);
                proxyPassword = "";
            }
        }
    }

    /**
     * Takes the proxy values as given, without the profile lookup or the null-to-empty replacement
     * done by the default constructor.
     */
    public FileTransferClient(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
        requestPath = defaultRequestPath;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    public void addFileTranProgressingListener(FileTranProgressingListener listener) {
        listeners.addListener(listener);
    }

    public void removeFileTranProgressingListener(FileTranProgressingListener listener) {
        listeners.removeListener(listener);
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setCancelDownloading(boolean cancel) {
        this.cancelDownloading = cancel;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getEdiAccount() {
        return ediAccount;
    }

    public void setEdiAccount(String ediAccount) {
        this.ediAccount = ediAccount;
    }

    public char[] getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(char[] passphrase) {
        this.passphrase = passphrase;
    }

    /**
     * Posts the formMap entries as form fields to url and returns the server response. URI,
     * security and I/O failures are rethrown as HttpException.
     */
    public HttpResponse postForm(String url, Map formMap) throws HttpException {
        boolean flag = stateFlag;

        if ((url == null) || (url.length() == 0))
            throw new HttpException(strings[24]);
        else {
            try {
                URI address = new URI(url);
                KeyStore keyStore = null;
                KeyStore trustStore = null;
                // Stays empty, and both stores stay null, for plain HTTP.
                char[] storePass = new char[0];

                // For HTTPS the client key store is opened from ediAccount and passphrase, so both
                // must be set beforehand.
                if (address.getScheme().equalsIgnoreCase(strings[9])) {
                    SSLKeyStoreManager manager = SSLKeyStoreManager.getInstance();
                    keyStore = manager.getUserSignatureKeyStore(ediAccount, passphrase);
                    storePass = manager.getSSLKeyStorePass().toCharArray();
                    trustStore = manager.getTrustStore();
                }

                // The sender is built only once. After that only the path of url is used, and the
                // scheme, host, port, proxy and timeouts of the first sender are kept.
                if (httpSender == null)
                    httpSender = new HttpSender(address.getScheme(), address.getHost(), address.getPort(),
                            getProxyHost(), getProxyPort(), getProxyUser(), getProxyPassword(),
                            connectionTimeout, soTimeout,
                            keyStore, storePass, trustStore, false);

                List parameters = new ArrayList();
                Iterator keys = formMap.keySet().iterator();
                NameValuePair valuePair;
                String key;

                while (keys.hasNext()) {
                    key = (String) keys.next();
                    // Keys and values must be Strings, otherwise the casts throw
                    // ClassCastException. HashMap gives no fixed field order.
                    valuePair = new NameValuePair(key, (String) formMap.get(key));
                    parameters.add(valuePair);

                    if (flag) {
                        AbstractTask.wsConverterCount++;
                        break;
                    }
                }

                NameValuePair[] formData = (NameValuePair[]) parameters.toArray(new NameValuePair[0]);
                HttpResponse response = httpSender.postForm(address.getPath(), formData);

                // Runs after every successful post, so a logon page can change the path that
                // sendFiles uses.
                captureRequestPath(response);
                return response;
            } catch (URIException x) {
                throw new HttpException(strings[23], x);
            } catch (GeneralSecurityException x) {
                throw new HttpException(strings[6], x);
            } catch (nz.co.aldazo.hms2.exception.SecurityException x) {
                throw new HttpException(strings[6], x);
            } catch (IOException x) {
                throw new HttpException(strings[6], x);
            }
        }
    }

    /**
     * Checks that address, hms, mailbox and password are non-empty before posting. Product is not
     * checked and may be null, and unlike in commitDownload, values made only of spaces pass.
     */
    public HttpResponse login(String address, String hms, String mailboxId, String password, String product) throws HttpException {
        if ((address == null) || (address.length() == 0))
            throw new HttpException(strings[24]);
        else if ((hms == null) || (hms.length() == 0))
            throw new HttpException(strings[28]);
        else if ((mailboxId == null) || (mailboxId.length() == 0))
            throw new HttpException(strings[36]);
        else if ((password == null) || (password.length() == 0))
            throw new HttpException(strings[37]);

        Map formMap = new HashMap();
        formMap.put(strings[31], hms);
        formMap.put(strings[29], mailboxId);
        formMap.put(strings[39], password);
        formMap.put(strings[38], product);

        return postForm(address, formMap);
    }

    // Takes the upload path announced in the login page, when present.
    private void captureRequestPath(HttpResponse response) {
        // Only a 200 response is searched, so any other status leaves requestPath unchanged.
        if (response.getStatusCode() == 200) {
            String content = response.getContent();
            int index = content.indexOf(strings[40]);

            if (index != -1) {
                // Skips the eight characters of the marker action=". For example, content <form
                // action="/up/7"> gives /up/7"> here and /up/7 after cutting at the next quote.
                // The 8 must match the marker length.
                content = content.substring(index + 8);
                setRequestPath(content.substring(0, content.indexOf("\"")));
            }
        }
    }

    /**
     * Uploads to requestPath on the sender left by an earlier postForm, login or download. If
     * there is no sender yet, it fails before any network access.
     */
    public HttpResponse sendFiles(File[] files) throws HttpException {
        if (httpSender == null)
            throw new HttpException(strings[0]);

        return httpSender.fileUpload(requestPath, files);
    }

    public HttpResponse easySend(String address, String hms, String mailboxId, String password, String product, File[] files)
            throws HttpException {
        HttpResponse response = login(address, hms, mailboxId, password, product);

        // A failed logon returns the server's response instead of throwing, so callers must check
        // the status themselves.
        if (response.getStatusCode() != 200) {
            String msg = strings[25] + hms;

            if (Debug.isDebugMode(this))
                Debug.debug(msg);

            return response;
        } else
            return sendFiles(files);
    }

    /**
     * new URL throws MalformedURLException, which is an IOException, for a bad address before any
     * file is touched.
     */
    public void downloadFile(String url, File file) throws IOException, HttpException {
        downloadFile(new URL(url), file);
    }

    /**
     * Downloads url into file and resumes from the file's current length when the file already
     * exists.
     */
    public void downloadFile(URL url, File file) throws HttpException {
        boolean flag = stateFlag;

        long off = 0;
        FileOutputStream outFile = null;
        InputStream inStream = null;
        long amountRead = 0;

        if (file.exists() && file.isFile()) {
            FileInputStream fileStream = null;

            try {
                // The file is opened only to see that it is readable. If that fails, off stays
                // zero and the download starts over, overwriting the file.
                fileStream = new FileInputStream(file);
                off = file.length();
            } catch (Exception x) {
                off = 0;
            } finally {
                try {
                    if (fileStream != null)
                        fileStream.close();

                    fileStream = null;
                } catch (Exception x) {
                }
            }
        }

        amountRead += off;

        try {
            String range = null;

            // For example, a 5000-byte partial file requests bytes=5000- and is opened for
            // appending, while a missing or empty file is created or truncated.
            if (off > 0) {
                range = strings[3] + off + "-";
                outFile = new FileOutputStream(file.getAbsolutePath(), true);
            } else {
                outFile = new FileOutputStream(file);
            }

            String url2 = url.getProtocol();
            KeyStore keyStore = null;
            KeyStore trustStore = null;
            char[] storePass = new char[0];

            if (url2.equalsIgnoreCase(strings[9])) {
                SSLKeyStoreManager manager = SSLKeyStoreManager.getInstance();

                keyStore = manager.getUserSignatureKeyStore(ediAccount, passphrase);
                storePass = manager.getSSLKeyStorePass().toCharArray();
                trustStore = manager.getTrustStore();
            }

            // Unlike postForm, every download replaces the shared sender, so a later sendFiles or
            // postForm uses this download host's sender.
            httpSender = new HttpSender(url.getProtocol(), url.getHost(), url.getPort(), getProxyHost(),
                    getProxyPort(), getProxyUser(), getProxyPassword(), connectionTimeout, soTimeout,
                    keyStore, storePass, trustStore, false);
            String strUrl = url.toString();
            HttpResponse response = httpSender.download(url.toString(), range);

            // Any 2xx status counts as success, and other statuses throw with the status and body
            // in the message.
            if ((response.getStatusCode() >= 200) && (response.getStatusCode() < 300)) {
                inStream = response.getContentStream();

                if (inStream == null)
                    throw new HttpException(strings[8]
                            + response.getStatusCode() + strings[5]
                            + response.getContentType() + strings[7] + response.getContent());
                inStream = new BufferedInputStream(inStream);

                // A 200 answer to a range request means the server sent the whole file. The
                // appended file is therefore reopened truncated, so the first off bytes are not
                // written twice, while a 206 keeps appending.
                if (range != null && response.getStatusCode() == 200) {
                    outFile.close();
                    outFile = new FileOutputStream(file);
                }

                byte[] buf = new byte[1024];

                int readCount = inStream.read(buf);

                while (readCount != -1) {
                    // Cancelling is checked after a read and before the write, so the chunk just
                    // read is dropped and the file holds only whole written chunks.
                    if (cancelDownloading)
                        break;

                    outFile.write(buf, 0, readCount);

                    // Flushing each chunk keeps the file length equal to the bytes received, and a
                    // later resumed call uses that length as its range start.
                    outFile.flush();
                    amountRead += readCount;
                    off += readCount;

                    EventListener[] ls = listeners.getEventListeners();

                    if (ls.length > 0) {
                        // The event carries this chunk's size, at most 1024, so listeners must add
                        // the sizes up themselves.
                        FileTranProgressingEvent evt = new FileTranProgressingEvent(this, readCount);

                        for (int i = 0; i < ls.length; i++) {
                            ((FileTranProgressingListener) ls[i]).onFileTransferProgressing(evt);

                            if (flag)
                                break;
                        }
                    }

                    readCount = inStream.read(buf);

                    if (flag)
                        break;
                }

            } else
                throw new HttpException(strings[4] + strUrl + strings[1] +
                        response.getStatusCode() + strings[2] + response.getContent());
        } catch (GeneralSecurityException x) {
            // Security and I/O failures, including write errors, all surface as the same "could
            // not reach" HttpException.
            throw new HttpException(strings[6], x);
        } catch (nz.co.aldazo.hms2.exception.SecurityException x) {
            throw new HttpException(strings[6], x);
        } catch (IOException x) {
            throw new HttpException(strings[6], x);
        } finally {
            // Both streams are closed on every exit path, and any partial file stays on disk so a
            // later call can resume it.
            if (inStream != null) {
                try {
                    inStream.close();
                    inStream = null;
                } catch (IOException x) {
                }
            }

            if (outFile != null) {
                try {
                    outFile.close();
                    outFile = null;
                } catch (IOException x) {
                }
            }
        }
    }

    /**
     * Posts hms, mailbox, password and product together with action=commit. Every field is checked
     * after trimming, so values made only of spaces are refused.
     */
    public HttpResponse commitDownload(String address, String hms, String mailboxId, String password, String product)
            throws HttpException {
        boolean flag = stateFlag;

        if ((address == null) || (address.trim().length() == 0))
            throw new HttpException(strings[24]);
        else if ((hms == null) || (hms.trim().length() == 0))
            throw new HttpException(strings[28]);
        else if ((mailboxId == null) || (mailboxId.trim().length() == 0))
            throw new HttpException(strings[36]);
        else if ((password == null) || (password.trim().length() == 0))
            throw new HttpException(strings[30]);
        else if ((product == null) || (product.trim().length() == 0))
            throw new HttpException(strings[33]);

        Map formMap = new HashMap();
        formMap.put(strings[31], hms);
        formMap.put(strings[29], mailboxId);
        formMap.put(strings[27], password);
        formMap.put(strings[34], product);
        formMap.put(strings[35], strings[32]);

        HttpResponse res = postForm(address, formMap);

        if (AbstractTask.wsConverterCount != 0)
            stateFlag = !flag;

        return res;
    }

    /**
     * Does nothing when no sender has been built yet.
     */
    public void closeConnection() {
        if (httpSender != null)
            httpSender.closeConnection();
    }

    public static void main(String[] args) {
        runDefaultDownload();
    }

    /**
     * Runs a fixed download from a local address, with a set account, passphrase and output file.
     * It prints a success or failure line, plus a stack trace on failure, instead of throwing.
     */
    private static void runDefaultDownload() {
        FileTransferClient fileTransferClient = new FileTransferClient();

        try {
            String link = strings[17];
            fileTransferClient.setEdiAccount(strings[21]);
            fileTransferClient.setPassphrase(strings[20].toCharArray());
            fileTransferClient.downloadFile(link, FileUtils.getFixedPath(strings[22]));
            System.out.println(strings[19]);
        } catch (Exception x) {
            System.out.println(strings[18]);
            x.printStackTrace();
        }
    }
}
