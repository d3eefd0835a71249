package net.zalnoren.forms.lightweight.xstream;

import java.io.InputStream;

import com.thoughtworks.xstream.XStream;

/**
 * Turns the requests and responses exchanged with the FDS into XML and back.
 */
public class XStreamUtils {

	private static final XStream xstream = new XStream();
	static {
		xstream.allowTypesByWildcard(new String[] { "net.zalnoren.**" });
	}

	public static String toXML(Object object) {
		return xstream.toXML(object);
	}

	public static Object fromXML(InputStream in) {
		return xstream.fromXML(in);
	}
}
