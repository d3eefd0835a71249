/*
 * Adapts RequestProperty to the JavaBeans PropertyEditor contract: incoming text is wrapped in a
 * new RequestProperty, and the held value is read back as its toString form, URL-encoded as UTF-8.
 */
package nz.co.aldazo.hms2.connection.global.request;

import java.beans.PropertyEditorSupport;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestPropertyEditor extends PropertyEditorSupport
{
    /** Converts a String to a RequestProperty. */
    @Override
	public void setAsText(String text) throws IllegalArgumentException
    {
        // Null or whitespace-only text is ignored, so the previously held value stays in place
        // rather than being cleared.
        if (text != null && text.trim().length() != 0)
        {
            setValue(new RequestProperty(text));
        }
    }

    /** Gets the property value as text. */
    @Override
	public String getAsText()
    {
        try
        {
            return getValue() == null || getValue().toString() == null ? null : URLEncoder.encode(getValue().toString(),
                    "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException("Unable to encode the value '" + getValue() + "': " + e.toString());
        }
    }

}
