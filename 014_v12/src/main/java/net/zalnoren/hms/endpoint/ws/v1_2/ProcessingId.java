/*
 * JAXB enum of processing codes D, P and T, each written as its name; fromValue rejects unknown
 * text with IllegalArgumentException.
 */
package net.zalnoren.hms.endpoint.ws.v1_2;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProcessingId")
@XmlEnum
public enum ProcessingId {

    D,
    P,
    T;

    public String value() {
        return name();
    }

    public static ProcessingId fromValue(String v) {
        return valueOf(v);
    }

}
