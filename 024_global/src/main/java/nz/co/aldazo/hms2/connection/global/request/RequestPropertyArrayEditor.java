package nz.co.aldazo.hms2.connection.global.request;

import java.beans.PropertyEditorSupport;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * Property editor that converts between a URL encoded, comma delimited string and an array value.
 **/
public class RequestPropertyArrayEditor extends PropertyEditorSupport {

    /**
     * Sets the property value by parsing a given String.
     * 
     * @param s
     *            the URL encoded, comma delimited text to split into a <code>String</code> array.
     * @exception java.lang.IllegalArgumentException
     *                Thrown when the value cannot be decoded.
     **/
    @Override
    public void setAsText(String s) throws IllegalArgumentException {
        try {
            s = URLDecoder.decode(s, "UTF-8");
            StringTokenizer st = new StringTokenizer(s, ",");
            RequestProperty[] tempArr = new RequestProperty[st.countTokens()];
            for (int i = 0; i < tempArr.length; i++) {
                tempArr[i] = new RequestProperty(st.nextToken());
            }
            setValue(tempArr);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unable to decode the string '" + s + "': " + e.toString());
        }
    }

    /**
     * @return The value as text, therefore transform an array a RequestProperty data into a comma delimited decomposed string.
     **/
    @Override
    public String getAsText() {
        try {
            if (getValue() == null) {
                return null;
            }
            RequestProperty[] input = (RequestProperty[]) getValue();
            if (input.length == 0) {
                return null;
            }
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < input.length; i++) {
                if (input[i] != null && input[i].getValue() != null && input[i].getValue().trim().length() != 0) {
                    if (s.toString().length() != 0) {
                        s.append(",");
                    }
                    s.append(input[i].getValue().trim());
                }
            }
            return URLEncoder.encode(s.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unable to encode the value '" + getValue() + "': " + e.toString());
        }
    }
}
