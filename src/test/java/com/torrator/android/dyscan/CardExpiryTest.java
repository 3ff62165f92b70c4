/*
 * Checks CardExpiry's valid flag for the month range, full MM/dd/yy dates, how far back and ahead
 * an expiry may fall, and dashes as separators. Every date comes from monthsAhead, so each case is
 * relative to today and holds on whatever day the tests run.
 */
package com.torrator.android.dyscan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardExpiryTest {
    private static boolean valid(String text) {
        return new CardExpiry(text, null).valid;
    }

    /**
     * Moves the calendar this many months from now, then sets the day to the 1st or to that
     * month's last day. For example, with lastDay set and a target of February in a leap year,
     * "MM/dd/yy" yields a day of 29.
     */
    private static String monthsAhead(int months, String pattern, boolean lastDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, months);
        calendar.set(Calendar.DAY_OF_MONTH, lastDay ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    @Test
    public void monthMustBeOneToTwelve() {
        String year = monthsAhead(24, "yy", false);
        assertTrue(valid("12/" + year));
        assertFalse(valid("13/" + year));
        assertFalse(valid("00/" + year));
    }

    @Test
    public void fullDateMustBeLastDayOfMonth() {
        assertTrue(valid(monthsAhead(24, "MM/dd/yy", true)));
        assertFalse(valid(monthsAhead(24, "MM/dd/yy", false)));
    }

    @Test
    public void expiryMustFallWithinEightYears() {
        // The current month counts and one month back fails; seven years ahead passes and nine
        // years ahead fails.
        assertTrue(valid(monthsAhead(0, "MM/yy", false)));
        assertTrue(valid(monthsAhead(7 * 12, "MM/yy", false)));
        assertFalse(valid(monthsAhead(-1, "MM/yy", false)));
        assertFalse(valid(monthsAhead(9 * 12, "MM/yy", false)));
    }

    @Test
    public void dashesReadAsSlashes() {
        assertTrue(valid(monthsAhead(24, "MM-yy", false)));
    }
}
