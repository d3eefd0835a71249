/*
 * Integer codes for three user groups, numbered from zero.
 */
package net.zalnoren.gra;

public final class UserGroupConstants {

	public static final int END_USER = 0;
	public static final int RA_USER = 1;
	public static final int GRA_LEGACY_COMPONENT = 2;

}
