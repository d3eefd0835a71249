// Stand-in for the XSP library's XspVersion (not on Maven Central).
package au.gov.garvolia.xsp;

public enum XspVersion {
	V_2010
}
