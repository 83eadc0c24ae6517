package com.ixlatra.o2o.ta.handleorders;

public class ScheduleCourseUtils {
    // Compares in whole minutes; duration is given in hours
    public static boolean isBeyondTimeRange(final long startTime, final long endTime, final int duration) {
        // Ending exactly at endTime is allowed; only later ends count as beyond.
        long s = startTime / 60 / 1000 + duration * 60;
        long e = endTime / 60 / 1000;
        return s - e > 0;
    }

}
