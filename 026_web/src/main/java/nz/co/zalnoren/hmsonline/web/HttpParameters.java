package nz.co.zalnoren.hmsonline.web;

import java.util.ArrayList;

import javax.servlet.http.Cookie;

import nz.co.zalnoren.hmsonline.misc.NameValuePair;

/**
 * The HTTP side of an online message: the session id and secure flag of the request,
 * and the cookies and headers to send back with the response.
 */
public class HttpParameters {

    private String sessionId;

    private boolean secure;

    private ArrayList cookies = new ArrayList();

    private ArrayList headers = new ArrayList();

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void addCookie(Cookie cookie) {
        cookies.add(cookie);
    }

    public ArrayList getCookies() {
        return cookies;
    }

    public void addHeader(String name, String value) {
        headers.add(new NameValuePair(name, value));
    }

    public ArrayList getHeaders() {
        return headers;
    }
}
