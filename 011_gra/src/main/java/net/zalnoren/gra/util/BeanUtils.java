/*
 * Flattens a Java bean into a name=value query string for display, leaving out sensitive values.
 * The static block registers editors for certificate, CRL, CSR, date and big-integer types before
 * any lookup runs. setPropertyValues walks the bean's readable properties through java.beans
 * introspection. Each value whose type has an editor becomes text, and every other value is walked
 * again under a dotted prefix. toString then joins the collected pairs with '&'.
 */
package net.zalnoren.gra.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.zalnoren.gra.BigIntegerEditor;
import net.zalnoren.gra.DateEditor;
import net.zalnoren.gra.PKCS10CertificationRequestEditor;
import net.zalnoren.gra.X509CRLEditor;
import net.zalnoren.gra.X509CertificateEditor;

import org.bouncycastle.jce.PKCS10CertificationRequest;

public class BeanUtils {

	/**
	 * Lowercase suffixes checked against property names; a leaf value whose name ends in any of
	 * them is withheld.
	 */
	private static List sensitivePropertyList = new LinkedList();

	static {
		// Once an editor is registered, its type is printed as its own text instead of being
		// walked as a nested bean.
		PropertyEditorManager.registerEditor(Date.class, DateEditor.class);
		PropertyEditorManager.registerEditor(X509CRL.class,
				X509CRLEditor.class);
		PropertyEditorManager.registerEditor(X509Certificate.class,
				X509CertificateEditor.class);
		PropertyEditorManager.registerEditor(
				PKCS10CertificationRequest.class,
				PKCS10CertificationRequestEditor.class);
		PropertyEditorManager.registerEditor(BigInteger.class,
				BigIntegerEditor.class);

		sensitivePropertyList.add("otp");
		sensitivePropertyList.add("csr");
		sensitivePropertyList.add("certificate");
		sensitivePropertyList.add("crl");
		sensitivePropertyList.add("certificates");
		sensitivePropertyList.add("transactionid");
		sensitivePropertyList.add("cert");
		sensitivePropertyList.add("password");
	}

	/**
	 * Prints the java bean as a query string of its readable properties,
	 * leaving out sensitive ones.
	 *
	 * @param object
	 *            a java bean
	 * @return the properties as name=value pairs joined by '&amp;'.
	 */
	public static String toString(Object object) {
		// Keys are dotted property paths; a HashMap gives the pairs no defined output order.
		Map propertyValues = new HashMap();
		setPropertyValues(object, "", propertyValues);
		StringBuffer queryString = new StringBuffer();
		Iterator iter = propertyValues.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String name = (String) entry.getKey();
			String value = (String) entry.getValue();
			// Pairs with an empty name or value are dropped, so a bean whose values are all blank
			// or sensitive yields an empty string.
			if (name == null || name.length() == 0)
				continue;
			if (value == null || value.length() == 0)
				continue;
			// '&' goes only between pairs, e.g. a=1 then b=2 gives "a=1&b=2".
			if (queryString.toString().length() != 0) {
				queryString.append("&");
			}
			queryString.append(name);
			queryString.append("=");
			queryString.append(value);
		}
		return queryString.toString();
	}

	private static boolean isSensitiveProperty(String property) {
		// The match is a case-insensitive suffix test, so "userPassword" and "transactionId" both
		// match.
		String value = property.toLowerCase();
		for (Iterator iterator = sensitivePropertyList.iterator(); iterator
				.hasNext();) {
			String name = (String) iterator.next();

			if (value.endsWith(name))
				return true;
		}
		return false;
	}

	private static void setPropertyValues(Object object, String name,
			Map propertyValues) {

		Class clas = object.getClass();
		// Nested names join with a dot, e.g. property cn under subject becomes "subject.cn"; the
		// top level passes an empty prefix and gets none.
		if (!name.equals(""))
			name = name + ".";
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(clas);
			PropertyDescriptor[] descriptors = beanInfo
					.getPropertyDescriptors();
			for (int i = 0; i < descriptors.length; i++) {
				PropertyDescriptor descriptor = descriptors[i];

				if (descriptor.getName().equals("class")
						|| descriptor.getName().startsWith("hibernateLazy"))
					continue;

				String property = descriptor.getName();
				String newName = name + descriptor.getName();
				Class cls = descriptor.getPropertyType();
				Method method = descriptor.getReadMethod();

				try {
					// Any exception from the getter, the editor or the nested walk skips only this
					// property; a null nested value fails at getClass in the recursive call and
					// adds nothing.
					Object newObject = method.invoke(object);

					// Only leaf values face the sensitivity test, and the test sees the bare
					// property name, not the dotted path.
					if (foundPropertyEditor(cls)) {
						if (newObject != null
								&& !isSensitiveProperty(property)) {
							PropertyEditor propertyEditor = PropertyEditorManager
									.findEditor(cls);

							propertyEditor.setValue(newObject);
							String value = propertyEditor.getAsText();
							propertyValues.put(newName, value);
						}
					} else
						setPropertyValues(newObject, newName, propertyValues);

				} catch (Exception e) {

				}
			}
		} catch (Exception e) {

		}
	}

	private static boolean foundPropertyEditor(Class cls) {
		// findEditor also returns editors the platform supplies, such as those for String and
		// primitives, so those values print directly.
		PropertyEditor propertyEditor = PropertyEditorManager.findEditor(cls);
		return propertyEditor != null;
	}

}
