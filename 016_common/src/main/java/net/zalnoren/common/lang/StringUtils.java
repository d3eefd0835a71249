package net.zalnoren.common.lang;

/**
 * String helpers; commons-lang does the work.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
}
