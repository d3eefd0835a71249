package net.zalnoren.common.utils;

/**
 * Maps account names of the .NET messaging system to plain account names; the HMS core's
 * {@link nz.co.aldazo.hms2.DotNetNaming} does the work.
 */
public class DotNetNaming extends nz.co.aldazo.hms2.DotNetNaming {
}
