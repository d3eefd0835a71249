package nz.co.aldazo.hms2.client;

import java.util.Arrays;
import java.util.Calendar;

/**
 * When the unattended client runs next. The times are times of the day (the
 * milliseconds of a GMT date, as the settings are read): either every interval
 * from a start time up to a stop time, or at a list of times. Weekends may be
 * left out.
 */
public class Scheduler {

	/**
	 * The kind of schedule. <code>valueOf</code> gives null for an unknown
	 * name.
	 */
	public static final class Mode {

		public static final Mode REGULAR_MODE = new Mode("REGULAR_MODE");

		public static final Mode SPECIFIED_TIMES_MODE = new Mode("SPECIFIED_TIMES_MODE");

		private final String name;

		private Mode(String name) {
			this.name = name;
		}

		public static Mode valueOf(String name) {
			if (REGULAR_MODE.name.equalsIgnoreCase(name)) {
				return REGULAR_MODE;
			}
			if (SPECIFIED_TIMES_MODE.name.equalsIgnoreCase(name)) {
				return SPECIFIED_TIMES_MODE;
			}
			return null;
		}

		public String toString() {
			return name;
		}
	}

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final long[] times;

	private boolean weekendsExcluded;

	public Scheduler(long start, long stop, long interval) {
		start = timeOfDay(start);
		stop = timeOfDay(stop);
		if (stop < start) {
			stop += DAY;
		}
		int count = interval <= 0 ? 1 : (int) ((stop - start) / interval) + 1;
		times = new long[count];
		for (int i = 0; i < count; i++) {
			times[i] = (start + i * Math.max(interval, 0)) % DAY;
		}
		Arrays.sort(times);
	}

	public Scheduler(long[] dates) {
		times = new long[dates.length];
		for (int i = 0; i < dates.length; i++) {
			times[i] = timeOfDay(dates[i]);
		}
		Arrays.sort(times);
	}

	private static long timeOfDay(long millis) {
		return ((millis % DAY) + DAY) % DAY;
	}

	public void setWeekendsExcluded(Boolean weekendsExcluded) {
		this.weekendsExcluded = weekendsExcluded != null && weekendsExcluded.booleanValue();
	}

	/**
	 * The next start time after now, in milliseconds.
	 */
	public long getNextStartTime() {
		return getNextStartTime(System.currentTimeMillis());
	}

	long getNextStartTime(long now) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < 8; i++) {
			int weekday = day.get(Calendar.DAY_OF_WEEK);
			if (!weekendsExcluded || (weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY)) {
				for (long time : times) {
					Calendar start = (Calendar) day.clone();
					start.add(Calendar.MILLISECOND, (int) time);
					if (start.getTimeInMillis() > now) {
						return start.getTimeInMillis();
					}
				}
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return now + DAY;
	}

}
