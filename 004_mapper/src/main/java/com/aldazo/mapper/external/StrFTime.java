package com.aldazo.mapper.external;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * C-library strftime formatting of dates for the standard functions.
 */
final class StrFTime
{
	private StrFTime()
	{
	}

	/** The current date and time in the locale's form (%c). */
	static String strftime()
	{
		return strftime(new Date(), "%c");
	}

	static String strftime(String format)
	{
		return strftime(new Date(), format);
	}

	static String strftime(Date date, String format)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < format.length(); i++)
		{
			char c = format.charAt(i);
			if (c != '%' || i + 1 >= format.length())
			{
				out.append(c);
				continue;
			}
			c = format.charAt(++i);
			if (c == '#' && i + 1 < format.length())
				c = format.charAt(++i);
			switch (c)
			{
			case 'a': out.append(fmt(date, "EEE")); break;
			case 'A': out.append(fmt(date, "EEEE")); break;
			case 'b': out.append(fmt(date, "MMM")); break;
			case 'B': out.append(fmt(date, "MMMM")); break;
			case 'c': out.append(fmt(date, "EEE MMM dd HH:mm:ss yyyy")); break;
			case 'd': out.append(fmt(date, "dd")); break;
			case 'H': out.append(fmt(date, "HH")); break;
			case 'I': out.append(fmt(date, "hh")); break;
			case 'j': out.append(fmt(date, "DDD")); break;
			case 'm': out.append(fmt(date, "MM")); break;
			case 'M': out.append(fmt(date, "mm")); break;
			case 'p': out.append(fmt(date, "a")); break;
			case 'S': out.append(fmt(date, "ss")); break;
			case 'U': out.append(pad((cal.get(Calendar.DAY_OF_YEAR) + 6 - (cal.get(Calendar.DAY_OF_WEEK) - 1)) / 7)); break;
			case 'w': out.append(cal.get(Calendar.DAY_OF_WEEK) - 1); break;
			case 'W': out.append(pad((cal.get(Calendar.DAY_OF_YEAR) + 6 - (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) / 7)); break;
			case 'x': out.append(fmt(date, "MM/dd/yy")); break;
			case 'X': out.append(fmt(date, "HH:mm:ss")); break;
			case 'y': out.append(fmt(date, "yy")); break;
			case 'Y': out.append(fmt(date, "yyyy")); break;
			case 'z': case 'Z': out.append(fmt(date, "z")); break;
			case '%': out.append('%'); break;
			default: out.append('%').append(c);
			}
		}
		return out.toString();
	}

	private static String fmt(Date date, String pattern)
	{
		return new SimpleDateFormat(pattern).format(date);
	}

	private static String pad(int n)
	{
		return n < 10 ? "0" + n : String.valueOf(n);
	}
}
