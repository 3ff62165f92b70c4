/*
 * Parses a recognized expiry string into a Date and marks it valid when the card's end falls
 * between now and eight years ahead. MM/yy is accepted, and MM/dd/yy only when the day is the last
 * of its month. The constructor picks the pattern by text length, checks the month and parses,
 * then computes validity. byDate and the format methods read the stored date afterwards, while
 * FixedExpiry skips parsing and just reports a preset string.
 */
package com.torrator.android.dyscan;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Card expiry date parsed from MM/yy or MM/dd/yy text
 */
class CardExpiry {
    /**
     * Set only by the parsing constructor; FixedExpiry leaves it false.
     */
    boolean valid;
    BoundingBox bounds;
    /**
     * Stays null for FixedExpiry and when no pattern parses, but keeps the parsed date when the
     * last-day check rejects it.
     */
    Date date = null;
    /**
     * True once a pattern with a day field parses; it decides how the end of validity is computed
     * below.
     */
    private boolean hasDay;

    /**
     * The two patterns are 5 and 8 characters long, so the length check lets at most one of them
     * be applied to a given text.
     */
    static String[] datePatterns = { "MM/yy", "MM/dd/yy" };

    /**
     * Compares two card expirations by their dates
     */
    public static final Comparator<CardExpiry> byDate =
    new Comparator<CardExpiry>() {
        @Override
        public final int compare (CardExpiry a, CardExpiry b) {
            return a.date.compareTo(b.date);
        }
    };

    /**
     * Used only by FixedExpiry, leaving valid false and date null.
     */
    private CardExpiry() { }

    CardExpiry(String text, BoundingBox bounds) {
        boolean valid, patternOK;
        // Dashes are normalized so "08-27" is read like "08/27".
        text = text.replace("-","/");
        patternOK = false;

        for (String pattern : datePatterns) {
            DateFormat df = new SimpleDateFormat(pattern, Locale.US);

            if (pattern.length() != text.length()) {
                continue;
            }

            try {
                // The month is checked by hand so values like 13 or 00 are skipped; a non-numeric
                // prefix throws NumberFormatException, which is swallowed and leaves patternOK
                // false.
                int monthNum = Integer.parseInt(text.substring(0, 2));
                if (monthNum > 12 || monthNum <= 0) {
                    continue;
                }

                date = df.parse(text);
                patternOK = true;

                Calendar calendar = Calendar.getInstance();
                if (pattern.contains("d")) {
                    calendar.setTime(date);
                    hasDay = true;

                    // A full date is only accepted when it is the last day of its month
                    int originalMonth = calendar.get(Calendar.MONTH);
                    // Example: 12/31/25 rolls into January and is accepted, while 12/30/25 stays
                    // in December and is rejected.
                    calendar.add(Calendar.DATE, 1);
                    int newMonth = calendar.get(Calendar.MONTH);
                    patternOK = originalMonth != newMonth;

                    break;
                }
                break;
            } catch (NumberFormatException e) {

            } catch (ParseException e) {

            }
        }

        if (patternOK) {
            Date now = new Date();
            Date max_date = date;

            // MM/yy parses to the first of the month, so one month is added to keep the card good
            // through its last day: 08/27 gives 1 Aug 2027 and counts until 1 Sep 2027.
            if (!hasDay) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.add(Calendar.MONTH, 1);
                max_date = cal.getTime();
            }

            // A negative delta means the end date has passed, e.g. with now in mid-June 2025,
            // 06/25 (end 1 Jul 2025) passes and 05/25 fails.
            long delta = max_date.getTime() - now.getTime();
            valid = (delta >= 0L) && (delta <= 252288000000L); // 8 years
        } else {
            valid = false;
        }

        this.valid = valid;
        this.bounds = bounds;
    }

    /**
     * Expiry given as preset text instead of recognized text; it holds no date, returns that text
     * from formatMonthYearShort and uses fixed bounds.
     */
    static final class FixedExpiry extends CardExpiry {
        String text = null;
        FixedExpiry(String presetValue) {
            super();
            this.text = presetValue;
            bounds = new BoundingBox(0.72f, 0.59f, 0.77f, 0.7f);
        }

        @Override
        final String formatMonthYearShort() { return text; }
    }

    /**
     * Unpadded month and four-digit year, e.g. March 2027 gives "3/2027".
     */
    final String formatMonthYear() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        return month + "/" + year;
    }

    /**
     * Zero-padded two-digit month and year, e.g. March 2027 gives "03/27".
     */
    String formatMonthYearShort() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        year %= 100;

        String yearString = (year < 10 ? "0" : "") + String.valueOf(year);
        String monthString = (month < 10 ? "0" : "") + String.valueOf(month);
        return  String.format("%s/%s", monthString, yearString);
    }
}
