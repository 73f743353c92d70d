package com.quatelin.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date/time utility for converting date times to one of several known formats.
 * 
 *
 */
public class DateUtils {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
    
    /**
     * The system default zone.
     */
    private static final TimeZone DEFAULT_TIMEZONE = TimeZone.getDefault();
    /**
     * Holds every ID with zero raw offset, so a zero-offset result is accepted only for a real
     * GMT-like ID.
     */
    private static final ArrayList GMT_IDS =
            new ArrayList() {{
                addAll(Arrays.asList(TimeZone.getAvailableIDs(0)));
            }};
    
    public static String todayAt = "Today at";
    public static String yesterdayAt = "Yesterday at";
    public static String days = "days";
    public static String hours = "hours";
    public static String minutes = "minutes";
    public static String seconds = "seconds";
    public static String day = "day";
    public static String hour = "hour";
    public static String minute = "minute";
    public static String second = "second";
    public static String ago = "ago";

    /**
     * Parse time zone information given a date string value. If one cannot
     * be extracted, the default system time zone is returned.
     * 
     * @param dateTime
     * @return timeZone
     */
    public static TimeZone parseTimeZone(String dateTime) {
    	TimeZone tz;
    	try {
    		// Expects Date.toString() shape, where the zone is the second-to-last token.
    		String[] splitDate = dateTime.split(" ");
    		// check for a three letter time zone string
    		// Sat Aug 01 18:57:06 EDT 2015"
    		String id = splitDate[splitDate.length - 2];
    		// first check if time zone id can be parsed
    		tz = TimeZone.getTimeZone(id);
    		// check for zero offset value (GMT)
    		if (tz.getRawOffset() == 0) {
    			// guarantee equality
    			if (!GMT_IDS.contains(id))
    				throw new Exception();
    		}
    	} catch (Exception e) {
    		tz = Calendar.getInstance().getTimeZone();
    	}
    	return tz;
    }
    
    /**
     * Fields are short, so differences above 32767 days wrap.
     */
    public static class DateDifference {
		public short days = 0;
		public short hours = 0;
		public short minutes = 0;
		public short seconds = 0;
		public long milliseconds = 0;
		
		@Override
        public String toString() {
			if (days > 0) {
				// Plurals use the value > 1, so zero prints singular, e.g. "0 minute".
				return  days + " " + (days > 1 ? DateUtils.days : day) + " " +
						hours + " " + (hours > 1 ? DateUtils.hours : hour) + " " + 
						minutes + " " + (minutes > 1 ? DateUtils.minutes : minute);
			}
			else if (hours > 0) {
				return  hours + " " + (hours > 1 ? DateUtils.hours : hour) + " " + 
						minutes + " " + (minutes > 1 ? DateUtils.minutes : minute) + " " +
						seconds + " " + (seconds > 1 ? DateUtils.seconds : second);
			}
			else if (minutes > 0) {
				return  minutes + " " + (minutes > 1 ? DateUtils.minutes : minute) + " " +
						seconds + " " + (seconds > 1 ? DateUtils.seconds : second);
			}
			
			return  seconds + " " + (seconds > 1 ? DateUtils.seconds : second);
		}
	}
		
	//1 second = 1000 milliseconds
	//1 minute = 60 * 1000 milliseconds = 60000
	//1 hour = 60 * 60000 milliseconds = 3600000
	//1 day = 24 * 3600000 milliseconds = 86400000
    /**
     * Compute the difference between two date objects.
     * 
     * @param first
     * @param second
     * @return DateDifference
     */
	public static DateDifference getDateDifference(Date first, Date second) {
		DateDifference diff = new DateDifference();
		long time1 = first.getTime();
		long time2 = second.getTime();
		
		// ensure first time is in the past
		long register = 0;
		// Order is normalised, so the difference is never negative.
		if (time1 > time2) {
			time1 = second.getTime();
			time2 = first.getTime();
		}
		
		long diffTime = time2 - time1;
		// E.g. 90061001 ms gives 1 day, 1 hour, 1 minute, 1 second, 1 ms.
		register = diffTime / 86400000;
		diff.days = Long.valueOf(register).shortValue();
		diffTime = diffTime - (register * 86400000);
		
		register = diffTime / 3600000;
		diff.hours = Long.valueOf(register).shortValue();
		diffTime = diffTime - (register * 3600000);
		
		register = diffTime / 60000;
		diff.minutes = Long.valueOf(register).shortValue();
		diffTime = diffTime - (register * 60000);
		
		register = diffTime / 1000;
		diff.seconds = Long.valueOf(register).shortValue();
		diffTime = diffTime - (register * 1000);
		
		diff.milliseconds = diffTime;
		
		return diff;
	}
	
	
	private static boolean sameDay(Date a, Date b) {
		return a.getYear() == b.getYear() && a.getMonth() == b.getMonth() && a.getDate() == b.getDate();
	}
	
	public static String getNearestDateString(Date last) {
		Date now = new Date();
		if (sameDay(last, now)) {
			return todayAt + " " + dateFormat.format(last);
		}
		
		// Day 0 of a month is the last day of the month before.
		if (sameDay(last, new Date(now.getYear(), now.getMonth(), now.getDate() - 1))) {
			return yesterdayAt + " " + dateFormat.format(last);
		}
		
		// else return
		return last.toString();
	}
}
