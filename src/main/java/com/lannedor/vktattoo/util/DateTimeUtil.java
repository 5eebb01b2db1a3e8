package com.lannedor.vktattoo.util;

import android.text.format.DateUtils;

public class DateTimeUtil {

    /**
     * The time fifteen days before now, in millis; the Popular and Top streams start there.
     */
    public static long getFifteenDaysAgoMillis() {
        // DAY_IN_MILLIS is a long, so 15 × 86,400,000 = 1,296,000,000 ms is computed without int
        // overflow.
        return System.currentTimeMillis() - 15 * DateUtils.DAY_IN_MILLIS;
    }

    /**
     * A time in millis as text relative to now, e.g. "5 minutes ago".
     */
    public static String formatRelativeTime(long timeMillis) {
        // With minute resolution, spans under a minute are shown in minutes, not seconds.
        return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
