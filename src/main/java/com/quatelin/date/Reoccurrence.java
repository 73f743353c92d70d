package com.quatelin.date;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Represents a class that describes an interval between two dates.
 */
public class Reoccurrence implements Serializable {

    /**
     * Serial version id
     */
    private static final long serialVersionUID = 4750192717624421982L;
    /**
     * The first date to occur and repeated after every interval
     */
    public Calendar first = null;

    /**
     * The interval represented in miliseconds
     */
    public long interval = -1;

    /**
     * The number of total occurrences
     */
    public long occurrences = -1;

    /**
     * Default constructor
     */
    public Reoccurrence() {
        super();
    }

    /**
     * Stores the interval in milliseconds computed from num units of the given kind; occurrences
     * and first stay at their defaults.
     */
    public Reoccurrence(Interval interval, long num) {
        super();
        setInterval(interval, num);
    }

    /**
     * Converts num units to milliseconds. MONTHS counts 30 days and YEARS 365 days, so 1 MONTHS is
     * 2592000000 ms. The products are plain long arithmetic and wrap silently if num is very
     * large.
     */
    public void setInterval(Interval i, long num) {
        switch (i) {
            case MS:
                interval = num;
                break;
            case SECONDS:
                interval = num * 1000;
                break;
            case MINUTES:
                interval = (num * 1000) * 60;
                break;
            case HOURS:
                interval = ((num * 1000) * 60) * 60;
                break;
            case DAYS:
                interval = (((num * 1000) * 60) * 60) * 24;
                break;
            case WEEKS:
                interval = ((((num * 1000) * 60) * 60) * 24) * 7;
                break;
            case MONTHS:
                interval = ((((num * 1000) * 60) * 60) * 24) * 30;
                break;
            case YEARS:
                interval = ((((num * 1000) * 60) * 60) * 24) * 365;
                break;
        }
    }

    /**
     * Units accepted by setInterval; each constant selects one multiplier chain.
     */
    public enum Interval {
        MS, SECONDS, MINUTES, HOURS, DAYS, WEEKS, MONTHS, YEARS
    }

}
